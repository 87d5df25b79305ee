/*
 * Answers device questions using the context and activity supplied by UniversalGetter: the Android
 * ID, version and large-screen checks, the current orientation and the display size. The Android
 * ID is read once when the class loads and then cached, so getDeviceID only returns that stored
 * value. Width and height fall back to 1024 when the window service or display lookup throws.
 */
package garriRel.Utils;

import java.lang.reflect.Method;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import garriRel.Helper.UniversalGetter;

public class DeviceUtils {
	private static String androidID;
	static {
		try{
			// Any exception is swallowed, which leaves androidID null for getDeviceID.
			androidID = Settings.Secure.getString(UniversalGetter.getContext().getContentResolver(),Settings.Secure.ANDROID_ID);
		}catch (Exception ex){

		}
	}

	public static boolean isTabletDevice3dot0(){
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	        Configuration config = UniversalGetter.getContext().getResources().getConfiguration();
	    	try{
		        // The method is found by reflection, so the call is resolved at run time; any
		        // failure is logged and counted as not a tablet.
		        final Method method = config.getClass().getMethod("isLayoutSizeAtLeast", int.class);
		        // Only an extra-large screen layout counts as a tablet here.
		        return (Boolean) method.invoke(config, Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    	}catch (Exception ex){
	    		ex.printStackTrace();
	    		return false;
	    	}
	    }
	    else return false;
	}

	public static boolean isDevice3dot0(){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) return true;
		else return false;
	}

	public static int getScreenOrientation(){
        Display display = UniversalGetter.getActivity().getWindowManager().getDefaultDisplay();
        int orientation = UniversalGetter.getContext().getResources().getConfiguration().orientation;
        // Sometimes you may get undefined orientation Value is 0
        // compare the screen X,Y Co-ordinates to determine the Orientation in such cases
        if(orientation == Configuration.ORIENTATION_UNDEFINED){
            // The same configuration is read again. If it is still undefined, the display's sides
            // decide: for example, 480 wide by 800 high gives portrait.
            Configuration config = UniversalGetter.getContext().getResources().getConfiguration();
            orientation = config.orientation;

            // only a non-square screen with undefined orientation is resolved here
            if(orientation == Configuration.ORIENTATION_UNDEFINED && display.getWidth()!=display.getHeight()){
                if(display.getWidth() < display.getHeight()){
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                }else{
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                }
            }
        }
        return orientation; // return value 1 is portrait and 2 is Landscape Mode
	}

	public static String getDeviceID(){
		return androidID;
	}

	public static int getWidth(){
		int output = 1024;
		try{
			// Uses the context's window service, while getScreenOrientation goes through the
			// activity.
			Display display = ((WindowManager) UniversalGetter.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			output = display.getWidth();
		}catch (Exception ex){
			
		}
		return output;
	}
	public static int getHeight(){
		int output = 1024;
		try{
			Display display = ((WindowManager) UniversalGetter.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			output = display.getHeight();
		}catch (Exception ex){
			
		}
		return output;
	}
}
