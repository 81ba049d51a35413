/*
 * Bound service that talks to one BLE device over GATT using text commands. sendCommand caches
 * flagged packets by sequence, splits the text into chunks of at most 18 bytes and writes the
 * first. Each onCharacteristicWrite removes the finished chunk and writes the next one. Incoming
 * values build up in receivedBuffer until "**" ends a command, which is parsed, acknowledged,
 * broadcast and removed from the cache. Connection and adapter events reset handles, queues and
 * BleStateFlags. The send, receive and write-callback paths share the service lock.
 */
package cn.com.melvonor.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import cn.com.melvonor.ble.command.AckFactory;
import cn.com.melvonor.ble.command.CommandSender;
import cn.com.melvonor.ble.command.CommandType;
import cn.com.melvonor.ble.command.Packet;
import cn.com.melvonor.ble.command.PacketParser;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.param.BatteryHelper;
import cn.com.melvonor.handle.param.DeviceStore;

import com.b.a.b_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MyBleService
  extends Service
{
  /**
   * Shared by every instance in the process; it is created only when still null, while d() runs on
   * each onCreate.
   */
  private static b_2 bleClient;
  private static final String TAG = "MyBleService";
  private BluetoothDevice bluetoothDevice;
  private BluetoothGatt bluetoothGatt;
  private com.b.a.b.a.b bleLibHelper;
  private BroadcastReceiver stateReceiver;
  private BluetoothGattCharacteristic writeCharacteristic;
  private BluetoothGattCharacteristic notifyCharacteristic;
  private UUID notifyCharUuid;
  private Timer timer;
  private TimerTask resendTask;
  private Timer keepAliveTimer;
  private TimerTask keepAliveTask;
  private BluetoothGattService gattService;
  private BluetoothGattCharacteristic readCharacteristic;
  private UUID readCharUuid;
  private UUID serviceUuid;
  private UUID writeCharUuid;
  private boolean connecting;
  /**
   * Flagged packets that are waiting for a reply, keyed by sequence. sendCommand caps the cache at
   * 60. Entries leave when a reply with the same sequence arrives, during a resend pass, or when
   * the link or adapter goes down.
   */
  private ConcurrentHashMap<Integer, Packet> commandCache = new ConcurrentHashMap<Integer, Packet>();
  private Handler handler;
  private LocalBinder binder;
  private BluetoothGattCallback gattCallback;
  private boolean connected = false;
  /**
   * Holds received text until a "**" terminator arrives; replaced by an empty buffer after each
   * terminated command.
   */
  private StringBuffer receivedBuffer=new StringBuffer("");
  /**
   * Chunks of the command being written, with index 0 in flight; while it is non-empty,
   * sendCommand reports busy instead of writing.
   */
  private List<byte[]> pendingPackets = new ArrayList<byte[]>();
  
  public MyBleService()
  {
    this.stateReceiver = new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
        {
          // A missing extra reads as off.
          int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
          int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
          Log.d(TAG, String.format("蓝牙状态发生变化，变化前的值为：%d，变化后的值为：%d", previousState, state));
          // Only the settled off and on states act; turning states and any other value do nothing.
          switch (state)
          {
            case BluetoothAdapter.STATE_TURNING_ON: 
            case BluetoothAdapter.STATE_TURNING_OFF: 
          default: 
            break;
          // With the adapter off, every GATT handle is dropped, along with the cache and chunk
          // queue, and listeners receive the new state.
          case BluetoothAdapter.STATE_OFF: 
            BleStateFlags.setBleReady(false);
            BleStateFlags.setScanRunning(false);
            BleStateFlags.setConnectRunning(false);
            BleStateFlags.setDiscovering(false);
            MyBleService.this.bluetoothDevice = null;
            MyBleService.this.bluetoothGatt = null;
            MyBleService.this.gattService = null;
            MyBleService.this.readCharacteristic = null;
            MyBleService.this.writeCharacteristic = null;
            MyBleService.this.notifyCharacteristic = null;
            MyBleService.this.commandCache.clear();
            MyBleService.this.pendingPackets.clear();
            BleBroadcastUtils.broadcastIntegerData(MyBleService.this, BleBroadcastAction.STATUS_BLUETOOTH_DISCONNECTED, state);
            break;
          // Adapter on resets the flags, announces it and calls prepareBle; no connection is
          // opened here.
          case BluetoothAdapter.STATE_ON: 
            BleStateFlags.setBleReady(true);
            BleStateFlags.setScanRunning(false);
            BleStateFlags.setConnectRunning(false);
            BleStateFlags.setDiscovering(false);
            BleBroadcastUtils.broadcastIntegerData(MyBleService.this, BleBroadcastAction.STATUS_BLUETOOTH_CONNECTED, state);
            MyBleService.this.prepareBle();
          }
        }
      }
    };
    this.handler = new Handler();
    // Resend pass. An entry whose retry count is already zero or more is removed. Otherwise the
    // count goes up by one and the packet is sent again. Example: a packet at -1 is resent and
    // stored at 0, then removed on the next pass. Removing while iterating is allowed by
    // ConcurrentHashMap's iterator.
    this.resendTask = new TimerTask()
    {
      public void run()
      {
            if ((MyBleService.this.commandCache != null) && (MyBleService.this.commandCache.size() > 0))
            {
              for(Map.Entry<Integer,Packet> entry:MyBleService.this.commandCache.entrySet()){
                Packet packet = entry.getValue();
                if (packet.getRetryTime() >= 0)
                {
                  Log.d("MyBleService", "命令：" + packet.getText() + " 的重发次数为：" + packet.getRetryTime() + " ，超过了最大重发次数：" + 0 + " 被移出缓存！");
                  MyBleService.this.commandCache.remove(entry.getKey());
                }
                else
                {
                  Log.d("MyBleService", "开始重发指令：" + packet.getText());
                  packet.setRetryTime(packet.getRetryTime() + 1);
                  MyBleService.this.sendCommand(packet);
                }
            }
        }
      }
    };
    
    // Periodic task that only calls prepareBle.
    this.keepAliveTask = new TimerTask()
    {
      public void run()
      {
        Log.d("MyBleService", "维持BLE状态的任务运行...");
        MyBleService.this.prepareBle();
      }
    };
    this.connecting = false;
    this.gattCallback = new BluetoothGattCallback()
    {
      // Values from the read or notify characteristic are decoded with the platform default
      // charset and passed on to handleReceivedData. Other characteristics are only logged. Null
      // or empty values are skipped.
      private void handleCharacteristic(BluetoothGattCharacteristic characteristic)
      {
        if ((MyBleService.this.readCharUuid.equals(characteristic.getUuid())) || (MyBleService.this.notifyCharUuid.equals(characteristic.getUuid())))
        {
          byte[] value = characteristic.getValue();
          if ((value != null) && (value.length > 0)) {
            MyBleService.this.handleReceivedData(new String(value));
          }
        }
        else
        {
          byte[] value = characteristic.getValue();
          if ((value != null) && (value.length > 0)) {
            Log.d("MyBleService", "接收到未知属性的消息：" + new String(value));
          }
        }
      }
      
      public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
      {
        handleCharacteristic(characteristic);
      }
      
      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
      {
        // Failed reads are ignored.
        if (status == BluetoothGatt.GATT_SUCCESS) {
          handleCharacteristic(characteristic);
        }
      }
      
      // Whatever the status, the finished chunk is removed and the next is written, so one
      // command's chunks go out one at a time in order. It locks the same monitor as sendCommand.
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
      {
        Log.d("MyBleService", "onCharacteristicWrite:" + characteristic.getStringValue(0));
        synchronized (MyBleService.this) {
          if (!MyBleService.this.pendingPackets.isEmpty()) {
            MyBleService.this.pendingPackets.remove(0);
          }
          if (MyBleService.this.pendingPackets.size() > 0) {
            MyBleService.this.writeData(MyBleService.this.pendingPackets.get(0));
          }
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
      }
      
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
      {
        // Only CONNECTED and DISCONNECTED are handled; other states are ignored.
        Log.d("MyBleService", "onConnectionStateChange:" + newState);
        // Connected: old handles and queues are cleared, and the characteristics are
        // set again in onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
              MyBleService.this.bluetoothGatt = gatt;
              BleStateFlags.setConnectRunning(true);
              BleStateFlags.setDiscovering(false);
              MyBleService.this.gattService = null;
              MyBleService.this.readCharacteristic = null;
              MyBleService.this.writeCharacteristic = null;
              MyBleService.this.notifyCharacteristic = null;
              // The characteristics stay null until onServicesDiscovered fills them.
              boolean result = gatt.discoverServices();
              Log.d("MyBleService", "尝试调用 discoverServices 方法，返回结果：" + result);
              // Commands from the previous link are dropped so none of them are resent or leave
              // the new link busy.
              MyBleService.this.commandCache.clear();
              MyBleService.this.pendingPackets.clear();
        }else if (newState == BluetoothProfile.STATE_DISCONNECTED){
              // This GATT client is closed, so a later connection needs a new one.
              gatt.close();
              BleStateFlags.setConnectRunning(false);
              BleStateFlags.setDiscovering(false);
              MyBleService.this.gattService = null;
              MyBleService.this.readCharacteristic = null;
              MyBleService.this.writeCharacteristic = null;
              MyBleService.this.notifyCharacteristic = null;
              // Any disconnect is reported as a connect failure, even one after a working link.
              BleBroadcastUtils.broadcastAction(MyBleService.this, BleBroadcastAction.STATUS_DEVICE_CONNECT_FAILURE);
              MyBleService.this.connecting = false;
              MyBleService.this.commandCache.clear();
              MyBleService.this.pendingPackets.clear();
        }
      }
      
      public void onServicesDiscovered(BluetoothGatt gatt, int status)
      {
        Log.d("MyBleService", "onServicesDiscovered:" + status);
        // A missing service leaves every characteristic null.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            BluetoothGattService service = gatt.getService(MyBleService.this.serviceUuid);
            if (service != null)
            {
              MyBleService.this.gattService = service;
              MyBleService.this.readCharacteristic = MyBleService.this.gattService.getCharacteristic(MyBleService.this.readCharUuid);
              // When the write or notify UUID equals the read UUID, the read characteristic object
              // is reused for that role.
              if (!MyBleService.this.writeCharUuid.equals(MyBleService.this.readCharUuid)) {
                MyBleService.this.writeCharacteristic = MyBleService.this.gattService.getCharacteristic(MyBleService.this.writeCharUuid);
              } else {
                MyBleService.this.writeCharacteristic = MyBleService.this.readCharacteristic;
              }
              if (!MyBleService.this.notifyCharUuid.equals(MyBleService.this.readCharUuid)) {
                MyBleService.this.notifyCharacteristic = MyBleService.this.gattService.getCharacteristic(MyBleService.this.notifyCharUuid);
              } else {
                MyBleService.this.notifyCharacteristic = MyBleService.this.readCharacteristic;
              }
              // Turns on local delivery of this characteristic's changes to
              // onCharacteristicChanged.
              MyBleService.this.bluetoothGatt.setCharacteristicNotification(MyBleService.this.notifyCharacteristic, true);
              
              BleBroadcastUtils.broadcastAction(MyBleService.this, BleBroadcastAction.STATUS_DEVICE_CONNECT_SUCCESS);
              MyBleService.this.connecting = false;
              DeviceStore.updateLastLinkTime();
              BleStateFlags.setDiscovering(true);
              // The first command goes out 500 ms after discovery, through the handler created in
              // the constructor.
              MyBleService.this.handler.postDelayed(new Runnable()
              {
                public void run()
                {
                    CommandSender.sendNext(CommandType.H, "1");
                }
              }, 500L);
            }
            
        }
      }
    };
    
    this.binder = new LocalBinder();
  }
  
  /**
   * Text builds up across notifications. Once "**" appears, only the part up to and including the
   * first "**" is parsed. The finally block empties the buffer whether or not parsing succeeds, so
   * text after the terminator is dropped. Example: "AB" then "C**D" give one parse of "ABC**", and
   * "D" is discarded.
   */
  private synchronized void handleReceivedData(String data)  {
    Log.d("MyBleService", "收到的闪光灯传送过来的指令为：" + data);
    this.receivedBuffer.append(data);
    String str=this.receivedBuffer.toString();
    // A complete command ends with "**"
    if(str.contains("**")){
      try{
        // Adding 2 keeps the terminator in the parsed text.
        String newText=this.receivedBuffer.substring(0,str.indexOf("**")+2);
        Packet packet = PacketParser.parse(newText);
        // An ack is sent back only when the factory returns one.
        Packet ack = AckFactory.createAck(packet);
        if (ack != null){
            sendCommand(ack);
        }
        // A battery packet carries the left and right levels as its first two parameters. A
        // non-numeric value throws NumberFormatException, which the IllegalArgumentException
        // handler catches.
        if (CommandType.b.equals(packet.getType()))
        {
          BatteryHelper.setLeftBattery(Integer.valueOf(packet.getParams().get(0)));
          BatteryHelper.setRightBattery(Integer.valueOf(packet.getParams().get(1)));
        }
        BleBroadcastUtils.broadcastData(this, BleBroadcastAction.STATUS_DEVICE_DATA_AVAILABLE, packet);
        // The reply's sequence clears the matching cached command, so that command is not resent.
        this.commandCache.remove(packet.getSequence());
      }catch (IllegalArgumentException e){
        Log.w("MyBleService", "接收到问题指令", e);
      } finally{
        this.receivedBuffer = new  StringBuffer("");
      }
    }
  }
  

  /**
   * Writes one chunk; it needs writeCharacteristic and bluetoothGatt, which are set only after
   * service discovery.
   */
  private void writeData(byte[] data)
  {
    Log.d("MyBleService", "writeData：【" + new String(data) + "】size:" + data.length + " " + Arrays.toString(data));
    // A write with response, so onCharacteristicWrite fires for each chunk.
    this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    this.writeCharacteristic.setValue(data);
    this.bluetoothGatt.writeCharacteristic(this.writeCharacteristic);
  } 
  
  /**
   * Readiness check used by sendCommand, the keep-alive task and the adapter-on handler.
   */
  public boolean prepareBle() {
    Log.d("MyBleService", "--prepare--");
    return false;
  }

  /**
   * Returns true only when a command's first chunk was passed to the GATT write. If an earlier
   * command still has chunks pending, the text is broadcast as busy and not written. By then a
   * flagged packet has already been cached.
   */
  public synchronized boolean sendCommand(Packet packet)
  {
    boolean result = false;
    if (!prepareBle()) {
      Log.d("MyBleService", "当前不满足指令发送的条件，不发送指令：" + packet.getText());
    } else {
      packet.setSendTime(System.currentTimeMillis());
      String str = packet.getText();
      // Only flagged types whose sequence is not yet cached are added, so resending a cached
      // packet keeps its existing entry.
      if ((packet.getType().isFlagged()) && (this.commandCache.get(packet.getSequence()) == null))
      {
        // Cache is full: evict the command sent earliest
        if (this.commandCache.size() >= 60)
        {
          // Example: among cached send times of 100, 50 and 80 ms, the entry sent at 50 is removed
          // before the new packet is added.
          Set<Integer> keys = this.commandCache.keySet();
          int oldestKey = 0;
          long oldestTime = Long.MAX_VALUE;
          for(int key:keys){
        	  Packet cached = this.commandCache.get(key);
              long sendTime = cached.getSendTime();
              if (oldestTime > sendTime)
              {
                oldestKey = key;
                oldestTime = sendTime;
              }
          }
          this.commandCache.remove(oldestKey);
        }
        this.commandCache.put(packet.getSequence(), packet);
      }
      if (!this.pendingPackets.isEmpty()) {
        BleBroadcastUtils.broadcastData(this, BleBroadcastAction.STATUS_SENDING_CMD_BUSY, str);
      } else {
        Log.d("MyBleService", "发送指令到蓝牙设备，指令内容：" + str);
        // Split the command into chunks of at most 18 bytes
        byte[] bytes = str.getBytes();
        // Example: a 40-byte command gives a count of 2 full 18-byte chunks and a rest of 4, so
        // chunks of 18, 18 and 4 bytes are queued.
        int count = bytes.length / 18;
        for (int j = 0; j < count; j++) {
          int offset = j * 18;
          byte[] chunk = new byte[18];
          for (int k = 0; k < 18; k++) {
            chunk[k] = bytes[offset + k];
          }
          this.pendingPackets.add(chunk);
        }
        int rest = bytes.length % 18;
        if (rest > 0) {
          byte[] chunk = new byte[rest];
          for (int k = 0; k < rest; k++) {
            chunk[k] = bytes[bytes.length - rest + k];
          }
          this.pendingPackets.add(chunk);
        }
        // Only the first chunk is written here; onCharacteristicWrite sends the rest.
        writeData(this.pendingPackets.get(0));
        BleBroadcastUtils.broadcastData(this, BleBroadcastAction.ACTION_SEND_CMD, str);
        result = true;
      }
    }
	return result;
  }
  
  public IBinder onBind(Intent intent)
  {
    return this.binder;
  }
  
  public void onCreate()
  {
    Log.d("MyBleService", "启动 MyBleService服务...");
    super.onCreate();
    // The UUIDs must be loaded before any GATT callback, because the callbacks compare against
    // them and look characteristics up by them.
    this.serviceUuid = BleBroadcastUtils.getUuidFromResource(this, R.string.gatt_service_uuid);
    this.readCharUuid = BleBroadcastUtils.getUuidFromResource(this, R.string.gatt_read_characteristic_uuid);
    this.writeCharUuid = BleBroadcastUtils.getUuidFromResource(this, R.string.gatt_write_characteristic_uuid);
    this.notifyCharUuid = BleBroadcastUtils.getUuidFromResource(this, R.string.gatt_notify_characteristic_uuid);
    if (bleClient == null) {
      bleClient = new b_2(this);
    }
    bleClient.d();
    this.bleLibHelper = new com.b.a.b.a.b(this);
    registerReceiver(this.stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
  }
  
  /**
   * Disconnects and closes the GATT client if one exists, unregisters the adapter receiver and
   * cancels whichever timers are present.
   */
  public void onDestroy()
  {
    super.onDestroy();
    if (this.bluetoothGatt != null)
    {
      this.bluetoothGatt.disconnect();
      this.bluetoothGatt.close();
      this.bluetoothGatt = null;
    }
    unregisterReceiver(this.stateReceiver);
    if (this.timer != null) {
      this.timer.cancel();
    }
    this.timer = null;
    if (this.keepAliveTimer != null) {
      this.keepAliveTimer.cancel();
    }
    this.keepAliveTimer = null;
  }
  
  
  
  /**
   * Binder returned from onBind; it declares no members of its own.
   */
  public class LocalBinder
    extends Binder
  {
    public LocalBinder() {}
  }
}
