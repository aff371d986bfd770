/*
 * Runs one full session of the plug-in inside a Robolectric activity, printing each step's result
 * after the Unity messages that step caused. Between two connection calls the shadow Bluetooth
 * adapter is switched on. A fake controller is then announced and connected, one notification is
 * fed in and decoded, and the link is closed. Every wait goes through idle, which advances the
 * paused main looper so the plug-in's delayed tasks fire; the idle lengths match the delays the
 * tests rely on. CloseApplication, which finishes the activity, is the final call.
 */
package in.tesseract.hbbasic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The start: plays the Unity app's part (and the controller's, through Robolectric's Bluetooth
 * shadows), calling the plug-in as the C# side would and printing what Unity receives.
 * Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Count of Unity log lines already printed; print advances it so each message appears once, in
     * order.
     */
    private int shown = 0;

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call, so the plug-in's Android calls, such as the enable request,
        // use this activity.
        UnityPlayer.currentActivity = activity;
        print("getDeviceName: " + DeviceInfo.getDeviceName("DeviceInfo", "key", activity.getFilesDir().getPath()));

        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // With the adapter off this call returns -3 and asks for Bluetooth to be enabled, as the
        // tests check; the second call then starts a scan.
        print("initiateConnection with Bluetooth off: " + HoloboardController.initiateConnection("Controller"));
        shadowOf(adapter).setEnabled(true);
        print("initiateConnection with Bluetooth on: " + HoloboardController.initiateConnection("Controller"));
        // The scan begins only after a short delay, so ten milliseconds are idled before the
        // controller is announced.
        idle(10);

        // The controller is found, its GATT connects and offers the fe55 service.
        BluetoothDevice controller = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(controller).setName("Daydream controller");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, controller));
        // Gives the plug-in time to open a GATT connection to the found controller; the shadow
        // then holds that GATT as its first entry.
        idle(600);
        BluetoothGatt gatt = shadowOf(controller).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(HoloboardController.CONTROLLER_CUSTOM_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(HoloboardController.CONTROLLER_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                HoloboardController.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service has to be discoverable before the connection change, because on connecting
        // the plug-in discovers services and writes the notification descriptor of the fe55
        // characteristic.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(controller).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(1);

        // One notification: orientation x = -1, y = 16, touch at (1.0, 0.5), buttons 1 and 3 held.
        characteristic.setValue(new byte[] {0, 0x03, (byte) 0xff, (byte) 0xe0, 0x10, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0x1f, (byte) 0xf0, 0x05, 0});
        // The notification is delivered by calling the GATT callback the plug-in registered,
        // passing the characteristic with its new value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        // controllerUpdate returns the decoded floats: three orientation values (-unit, 16 units,
        // 0), touch x 255/255 = 1.0, touch y 128/255, and 3 for the buttons.
        print("controllerUpdate: " + Arrays.toString(HoloboardController.instance.controllerUpdate()));

        HoloboardController.closeConnection();
        shadowOf(controller).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // A full second passes so that any delayed reconnect would have run; after closeConnection
        // none is expected, and the GATT ends closed.
        idle(1000);
        print("closeConnection: GATT closed " + shadowOf(gatt).isClosed());

        DeviceInfo.setBrightness(128);
        // 128 on the 0-255 scale gives a window brightness of 128/255, about 0.502.
        print("setBrightness(128): window brightness " + activity.getWindow().getAttributes().screenBrightness);
        DeviceInfo.CloseApplication();
        print("CloseApplication: finishing " + activity.isFinishing());
    }

    /** Prints what Unity received since the last call, then the line. */
    private void print(String line) {
        List<ShadowLog.LogItem> received = ShadowLog.getLogsForTag("Unity");
        for (; shown < received.size(); shown++) {
            System.out.println("Unity received: " + received.get(shown).msg);
        }
        System.out.println(line);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
