/*
 * Converts dp to pixels using the app context's display metrics and truncates the fraction: 3 dp
 * at density 1.5 gives 4.
 */
package garriRel.Utils;

import android.content.res.Resources;
import android.util.TypedValue;

import garriRel.Helper.UniversalGetter;

public class UnitUtils {
	static public int dpToPX(float dp){
		Resources r = UniversalGetter.getContext().getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return (int) px;
	}
}
