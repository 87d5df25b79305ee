/*
 * Downloads gzip tar archives of sections on a background thread and unpacks each into the page
 * images, pdf pages and article files of the matching edition. run takes the section list from
 * setSectionsToDownload or, when none was set, from a synchronous JSON request built from a URL
 * template in the settings. processSectionsArray saves each archive in the external cache, reports
 * progress to an optional DoubleProgress on the UI thread, untars it and deletes it. Instances are
 * pooled by key in a static table, so a key maps to one thread until run ends and removes it. Each
 * run ends by setting hasFinished and sending refreshCarousel.
 */
package Networking;

import BrilaRen.Edizione;
import BrilaRen.Testata;

import GarleNo.User;
import GarleNo.VNPDatabaseCenter;

import android.util.Log;
import android.view.View;

import garriRel.ContentCenter.ContentCenter;
import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.FilesystemManager;
import garriRel.ContentCenter.Listeners.ContentRequestJSONCallback;
import garriRel.ContentCenter.MIME;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DeviceUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.vc.liberoedicola.GUI.DoubleProgress;
import team.vc.liberoedicola.MessageHandlerManager.MessageHandlerManager;

public class DownloadIssueInBackground extends Thread
{

	/**
	 * Maps ISO date + key to its edition across all entries and archives of one run, so each
	 * edition is looked up and prepared once.
	 */
	private Hashtable<String, Edizione> edizioni = null;
	/**
	 * Set only at the end of processSectionsArray, whether or not every section succeeded.
	 */
	private boolean hasDownloadedAllSections = false;
	private String key;
	private DoubleProgress progressBar;
	private org.json.JSONArray sectionsToDownload;
	public DownloadIssueInBackground()
	{
		edizioni = new Hashtable<String, Edizione>();
	}
	public DownloadIssueInBackground(String key)
	{
		this.key = key;
		edizioni = new Hashtable<String, Edizione>();
	}
	/**
	 * A Thread can start only once; once run has ended isAlive is false again and start throws
	 * IllegalThreadStateException, which is caught and printed here.
	 */
	public void startOnlyIfNotStarted()
	{
		if (!this.isAlive())
		{
			try
			{
				this.start();

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	public void setSectionsToDownload(org.json.JSONArray val)
	{
		this.sectionsToDownload = val;
	}

	/*****************
	 * @param bar the progressBar to set
	 *****************/
	public void setProgressBar(DoubleProgress bar)
	{
		this.progressBar = bar;
	}

	/*************
	 * Utilizza questo metodo per creare una instanza di download per una particolare edizione
	 * @param key una chiave univoca
	 * @return istanza dell'oggetto classe
	 *************/
	private static Hashtable<String, DownloadIssueInBackground> INSTANCES = new Hashtable<String, DownloadIssueInBackground>();
	/**
	 * Returns the pooled instance while one exists; run removes its key when done, so a later call
	 * builds a fresh thread that can be started.
	 */
	public static DownloadIssueInBackground getInstanceByKey(String key)
	{
		//se la chiave esiste ritorna l'oggetto associato altrimenti ne crea 1 nuovo
		if (INSTANCES.get(key) != null)
		{
			return INSTANCES.get(key);
		}
		else
		{
			DownloadIssueInBackground val = new DownloadIssueInBackground(key);
			INSTANCES.put(key, val);
			return val;
		}
	}

	@Override
	public void run()
	{
		/** se non sono state indicate le testate da scaricare allora controllo dal server
		 * quali sono le testate da scaricare */
		if (sectionsToDownload == null)
		{
			// An empty setting skips downloading altogether; the key is still released below.
			String url = VNPDatabaseCenter.getInstance().getSetting("urlSectionsForAutodownload", "").toString();

			if (url.length() > 0)
			{
				String userId = User.getInstance().getEncryptedUserID();
				try
				{
					// If encoding fails the raw ID stays in userId and is substituted as it is.
					userId = URLEncoder.encode(userId, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				// $1 and $2 in the template become the encoded user ID and the device ID; e.g.
				// "...?u=$1&d=$2" turns into "...?u=<encoded id>&d=<device id>".
				String realURL = url.replace("$1", userId);

				realURL = realURL.replace("$2", DeviceUtils.getDeviceID());
				ContentRequest r = new ContentRequest(realURL);
				r.url = realURL;
				r.mime = MIME.JSON;
				// A synchronous request makes newRequest return the parsed result on this thread;
				// a null result means no section is processed.
				r.syncRequest = true;
				ContentRequestJSONCallback.JSONWrapper wrapper = (ContentRequestJSONCallback.JSONWrapper) ContentCenter.getInstance().newRequest(r);
				if (wrapper != null)
				{
					processSectionsArray(wrapper.getArray());
				}
			}
		}
		else
		{
			processSectionsArray(sectionsToDownload);
		}
		// Removed only once processing ends, so getInstanceByKey keeps handing out this running
		// thread until then.
		if (key != null)
		{
			INSTANCES.remove(key);
		}
	}

	private void processSectionsArray(org.json.JSONArray array)
	{
		// Sections are independent: a JSONException or a failed download moves on to the next one.
		for (int j = 0; j < array.length(); j++)
		{
			try
			{
				org.json.JSONObject sectionObject = array.getJSONObject(j);
				String url = sectionObject.getString("url");
				final String sectionName = sectionObject.getString("name");
				String date = sectionObject.getString("date");

				/***se questo oggetto è stato istanziato come oggetto di settaggio per il progress
				 * bar allora aggiorno il suo contenuto***/
				final int k = j;
				if (progressBar != null)
				{
					// With a progress bar set, a section lacking totalPages throws here and is
					// skipped before any download.
					sectionObject.getInt("totalPages");
					// Resets the bar to 0 of 100 and shows e.g. "2/5   <label> - <text>" for the
					// second of five sections, using the header's label when found and the raw
					// name otherwise.
					UniversalGetter.getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							final Testata tes = VNPDatabaseCenter.getInstance().getTestata(
									Testata.getWrappedTestata(sectionName));

							progressBar.setMax(100);
							progressBar.setStatusText((k + 1) + "/" + array.length() + "   " + (tes != null ? tes.getLabel() : sectionName) + " - "
									+ (String) VNPDatabaseCenter.getInstance().getSetting("strLabelPagineDisponibili"));
							progressBar.setProgress(0);
						}
					});
				}
				Log.d("BCK", "Do in background");
				// Skips sections already recorded as complete for this date; page defaults to 1
				// and totalPages to 0 when absent.
				if (VNPDatabaseCenter.getInstance().isCompletedDownload(sectionName, date, sectionObject.optInt("page", 1),
						sectionObject.optInt("totalPages")) == false)
				{
					File cacheDir = UniversalGetter.getContext().getExternalCacheDir();
					String pathFile = cacheDir.getAbsolutePath() + "/" + sectionName + ".targz";
					// The canonical-path check keeps the archive inside the cache directory, so a
					// section name that resolves elsewhere, e.g. one containing "..", is not
					// downloaded.
					if (url.length() > 0 && isInsideFolder(cacheDir, new File(pathFile)))
					{
						InputStream fis = null;
						FileOutputStream output = null;
						try
						{
							URL u = new URL(url);
							URLConnection uc = u.openConnection();
							uc.setReadTimeout(0); /** set timeout to 0 (infinite) */
							fis = uc.getInputStream();
							// getContentLength gives -1 when the server sends no length.
							int totalBytes = uc.getContentLength();
							if (progressBar != null)
							{
								if (totalBytes < 0)
								{
									// size unknown: estimate it from the number of pages
									final int totalPages = sectionObject.getInt("totalPages");
									// E.g. 10 pages gives 14,336,000 as the total used for
									// percentages; without a progress bar the -1 is kept but never
									// used.
									totalBytes = 1433600 * totalPages;
								}
							}

							byte[] buffer = new byte[1024 * 100];
							int offset = 0;
							int bytesTotal = 0;
							output = new FileOutputStream(pathFile);
							// Each chunk posts a UI update; e.g. 512,000 bytes read of 2,048,000
							// gives 25.
							while ((offset = fis.read(buffer)) != -1)
							{
								output.write(buffer, 0, offset);
								bytesTotal += offset;
								if (progressBar != null)
								{
									final int bt = bytesTotal;
									final int total = totalBytes;
									UniversalGetter.getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											final Testata tes = VNPDatabaseCenter.getInstance().getTestata(
													Testata.getWrappedTestata(sectionName));

											progressBar.setStatusText((k + 1) + "/" + array.length() + "   "
													+ (tes != null ? tes.getLabel() : sectionName) + " - "
													+ (String) VNPDatabaseCenter.getInstance().getSetting("strLabelPagineDisponibili"));
											progressBar.setProgress((int) (((float) bt / (float) total) * 100));
										}
									});
								}
							}
							fis.close();
							output.close();

							if (progressBar != null)
							{
								// Posts every value from the last reached percentage up to 100 so
								// the bar ends full when the estimate was high; e.g. 5,000,000
								// read of 14,336,000 is 34, so 34 through 100 are posted. Above
								// 100 the loop posts nothing.
								final int finalPercentage = (int) (((float) bytesTotal / (float) totalBytes) * 100);
								for (int percentage = finalPercentage; percentage <= 100; percentage++)
								{
									if (progressBar != null)
									{
										final int progressValue = percentage;
										UniversalGetter.getActivity().runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												progressBar.setProgress(progressValue);
											}
										});
									}
								}
							}

						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							// a failed download is not unpacked
							try
							{
								if (fis != null) fis.close();
								if (output != null) output.close();
							}
							catch (IOException e)
							{
							}
							// The partial file stays in the cache; the next attempt overwrites it,
							// since FileOutputStream truncates.
							continue;
						}

						File fileGrande = new File(pathFile);
						Log.d("BCK", "Ho finito di scaricare");
						try
						{
							Log.d("BCK", "Try to untar");
							// The archive is deleted only after untar succeeds; if untar throws,
							// it stays in the cache.
							untar(fileGrande);
							fileGrande.delete();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							Log.d("BCK", "Eccezione");
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// Set even when some sections were skipped or failed.
		hasDownloadedAllSections = true;
		// Home shows the editions' new state.
		MessageHandlerManager.sharedManager().sendMessage(this, "refreshCarousel", null);
		if (progressBar != null)
		{
			UniversalGetter.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}



	public boolean hasFinished()
	{
		return hasDownloadedAllSections;
	}

	/**
	 * Appending the separator stops a sibling such as "cache2" from matching a base named "cache";
	 * any IOException while resolving counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}


	/**
	 * Entry names split on "_" and "/" into ISO date, key and file name, e.g. "<date>_<key>/3.pdf"
	 * gives the date, the key and "3.pdf".
	 */
	private void untar(File fileGrande) throws Exception
	{
		Edizione currEdition = null, tempEdition = null;

		final TarArchiveInputStream fis = new TarArchiveInputStream(
				new java.util.zip.GZIPInputStream(new java.io.FileInputStream(fileGrande)));
		TarArchiveEntry entry = null;
		while ((entry = fis.getNextTarEntry()) != null)
		{
			Log.d("BCK", "While untar..... " + entry.getName());
			StringTokenizer pathComponents = new StringTokenizer(entry.getName(), "_/");
			String isoDate = pathComponents.nextToken();
			String key = pathComponents.nextToken();
			// Looks in this run's cache first, then the stored edition for the header, and
			// otherwise uses a new one built from the date and header.
			currEdition = edizioni.get(isoDate + key);
			if (currEdition == null)
			{
				Testata testata = VNPDatabaseCenter.getInstance().getTestata(Testata.getWrappedTestata(key));
				if (testata != null)
				{
					tempEdition = new Edizione(isoDate, "", null, testata, "");
					currEdition = VNPDatabaseCenter.getInstance().getEdition(Testata.getWrappedTestata(key), tempEdition);
					if (currEdition == null)
					{
						currEdition = tempEdition;
					}
					// Without a thumbnail URL the first downloaded page's URL becomes the
					// thumbnail; otherwise the thumbnail is fetched, saved and cached.
					if (currEdition != null)
					{
						currEdition.getAdditionalInformations();
						if (currEdition.getThumbUrl() != null && currEdition.getThumbUrl().length() != 0)
						{
							ContentRequest request = new ContentRequest();
							request.url = currEdition.getThumbUrl();
							request.mime = MIME.IMAGE;
							request.save = ContentRequest.FileSystemStates.SAVE;
							request.cache = ContentRequest.CacheStates.CACHE;
							ContentCenter.getInstance().newRequest(request);
						}
						else
						{
							currEdition.setThumbUrl(currEdition.getDownloadedPage(0).url);
						}
						edizioni.put(isoDate + key, currEdition);
					}

				}
			}
			if (currEdition == null)
			{
				continue; // no header for this key on the device
			}

			String filenameInTar = pathComponents.nextToken();
			Log.d("BCK", "Extracting: " + entry);

			int count = 0;
			// Reads on the tar stream return only the current entry's bytes, so the whole entry is
			// buffered in memory; read errors are swallowed and whatever was read is still
			// written.
			final BufferedInputStream dest = new BufferedInputStream(fis);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try
			{
				final byte data[] = new byte[1024];
				while ((count = dest.read(data)) > 0)
				{
					os.write(data, 0, count);
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				os.flush();
				os.close();
			}

			ContentRequest request = null;
			// File names carry one-based page numbers, turned into zero-based indexes: "3.jpg"
			// becomes image page 2.
			if (filenameInTar.endsWith("jpg"))
			{
				String pageInTarToString = filenameInTar.substring(0, filenameInTar.indexOf("."));
				int pageInTar = Integer.parseInt(pageInTarToString) - 1; //conversione
				request = currEdition.getDownloadImagePageRequest(pageInTar);
				FilesystemManager.getInstance().manageRWOperation(os.toByteArray(), request);
			}
			else if (filenameInTar.endsWith("pdf"))
			{
				String pageInTarToString = filenameInTar.substring(0, filenameInTar.indexOf("."));
				int pageInTar = Integer.parseInt(pageInTarToString);
				// A pdf page marks a consultable edition as owned and records it; only pdf pages
				// go into the edition's downloaded-page list.
				if (currEdition.isConsultabile())
				{
					currEdition.setOwned(true);
					VNPDatabaseCenter.getInstance().addToOwnedEditions(currEdition);
				}
				request = currEdition.getDownloadPageRequest(pageInTar - 1); //conversione
				FilesystemManager.getInstance().manageRWOperation(os.toByteArray(), request);
				currEdition.addDownloadedPage(request, pageInTar - 1);
			}
			else if (filenameInTar.endsWith("json"))
			{
				String pageInTarToString = filenameInTar.substring(0, filenameInTar.indexOf("."));
				int pageInTar = Integer.parseInt(pageInTarToString);
				// "4.json" is written as article index 3.
				request = currEdition.getDownloadArticleRequest(pageInTar - 1); //conversione
				FilesystemManager.getInstance().manageRWOperation(os.toByteArray(), request);
			}
			
			/** salvo in db il record del file */
			VNPDatabaseCenter.getInstance().checkEdition(currEdition);
		}
		fis.close();
	}
}
