/*
 * Finds, connects to and reads a Bluetooth controller for Unity through one shared instance.
 * initiateConnection creates that instance, which removes any old bond with the controller name
 * and runs classic discovery. A found device named controllerName is connected over GATT and
 * notifications on one characteristic are enabled. Each notification is decoded into six floats,
 * which controllerUpdate copies out. Every state change passed through ControllerStateUpdate is
 * sent to the Unity object named in initiateConnection, and some changes drive the next step, such
 * as a rescan. Posted steps and timeouts run on the main looper, and packet data crosses threads
 * under dataLock.
 */
package in.tesseract.hbbasic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class HoloboardController {
    /**
     * The controller's data arrives on this service and characteristic, and the descriptor below
     * is written to turn its notifications on.
     */
    static final UUID CONTROLLER_CUSTOM_SERVICE = UUID.fromString("0000fe55-0000-1000-8000-00805f9b34fb");
    static final UUID CONTROLLER_CHARACTERISTIC = UUID.fromString("00000001-1000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Timeouts in ms: discovery is stopped after 10 s. A GATT connect that has not completed shows
     * RECONNECTING after 8 s and TROUBLESHOOT after 20 s.
     */
    private static final long SCAN_PERIOD = 10000;
    private static final long RECONN_TIMEOUT = 8000;
    private static final long TROUBLESHOOT_TIMEOUT = 20000;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Sets how many scan timeouts are reported as DEVICE_NOT_FOUND, each followed by a rescan,
     * before PAIR_REQUEST is reported instead; connectionTries counts those timeouts.
     */
    private static int maxConnTryForPairRequest = 2;
    private int connectionTries = 0;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mScanCallback;
    private Context mContext;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice device = null;
    /**
     * The single shared instance used by the static entry points. DestroyInstance sets it to null,
     * so the next initiateConnection builds a fresh one.
     */
    public static HoloboardController instance = null;
    private CONTROLLERSTATE controllerState = CONTROLLERSTATE.UNKNOWN;
    /**
     * Guards controllerData, which processData writes on the GATT callback thread and
     * controllerUpdate reads on the caller's thread.
     */
    private final Object dataLock = new Object();
    private float[] controllerData;

    /**
     * Both post to the main looper: GattHandler carries the delayed scan, connect and discovery
     * steps, and ConnectionTimer carries the timeouts that are later removed from it.
     */
    private Handler GattHandler, ConnectionTimer;
    private static String UnityBluetoothGameObject;
    private IntentFilter filter;
    /**
     * Set only by closeConnection, so that the next disconnect closes the client instead of
     * reconnecting.
     */
    private boolean disconnectRequested = false;
    /**
     * Tracks whether mReceiver is registered, so that it is never registered twice or unregistered
     * when absent.
     */
    private boolean listenerRegistered = false;

    private boolean DEBUG = false;
    private static String TAG = "Native Plugin";

    /**
     * Bit masks for the button bits in packet byte 18. buttonMask holds them in order, and the
     * index plus one becomes the reported button number.
     */
    static final int CLICK_BTN = 1;
    static final int HOME_BTN = 2;
    static final int APP_BTN = 4;
    static final int VOL_DOWN_BTN = 8;
    static final int VOL_UP_BTN = 16;

    float xTouch = 0.0f, yTouch = 0.0f;

    private int[] buttonMask = new int[5];

    /**
     * Devices match only when their name equals this string exactly, both when old bonds are
     * removed and during discovery.
     */
    private String controllerName = "Daydream controller";

    public static int initiateConnection(final String goName) {
        // Stored before the constructor runs, because BluetoothInit may already send a state
        // update to this object.
        UnityBluetoothGameObject = goName;
        if (instance == null) {
            instance = new HoloboardController(UnityPlayer.currentActivity);
            Log.i(TAG, "New Holoboard Controller Instance");
        } else {
            Log.i(TAG, "Reusing Holoboard Controller Instance");
            // With no found device, discovery is restarted; otherwise the known device is
            // reconnected after the usual 600 ms delay.
            if (instance.device == null) {
                Log.e(TAG, "No previously paired device found!, restarting scan");
                instance.ResumeScan();
            } else {
                instance.connectGattWithDelay();
                Log.e(TAG, "Reconnecting to existing device");
            }
        }
        // Scanning and connecting are asynchronous, so this is the state at the moment of return.
        // For example, a fresh instance with Bluetooth on gives -4 (UNKNOWN), because the scan
        // starts only after 10 ms.
        return instance.controllerState.getNumVal();
    }

    public HoloboardController(Context ctx) {
        mContext = ctx;
        // Layout: three scaled orientation values, then touch x and y in 0..1, then the pressed
        // button number.
        controllerData = new float[6];
        GattHandler = new Handler(Looper.getMainLooper());
        ConnectionTimer = new Handler(Looper.getMainLooper());

        buttonMask[0] = CLICK_BTN;
        buttonMask[1] = HOME_BTN;
        buttonMask[2] = APP_BTN;
        buttonMask[3] = VOL_DOWN_BTN;
        buttonMask[4] = VOL_UP_BTN;

        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothInit();

        // The physical screen size is computed here only for logging; for example, 1080 px at 400
        // dpi gives 2.7 inches.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        double diag = Math.sqrt(x * x + y * y);
        Log.e(TAG, " " + dm.widthPixels + " " + dm.heightPixels);
        Log.e(TAG, " " + dm.xdpi + " " + dm.ydpi);
        Log.i(TAG, "Screen size " + x + " " + y + " " + diag);
    }

    private void BluetoothInit() {
        // With no adapter, or with Bluetooth off, the user is asked to enable it and BLE_INACTIVE
        // is reported. Nothing is scanned until ResumeScan runs.
        if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mContext).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            controllerState = CONTROLLERSTATE.BLE_INACTIVE;
            ControllerStateUpdate();
            return;
        }

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Any bond already held with a device of the controller name is removed before scanning.
        RemoveBondedDevices();

        // filter is created only once, so the receiver is registered here only on the first
        // successful init; later calls reuse the same filter.
        if (filter == null) {
            filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mContext.registerReceiver(mReceiver, filter);
            listenerRegistered = true;
        }

        startScan(10);
    }

    // Create a BroadcastReceiver for ACTION_FOUND.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Only ACTION_FOUND leads to action. The first device whose name equals controllerName is
        // stored, the FOUND_CONTROLLER update cancels the scan timeout, and discovery stops before
        // the GATT connect. Devices with no name are skipped.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.i(TAG, "Bluetooth Discovery started");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(TAG, "Bluetooth Discovery finished");
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (newDevice != null) {
                    String deviceName = newDevice.getName();
                    if (deviceName != null) {
                        if (deviceName.equals(controllerName)) {
                            controllerState = CONTROLLERSTATE.FOUND_CONTROLLER;
                            ControllerStateUpdate();
                            device = newDevice;
                            stopScanAndConnect();
                            return;
                        }
                    }
                }
            }
        }
    };

    public void ResumeScan() {
        // When Bluetooth is on, a full BluetoothInit runs again, which also removes the bond and
        // rescans.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mContext).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            controllerState = CONTROLLERSTATE.BLE_INACTIVE;
            ControllerStateUpdate();
        } else {
            BluetoothInit();
        }
    }

    //-------Scan--------

    private void startScan(long delayMillis) {
        // Without an adapter the state becomes UNKNOWN, and Unity is not notified.
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Bluetooth Adapter is null");
            controllerState = CONTROLLERSTATE.UNKNOWN;
            return;
        }
        // Discovery starts after the given delay in ms. SCAN_PERIOD later, StopBluetoothScan runs
        // unless FOUND_CONTROLLER or Destroy removed it.
        GattHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Bluetooth Scanning..");
                mBluetoothAdapter.startDiscovery();
                ConnectionTimer.postDelayed(StopBluetoothScan, SCAN_PERIOD);
            }
        }, delayMillis);
    }

    private Runnable StopBluetoothScan = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
            }

            // This is a post-increment, so timeouts seen with connectionTries at 0 and 1 give
            // DEVICE_NOT_FOUND, whose update rescans after 500 ms. The third timeout and any later
            // ones give PAIR_REQUEST, which starts no new scan.
            if (connectionTries++ < maxConnTryForPairRequest) {
                controllerState = CONTROLLERSTATE.DEVICE_NOT_FOUND;
            } else {
                controllerState = CONTROLLERSTATE.PAIR_REQUEST;
            }
            ControllerStateUpdate();
        }
    };

    //-------Scan End--------

    //-------Connect--------

    private void stopScanAndConnect()
    {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        connectGattWithDelay();
    }

    private void connectGattWithDelay() {
        // The connect runs 600 ms later on the main looper, and it does nothing if device has been
        // cleared by then.
        GattHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (device != null) {
                    connectToGatt();
                }
            }
        }, 600);
    }

    private void connectToGatt() {
        // A previous client (a repeat initiateConnection) is closed so it stops auto-connecting.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // autoConnect is true, so the connection completes whenever the device becomes available.
        // The receiver is registered again if OnPause or a requested disconnect removed it.
        mBluetoothGatt = device.connectGatt(mContext, true,
                mGattCallback);
        if (!listenerRegistered && filter != null) {
            mContext.registerReceiver(mReceiver, filter);
            listenerRegistered = true;
        }
        // Both prompts fire unless onConnectionStateChange reports a connection first and removes
        // them.
        ConnectionTimer.postDelayed(ReconnectPrompt, RECONN_TIMEOUT);
        ConnectionTimer.postDelayed(TroubleShootPrompt, TROUBLESHOOT_TIMEOUT);
    }

    private Runnable ReconnectPrompt = new Runnable() {
        @Override
        public void run() {
            controllerState = CONTROLLERSTATE.RECONNECTING;
            ControllerStateUpdate();
        }
    };

    private Runnable TroubleShootPrompt = new Runnable() {
        @Override
        public void run() {
            controllerState = CONTROLLERSTATE.TROUBLESHOOT;
            ControllerStateUpdate();
        }
    };

    public static void closeConnection() {
        Log.e(TAG, "Connection Closed!");
        // Before any GATT was made (still scanning) there is nothing to disconnect.
        if (instance != null && instance.mBluetoothGatt != null) {
            // The flag must be set before disconnect, so that the disconnected callback closes the
            // client and unregisters the receiver instead of reconnecting.
            instance.disconnectRequested = true;
            instance.mBluetoothGatt.disconnect();
        }
    }

    //-------Connect End--------

    //-----Data-----
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // CONNECTED is stored but not sent to Unity; the next message comes from service
                // discovery.
                controllerState = CONTROLLERSTATE.CONNECTED;
                if (DEBUG) {
                    Log.i(TAG, "Connected to GATT server.");
                    Log.i(TAG, "Attempting to start service discovery:");
                }
                // Service discovery is posted to the main looper rather than run on the callback
                // thread.
                GattHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.discoverServices();
                    }
                }, 1);
                ConnectionTimer.removeCallbacks(ReconnectPrompt);
                ConnectionTimer.removeCallbacks(TroubleShootPrompt);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                controllerState = CONTROLLERSTATE.UNKNOWN;
                Log.e(TAG, "Disconnected from GATT server.");
                // A disconnect requested through closeConnection ends here: the flag is reset, the
                // client is closed and the receiver is unregistered, with no reconnect.
                if (disconnectRequested) {
                    disconnectRequested = false;
                    instance.mBluetoothGatt.close();
                    if (listenerRegistered) {
                        mContext.unregisterReceiver(mReceiver);
                        listenerRegistered = false;
                    }
                    Log.e(TAG, "Disconnection Requested. Returning");
                    return;
                }

                // Unexpected disconnect: tear down this GATT and reconnect
                GattHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The steps are staged on the main looper: disconnect at once, close 100
                        // ms later, then call connectToGatt 200 ms after that, which also restarts
                        // the reconnect and troubleshoot prompts.
                        gatt.disconnect();
                        GattHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                               gatt.close();
                               GattHandler.postDelayed(new Runnable() {
                                   @Override
                                   public void run() {
                                       connectToGatt();
                                   }
                               }, 200);
                            }
                        }, 100);
                    }
                }, 1);
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                List<BluetoothGattService> services = gatt.getServices();
                if (DEBUG) {
                    Log.e(TAG, "services size " + services.size());
                }
                // The lookup uses mBluetoothGatt, the current client. A missing service or
                // characteristic sets UNKNOWN without telling Unity.
                BluetoothGattService service = mBluetoothGatt.getService(CONTROLLER_CUSTOM_SERVICE);
                if (service == null) {
                    if (DEBUG) {
                        Log.e(TAG, "service is null");
                    }
                    controllerState = CONTROLLERSTATE.UNKNOWN;
                    return;
                }

                BluetoothGattCharacteristic characteristic =
                        service.getCharacteristic(CONTROLLER_CHARACTERISTIC);
                if (characteristic == null) {
                    if (DEBUG) {
                        Log.e(TAG, "Charateristic null");
                    }
                    controllerState = CONTROLLERSTATE.UNKNOWN;
                    return;
                }
                // Notifications are enabled both locally and on the device, by writing the
                // descriptor. SUBSCRIBED is reported as soon as the write is issued.
                mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
                controllerState = CONTROLLERSTATE.SUBSCRIBED;
                ControllerStateUpdate();

            } else {
                // A failed discovery leaves the state UNKNOWN without notifying Unity.
                controllerState = CONTROLLERSTATE.UNKNOWN;
                if (DEBUG) {
                    Log.w(TAG, "onServicesDiscovered received: " + status);
                }
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Reads are only logged, and only when DEBUG is on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (DEBUG) {
                    Log.w(TAG, "onServicesDiscovered received: " + characteristic);
                }
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Each notification from the subscribed characteristic is decoded straight into
            // controllerData.
            processData(characteristic);
        }
    };

    private void processData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Packets of 18 bytes or fewer are ignored, which leaves the last decoded values in place.
        if (data != null && data.length > 18) {
            // 13-bit signed orientation values and 8-bit touch coordinates packed in the notification
            int xOri, yOri, zOri;
            // Orientation x takes the low 2 bits of byte 1, all of byte 2 and the top 3 bits of
            // byte 3, 13 bits in all.
            xOri = ((data[1] & 0x03) << 11) | ((data[2] & 0xff) << 3) | ((data[3] & 0xe0) >> 5);
            // A left shift then an arithmetic right shift by 19 (32 - 13) sign-extends bit 12; for
            // example, a raw 0x1FFF becomes -1 and 0x0FFF stays 4095.
            xOri = (xOri << 19) >> 19;
            yOri = ((data[3] & 0x1f) << 8) | (data[4] & 0xff);
            yOri = (yOri << 19) >> 19;
            zOri = ((data[5] & 0xff) << 5) | ((data[6] & 0xf8) >> 3);
            zOri = (zOri << 19) >> 19;
            // Each touch value uses 8 bits, the low 5 of one byte and the top 3 of the next,
            // divided by 255 into 0..1; for example, raw 255 gives 1.0 and 128 about 0.502.
            xTouch = (((data[16] & 0x1f) << 3) | ((data[17] & 0xe0) >> 5)) / 255.0f;
            yTouch = (((data[17] & 0x1f) << 3) | ((data[18] & 0xe0) >> 5)) / 255.0f;

            int button = 0;
            // Later masks overwrite earlier ones, so the highest set button bit decides. Low bits
            // 00101 in byte 18 mark CLICK and APP and give button 3, and no set bits give 0.
            for (int i = 0; i < 5; i++) {
                if ((data[18] & buttonMask[i]) > 0) button = i + 1;
            }
            synchronized (dataLock) {
                // Orientation is multiplied by a fixed factor, so a raw -1 becomes about -0.00153.
                controllerData[0] = (float) (xOri * 0.0015343553863686413);
                controllerData[1] = (float) (yOri * 0.0015343553863686413);
                controllerData[2] = (float) (zOri * 0.0015343553863686413);
                controllerData[3] = xTouch;
                controllerData[4] = yTouch;
                controllerData[5] = button;
                // Wakes one thread waiting on dataLock, if there is one, once all six values are
                // written.
                dataLock.notify();
                if (DEBUG)
                    Log.e("Touch", "x " + xTouch + " " + yTouch);
            }
        }
    }

    /**
     * Returns a copy taken under dataLock, so a packet being decoded on the GATT callback thread
     * is never seen half written.
     */
    public float[] controllerUpdate() {
        synchronized (dataLock) {
            return controllerData.clone();
        }
    }

    private void ControllerStateUpdate() {
        //Notify the Unity.
        Log.e(TAG, "State Update " + controllerState);
        // Every update sends the state's integer code as a string to the Unity object's
        // ControllerStateUpdate method; for example, SUBSCRIBED is sent as "5".
        UnityPlayer.UnitySendMessage(UnityBluetoothGameObject, "ControllerStateUpdate", Integer.toString(controllerState.getNumVal()));

        // Only two states start further work: FOUND_CONTROLLER cancels the pending scan timeout,
        // and DEVICE_NOT_FOUND schedules a new scan after 500 ms. The other states only log or do
        // nothing.
        switch (controllerState) {
            case UNKNOWN:
                break;
            case CONNECTING:
                break;
            case CONNECTED:
                break;
            case UNSUBSCRIBED:
                break;

            case RECONNECTING:
                Log.e(TAG, "Make sure the light is blinking, Click on controller again");
                break;
            case TROUBLESHOOT:
                Log.e(TAG, "TroubleShoot");
                break;
            case SUBSCRIBED:
                Log.e(TAG, "Connected!!!");
                break;
            case FOUND_CONTROLLER:
                ConnectionTimer.removeCallbacks(StopBluetoothScan);
                break;
            case DEVICE_NOT_FOUND:
                Log.e(TAG, "Controller Not Found!");
                startScan(500);
                break;
            case PAIR_REQUEST:
                Log.e(TAG, "Pair Request");
                break;
            case BLE_INACTIVE:
                Log.e(TAG, "BLE is Inactive");
                break;
        }
    }

    private void RemoveBondedDevices() {
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        if (devices == null) return;
        // Stops after the first bonded device with the controller name, whether or not its removal
        // succeeds; a failure is only logged.
        for (BluetoothDevice bondedDevice : devices) {
            if (controllerName.equals(bondedDevice.getName())) {
                try {
                    // removeBond is a hidden API, so call it via reflection
                    Method m = bondedDevice.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(bondedDevice, (Object[]) null);
                    Log.i(TAG, "Bond Removed");
                } catch (Exception e) {
                    Log.e(TAG, "Removing Bonded Device Failed " + e.getMessage());
                }
                break;
            }
        }
    }

    public static void OnPause() {
        if (instance == null) return;
        // The receiver is unregistered only while it is registered, because Android throws when
        // asked to unregister an unknown receiver. filter stays null until a BluetoothInit gets
        // past the adapter check.
        if (instance.listenerRegistered && instance.filter != null) {
            instance.mContext.unregisterReceiver(instance.mReceiver);
            instance.listenerRegistered = false;
        }
    }

    public static void OnResume() {
        if (instance == null) return;
        // Registers the receiver again only if a filter exists and the receiver is off, so pause
        // and resume pairs stay balanced.
        if (!instance.listenerRegistered && instance.filter != null) {
            instance.mContext.registerReceiver(instance.mReceiver, instance.filter);
            instance.listenerRegistered = true;
        }
    }

    public static void Destroy() {
        // Requires a live instance. DestroyInstance clears it, so the next initiateConnection
        // creates a new one.
        instance.DestroyInstance();
        System.gc();
    }

    private void DestroyInstance() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        if (listenerRegistered) {
            mContext.unregisterReceiver(mReceiver);
            listenerRegistered = false;
        }
        // Closing the GATT client stops its callbacks; pending timers and steps are dropped.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        GattHandler.removeCallbacksAndMessages(null);
        ConnectionTimer.removeCallbacksAndMessages(null);
        mBluetoothAdapter = null;
        mBluetoothLeScanner = null;
        mScanCallback = null;
        mBluetoothGatt = null;
        device = null;
        GattHandler = null;
        ConnectionTimer = null;
        // Clearing instance makes OnPause, OnResume and closeConnection do nothing until
        // initiateConnection creates a new instance.
        instance = null;
        try {
            finalize();
        } catch (Throwable r) {
            Log.e(TAG, r.getMessage());
        }
    }
}
