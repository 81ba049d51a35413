// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// com.b.a.d.c: scan callback that gets every device found until the timeout.
package com.b.a.d;

import android.bluetooth.BluetoothDevice;

public abstract class c {
    private final long timeoutMillis;

    public c(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /** Scan length in milliseconds. */
    public long b() {
        return timeoutMillis;
    }

    /** A device was found. */
    public abstract void a(BluetoothDevice device, int rssi, byte[] scanRecord);

    /** The scan ended. */
    public abstract void a();
}
