/*
 * Manages one BLE link to a device. connectToDevice closes any earlier link, scans for a MAC,
 * connects, discovers the service and its characteristics, enables notifications and sends a
 * CommandType.H packet before reporting success through ConnectCallback. sendCommand splits
 * outgoing packet text into delayed 18-byte writes. Incoming notification text accumulates in
 * handleReceivedData until a ** terminator, and is then parsed, acknowledged and, for type-b
 * packets, broadcast. The gatt manager is static and shared by all instances, while the device,
 * service and characteristic references belong to each instance and are cleared by closeGatt.
 */
package cn.com.melvonor.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import cn.com.melvonor.ble.command.AckFactory;
import cn.com.melvonor.ble.command.CommandSender;
import cn.com.melvonor.ble.command.CommandType;
import cn.com.melvonor.ble.command.Packet;
import cn.com.melvonor.ble.command.PacketParser;
import cn.com.melvonor.handle.app.SharedPrefs;
import cn.com.melvonor.handle.param.BatteryHelper;

import com.b.a.b_2;

import java.util.UUID;

/**
 * 负责BLE设备连接管理
 */
public class BleConnectionManager {
    private static final String TAG = BleConnectionManager.class.getSimpleName();

    private Context context;
    private BleErrorLogger logger;

    /**
     * serviceUuid selects the GATT service after discovery. writeUuid and notifyUuid are equal, so
     * commands are written to the same characteristic that notifications arrive from.
     */
    private UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private UUID writeUuid = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    private UUID notifyUuid = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");

    /**
     * 所有实例共享的蓝牙管理对象
     */
    private static b_2 gattManager;

    /**
     * All four references must be non-null for isReady. device is set by the scan and the rest by
     * discovery, and resetState nulls them together.
     */
    private BluetoothGattService service;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothDevice device;

    /**
     * Created on the constructing thread, so that thread needs a Looper. Chunk writes, rescans and
     * connection scans all run on it in posting order.
     */
    private Handler handler = new Handler();

    /**
     * Holds notification text until a ** terminator arrives. It is only touched inside the
     * synchronized handleReceivedData and is replaced after each terminated command.
     */
    private StringBuffer receiveBuffer = new StringBuffer("");

    public BleConnectionManager(Context context) {
        this.context = context;

        // Only the first instance builds the shared manager, using its own context. Later
        // instances reuse it but still call a(context, 1) with their own context.
        if (gattManager == null) {
            gattManager = new b_2(context);
        }
        gattManager.a(context,1);

        logger = new BleErrorLogger(context);
    }

    /**
     * 发送连接失败消息
     */
    private void sendConnectFailure(ConnectCallback callback) {
        // The broadcast goes out before the callback. callback must be non-null, or onFailure
        // throws after the broadcast has already been sent.
        Intent intent = new Intent(BleBroadcastAction.STATUS_DEVICE_CONNECT_FAILURE.toString());
        context.sendBroadcast(intent);
        callback.onFailure();
    }

