package BrilaRen;

import Configs.DeviceInfo;

import android.graphics.PointF;
import android.graphics.RectF;

import garriRel.ContentCenter.ContentRequest;
import garriRel.ContentCenter.MIME;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageLink {



    public static String ARTICOLO = "articolo";
    public static String NEWS = "news";
    public static String FOTO = "foto";
    public static String VIDEO = "video";
    public static String FILE = "file";
    public static String LINK = "link";
    public static String GOTOPAGE = "gotoPage";
    
    public static String CATEGORY_WEBVIEW = "webview";
    
    public static String CATEGORY_MULTIMEDIA = "multimedia";
    
    public String url;
    
    public String id;
    
    public String type;
    
    public String category;
    
    
    
    /**
     * Pagina di destinazione del link, -1 se assente.
     */
    public int targetPage = -1;
    
    /**
     * Area in cui andare col link.
     */
    public RectF targetRect;
    
    /**
     * Dimensioni su base 100x100.
     */
    public RectF sourceRect;
    
    /**
     * Dimensioni in punti del PDF.
     */
    public PointF pdfSize;
    
    /**
     * Tipo di area.
     */
    public int rectType;
    
    public boolean forceView;
    
    /**
     * Autoplay for multimedia links.
     */
    public boolean autoplay;
    
    public String iconPosition;
    
    public boolean nativeOverlay;

    /**
     * Costruttore.
     */
    public PageLink() {
    }
    
    /**
     * @param id L'Id del link.
     * @param dims Le dimensioni della pagina.
     * @param orientation La posizione dell'icona.
     * @param url L'url del link.
     * @param type Il tipo di link.
     * @param category La categoria del link.
     * @param rect Le dimensioni del bottone.
     */
    public PageLink(String id, float[] dims, String orientation, String url, String type, String category, float[] rect) {
        this.id = id;
        this.rectType = 0;
        this.type = type;
        this.category = category;
        this.url = url;
        // Must be set before sourceRect is built, because getMinSourceRect divides by pdfSize.
        // dims needs at least two entries and rect at least four.
        this.pdfSize = new PointF(dims[0], dims[1]);
        this.iconPosition = orientation;
        this.sourceRect = getMinSourceRect(new RectF(rect[0], rect[1], rect[2], rect[3]));
    }
    
    /**
     * 
     * @return la dimensione delle icone
     */
    public int getIconSize()
    {
        // Tablets use 30 and phones 20. getMinSourceRect scales this value against the page size
        // in PDF points.
        return DeviceInfo.isTablet()? 30 : 20;
    }
    
    /**
     * Raises the right and bottom edges to at least the icon size in the 100x100 space; left and
     * top are kept. It compares the edges, not the width. Example: a 20 icon on a 400-point-wide
     * page gives 20*100/400 = 5, so a right edge of 3 becomes 5.
     */
    private RectF getMinSourceRect(RectF rect) {
        float x = getIconSize() * 100 / pdfSize.x;
        float y = getIconSize() * 100 / pdfSize.y;
        float rx = rect.right < x ? x : rect.right;
        float by = rect.bottom < y ? y : rect.bottom;
        return new RectF(rect.left, rect.top, rx, by);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[");
        sb.append("source").append("=").append(sourceRect);
        if (url != null) {
            sb.append(", ").append("url").append("=").append(url);
        }
        // A targetPage of -1 means no destination, so the target part and its rect are left out.
        if (targetPage != -1) {
            sb.append(", ").append("target").append("=").append(targetPage);
            if (targetRect != null) {
                sb.append(" ").append(targetRect);
            }
        }
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * 
     * @return la lista di url che in questo link devono essere scaricati
     */
    public ArrayList<String> getUrlsToDownload() {
    	
        ArrayList<String> result = new ArrayList<String>();
        if (type.equals(VIDEO)) {
            int prefixLenght = "multimedia://".length();
            int startPos = url.indexOf("multimedia://") + prefixLenght;
            String jsonString = url.substring(startPos);
            try {
                JSONObject info = new JSONObject(jsonString);
                String videoUrl = info.getString("url");
                result.add(videoUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals(FOTO)) {
            int prefixLenght = "multimedia://".length();
            int startPos = url.indexOf("multimedia://") + prefixLenght;
            String jsonString = url.substring(startPos);
            try {
                JSONObject info = new JSONObject(jsonString);
                JSONArray images = info.getJSONArray("images");
                for (int i = 0; i < images.length(); i++) {
                    String imageUrl = images.getJSONObject(i).getString("url");
                    result.add(imageUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Crea la richiesta per il download.
     * 
     * @param url l'url del contenuto da scaricare
     * @return la richiesta per il download
     */
    public static ContentRequest getDownloadRequest(String url) {
    	
        // The content is saved to the file system, not cached, and has an unknown MIME type.
        ContentRequest result = new ContentRequest();
        result.url = url;
        result.mime = MIME.UNKNOWNTYPE;
        result.save = ContentRequest.FileSystemStates.SAVE;
        result.cache = ContentRequest.CacheStates.NOCACHE;
        return result;
    }
    
    
    @Override
    public boolean equals(Object o) {
    	
        // Two links are equal when id and type match; url and the rects play no part.
        if (!(o instanceof PageLink)) return false;
        return id.equals(((PageLink) o).id) && type.equals(((PageLink) o).type);
    }

    @Override
    public int hashCode() {
        return 31 * (id == null ? 0 : id.hashCode()) + (type == null ? 0 : type.hashCode());
    }
}
