/*
 * Walks an edition's offline overlays on a background thread, in one of two modes. The check mode
 * probes each uncached URL and sorts overlays into a downloadable list or the edition's invalid
 * set. The download mode streams each uncached URL into the external cache and registers the file
 * with the filesystem manager. Status text and progress-bar updates are posted to the UI thread of
 * the activity from UniversalGetter. Callers set the edition, the dialog and the matching
 * completion action before starting, and cancel flips a flag that the worker polls.
 */
package GUI;

import BrilaRen.Edizione;
import BrilaRen.PageLink;

import GarleNo.VNPDatabaseCenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garriRel.ContentCenter.FilesystemManager;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import team.vc.liberoedicola.R;

public class MultimediaDownloadProgress extends RelativeLayout{
    private ProgressBar progressBar;
    private TextView statusLabel;
    private TextView detailLabel;
    private Button buttonCancel;
    private Edizione edition;
    private Runnable onDownloadCompletionAction;
    private Runnable onCheckCompletionAction;
    /**
     * Set by startCheck and not cleared anywhere in this class; it selects the probe branch and
     * the check completion action.
     */
    private boolean onlyForCheck = false;
    /**
     * Counts overlays already visited and is not reset between runs; it feeds the "Multimedia n/m"
     * status text.
     */
    private int multimediaIndex = 0;
    private int detailIndex = 0;
    /**
     * Volatile because cancel writes it from the UI thread while the worker thread reads it
     * between chunks and URLs.
     */
    private volatile boolean continueDownloading = true;
    /**
     * Holds the connection for the URL currently being probed or downloaded; each URL replaces it.
     */
    private URLConnection connection;
    private AlertDialog alertDialog;

    /**
     * Filled only in check mode, with overlays that have at least one URL that answered other than
     * 404 and is still uncached.
     */
    private ArrayList<PageLink> validOverlaysToDownload = new ArrayList<>();

    public void setEdition(Edizione edition){
        this.edition = edition;
    }

    /**
     * Hands back the live list that the check fills, not a copy, so it is complete only after the
     * check completion action has run.
     */
    public ArrayList<PageLink> getCheckedOverlaysToDownload(){
        return this.validOverlaysToDownload;
    }

    /**
     * Must be set before the cancel button is tapped, because the button's handler cancels this
     * dialog directly.
     */
    public void setAlertDialog(AlertDialog alertDialog){
        this.alertDialog = alertDialog;
    }

    public void setOnDownloadCompletionAction(Runnable action){
        this.onDownloadCompletionAction = action;
    }

    public void setOnCheckCompletionAction(Runnable action){
        this.onCheckCompletionAction = action;
    }

    /**
     * Inflates with the activity from UniversalGetter rather than the given context, and passes
     * attachToRoot false so addView attaches the layout exactly once.
     */
    public MultimediaDownloadProgress(Context context){
        super(context);
        Activity activity = UniversalGetter.getActivity();
        View view = activity.getLayoutInflater().inflate(R.layout.multimedia_download_progress, this, false);
        this.addView(view);

        this.progressBar = view.findViewById(R.id.progressBar);
        this.statusLabel = view.findViewById(R.id.statusLabel);
        this.detailLabel = view.findViewById(R.id.detailLabel);
        this.buttonCancel = view.findViewById(R.id.buttonCancel);

        // The button label comes from the settings store and falls back to "Cancel" when the key
        // is absent.
        this.buttonCancel.setText(VNPDatabaseCenter.getInstance().getSetting("strBtAnnulla", "Cancel").toString());
        this.buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

    }

    /**
     * Check mode reuses the whole download loop; only the branch taken per URL and the completion
     * action differ.
     */
    public void startCheck(){
        this.onlyForCheck = true;
        startDownload();
    }

