/*
 * Measures the current device once, when the class is first loaded, and keeps the results in
 * static fields. It records real and resource display metrics, the screen sides in portrait order,
 * a tablet flag, a DeviceType bucket, status-bar and purchase-container heights, available RAM and
 * a device ID. The static block needs an activity to get the Display, then UniversalGetter's
 * context for resources, the tablet check and the bucket thresholds. The getters only return the
 * cached values, so they do not follow later rotation or configuration changes. convertPixelsToDp
 * is the one method that reads live metrics.
 */
package Configs;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import garriRel.Helper.UniversalGetter;
import garriRel.Utils.DeviceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import team.vc.liberoedicola.R;
import team.vc.liberoedicola.VNPApplication;
import team.vc.liberoedicola.GarleNoAndroidActivity;

/**
 * Every value is computed once, in the static block, on first use of this class. At that point
 * either GarleNoAndroidActivity or UniversalGetter must already supply an activity and a
 * context.
 */
public class DeviceInfo {
	private static boolean isTablet;
	private static String  deviceID = "";
    private static String manufacturer ="";

    /**
     * Stays GALAXYS when no branch of the static block picks a type, for example a phone whose
     * longer side is below 1180 and which is not exactly 600x1024.
     */
    private static DeviceType deviceInfo = DeviceType.GALAXYS;
    
    private static int densityDpi = 0;
    private static float scaleDensity = 0;
	private static int portraitWidth = 0;
	private static int portraitHeight = 0;
	public static float MAX_DENSITY = 3.0f;
    private static int memoryRAMAvailble = 0;
    private static int navigationBarHeight;

    private static int statusBarHeight;
    /**
     * Always reassigned in the static block, to 72 or 96.
     */
    private static int acquistaContainerHeight = 72;

