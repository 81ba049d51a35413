// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// com.b.a.a.b: result callback of a characteristic write.
package com.b.a.a;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class b {
    /** The write call was accepted. */
    public abstract void a(BluetoothGattCharacteristic characteristic);

    /** The write could not be made. */
    public abstract void a(com.b.a.b.a_2 error);
}
