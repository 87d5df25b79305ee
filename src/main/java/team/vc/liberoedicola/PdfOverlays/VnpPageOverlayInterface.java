/*
 * Maps a page link to its overlay. parseRect turns the link's percentage rectangle into fractional
 * coordinates, getClassName chooses the overlay class from category, nativeOverlay and type, and
 * parseData hands the link through unchanged.
 */
package team.vc.liberoedicola.PdfOverlays;

import BrilaRen.PageLink;

import android.util.Log;

import com.artifex.mupdfdemo.Canvas.PageOverlayInterface;
import com.artifex.mupdfdemo.LinkInfo;

public class VnpPageOverlayInterface implements PageOverlayInterface{
    @Override
    public LinkInfo parseRect(Object data) {
        PageLink d = (PageLink) data;
        // sourceRect holds percentages, with right and bottom used as width and height: for left
        // 10, top 20, right 30, bottom 40 the result spans 0.1,0.2 to 0.4,0.6.
        LinkInfo result = new LinkInfo(d.sourceRect.left/100f,d.sourceRect.top/100f,(d.sourceRect.left+d.sourceRect.right)/100f,(d.sourceRect.top+d.sourceRect.bottom)/100f);
        Log.d("TEST",result.toString());
        return result;
    }

    @Override
    public String getClassName(Object data) {

        PageLink l = ((PageLink)data);
        if(l.category.equals(PageLink.CATEGORY_MULTIMEDIA)) {
            if (l.nativeOverlay) {
                if (l.type.equals(PageLink.VIDEO)) {
                    return VideoPageOverlay.class.getCanonicalName();
                } else if (l.type.equals(PageLink.FOTO)){
                    return GalleryPageOverlay.class.getCanonicalName();
                }
            }
            // Multimedia links without a native overlay, or of another type, fall back to an icon;
            // categories other than multimedia and webview give null.
            return IconPageOverlay.class.getCanonicalName();
        } else if(l.category.equals(PageLink.CATEGORY_WEBVIEW)){
            return WebviewPageOverlay.class.getCanonicalName();
        }
        return null;
    }

    @Override
    public boolean hasScale() {
        return true;
    }

    @Override
    public Object parseData(Object data){
        return data;
    }
}
