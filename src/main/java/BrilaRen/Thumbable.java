package BrilaRen;

import garriRel.Database.DatabaseElement;

/**
 * Gli oggetti considerati proprietari di una thumb.
 */
public abstract class Thumbable extends DatabaseElement {
	
	protected String thumbUrl = null;
	
	protected String label = null;
	
	public String getLabel() {
		
		// "*newline*" markers become line breaks. A null label stays null.
		return label != null?label.replace("*newline*", "\n"):label;
	}
	public String getLabelFavouritesToDisplay(String defString) {
		
		// A stored favourites label takes precedence, with the same marker replacement. Otherwise
		// the caller's default is returned unchanged.
		return labelFavourites != null?labelFavourites.replace("*newline*", "\n"):defString;
	}
	public String getLabelFavourites() {
		
		return labelFavourites;
	}
	
	protected String labelFavourites = null;
	
	public String getThumbUrl() {
		
		return thumbUrl;
	}
	
	public void setThumbUrl(String url) {
		
		thumbUrl = url;
	}
	
	/**
	 * @return URL per la thumb da usare nei preferiti
	 */
	public abstract String getFavouritesThumbUrl();
	
	/**
	 * @return label del default da usare nei preferiti
	 */
	public abstract String getLabelFavouritesDefaultValue();
	
	
	/**
	 * @return percentuale di download
	 */
	public abstract int getDownloadPercentage();
}
