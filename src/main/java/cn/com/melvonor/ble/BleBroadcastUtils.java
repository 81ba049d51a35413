/*
 * Wraps Android broadcasts for the BLE layer. Every intent's action string is a BleBroadcastAction
 * name, any payload travels under the single key EXTRA_DATA, and registerActions subscribes one
 * receiver to all of those names at once. It also reads a UUID string from resources.
 */
package cn.com.melvonor.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.UUID;

public class BleBroadcastUtils {

    /**
     * 从Resource中获取UUID
     */
    public static UUID getUuidFromResource(Context context,
                                           int resourceId) {
        String uuidStr = context.getString(resourceId);
        // An empty resource string gives null with an error log, while a non-empty but malformed
        // string makes UUID.fromString throw IllegalArgumentException.
        if (TextUtils.isEmpty(uuidStr)) {
            Log.e("MyBleServiceUtils", "与BLE相关的UUID值没有设置！");
            return null;
        }
        return UUID.fromString(uuidStr);
    }

    /**
     * 注册接受BLE广播消息
     */
    public static void registerActions(BroadcastReceiver receiver, Context context) {
        IntentFilter intentFilter = new IntentFilter();
        // Because every constant is added, a new enum value is covered without changing this
        // method, but the receiver must tell actions apart itself, for example with
        // BleBroadcastAction.fromString on the intent's action.
        for (BleBroadcastAction action : BleBroadcastAction.values()) {
            intentFilter.addAction(action.toString());
        }
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * 发送BLE广播消息
     */
    public static void broadcastAction(Context context, BleBroadcastAction action) {
        Log.d("MyBleServiceUtils", "sendBroadcast:" + action.toString());
        context.sendBroadcast(new Intent(action.toString()));
    }

    /**
     * 发送BLE广播消息
     */
    public static <T extends Serializable> void broadcastData(Context context, BleBroadcastAction action, T data) {
        Log.d("MyBleServiceUtils", "sendBroadcast:" + action.toString() + ",data:" + data);

        Intent intent = new Intent(action.toString());
        // A null payload yields a bare intent with no EXTRA_DATA entry, so receivers must allow
        // for the extra being absent.
        if (data != null) {
            intent.putExtra("EXTRA_DATA", data);
        }
        context.sendBroadcast(intent);
    }

    /**
     * 发送BLE广播消息
     */
    public static void broadcastIntegerData(Context context, BleBroadcastAction action, Integer data) {
        Log.d("MyBleServiceUtils", "sendBroadcast:" + action.toString() + ",data:" + data);

        Intent intent = new Intent(action.toString());
        if (data != null) {
            intent.putExtra("EXTRA_DATA", data);
        }
        context.sendBroadcast(intent);
    }
}
