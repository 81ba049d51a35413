// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// com.b.a.b.c: GATT/service error (no connection, service missing).
package com.b.a.b;

public class c extends a_2 {
    public c(String message) {
        super(message);
    }
}
