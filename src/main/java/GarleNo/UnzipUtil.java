/*
 * Extracts a zip archive into a target folder. The constructor stores the archive path and the
 * folder, and creates the folder. unzip streams each entry, skips any whose path resolves outside
 * the folder, and creates directories and writes files under it. Any exception goes to the
 * application's exception report and the open streams are closed.
 */
package GarleNo;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import team.vc.liberoedicola.VNPApplication;

/**
	To extract the compressed file
	
*/
public class UnzipUtil 
{  
	private String zipFile;
   	/**
   	 * Joined to entry names by plain string concatenation, so it needs a trailing separator:
   	 * /data/out/ plus a/b.txt gives /data/out/a/b.txt.
   	 */
   	private String location;
	public UnzipUtil(String zipFile, String location) 
	{
     	this.zipFile = zipFile;
     	this.location = location;

     	dirChecker("");
    }

  	public void unzip()
  	{
      ZipInputStream zin = null;
      FileOutputStream fout = null;
      try
      {
        FileInputStream fin = new FileInputStream(zipFile);
        zin = new ZipInputStream(fin);
        ZipEntry ze = null;
        while ((ze = zin.getNextEntry()) != null)
        {
          Log.v("Decompress", "Unzipping " + ze.getName());

          // Entry names come from the archive and may contain ..; with location /data/out/, the
          // entry ../x/f resolves to /data/x/f and is skipped.
          if(!isInsideLocation(ze.getName()))
          {
            Log.w("Decompress", "Skipping entry outside target folder: " + ze.getName());
            continue;
          }

          if(ze.isDirectory()) 
          {
            dirChecker(ze.getName());
          } 
          else 
          {
            // Creates the parent folders, since a zip need not list them as earlier entries.
            new File(location + ze.getName()).getParentFile().mkdirs();
            fout = new FileOutputStream(location + ze.getName());
            byte[] buffer = new byte[8192];
            int count;
            // write file content
            while ((count = zin.read(buffer)) != -1) {
                fout.write(buffer, 0, count);
            }
            fout.close();
            zin.closeEntry();
          }

        }

        zin.close();
      } 
      catch(Exception e) 
      {
        // Extraction stops at the failing entry; files written before it stay on disk.
        VNPApplication.getInstance().sendExceptionToServer(null, e);
        try
        {
          if (fout != null) fout.close();
          if (zin != null) zin.close();
        }
        catch (IOException ce)
        {
        }
      }
    }
    // Tells whether the entry resolves to a path under location.
    private boolean isInsideLocation(String name) throws IOException
    {
      String base = new File(location).getCanonicalPath();
      String target = new File(location + name).getCanonicalPath();
      // Canonical paths drop a trailing separator, so one is added back; without it, /data/out
      // would also match /data/outside/f.
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
    }
    // Creates the directory under location if it does not exist yet.
    private void dirChecker(String dir) 
    {
    	File f = new File(location + dir);
      	if(!f.isDirectory()) 
      	{
      		f.mkdirs();
      	}
    }
}
