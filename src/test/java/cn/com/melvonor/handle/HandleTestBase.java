/*
 * Shared Robolectric base that resets the app's static state before each test and plays the
 * Bluetooth handle through Robolectric's shadows. A test advertises a device to every running LE
 * scan. Once the app has opened GATT, acceptConnection installs a wrapper callback that forwards
 * events to the app's own callback, records each written piece in written and substitutes
 * discoveryStatus for discovery. notifyApp then delivers handle notifications straight to the
 * app's callback, and packets() rejoins the written pieces into whole packets ending in **.
 */
package cn.com.melvonor.handle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.com.melvonor.ble.BleConnectionManager;
import cn.com.melvonor.handle.app.AppContext;
import cn.com.melvonor.handle.app.SharedPrefs;
import cn.com.melvonor.handle.param.PhotoParamManager;

/**
 * Runs each test on a fresh app and plays the handle through Robolectric's Bluetooth shadows:
 * it advertises, accepts the GATT connection with service fff0 / characteristic fff6, records
 * every piece the app writes and sends notifications.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HandleTestBase {
    /**
     * Service fff0 and characteristic fff6 written out on the Bluetooth base UUID;
     * acceptConnection offers exactly this pair.
     */
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * The address every test uses for the handle, compared with what the app stores and connects
     * to.
     */
    static final String MAC = "00:11:22:33:44:55";
    static final UUID CHARACTERISTIC = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");

    protected AppContext app;
    /** Every piece written to the handle's characteristic, in order. */
    protected final List<String> written = new ArrayList<>();
    /**
     * Set by acceptConnection to the newest GATT opened for the device; it is null before that, so
     * notifyApp needs a prior acceptConnection.
     */
    protected BluetoothGatt gatt;
    protected BluetoothGattCharacteristic characteristic;
    /** The status the handle reports for service discovery. */
    protected int discoveryStatus = BluetoothGatt.GATT_SUCCESS;
    /**
     * The app's callback, saved before the wrapper replaces it; notifyApp calls it directly
     * because notifications bypass the wrapper.
     */
    private BluetoothGattCallback appCallback;

    /** The app keeps static state across Robolectric's per-test applications: start it afresh. */
    @Before
    public void freshApp() throws Exception {
        // SharedPrefs keeps its preferences and editor in static fields, so both are pointed at
        // this test's application; the static GATT manager is cleared and a new
        // BleConnectionManager is put into the app, so no link carries over from an earlier test.
        app = (AppContext) RuntimeEnvironment.getApplication();
        setStatic(SharedPrefs.class, "prefs", PreferenceManager.getDefaultSharedPreferences(app));
        setStatic(SharedPrefs.class, "editor", PreferenceManager.getDefaultSharedPreferences(app).edit());
        setStatic(BleConnectionManager.class, "gattManager", null);
        Field commander = AppContext.class.getDeclaredField("bleCommander");
        commander.setAccessible(true);
        commander.set(app, new BleConnectionManager(app));
    }

    /** After the test, so that a test in a sandbox of its own meets PhotoParamManager unloaded. */
    @After
    public void forgetJob() throws Exception {
        // Clears the static job parameter and the shooting flag so the next test starts with no
        // job.
        setStatic(PhotoParamManager.class, "currentParam", null);
        PhotoParamManager.photoing = false;
    }

    /**
     * Writes a private static field by reflection; a wrong name throws NoSuchFieldException and
     * fails the test.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle(long millis) {
        // Runs every main-looper task due within the given time and advances the clock by that
        // much; idle(0) runs only what is already due.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected static BluetoothDevice handle(String name, String mac) {
        // Creates a shadow device for the address and names it; a null name models a device that
        // advertises none.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** The handle answers every running LE scan. */
    protected static void advertise(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The callbacks are copied first because a callback may stop its scan and leave the
        // adapter's list during the loop. Each device is reported with RSSI -60 and an empty scan
        // record, which the add-device screen shows as -60dBm.
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            cb.onLeScan(device, -60, new byte[0]);
        }
        idle(0);
    }

    /** The handle accepts the app's GATT connection and offers its service. */
    protected void acceptConnection(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT opened for the device belongs to the current connect; get(size - 1)
        // throws if the app has opened none yet.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // The app's own callback is kept so the wrapper below can forward every event to it.
        appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                // Passes discoveryStatus instead of the shadow's status, so a test can make
                // discovery fail.
                appCallback.onServicesDiscovered(g, discoveryStatus);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                // Records the bytes before the app hears of the write, one entry per write, so a
                // write the app starts on completion lands after this piece.
                written.add(new String(ch.getValue()));
                appCallback.onCharacteristicWrite(g, ch, status);
            }
        });
        // The shadow GATT is marked connected and the connected state goes through the wrapper;
        // 1000 ms of looper time then lets the app discover services and send its first packet.
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(1000);
    }

    /** The handle sends one notification. */
    protected void notifyApp(String text) {
        // Stores the text as the characteristic value in the platform default charset and calls
        // the app's callback directly.
        characteristic.setValue(text.getBytes());
        appCallback.onCharacteristicChanged(gatt, characteristic);
        idle(1000);
    }

    /** Whole packets the handle has received, joined from the written pieces. */
    protected List<String> packets() {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String piece : written) {
            current.append(piece);
            // A packet is complete when the text gathered so far ends with **, so pieces A, and
            // B** form one packet A,B**; pieces after the last ** stay unjoined and are not
            // returned.
            if (current.toString().endsWith("**")) {
                result.add(current.toString());
                current.setLength(0);
            }
        }
        return result;
    }

    protected String lastPacket() {
        List<String> all = packets();
        // null when no whole packet has been written.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The packet without its sequence and checksum, e.g. "C,1,0,0,2". */
    protected static String body(String packet) {
        // Keeps the first field (the type) and drops the second (the sequence) and the last (the
        // checksum): C,3,1,0,0,2,X** gives C,1,0,0,2. A packet of three fields or fewer gives just
        // its type.
        String[] parts = packet.split(",");
        StringBuilder sb = new StringBuilder(parts[0]);
        for (int i = 2; i < parts.length - 1; i++) {
            sb.append(',').append(parts[i]);
        }
        return sb.toString();
    }

    protected static boolean showsText(View view, String text) {
        // The whole text must match exactly, and a match counts only if the view and all its
        // ancestors are visible.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        // Searches the children depth-first and stops at the first shown match; a hidden match
        // does not end the search.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Connects the handle through the app's own BleConnectionManager, as the device page does. */
    protected BluetoothDevice connectHandle() {
        BluetoothDevice device = handle("Handle-1", MAC);
        // The callbacks are empty because callers read the outcome from the commander's state.
        app.getBleCommander().connectToDevice(MAC, new BleConnectionManager.ConnectCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onComplete() {
            }
        });
        // Same order as the device page: wait for the connect's search to start, advertise,
        // accept.
        idle(1000);
        advertise(device);
        acceptConnection(device);
        // Cleared so callers see only the writes that come after the link is up.
        written.clear();
        return device;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle(0);
    }

    /** Presses the toolbar's navigation (back) button. */
    protected static void toolbarBack(Activity activity) {
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation button is the toolbar's ImageButton child; every ImageButton child found
        // is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle(0);
    }

    protected String str(int id, Object... args) {
        // Formats the string resource with args in the app's current locale.
        return app.getString(id, args);
    }
}
