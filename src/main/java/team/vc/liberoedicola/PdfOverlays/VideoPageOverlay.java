/*
 * Plays a video link inside a PDF page. The constructor resolves the video address from the link
 * data, builds a full-size VideoView with a bottom control bar holding play/pause and fullscreen
 * buttons, and calls loadData to paint a black background. The playing flag, the play icon and the
 * bar's visibility are kept in step by playPauseClicked and showMediaController, which clicks and
 * autoplay both go through. The page lifecycle drives the player: onShow parks it paused near the
 * start and may arm one autoplay, onHide pauses it, onClick toggles it, and onForceView hands the
 * link to MultimediaActivity.
 */
package team.vc.liberoedicola.PdfOverlays;

import BrilaRen.PageLink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.artifex.mupdfdemo.Canvas.PageOverlay;

import garriRel.ContentCenter.FilesystemManager;
import garriRel.Helper.UniversalGetter;
import garriRel.Utils.UnitUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import team.vc.liberoedicola.MultimediaActivity;
import team.vc.liberoedicola.R;

public class VideoPageOverlay extends PageOverlay{
    private VideoView player;
    /**
     * True only while the overlay believes the player is running; showMediaController reads it to
     * decide whether to schedule the auto-hide.
     */
    private boolean playing;
    /**
     * Set by onClick and cleared at the end of the next onShow, so that one onShow does not reset
     * a toggle the click just made.
     */
    private boolean clicked = false;
    /**
     * Keeps autoplay to at most one run for the life of this overlay, even across repeated onShow
     * calls.
     */
    private boolean autoplayExecuted = false;
    private Button play;
    private Button fullscreen;
    private RelativeLayout mediaController;
    private String url;
    /**
     * Pending one-shot task that hides the control bar; at most one is kept, because
     * showMediaController cancels the previous one first.
     */
    private Timer timer;

    public VideoPageOverlay(Context context, Activity pdfActivity, Object data) throws IllegalStateException {
        super(context, pdfActivity, data);

        Log.d("INSTANCE ACTIVITY -->", (pdfActivity != null ?  "NOT NULL" : "IS NULL"));

        String mmJSON = ((PageLink)data).url;

        player = new VideoView(getContext());

        try {
            JSONObject json = new JSONObject(mmJSON.substring(mmJSON.indexOf("multimedia://") + "multimedia://".length()));
            url = json.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When the filesystem manager knows a local copy for this request, that path replaces the
        // remote address.
        String path = FilesystemManager.getInstance().getLocalPathForRequest(PageLink.getDownloadRequest(url));
        if(path!=null)
            url = path;

        player.setVideoURI(Uri.parse(url));
        RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        playerParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(player,playerParams);

        mediaController = new RelativeLayout(getContext());
        // Alpha 80 out of 255 gives a translucent gray bar over the video.
        mediaController.setBackgroundColor(Color.argb(80,100,100,100));

        play = new Button(getContext());
        play.setBackgroundResource(R.drawable.play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPauseClicked();
            }
        });

        // Listener quando il video è Terminato
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play.setBackgroundResource(R.drawable.play);
                // Seeking to 100 ms and then starting and pausing at once leaves the player paused
                // near the beginning, ready to play again, with the bar kept visible.
                player.seekTo(100);
                player.start();
                player.pause();
                playing = false;
                mediaController.setVisibility(VISIBLE);
            }
        });

        // Play button: a 20 dp square pinned 5 dp from the bar's left edge and centered
        // vertically; the fullscreen button below mirrors it on the right.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UnitUtils.dpToPX(20),UnitUtils.dpToPX(20));
        params.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.leftMargin = UnitUtils.dpToPX(5);
        params.addRule(CENTER_VERTICAL,RelativeLayout.TRUE);
        mediaController.addView(play,params);


        fullscreen = new Button(getContext());
        fullscreen.setBackgroundResource(R.drawable.fullscreen);
        fullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onForceView();
            }
        });

        params = new RelativeLayout.LayoutParams(UnitUtils.dpToPX(20),UnitUtils.dpToPX(20));
        params.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.rightMargin=UnitUtils.dpToPX(5);
        params.addRule(CENTER_VERTICAL,RelativeLayout.TRUE);
        mediaController.addView(fullscreen,params);

        // The bar spans the full width, 28 dp tall, along the bottom of the overlay, and is added
        // after the player so it draws on top of it.
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,UnitUtils.dpToPX(28));
        params.addRule(ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        addView(mediaController,params);
        loadData();
    }

    private void playPauseClicked() {
        // Flips the flag, the player and the icon together, then re-shows the bar so its hide
        // timer follows the new state.
        if(playing) {
            playing = false;
            player.pause();
            play.setBackgroundResource(R.drawable.play);
        } else {
            playing = true;
            player.start();
            play.setBackgroundResource(R.drawable.pause);
        }
        showMediaController();
    }

    private void showMediaController() {
        mediaController.setVisibility(VISIBLE);


        // The timer thread cannot touch views, so the hide is posted to the UI thread of the
        // activity returned by UniversalGetter.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                UniversalGetter.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaController.setVisibility(INVISIBLE);
                    }
                });
            }
        };

        // Cancels any earlier hide, so quick toggles do not hide the bar early.
        if (timer != null){
            timer.cancel();
            timer.purge();
            timer=null;
        }

        // Only a playing video auto-hides the bar, after 1000 ms; while paused the bar stays
        // visible.
        if(playing){
            timer = new Timer();
            timer.schedule(timerTask, 1000);
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        // The prepared listener is registered only while autoplay is still pending. The same test
        // is repeated inside because the listener runs later, when the player is ready, and must
        // not toggle a second time.
        if(((PageLink) data).autoplay && !autoplayExecuted){
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if(((PageLink) data).autoplay && !autoplayExecuted) {
                        playPauseClicked();
                        autoplayExecuted = true;
                    }
                }
            });
        }


        // Unless this show follows a click, the player is parked paused at 100 ms; after a click,
        // the toggle it already made is left alone.
        if (!clicked) {
            showMediaController();
            player.seekTo(100);
            player.start();
            player.pause();
            playing = false;
        }

        clicked = false;
    }

    @Override
    public void onForceView() {
        super.onForceView();

        pdfActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getContext(),MultimediaActivity.class);
                // Passes the full link url rather than the resolved video address, with a flag
                // marking the launch as coming from an overlay.
                i.putExtra("url",((PageLink) getData()).url);
                i.putExtra("fromOverlay",true);
                getContext().startActivity(i);
            }
        });

    }

    @Override
    public void onHide() {
        super.onHide();
        // Leaving the page pauses playback and keeps the flag and the icon in step with the player.
        player.pause();
        playing = false;
        play.setBackgroundResource(R.drawable.play);
    }

    @Override
    public void onClick() {
        super.onClick();
        // Marks the click before toggling, so the onShow that may follow skips its reset.
        clicked = true;
        playPauseClicked();
    }


    @Override
    public void loadData() {
        super.loadData();
        // Runs from the constructor, so the overlay is black before the video draws.
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public boolean mustHide() {
        return false;
    }

}
