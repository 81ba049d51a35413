/*
 * Names the broadcast actions used by the BLE code. Each constant's name doubles as an Intent
 * action string, and fromString maps such a string back to its constant.
 */
package cn.com.melvonor.ble;

import android.text.TextUtils;

/**
 * 自定义Ble服务的广播消息类型
 */
public enum BleBroadcastAction {
    //向用户请求打开蓝牙
    ACTION_ASK_OPEN_BLUETOOTH,
    //向用户请求绑定设备
    ACTION_ASK_BOUND_DEVICE,
    ACTION_START_DEVICE_CONNECTING,

    STATUS_BLUETOOTH_DISCONNECTED,
    STATUS_BLUETOOTH_CONNECTED,

    //蓝牙设备连接成功
    STATUS_DEVICE_CONNECT_SUCCESS,
    //蓝牙设备连接失败
    STATUS_DEVICE_CONNECT_FAILURE,
    //蓝牙设备发送过来了要处理的数据
    STATUS_DEVICE_DATA_AVAILABLE,
    STATUS_SENDING_CMD_BUSY,
    ACTION_SEND_CMD,
    STATUS_DEVICE_NOT_READY,
    ;

    /**
     * Returns null for a null, empty or unknown name. Matching is exact and case-sensitive against
     * the constant name.
     */
    public static BleBroadcastAction fromString(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (BleBroadcastAction action : BleBroadcastAction.values()) {
                if (action.toString().equals(name)) {
                    return action;
                }
            }
        }

        return null;
    }
}
