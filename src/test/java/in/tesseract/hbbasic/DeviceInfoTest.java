/*
 * Checks the three DeviceInfo calls against a fresh Robolectric activity: the name lookup and the
 * Unity message it logs, the brightness settings it writes, and finishing the activity.
 */
package in.tesseract.hbbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Clears earlier log lines, so get(0) below is the message from this test's own call.
        ShadowLog.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void getDeviceNameReturnsTheNameAndTheLicenceIsRefused() {
        // The first argument names the Unity object that the licence message goes to, and the test
        // expects state 0 in it.
        assertEquals(Build.DEVICE, DeviceInfo.getDeviceName("License", "any-key", "/data"));
        assertEquals("License LicenseState 0", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void setBrightnessSetsManualModeSystemAndWindowBrightness() throws Exception {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // Starting from automatic mode shows that setBrightness switches to manual; 51 is stored
        // as is, and the window gets 51/255 = 0.2.
        DeviceInfo.setBrightness(51);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(51, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 1e-6f);
    }

    @Test
    public void closeApplicationFinishesTheActivity() {
        DeviceInfo.CloseApplication();
        assertTrue(activity.isFinishing());
    }
}
