/*
 * Keeps the bound-device list in SharedPrefs as one JSON string under a single key. Each method
 * reads the whole list, changes it in memory and writes the whole list back through saveDevices,
 * so a change persists only once it is saved.
 */
package cn.com.melvonor.handle.param;

import cn.com.melvonor.ble.DeviceInfo;
import cn.com.melvonor.handle.app.SharedPrefs;
import cn.com.melvonor.handle.json.JsonUtils;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceStore {

    public static List<DeviceInfo> getDevices() {
        List<DeviceInfo> devices = JsonUtils.fromJson(SharedPrefs.getString("DEVICE_MANAGER_KEY_BIND_DEVICE_LIST")
                , new TypeToken<List<DeviceInfo>>() {
                }.getType());
        // Callers always get a list, an empty one when fromJson yields null.
        return devices != null ? devices : new ArrayList<DeviceInfo>();
    }


    public static void addDevice(DeviceInfo info) {
        List<DeviceInfo> devices = getDevices();
        // Duplicates are judged by DeviceInfo.equals; adding a device that is already present
        // leaves storage untouched.
        if (!devices.contains(info)) {
            devices.add(info);
            saveDevices(devices);
        }
    }

    private static void saveDevices(List<DeviceInfo> devices) {
        SharedPrefs.putString("DEVICE_MANAGER_KEY_BIND_DEVICE_LIST", JsonUtils.toJson(devices));
    }

    /**
     * 当前已经绑定设备配对时更新上次配对时间
     */
    public static void updateLastLinkTime() {
        List<DeviceInfo> devices = getDevices();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DeviceInfo d : devices) {
            // Only the first device whose isBounded is true gets the current time; if none is,
            // nothing is written.
            if (d.isBounded()) {
                d.setLastLinkTime(sdf.format(new Date()));
                saveDevices(devices);
                break;
            }
        }
    }

}