	static {		
		DisplayMetrics metrics = new DisplayMetrics();

        // If neither GarleNoAndroidActivity.getInstance() nor UniversalGetter.getActivity()
        // supplies an activity, this throws inside the static initializer. The class then fails
        // with ExceptionInInitializerError, and any later use fails with NoClassDefFoundError.
        Display display = GarleNoAndroidActivity.getInstance() != null?
                GarleNoAndroidActivity.getInstance().getWindowManager()
                        .getDefaultDisplay():
                UniversalGetter.getActivity()
                        .getWindowManager().getDefaultDisplay();

        Method mGetRawH = null;
        Method mGetRawW = null;

        // Stay 0 if the reflective calls fail. In that case navigationBarHeight below becomes the
        // negative of DeviceUtils.getHeight().
        int realWidth = 0;
        int realHeight = 0;

        try {
            // From API 17 on, getRealMetrics gives the full physical size. Earlier levels call the
            // getRawWidth/getRawHeight methods by reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // new pleasant way to get real metrics
                display.getRealMetrics(metrics);
                realWidth = metrics.widthPixels;
                realHeight = metrics.heightPixels;
            } else {
                // reflection for older API levels
                mGetRawH = Display.class.getMethod("getRawHeight");
                mGetRawW = Display.class.getMethod("getRawWidth");
                try {
                    realWidth = (Integer) mGetRawW.invoke(display);
                    realHeight = (Integer) mGetRawH.invoke(display);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }catch (NoSuchMethodException e){
            e.printStackTrace();
        }

        // Density values come from the context's resources rather than from the Display metrics
        // filled above.
        DisplayMetrics resourceMetrics = UniversalGetter.getContext().getResources().getDisplayMetrics();
        densityDpi = resourceMetrics.densityDpi;
        scaleDensity = resourceMetrics.scaledDensity;

        int height = DeviceUtils.getHeight();
        int width = DeviceUtils.getWidth();

        // The difference between the real height and the height from DeviceUtils.getHeight(). For
        // example, 1920 and 1794 give 126.
        navigationBarHeight = realHeight - height;

        manufacturer = Build.MANUFACTURER;

        // Sorting the two sides makes the values independent of orientation at start-up. A
        // 1280x800 screen gives size 1280, portraitHeight 1280 and portraitWidth 800.
        int size = width>height?width:height;
        portraitHeight = width>height?width:height;
        portraitWidth = width>height?height:width;

        Log.d("TEMP",
                "Size width " + portraitWidth +
                        " - Size height " + portraitHeight);

        int minGalaxyWidth = DeviceUtils.isDevice3dot0() ? 970 : 1024;

        //Altezze conosciute per device conosciuti, è pixel
        statusBarHeight = 0;
        acquistaContainerHeight = 72;

        isTablet = false;

        //Controllo da risorse: sappiamo se siamo su phone o su tablet
        if(UniversalGetter.getContext().getResources().getString(R.string.deviceType).equals("SMARTPHONE")){
            isTablet = false;
            if(!UniversalGetter.getContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
                isTablet = true;
            }
        }else {
            isTablet = true;
        }

        // Buckets tablets by their longer side. From minGalaxyWidth up to 1179 gives GALAXY. From
        // 1180 to 2047 gives GALAXYB, raised to GALAXYBB when scaledDensity is exactly 2.0 and the
        // size is at least 1824. From 2048 up gives GALAXYBB. Smaller tablets keep GALAXYS.
        if(isTablet){
            if( (size>=minGalaxyWidth)
                    &&
                (size<1180)){
                deviceInfo = DeviceType.GALAXY;
                // Build.MANUFACTURER is compared with a fixed string, ignoring case, and only that
                // manufacturer gets 90.
                if(manufacturer.equalsIgnoreCase("amazon")){
                    statusBarHeight = 90;
                }
            }else if ((size>=1180)
                    &&
                    (size<2048)){
                deviceInfo = DeviceType.GALAXYB;

                //Siamo in una condizione di alta densità. Dobbiamo sapere se è
                //un dispositivo che usa il margine di 72px al posto di 48px
                if(scaleDensity==2.0){
                    if(size>=1824){
                        deviceInfo = DeviceType.GALAXYBB;
                    }
                }
            }else if(size>=2048){
                deviceInfo = DeviceType.GALAXYBB;
            }
        }else {
            // For phones, a size of exactly 1600 matches the first branch because it uses <=, so
            // it becomes GALAXYBP rather than GALAXYBBP.
            statusBarHeight = 38;
            if((size>=1180)
                    &&
                    (size<=1600)){
                deviceInfo = DeviceType.GALAXYBP;
                statusBarHeight = 48;
                if(manufacturer.equalsIgnoreCase("amazon")){
                    statusBarHeight = 116;
                }
                acquistaContainerHeight = 96;
            }else if (size>=1600) {
                deviceInfo = DeviceType.GALAXYBBP;
                statusBarHeight = 80;
                acquistaContainerHeight = 96;
            }else if( (portraitWidth == 600)
                    &&
                    (portraitHeight == 1024)){
                deviceInfo = DeviceType.GALAXY;
            }
        }

        memoryRAMAvailble = VNPApplication.readMemoryRAMAvalaible();
        Log.d("MEM: ", "" + memoryRAMAvailble);

        deviceID = DeviceUtils.getDeviceID();
	}

	/**
	 * Scales px by portraitWidth/768, then divides by the live scaledDensity. For example, 100 px
	 * on a 720-wide screen at 2.0 gives 100*0.9375/2 = 46.875, and on a 1536-wide screen at 2.0 it
	 * gives 100.
	 */
	public static float convertPixelsToDp(float px){
	    DisplayMetrics metrics = UniversalGetter.getContext().getResources().getDisplayMetrics();
	    float dp = (px * (portraitWidth/768.0f) ) / metrics.scaledDensity;
	    return dp;
	}

    public static String getDeviceID() {
        return deviceID;
    }

    public static DeviceType getDeviceInfo(){
        return deviceInfo;
    }

    public static boolean isTablet(){
        return isTablet;
    }

    public static String getManufacturer(){
        return manufacturer;
    }

    public static int getStatusBarHeight(){
        return statusBarHeight;
    }

    public static int getSystemNavigationBarHeight() {
        return navigationBarHeight;
    }

    public static int getAcquistaContainerHeight() {
        return acquistaContainerHeight;
    }

    /**
     * Each type carries a lowercase tag, which toString returns. String concatenation therefore
     * yields, for example, "galaxybb" rather than the constant name.
     */
    public enum DeviceType {
        GALAXY ("galaxy"),
        GALAXYS ("galaxys"),
        GALAXYB ("galaxyb"),
        GALAXYHD ("galaxyhd"),
        GALAXYBB ("galaxybb"),
        GALAXYBP ("galaxybp"),
        GALAXYBBP ("galaxybbp"),
        KINDLEFIRE ("galaxykindlefire"),
        KINDLEFIREHD ("galaxykindlefirehd");

        private String tag = null;

        DeviceType (String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        @Override
        public String toString() {
            return getTag();
        }
    }

    public static int getDensityDpi() {
        return densityDpi;
    }

    public static float getScaleDensity() {
        return scaleDensity;
    }

    public static int getPortraitWidth() {
        return portraitWidth;
    }

    public static int getPortraitHeight() {
        return portraitHeight;
    }

    public static int getMemoryRAMAvailable() {
        return memoryRAMAvailble;
    }
}
