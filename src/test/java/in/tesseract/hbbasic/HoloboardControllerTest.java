/*
 * Drives HoloboardController through Robolectric's Bluetooth shadows and reads back the state
 * numbers it sends to Unity. setUp clears the static instance and the log and enables the adapter,
 * so each test starts with no controller and an empty message list. The helpers chain together:
 * findController starts a connection and announces the controller so that a GATT is opened, and
 * connect makes a service discoverable and reports the link as up. states extracts the
 * ControllerStateUpdate values in order. Time moves only through idle, so each idle length is
 * chosen against the delays the plug-in schedules.
 */
package in.tesseract.hbbasic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HoloboardControllerTest {
    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // The controller is a static singleton; without this reset, one test's scan, GATT or
        // timers would carry into the next.
        HoloboardController.instance = null;
        ShadowLog.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Most tests need Bluetooth on; the one that needs it off switches it off itself and back
        // on.
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void connectsToTheControllerAndSubscribes() {
        BluetoothDevice dev = findController();
        BluetoothGatt gatt = connect(dev, controllerService(HoloboardController.CONTROLLER_CUSTOM_SERVICE));
        // "0" is sent when the controller is found and "5" once the service is found and
        // subscribed; the last bytes written to the GATT are the notification-enable value.
        assertEquals(List.of("0", "5"), states());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void missingServiceIsNotReportedAsSubscribed() {
        connect(findController(), controllerService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")));
        // With a different service UUID only "0" arrives, so "5" depends on finding the expected
        // service.
        assertEquals(List.of("0"), states());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndALaterCallScans() {
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off the call returns -3, sends the same -3 to Unity and starts the system
        // enable request for a result.
        assertEquals(-3, HoloboardController.initiateConnection("Controller"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(List.of("-3"), states());

        shadowOf(adapter).setEnabled(true);
        HoloboardController.initiateConnection("Controller");
        idle(10);
        // The later call works regardless of the earlier refusal; a scan is running ten
        // milliseconds after it.
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void scanTimeoutsRescanUntilPairRequest() {
        HoloboardController.initiateConnection("Controller");
        // The scan starts 10 ms after the call and lasts ten seconds; at 10010 ms the first
        // timeout sends "-1".
        idle(10 + 10000);
        assertEquals(List.of("-1"), states());
        idle(500);
        // A new scan begins 500 ms after a timeout.
        assertTrue(adapter.isDiscovering());

        idle(10000 + 500 + 10000);
        // The second timeout at 20510 ms sends "-1" and the rescan follows at 21010 ms; the third
        // timeout at 31010 ms sends "7", the pair request, instead.
        assertEquals(List.of("-1", "-1", "7"), states());
        idle(60000);
        assertEquals(3, states().size());
        // After the pair request no further scan starts, even a minute later, and no state
        // follows.
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void slowConnectionPromptsAtEightAndTwentySeconds() {
        findController();
        idle(8000);
        // findController has used 610 ms; at 8610 ms, with no connection, "2" is sent.
        assertEquals(List.of("0", "2"), states());
        idle(12000);
        // At 20610 ms, still unconnected, "3" follows.
        assertEquals(List.of("0", "2", "3"), states());
    }

    @Test
    public void connectionBeforeEightSecondsSendsNoPrompt() {
        BluetoothDevice dev = findController();
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(20000);
        // A connection inside the first eight seconds cancels both prompts, so twenty seconds pass
        // with only "0".
        assertEquals(List.of("0"), states());
    }

    @Test
    public void decodesPacketsOfNineteenBytesOrMore() {
        BluetoothDevice dev = findController();
        BluetoothGatt gatt = connect(dev, controllerService(HoloboardController.CONTROLLER_CUSTOM_SERVICE));
        BluetoothGattCharacteristic ch = gatt.getService(HoloboardController.CONTROLLER_CUSTOM_SERVICE)
                .getCharacteristic(HoloboardController.CONTROLLER_CHARACTERISTIC);
        byte[] packet = new byte[20];
        packet[1] = 0x03; packet[2] = (byte) 0xff; packet[3] = (byte) 0xe0; // x = 0x1fff, i.e. -1
        packet[4] = 0x10;                                                  // y = 16
        packet[16] = 0x1f; packet[17] = (byte) 0xf0;                         // touch x = 255
        packet[18] = 0x05;                                                 // touch y = 128, buttons 1 and 3
        ch.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        float unit = 0.0015343553863686413f;
        float[] expected = {-unit, 16 * unit, 0, 1f, 128 / 255f, 3};
        // Expected order: three orientation values in multiples of unit, then touch x and touch y
        // scaled to 0..1, then the buttons value; 255 maps to 1.0 and 128 to 128/255.
        assertArrayEquals(expected, HoloboardController.instance.controllerUpdate(), 1e-6f);

        ch.setValue(new byte[18]);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        // An 18-byte packet is not decoded, so the values from the 20-byte packet are still
        // returned.
        assertArrayEquals(expected, HoloboardController.instance.controllerUpdate(), 1e-6f);
    }

    @Test
    public void unexpectedDisconnectReconnects() {
        BluetoothDevice dev = findController();
        BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Within 400 ms of an unexpected drop, the old GATT is closed and a second one is opened
        // to the same device.
        idle(400);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(2, shadowOf(dev).getBluetoothGatts().size());
    }

    @Test
    public void closeConnectionStaysDisconnected() {
        HoloboardController.initiateConnection("Controller");
        idle(10);
        HoloboardController.closeConnection(); // still scanning: no GATT yet, nothing to close
        BluetoothDevice dev = announceController();
        idle(600);
        BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
        HoloboardController.closeConnection();
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(1000);
        assertTrue(shadowOf(gatt).isClosed());
        // After closeConnection the disconnect is expected, so a second of idling opens no new
        // GATT.
        assertEquals(1, shadowOf(dev).getBluetoothGatts().size());
    }

    @Test
    public void repeatCallReconnectsToTheFoundDevice() {
        BluetoothDevice dev = findController();
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        HoloboardController.initiateConnection("Controller");
        // Calling again while connected closes the current GATT and opens a new one to the device
        // already found, without announcing it again.
        idle(600);
        assertEquals(2, shadowOf(dev).getBluetoothGatts().size());
        assertTrue(shadowOf(shadowOf(dev).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void pausedReceiverIgnoresFoundDevices() {
        HoloboardController.initiateConnection("Controller");
        idle(10);
        // After OnPause the found-device broadcast has no effect, so the announced controller
        // produces no state.
        HoloboardController.OnPause();
        announceController();
        assertEquals(List.of(), states());
        HoloboardController.OnResume();
        announceController();
        // After OnResume the same broadcast is handled and "0" is sent.
        assertEquals(List.of("0"), states());
    }

    @Test
    public void destroyClosesTheGattAndLetsTheNextCallBuildANewInstance() {
        BluetoothDevice dev = findController();
        HoloboardController first = HoloboardController.instance;
        HoloboardController.Destroy();
        assertNull(HoloboardController.instance);
        // Destroy clears the singleton and closes the GATT within the call, before any idling.
        assertTrue(shadowOf(shadowOf(dev).getBluetoothGatts().get(0)).isClosed());
        idle(20000); // no prompt reaches Unity after Destroy
        assertEquals(List.of("0"), states());
        HoloboardController.initiateConnection("Controller");
        // The next call builds a new controller instead of reusing the destroyed one.
        assertNotSame(first, HoloboardController.instance);
    }

    @Test
    public void unbondsABondedController() {
        BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(bonded).setName("Daydream controller");
        shadowOf(bonded).setCreatedBond(true);
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        HoloboardController.initiateConnection("Controller");
        // A bonded controller with the controller's name is unbonded within initiateConnection
        // itself, with no idling.
        assertEquals(BluetoothDevice.BOND_NONE, bonded.getBondState());
    }

    @Test
    public void getEnumMapsNumbersToStates() {
        assertSame(CONTROLLERSTATE.PAIR_REQUEST, CONTROLLERSTATE.getEnum(7));
        assertSame(CONTROLLERSTATE.UNKNOWN, CONTROLLERSTATE.getEnum(-4));
        // 8 lies outside the defined numbers, and getEnum returns null for it.
        assertNull(CONTROLLERSTATE.getEnum(8));
    }

    /** Starts the connection and lets the scan find the controller; its GATT is then opened. */
    private BluetoothDevice findController() {
        HoloboardController.initiateConnection("Controller");
        idle(10);
        BluetoothDevice dev = announceController();
        // 600 ms lets the plug-in open the GATT after the found broadcast.
        idle(600);
        return dev;
    }

    private BluetoothDevice announceController() {
        BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dev).setName("Daydream controller");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        // idle(0) runs the broadcast delivery already queued on the main looper without advancing
        // time.
        idle(0);
        return dev;
    }

    private BluetoothGatt connect(BluetoothDevice dev, BluetoothGattService service) {
        // The first GATT is the one the plug-in opened in findController.
        BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        // The service must be discoverable before the connection change, because the plug-in
        // starts discovery on connect.
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(1);
        return gatt;
    }

    private static BluetoothGattService controllerService(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(HoloboardController.CONTROLLER_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The plug-in writes the notification-enable value to this descriptor when subscribing,
        // which the first test checks.
        ch.addDescriptor(new BluetoothGattDescriptor(HoloboardController.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        return service;
    }

    /** The states Unity received, in order. */
    private static List<String> states() {
        List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Other Unity messages share the tag, so only state updates are kept, with the prefix
            // stripped.
            if (item.msg.startsWith("Controller ControllerStateUpdate ")) {
                states.add(item.msg.substring("Controller ControllerStateUpdate ".length()));
            }
        }
        return states;
    }

    private static void idle(long millis) {
        // Advances the paused main looper by the given time and runs every task due by then, which
        // is how the tests pass scan and prompt timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
