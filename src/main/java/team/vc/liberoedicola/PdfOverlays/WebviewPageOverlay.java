/*
 * Shows a web page link as an overlay filling its page area. The constructor builds a VNPWebView
 * with a gesture detector tied to the PDF activity, turns on HTML5 caching, and applies
 * wide-viewport overview settings. The page is fetched only by reload, because loadData here does
 * nothing.
 */
package team.vc.liberoedicola.PdfOverlays;

import GUI.VNPWebView;
import GUI.VNPWebviewGestureListener;

import BrilaRen.PageLink;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.widget.RelativeLayout;

import com.artifex.mupdfdemo.Canvas.PageOverlay;

import team.vc.liberoedicola.MuPdfActivity;

public class WebviewPageOverlay extends PageOverlay {
    private VNPWebView webview;
    private String url;

    public WebviewPageOverlay(Context context, Activity pdfActivity, Object data) throws IllegalStateException {
        super(context, pdfActivity, data);
        Log.d("INSTANCE ACTIVITY -->", (pdfActivity != null ? "NOT NULL" : "IS NULL"));
        url = ((PageLink)data).url;
        webview = new VNPWebView(context, true);
        // pdfActivity must be a MuPdfActivity, or this cast throws ClassCastException.
        VNPWebviewGestureListener gestureListener = new VNPWebviewGestureListener(webview, (MuPdfActivity)pdfActivity);
        webview.setHtml5CacheEnabled();
        GestureDetector gestureDetector = new GestureDetector(gestureListener);
        webview.setGestureDetector(gestureDetector);
        // Overview mode with a wide viewport scales the page out to fit the overlay width.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        addView(webview,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        loadData();
    }

    /**
     * Carica l'url nella webview, se webview e url sono presenti.
     */
    @Override
    public void reload(){
        // Loads only when both the view and the link url exist; a link with no url leaves the view
        // blank.
        if(webview!= null && url != null){
            webview.loadUrl(url);
        }


    }

    @Override
    public void loadData() {
    }

    @Override
    public boolean mustHide() {
        return false;
    }

}
