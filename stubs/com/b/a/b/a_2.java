// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// com.b.a.b.a_2: base BLE error; holds its message. Kinds: b connection, c GATT/service, d timeout, e write/characteristic, f Bluetooth off/other.
package com.b.a.b;

public class a_2 {
    private final String message;

    public a_2(String message) {
        this.message = message;
    }

    /** The error text. */
    public String a() {
        return message;
    }
}
