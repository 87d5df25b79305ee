/*
 * Each constant pairs a MIME prefix with a url-type label and a flag that marks it as available
 * only locally. The two-argument constructor sets the flag to false, so only DRAWABLE and TYPEFACE
 * are only-local.
 */
package garriRel.ContentCenter;

public enum MIME 
{
	JPEG			("image/jpeg",			"bitmap"),
	PNG				("image/png",			"bitmap"),
	BITMAP			("image/bmp",			"bitmap"),
	NINE_PATCH		("image/png",			"bitmap"),
	IMAGE			("image",				"bitmap"),
	PDF				("application/pdf",		"pdf"),
	JSON			("application/json",	"json"),
	HTML			("text/html",			"html"),	
	XML				("text/xml",			"xml"),
	DRAWABLE		("image",				"drawable",true),
	TYPEFACE		("application/typeface","typeface",true),
	THUMB_L			("virtualpress/thumb.l","bitmap"),
	TEXT			("text/plain",			"text"),
	UNKNOWNTYPE		("",					"");
	
	private String mime = null; 
	private String urlType = null;
	/**
	 * The constructor always overwrites this initial true.
	 */
	private boolean onlyLocal = true;
	
	MIME(String mime, String urlType, boolean onlyLocal)
	{
		this.mime = mime;
		this.urlType = urlType;
		this.onlyLocal = onlyLocal;
	}
	
	MIME(String mime, String urlType)
	{
		this(mime, urlType, false);
	}
	
	public String getUrlType()
	{
		return urlType;
	}
	
	public boolean isImage()
	{
		return this.mime.startsWith("image");
	}
	
	public boolean isOnlyLocal()
	{
		return onlyLocal;
	}
	
	/**
	 * Case-insensitive prefix match, for example "Application/XML; charset=utf-8" becomes
	 * "text/xml; charset=utf-8" and matches XML. UNKNOWNTYPE's empty prefix matches any non-null
	 * content.
	 */
	public boolean isValid( String content ) 
	{
		if( content == null )
		{
			return false; //as unknown.
		}
		
		//XML check can receive text/xml or application/xml.
		return content.toLowerCase().startsWith(this.mime) 
			|| content.toLowerCase().replace("application", "text").startsWith(this.mime) ;
	}
}
