package garriRel.ContentCenter;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.Database.DatabaseCenter;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.MD5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that maps requests to local file paths and mirrors each mapping in the database. Files
 * go under CCF to be kept, or under tmp, which is deleted at shutdown.
 */
public class FilesystemManager 
{
	private static FilesystemManager instance 				= null;

	private static final String TMP_DIRECTORY 				= "tmp";
	private static final String FILES_DIRECTORY 			= "CCF";
	private static String 		absoluteFileDirectory 		= null; // "/data/data/[APPNAME]/files/"

	//Maps each request to the local path of its file.
	private final Map<ContentRequest, String> fileLocationCache = Collections.synchronizedMap((new HashMap<ContentRequest,String>()));
	
	//garriRel Common
	private final DatabaseCenter databaseInstance 				= DatabaseCenter.getInstance();
	
	
	//Vars
	private Class 						drawableClass 			= null;
	
	
    public class FileSpecs
    {
    	public String 		 fileUrl=null;
    	public boolean 		 succeeded=false;
    	
    	public FileSpecs() {}
    	public FileSpecs(boolean status) { succeeded = status; }
    }
    
	/**
	 * The field is only set by the constructor; this calls ContentCenter.getInstance() and returns
	 * null unless that call creates an instance.
	 */
	public static FilesystemManager getInstance()
	{
		if(instance == null)
		{
			ContentCenter.getInstance();
		}
		return instance;
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// Initialisation
	// ----------------------------------------------------------------------------------------------------------------
	
	protected FilesystemManager()
	{
		instance = this;
		
		absoluteFileDirectory = fixPath(UniversalGetter.getContext().getFilesDir().getAbsolutePath());

		//Everitime the program closes, this ordersthe filesystem to clean its cache directory.
		Runtime.getRuntime().addShutdownHook(new Thread(finalizer,"FilesystemManager.Finalizer")); 
		
		init();
	}

	public void setLocalDrawableClass(Class c)
	{
		drawableClass = c;
	}
	
	/**
	 * Rebuilds the cache from the database. Keys are fresh requests with only url and mime set, so
	 * a real request finds its entry only if ContentRequest equality matches on those.
	 * MIME.valueOf throws for a stored name that is not a constant.
	 */
	private void init()
	{
		Cursor c = databaseInstance.retrieveFilesLocations();
		
		int urlIdx = c.getColumnIndex(""+DatabaseCenter.Files.FIL_RemoteUrl);
		int pathIdx = c.getColumnIndex(""+DatabaseCenter.Files.FIL_LocalPath);
		int mimeIdx = c.getColumnIndex(""+DatabaseCenter.Files.FIL_MIME);

		while(c.moveToNext())
		{
			String url = c.getString(urlIdx);
			String path = c.getString(pathIdx);
			MIME mime = MIME.valueOf(c.getString(mimeIdx));
			
			ContentRequest dummy = new ContentRequest();
			dummy.url = url;
			dummy.mime = mime;
			
			fileLocationCache.put(dummy, path);
		}
		
		c.close();
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	// Filesystem operations
	// ----------------------------------------------------------------------------------------------------------------
	
	public void deleteFromDisk(ContentRequest cr)
	{
		if(fileLocationCache.containsKey(cr))
		{
			String fileLocation 	= fileLocationCache.remove(cr);
			File 	 tmpFile 		= new File(fileLocation);
			
			if(tmpFile.exists())
			{
				tmpFile.delete();
			}
			
			databaseInstance.removeLocalFilePath(cr);
		}
	}
	
	public String getLocalPathForRequest(ContentRequest cr)
	{
		return fileLocationCache.containsKey(cr)? fileLocationCache.get(cr) : null;
	}
	
	
	
	
	// ----------------------------------------------------------------------------------------------------------------
	// Obtain Data From URI (OPTIMIZED)
	// ----------------------------------------------------------------------------------------------------------------
	
	protected Object load(ContentRequest cr)
	{
		//Checks to see if any file is included within the apk. 
		if(cr.isLocal())
		{
			// For a DRAWABLE whose field lookup fails (including when no drawable class was set),
			// execution continues to the cached-file lookup below.
			switch(cr.mime)
			{
				case TYPEFACE:
					return Typeface.createFromAsset(UniversalGetter.getContext().getAssets(), cr.filteredUrl());
					
				case DRAWABLE:
				    try {
				        Field field = drawableClass.getField(cr.filteredUrl());
				        int resourceID = (Integer) field.get(null);
				        return BitmapFactory.decodeResource(UniversalGetter.getContext().getResources(), resourceID);
				    } catch (Exception e) {
				    }
				    break;
						
				default: 
				return null;
			}
		}
		

		if(fileLocationCache.containsKey(cr))
		{
			String fileUrl = fileLocationCache.get(cr);
			
			File fileDescriptor = new File(fileUrl);
			// A missing or unreadable file loses its cache and database entry here.
			if(!fileDescriptor.canRead())
			{
				fileLocationCache.remove(cr);
				databaseInstance.removeLocalFilePath(cr);
				return null;
			}
			
			if(!fileDescriptor.isDirectory() && fileDescriptor.exists())
			{
				// The return type depends on mime: Bitmap, File for PDF, JSONWrapper, String, or
				// raw bytes for anything else.
				switch(cr.mime)
				{
					case JPEG:
					case BITMAP:
					case PNG:
					case IMAGE:
						BitmapFactory.Options options = new BitmapFactory.Options();
					    options.inDither = false;                     //Disable Dithering mode
					    options.inPurgeable = true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
					    options.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
					    options.inTempStorage = new byte[32 * 1024]; 
					    
					    return BitmapFactory.decodeFile(fileUrl);
					    
					case PDF:
						
						return new File(fileUrl);
						
					case JSON:

						//Load the json from disk
						String json = new String();
						try
						{
							// Lines are joined without their line breaks.
							BufferedReader br = new BufferedReader(new FileReader(fileUrl), 8*1024); //8KB
						    String s;
						    while (( s = br.readLine()) != null) 
						    {
						    	json+=s;
						    }
						    br.close();
						}
						catch (IOException e){ return null; }
						return new ContentRequestJSONCallback.JSONWrapper(json);
						
					case HTML:
					case XML:
					case TEXT:

						// Lines are joined without their line breaks.
						String wholerow = new String();
						try
						{
							BufferedReader br = new BufferedReader(new FileReader(fileUrl), 8*1024); //8KB
						    String row;
						    while ((row = br.readLine()) != null) 
						    {
						    	wholerow+=row;
						    }
						    br.close();
						}
						catch (IOException e){ return null; }
						return wholerow;
	
					default:

					    File file = new File(fileUrl);
						try
						{
						    FileInputStream fis = new FileInputStream(file);
						    byte[] data = new byte[(int) file.length()];
						    fis.read(data);
						    fis.close();
							
							return data;
						}
						catch (IOException e){ return null; }
				}
			}
			else
			{
				//Erase this entry: the file is gone or can't be read.
				fileLocationCache.remove(cr);
				
				databaseInstance.removeLocalFilePath(cr);
			}
		}
		return null;
	}
	
	//Deletes all existing directories recursively,
	private boolean deleteDir(File dir) 
	{
		if (dir.isDirectory()) 
		{
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) 
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) 
				{
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Runs as a shutdown hook and removes the tmp directory itself along with its contents. CCF is
	 * left as is.
	 */
	final private Runnable finalizer = new Runnable()
	{
		public void run() 
		{
			//recursively erases files inside cache (temp) directory.
			String tmpdir = absoluteFileDirectory + (TMP_DIRECTORY);
		     File dir = new File(fixPath(tmpdir));
		     deleteDir(dir);
		}
	};
	
	//Saves the new record, if true.
	private void saveNewRecord(ContentRequest cr, FileSpecs newFile)
	{
		if(newFile.succeeded)
		{
			//Deletes old file if possible
			String oldFilePath = fileLocationCache.get(cr);
			
			if(oldFilePath != null && !oldFilePath.equals(newFile.fileUrl))
			{
				File file = new File(oldFilePath);
				file.delete();
			}
			
			//Saves it to cache table
			fileLocationCache.put(cr, newFile.fileUrl);
			
			databaseInstance.setLocalFilePath(cr, newFile.fileUrl);
		}
	}
	
	//NOTE: This interface doesn't handle the loading, only saving operations.
	public FilesystemManager.FileSpecs manageRWOperation(byte[] data, ContentRequest cr)
	{
		FilesystemManager.FileSpecs fs;

		//If doesn't want to save
		if(cr.save == ContentRequest.FileSystemStates.DONT_SAVE)
		{
			fs = new FilesystemManager.FileSpecs();
			
			fs.succeeded = true;
			
			return fs; 
		}
		
		String filesdir = FilesystemManager.absoluteFileDirectory;
		String path=null;

		//Choose location to save.
		if(cr.save == ContentRequest.FileSystemStates.SAVE_IN_TMP)
		{
			path = filesdir + (TMP_DIRECTORY);
			path = fixPath(path);
			
			File dir = new File(path);
			dir.mkdirs();
		}
		else
		{
			path = filesdir + (FILES_DIRECTORY);
			path = fixPath(path);
			
			File dir = new File(path);
			dir.mkdirs();
		}

		//Generate random numbered file to avoid overwrite anything.
		String cryptName = MD5.MD5((Math.random() + "saltSUPERPASSWORD" + System.currentTimeMillis())); 
		String extension;
		
			extension = ".CCF";
			if(cr.mime == MIME.PDF)
			{
				extension = ".pdf";
			}
		
		// fixPath already ended path with a separator, so plain concatenation forms the file
		// path.
		path += cryptName + extension;
		
		fs = saveToPrivateFolder(data, path);

		saveNewRecord(cr, fs);
		
		return fs;
	}

	/**
	 * Registers the existing path without copying. Success is always reported, so the path is
	 * recorded and any earlier file for the request is deleted.
	 */
	public FileSpecs manageRWOperation(File f, ContentRequest cr) 
	{
		FilesystemManager.FileSpecs fs;
		
		fs = saveToPrivateFolder(f.getAbsolutePath());
		
		saveNewRecord(cr, fs);
		
		return fs;
	}
	
	/**
	 * Appends the separator style the path already uses: "a/b" gives "a/b/", "C:\x" gives "C:\x\",
	 * and "name" gets File.separator. Paths ending in either separator are returned unchanged.
	 */
	private String fixPath(String path)
	{
		if(!path.endsWith("/") && !path.endsWith("\\"))
		{
			if(path.contains("\\"))
			{
				path += "\\";
			}
			else if(path.contains("/"))
			{
				path += "/";
			}
			else
			{
				path+=File.separator;
			}
		}
		return path;
	}

	/**
	 * succeeded is set only after write and flush finish. On an exception, fileUrl is still filled
	 * in but succeeded stays false.
	 */
	private FileSpecs saveToPrivateFolder(byte [] data, String fileUrl)
	{
		FilesystemManager.FileSpecs fs = new FilesystemManager.FileSpecs();
		fs.fileUrl = fileUrl;
		
		try 
		{
			FileOutputStream fos = new FileOutputStream(fileUrl);
			fos.write(data);
			fos.flush();
			fs.succeeded = true;
			fos.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return fs;
	}
	
	// If something wants to "register" a file that comes from a file, it must be passed here.
	private FileSpecs saveToPrivateFolder(String fileUrl)
	{
		FilesystemManager.FileSpecs fs = new FilesystemManager.FileSpecs();

		fs.fileUrl = fileUrl;
		
		fs.succeeded = true;
		
		return fs;
	}
}
