// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// com.b.a.b.f: Bluetooth-off or other error.
package com.b.a.b;

public class f extends a_2 {
    public f(String message) {
        super(message);
    }
}
