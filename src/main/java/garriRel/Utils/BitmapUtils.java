/*
 * Decodes a drawable resource at its stored pixel size, with no density scaling, and can wrap the
 * result in a BitmapDrawable.
 */
package garriRel.Utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

public class BitmapUtils {
	public static Bitmap crateNoScaleBitmap(Resources res, int resource){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Without this, decodeResource scales the image to the screen's density.
		options.inScaled = false;
        return BitmapFactory.decodeResource(res, resource, options);
	}
	public static BitmapDrawable crateNoScaleBitmapDrawable(Resources res, int resource){
		return new BitmapDrawable(crateNoScaleBitmap(res, resource));
	}
}