    /**
     * 延时300毫秒把指令段写到写Characteristic
     */
    private void writeChunk(final byte[] chunk) {
        // Each delay is measured from its own post, and sendCommand posts all chunks back to back.
        // The chunks therefore run in posting order about 300 ms later, not 300 ms apart. Both
        // write callbacks are empty, so write results are not acted on.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gattManager.a().a(writeCharacteristic, chunk, new com.b.a.a.b() {
                    @Override
                    public void a(BluetoothGattCharacteristic characteristic) {
                    }

                    @Override
                    public void a(com.b.a.b.a_2 error) {
                    }
                });
            }
        }, 300);
    }

    /**
     * 处理蓝牙指令传送过来的数据为指令，发送广播告知APP
     */
    private synchronized void handleReceivedData(String value) {
        Log.d(TAG, "收到的闪光灯传送过来的指令为：" + value);

        //先把指令段按时间先后顺序拼接起来
        receiveBuffer.append(value);
        // Until a ** terminator has arrived, the partial text stays buffered and nothing is
        // parsed.
        if (!receiveBuffer.toString().contains("**")) {
            return;
        }

        try {
            //截取到结束符**为止的指令字符串
            int end = receiveBuffer.indexOf("**") + 2;
            // Example: notifications "A,1" then "2**" give buffer "A,12**". indexOf returns 4 and
            // end is 6, so the text up to and including the terminator becomes the command string.
            String commandStr = receiveBuffer.substring(0, end);
            //把指令字符串解析成为指令对象
            Packet returnCmd = PacketParser.parse(commandStr);

            // An ack is sent only when AckFactory returns one for this packet. sendCommand drops
            // it if the link is not ready.
            Packet ackCmd = AckFactory.createAck(returnCmd);
            if (ackCmd != null) {
                sendCommand(ackCmd);
            }

            // Only type-b packets update state: params 0 and 1 become the left and right battery
            // levels, and the parsed packet is broadcast as EXTRA_DATA. A non-numeric param throws
            // NumberFormatException, which is an IllegalArgumentException, so it is logged below
            // and no broadcast is sent.
            if (CommandType.b.equals(returnCmd.getType())) {
                BatteryHelper.setLeftBattery(Integer.valueOf(returnCmd.getParams().get(0)));
                BatteryHelper.setRightBattery(Integer.valueOf(returnCmd.getParams().get(1)));

                Intent intent = new Intent(
                        BleBroadcastAction.STATUS_DEVICE_DATA_AVAILABLE.toString());
                intent.putExtra("EXTRA_DATA",
                        returnCmd);

                context.sendBroadcast(intent);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "接收到问题指令", e);
        } finally {
            // The buffer is replaced whether parsing succeeded or threw, so a bad command cannot
            // block later ones.
            receiveBuffer = new StringBuffer();
        }
    }

    /**
     * 清空所有连接相关引用，避免使用失效的引用
     */
    private void resetState() {
        device = null;
        service = null;
        writeCharacteristic = null;
        notifyCharacteristic = null;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    /**
     * 写指令，按18字节分段多次写入
     */
    public void sendCommand(Packet command) {
        // When the link is not ready, ensureConnected has already broadcast
        // STATUS_DEVICE_NOT_READY before this returns.
        if (!ensureConnected()) {
            Log.i(TAG, "蓝牙连接状态错误，不发送指令");
            return;
        }

        // The send time is stamped when the packet is queued, though its bytes leave only after
        // the 300 ms chunk delay.
        command.setSendTime(System.currentTimeMillis());
        String cmdStr = command.getText();

        Log.d(TAG, "发送指令到蓝牙设备，指令内容：" + cmdStr);

        //每段最多18字节
        byte[] data = cmdStr.getBytes();

        //分多次写入指令
        int size = data.length / 18;
        // Example: 40 bytes give size 2 full chunks (bytes 0–17 and 18–35) and then a remainder of
        // 4 (bytes 36–39). getBytes uses the platform default charset, and an empty text writes
        // nothing.
        for (int i = 0; i < size; i++) {
            byte[] buffer = new byte[18];
            for (int j = 0; j < 18; j++) {
                buffer[j] = data[i * 18 + j];
            }
            writeChunk(buffer);
        }

        //写入剩余部分
        int remainder = data.length % 18;
        // The remainder starts right after the last full chunk, at data.length - remainder. When
        // the length is an exact multiple of 18, this step is skipped.
        if (remainder > 0) {
            byte[] buffer = new byte[remainder];
            for (int i = 0; i < remainder; i++) {
                buffer[i] = data[(data.length - remainder) + i];
            }
            writeChunk(buffer);
        }
    }

    public void restartScan(final com.b.a.d.c callback) {
        // The old link is closed first, and the callback is handed to the shared manager 500 ms
        // later on this handler.
        closeGatt();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gattManager.a(callback);
            }
        }, 500);
    }


    public void connectToDevice(final String address, final ConnectCallback callback) {
        // Closing first clears the references, so isReady stays false until the new discovery
        // completes. The scan itself starts 1000 ms later.
        closeGatt();

        //扫描设备
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The scan is given the target address and 5000 ms. The override with a device is
                // the found path, and the no-argument override is the not-found path.
                gattManager.a(new com.b.a.d.a(address, 5000L) {
                    @Override
                    public void a(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        // The device is stored before connecting, so isReady can later succeed and
                        // discovery can save its name and MAC.
                        BleConnectionManager.this.device = device;
                        final BluetoothDevice foundDevice = device;

                        gattManager.post(new Runnable() {
                            @Override
                            public void run() {
                                //找到设备
                                Log.i(TAG, "发现 " + foundDevice.getAddress() + " 正在连接...");
                                //连接BLE设备
                                e.a(foundDevice, false, new com.b.a.a_2() {
                                    // On connection, service discovery is requested, and setup
                                    // continues in onServicesDiscovered.
                                    @Override
                                    public void a(BluetoothGatt gatt,
                                                  int connectionState) {
                                        //连接成功，开始寻找BLE服务
                                        gatt.discoverServices();
                                    }

                                    @Override
                                    public void a(com.b.a.b.a_2 error) {
                                        // The error is logged through BleErrorLogger, then state
                                        // is cleared and failure is reported.
                                        logger.a(error);
                                        Log.i(TAG, address + " 设备连接失败");

                                        //重置全部引用，关闭连接
                                        closeGatt();
                                        //发送连接失败广播消息
                                        sendConnectFailure(callback);
                                    }

                                    @Override
                                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                                        com.b.a.e.a.a(gatt);
                                        Log.i(TAG, address + " Services Discovered SUCCESS !");

                                        if (status != BluetoothGatt.GATT_SUCCESS) {
                                            closeGatt();
                                            sendConnectFailure(callback);
                                            return;
                                        }

                                        // Setup runs only while service is null. A repeated
                                        // discovery on the same link does nothing, so onComplete
                                        // fires at most once until closeGatt resets state.
                                        if (service == null) {
                                            //获取Service
                                            service = gatt
                                                    .getService(serviceUuid);
                                            if (service != null) {
                                                writeCharacteristic = service
                                                        .getCharacteristic(writeUuid);
                                                notifyCharacteristic = service
                                                        .getCharacteristic(notifyUuid);
                                                // Notification is enabled on the write
                                                // characteristic, since notifyUuid equals writeUuid.
                                                gatt.setCharacteristicNotification(
                                                        notifyCharacteristic, true);

                                                Log.i(TAG, "设备读写属性设置完毕，发送连机指令...");

                                                //发送连机，启用推送指令
                                                Packet command = CommandSender
                                                        .createPacket(CommandType.H, "1");
                                                // isReady holds here only if both characteristics
                                                // were found. The chunks wait 300 ms, so onComplete
                                                // below runs before any byte is written.
                                                sendCommand(command);

                                                //连接成功
                                                callback.onComplete();

                                                // This device's name and MAC are persisted as the
                                                // last linked device.
                                                SharedPrefs.putString("LAST_LINK_DEVICE_NAME", device.getName());
                                                SharedPrefs.putString("LAST_LINK_DEVICE_MAC", device.getAddress());

                                            } else {
                                                //找不到需要的服务，连接失败
                                                sendConnectFailure(callback);
                                            }
                                        }
                                    }

                                    //当APP从BLE接收到数据时启用
                                    @Override
                                    public void onCharacteristicChanged(
                                            BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
                                        // Only notifications from notifyUuid are handled. Null or
                                        // empty values are dropped, and bytes are decoded with the
                                        // default charset.
                                        if (notifyUuid.equals(characteristic.getUuid())) {
                                            byte[] value = characteristic.getValue();
                                            if (value == null || value.length <= 0) {
                                                return;
                                            }
                                            handleReceivedData(new String(value));
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void a() {
                        Log.i(TAG, "5000毫秒扫描结束，未发现设备");
                        // State was already cleared before the scan, so only the failure broadcast
                        // and callback are needed.
                        sendConnectFailure(callback);
                    }
                });
            }
        }, 1000);
    }


    public boolean isConnectedTo(String mac) {
        // isReady short-circuits, so device is non-null when its address is compared by exact
        // string equality.
        return isReady() && this.device.getAddress().equals(mac);
    }


    public void closeGatt() {
        Log.i(TAG, "closeBluetoothGatt");

        if (gattManager != null) {
            // resetState runs regardless of the shared manager, so isReady is false for this
            // instance afterwards.
            gattManager.c();
        }

        resetState();
    }

    public boolean ensureConnected() {
        // Unlike isReady, a false result here also broadcasts STATUS_DEVICE_NOT_READY for
        // listeners.
        boolean bleReady = isReady();

        if (!bleReady) {
            //发送设备未连接广播消息
            Intent intent = new Intent(
                    BleBroadcastAction.STATUS_DEVICE_NOT_READY.toString());
            context.sendBroadcast(intent);
        }

        return bleReady;
    }

    public boolean isReady() {
        // All four references come only from a successful scan and discovery, and resetState
        // clears them together.
        return this.device != null && this.service != null
                && this.writeCharacteristic != null && this.notifyCharacteristic != null;
    }

    /**
     * Implemented by callers of connectToDevice. onFailure runs after the failure broadcast, and
     * onComplete runs after the handshake packet is queued.
     */
    public interface ConnectCallback {
        void onFailure();

        void onComplete();
    }
}
