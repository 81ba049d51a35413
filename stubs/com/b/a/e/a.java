// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// com.b.a.e.a: logs the services and characteristics a GATT connection has discovered.
package com.b.a.e;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;

public class a {
    private static final String TAG = "BleLib";

    public static void a(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt == null ? null : gatt.getServices();
        if (services == null) {
            return;
        }
        for (BluetoothGattService service : services) {
            Log.d(TAG, "service " + service.getUuid());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Log.d(TAG, "  characteristic " + characteristic.getUuid()
                        + " properties=0x" + Integer.toHexString(characteristic.getProperties()));
            }
        }
    }
}
