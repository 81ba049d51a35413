// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// b_2: the manager. Turns Bluetooth on, runs LE scans (all devices or one MAC) and owns the connection object.
package com.b.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class b_2 {
    private static final String TAG = "BleLib";

    private final Context context;
    private final c connection;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public b_2(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.connection = new c(this.context);
    }

    /** Makes sure Bluetooth is on (enables it if off). The int is passed as 1 by the app; its meaning is unknown and it is ignored. */
    public boolean a(Context context, int mode) {
        return ensureEnabled(bluetoothAdapter(context));
    }

    /** Makes sure Bluetooth is on, using the manager's own context. */
    public boolean d() {
        return ensureEnabled(bluetoothAdapter(context));
    }

    /** Scans for LE devices, reporting each one until the callback's timeout, then calls callback.a(). */
    public void a(com.b.a.d.c callback) {
        new Scan(callback).start();
    }

    /** Scans for the callback's MAC; reports the first match (with callback.e set) or calls callback.a() on timeout. */
    public void a(com.b.a.d.a callback) {
        new Scan(callback).start();
    }

    /** The connection object (one per manager). */
    public c a() {
        return connection;
    }

    /** Disconnects and closes the current GATT connection, if any. */
    public void c() {
        connection.b();
    }

    /** Runs the task on the main thread. */
    public void post(Runnable task) {
        handler.post(task);
    }

    private static BluetoothAdapter bluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private static boolean ensureEnabled(BluetoothAdapter adapter) {
        if (adapter == null) {
            Log.w(TAG, "no Bluetooth adapter");
            return false;
        }
        if (adapter.isEnabled() || adapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
            return true;
        }
        return adapter.enable();
    }

    /** One LE scan: the LeScanCallback given to the adapter, and the timeout posted on the main looper. */
    private final class Scan implements BluetoothAdapter.LeScanCallback, Runnable {
        private final com.b.a.d.c callback;
        private final boolean single;
        private final String mac;
        private final BluetoothAdapter adapter;
        private final AtomicBoolean done = new AtomicBoolean();

        Scan(com.b.a.d.c callback) {
            this.callback = callback;
            this.single = callback instanceof com.b.a.d.a;
            this.mac = single ? ((com.b.a.d.a) callback).c() : null;
            this.adapter = bluetoothAdapter(context);
        }

        void start() {
            if (adapter != null && adapter.startLeScan(this)) {
                handler.postDelayed(this, callback.b());
            } else {
                Log.w(TAG, "LE scan could not start");
                handler.post(this);
            }
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!single) {
                if (!done.get()) {
                    callback.a(device, rssi, scanRecord);
                }
            } else if (device != null && device.getAddress().equalsIgnoreCase(mac) && stop()) {
                ((com.b.a.d.a) callback).d(connection);
                callback.a(device, rssi, scanRecord);
            }
        }

        /** Timeout (or failed start): stop the scan and report the end. */
        @Override
        public void run() {
            if (stop()) {
                callback.a();
            }
        }

        /** Stops the scan once; returns false if it was already stopped. */
        private boolean stop() {
            if (!done.compareAndSet(false, true)) {
                return false;
            }
            handler.removeCallbacks(this);
            if (adapter != null) {
                adapter.stopLeScan(this);
            }
            return true;
        }
    }
}
