// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// com.b.a.b.e: write/characteristic error.
package com.b.a.b;

public class e extends a_2 {
    public e(String message) {
        super(message);
    }
}
