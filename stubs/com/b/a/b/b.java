// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// com.b.a.b.b: GATT connection error (failed or lost), with the GATT status and connection state.
package com.b.a.b;

public class b extends a_2 {
    public b(int status, int newState) {
        super("GATT connection error: status=" + status + ", newState=" + newState);
    }
}
