// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// a_2: GATT callback that turns connection state changes into "connected" or an error; other callbacks pass through.
package com.b.a;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

public abstract class a_2 extends BluetoothGattCallback {
    /** Set by the connection object when it closes this connection itself; later state changes are ignored. */
    volatile boolean closed;

    /** Connected; connectionState is BluetoothProfile.STATE_CONNECTED. */
    public abstract void a(BluetoothGatt gatt, int connectionState);

    /** Connection failed or was lost. */
    public abstract void a(com.b.a.b.a_2 error);

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (closed) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            a(gatt, newState);
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            a(new com.b.a.b.b(status, newState));
        }
    }
}
