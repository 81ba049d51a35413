// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// c: the connection object. Opens the GATT connection, keeps the BluetoothGatt and writes characteristics on it.
package com.b.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

public class c {
    private final Context context;
    private volatile BluetoothGatt gatt;
    private volatile a_2 gattCallback;

    public c(Context context) {
        this.context = context;
    }

    /** Connects to the device (closing any previous connection) and keeps the returned BluetoothGatt. */
    public void a(BluetoothDevice device, boolean autoConnect, a_2 callback) {
        b();
        gattCallback = callback;
        gatt = device.connectGatt(context, autoConnect, callback);
    }

    /** Writes value to the characteristic on the kept connection and reports the outcome of the write call. */
    public void a(BluetoothGattCharacteristic characteristic, byte[] value, com.b.a.a.b callback) {
        BluetoothGatt current = gatt;
        if (current == null) {
            callback.a(new com.b.a.b.c("no GATT connection to write on"));
            return;
        }
        if (characteristic == null) {
            callback.a(new com.b.a.b.e("characteristic is null"));
            return;
        }
        characteristic.setValue(value);
        if (current.writeCharacteristic(characteristic)) {
            callback.a(characteristic);
        } else {
            callback.a(new com.b.a.b.e("write of characteristic " + characteristic.getUuid() + " failed"));
        }
    }

    /**
     * Disconnects and closes the kept BluetoothGatt, if any, and forgets it. As on a device, where close()
     * unregisters the callback, the callback then ignores the disconnect this causes.
     */
    void b() {
        BluetoothGatt current = gatt;
        a_2 callback = gattCallback;
        gatt = null;
        gattCallback = null;
        if (callback != null) {
            callback.closed = true;
        }
        if (current != null) {
            current.disconnect();
            current.close();
        }
    }
}