    public void startDownload(){
        // Each call starts a new worker thread, and the runs share every counter and flag in this
        // object.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<PageLink> overlays = edition.getNativeOverlaysAvailableOffline();
                for(final PageLink link : overlays) {
                    Activity activity = UniversalGetter.getActivity();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For the second of three overlays this shows "Multimedia 2/3".
                            statusLabel.setText("Multimedia "+(multimediaIndex+1)+"/"+overlays.size());
                        }
                    });
                    // Reset for each overlay so the per-item label counts from 1 within that
                    // overlay's URLs.
                    detailIndex = 0;
                    final ArrayList<String> urls = link.getUrlsToDownload();
                    for(final String urlString : urls) {
                        // Starts at 1 so that for a cached URL the fill below computes 0 / 1 = 0
                        // and runs the bar from 0 to 100 without dividing by zero.
                        int totalLength = 1;
                        int downloaded = 0;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(urls.size() > 1){
                                    detailLabel.setText("Downloading "+link.type+" item "+(detailIndex+1)+"/"+urls.size());
                                } else {
                                    detailLabel.setText("Downloading "+link.type);
                                }
                            }
                        });
                        String fileName = FilesystemManager.getInstance().getLocalPathForRequest(PageLink.getDownloadRequest(urlString));
                        // A null path means the URL is not cached yet. Cached URLs get no request
                        // at all, nor does any URL after cancel().
                        if(fileName == null && continueDownloading) {
                            // The URL's hash before its last path segment, e.g. ".../cache/" +
                            // "<md5>" + "clip.mp4", so two URLs ending alike get two files.
                            fileName = UniversalGetter.getContext().getExternalCacheDir().getAbsolutePath() + "/" + MD5.MD5(urlString) + urlString.substring(urlString.lastIndexOf("/") + 1);
                            try {
                                // Open a connection to that URL.
                                URL url = new URL(urlString);
                                connection = url.openConnection();
                                connection.setReadTimeout(0);

                                // The cast limits this to HTTP(S) URLs; any other kind of
                                // connection throws, and the catch below logs it and moves on to
                                // the next URL.
                                int responseCode = ((HttpURLConnection) connection).getResponseCode();

                                if (onlyForCheck) {
                                    if (responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
                                        // The cache is looked up again before the overlay is
                                        // listed, and indexOf stops an overlay with several live
                                        // URLs from being added twice.
                                        if(FilesystemManager.getInstance().getLocalPathForRequest(PageLink.getDownloadRequest(urlString)) == null) {
                                            if(validOverlaysToDownload.indexOf(link)<0)
                                                validOverlaysToDownload.add(link);
                                        }
                                    }

                                    // Only a 404 marks the overlay invalid, so an overlay whose
                                    // URL answered 500 is still listed as downloadable.
                                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                        edition.addToInvalidNativeOverlay(link);
                                    }
                                    ((HttpURLConnection) connection).disconnect();
                                } else {
                                    if (responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
                                        InputStream raw = connection.getInputStream();
                                        // Returns -1 when the server sends no length, which makes
                                        // the per-chunk percentage negative until the fill step
                                        // clamps it.
                                        totalLength = connection.getContentLength();

                                        // Reads are done in 100 KB chunks, and each chunk posts
                                        // one progress update.
                                        byte data[] = new byte[1024 * 100];
                                        int read;
                                        FileOutputStream fos = new FileOutputStream(fileName);

                                        // The flag is checked after every read, so a cancel takes
                                        // effect within one chunk.
                                        while ((read = raw.read(data)) != -1 && continueDownloading) {
                                            fos.write(data, 0, read);
                                            downloaded += read;
                                            // For example, 512000 bytes of 1024000 gives (0.5 *
                                            // 100) = 50.
                                            final int progress = (int) (((float) downloaded / totalLength) * 100);
                                            if (progressBar != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressBar.setProgress(progress);
                                                    }
                                                });
                                            }
                                        }

                                        raw.close();
                                        fos.close();
                                        // Registered under the same request used for the cache
                                        // lookup above, unless cancel() cut it short.
                                        if (continueDownloading)
                                            FilesystemManager.getInstance().manageRWOperation(new File(fileName), PageLink.getDownloadRequest(urlString));
                                        else
                                            new File(fileName).delete();
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure here, such as a malformed URL or an I/O error, is
                                // only logged, and the loop continues with the next URL.
                                e.printStackTrace();
                            }
                        }

                        // After a cancel, the bar is left where it stopped.
                        if (continueDownloading) {
                            if(!onlyForCheck && progressBar != null) {
                                // Posts every value from the current progress up to 100, so the
                                // bar ends full for each URL, even a cached one.
                                // An unknown length (-1) starts from 0, not from a huge negative.
                                int progress = Math.max(0, (int) (((float) downloaded / totalLength) * 100));
                                for (int i = progress; i <= 100; i++) {
                                    if (progressBar != null) {
                                        final int count = i;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setProgress(count);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        // Counted after each URL, whether it was cached, fetched or failed, so the
                        // detail label keeps step with the URL list.
                        detailIndex++;
                    }
                    multimediaIndex++;
                }
                // Runs once every overlay has been visited; the action for the current mode must
                // already be set, since it is called without a null check.
                UniversalGetter.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(onlyForCheck)
                            onCheckCompletionAction.run();
                        else
                            onDownloadCompletionAction.run();
                    }
                });
            }
        }).start();
    }

    /**
     * Stops the chunk copy and the bar fill: the file being copied is dropped and no other URL is
     * fetched. The loops still visit every remaining URL, and the completion action still runs.
     */
    public void cancel(){
        // Takes effect only at the worker's next check of the flag: between chunks, or before the
        // next URL is fetched.
        continueDownloading = false;
    }
}
