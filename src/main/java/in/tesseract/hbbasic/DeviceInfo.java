/*
 * Passes device details from the current Unity activity to a native license check and relays the
 * result back to Unity. getDeviceName saves the Unity object name, works out the screen size in
 * inches and calls the check. SendUnityMessage later sends a status to that saved object. The
 * other methods set screen brightness and close the app.
 */
package in.tesseract.hbbasic;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class DeviceInfo {
    public static String deviceName = "";
    private static String UnityGameObjectName = "";

    static {
        // Runs once when the class initialises, so the native library is loaded before
        // getDeviceName makes its native call.
        System.loadLibrary("BasicSDK");
    }

    public static String getDeviceName(final String goName, final String key, final String datapath) {
        UnityGameObjectName = goName;

        deviceName = Build.DEVICE;
        String packageName = UnityPlayer.currentActivity.getPackageName();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        float dpiX = displayMetrics.xdpi;
        float dpiY = displayMetrics.ydpi;
        int dpi = displayMetrics.densityDpi;

        float[] screenDim = new float[2];
        // Axis densities that differ by more than 10% either way are replaced by densityDpi for
        // both axes: xdpi 400 and ydpi 460 give a ratio of 1.15, so a 1080 px width at densityDpi
        // 420 becomes about 2.57 inches rather than 2.7.
        boolean unevenDpi = (dpiX / dpiY) > 1.1 || (dpiY / dpiX) > 1.1;
        if (!unevenDpi) {
            screenDim[0] = width / dpiX;
            screenDim[1] = height / dpiY;
        } else {
            screenDim[0] = width / (float) dpi;
            screenDim[1] = height / (float) dpi;
        }

        // screenDim holds the width, then the height, in inches.
        NdkUtils.checkLicense(datapath, packageName, key, deviceName, goName, screenDim);
        return deviceName;
    }

    public static void setBrightness(float brightness) {
        final float MAX_BRIGHTNESS = 255F;
        Window window = UnityPlayer.currentActivity.getWindow();
        ContentResolver cResolver = UnityPlayer.currentActivity.getContentResolver();
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // The value is on a 0 to 255 scale: 127.5 stores 127 in the system setting and 0.5 as the
        // window brightness.
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, (int) brightness);
        // Apply attribute changes to this window
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness / MAX_BRIGHTNESS;
        window.setAttributes(lp);
    }

    public static void SendUnityMessage(int licenseStatus) {
        // Uses the object name saved by getDeviceName, so that call must come first.
        UnityPlayer.UnitySendMessage(UnityGameObjectName, "LicenseState", Integer.toString(licenseStatus));
    }

    public static void CloseApplication() {
        UnityPlayer.currentActivity.finishAndRemoveTask();
    }
}
