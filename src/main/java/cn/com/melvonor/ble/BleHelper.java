/*
 * Reports whether the device's default Bluetooth adapter exists and is switched on, treating a
 * missing adapter as off.
 */
package cn.com.melvonor.ble;

import android.bluetooth.BluetoothAdapter;

public class BleHelper {

    /**
     * 蓝牙适配器是否已打开；没有适配器时为false
     */
    public static boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
