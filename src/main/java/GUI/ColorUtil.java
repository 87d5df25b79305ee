/*
 * Turns a color string into an int, returning black for anything Color.parseColor rejects.
 */
package GUI;

import android.graphics.Color;

public class ColorUtil {

	public static int parseColor(String color){
		int x;
		
		try {
			x = Color.parseColor(color);
		} catch (Exception e) {
			x = Color.BLACK;
		}
		
		return x;
	}
}
