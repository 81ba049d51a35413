// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// com.b.a.b.d: timeout error.
package com.b.a.b;

public class d extends a_2 {
    public d(String message) {
        super(message);
    }
}
