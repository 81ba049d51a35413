/*
 * Scans for Bluetooth LE devices for ten seconds and lists each distinct device found, with its
 * name and signal strength. It returns the one the user picks to the calling activity as JSON.
 * Scan results are posted as messages to the handler, so the device list and the adapter refresh
 * change on the handler's thread and not inside the scan callback. If Bluetooth is off, it asks
 * the system to enable it and starts scanning again only when the user agrees.
 */
package cn.com.melvonor.handle.ui.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melvonor.base.BaseActivity;
import cn.com.melvonor.ble.BleHelper;
import cn.com.melvonor.ble.DeviceInfo;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.json.JsonUtils;

import com.kaopiz.kprogresshud.f;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加新设备的Activity
 *
 */
public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code shared by the enable-Bluetooth prompt and onActivityResult; any value works as
     * long as both sides use the same one.
     */
    private static final int RQ_BT_ENABLE = 1313;

    /**
     * Stops a second startScan call from starting another scan while one runs; only the ten-second
     * timeout runnable clears it.
     */
    boolean scanning = false;
    /**
     * Kept so the timeout can pass the same callback instance to stopLeScan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    // 当前扫描到的设备
    List<DeviceInfo> devices = new ArrayList<>();
    /**
     * Set in onCreate before startScan, which dereferences it.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * Message 0 refreshes the list; message 1 carries a DeviceInfo from the scan callback and adds
     * it only if it is not already listed.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    DeviceInfo deviceInfo = (DeviceInfo) msg.obj;

                    boolean listed = false;
                    // Duplicates are found by a linear scan with DeviceInfo.equals, since the same
                    // device may be reported more than once during one scan.
                    for (DeviceInfo di : devices) {
                        if (deviceInfo.equals(di)) {
                            listed = true;
                            break;
                        }
                    }
                    // 设备之前没有被添加到列表中，则添加并显示到列表中
                    if (!listed) {
                        devices.add(deviceInfo);
                        Log.d("AddDeviceActivity", "scanTiming start");
                        // The refresh is queued as message 0 rather than called here, so it runs
                        // after this message has been handled.
                        handler.sendEmptyMessage(0);
                    }
                    break;
            }
            return true;
        }
    });

    LayoutInflater inflater;
    f progressHud;

    // 扫描设备
    private void startScan() {
        // When Bluetooth is off, no scan starts here; onActivityResult calls startScan again only
        // on RESULT_OK.
        if (!BleHelper.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), RQ_BT_ENABLE);
            return;
        }
        if (!scanning) {
            progressHud = f.a(this).a(f.b.SPIN_INDETERMINATE).a(getString(R.string.scan_info)).a(false);
            progressHud.a();
            scanning = true;
            // Cleared so the list shows only devices from this scan.
            devices.clear();
            // 10秒后停止扫描
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    try {
                        bluetoothAdapter.stopLeScan(scanCallback);
                    } catch (Exception e) {
                    } finally {
                        progressHud.c();
                        Log.d("AddDeviceActivity", "scan timeout");
                    }

                }
            }, 10 * 1000);
            Log.d("AddDeviceActivity", "--startLeScan--");
            // The callback is stored in the field as it is created, so the timeout stops this
            // exact instance.
            bluetoothAdapter.startLeScan(scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                    if (bluetoothDevice == null) {
                        return;
                    }
                    // Null devices are dropped above; what code 1 routes the result to the
                    // duplicate check in the handler.
                    handler.sendMessage(handler.obtainMessage(1, new DeviceInfo(bluetoothDevice, rssi)));
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, for example the user declining, leaves the activity open with no scan.
        if (RQ_BT_ENABLE == requestCode && Activity.RESULT_OK == resultCode) {
            startScan();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // getView tags each row's button with that row's DeviceInfo, so the tag identifies the
            // chosen device.
            case R.id.btn_device_item_op:
                Button btn = (Button) v;
                DeviceInfo device = (DeviceInfo) btn.getTag();
                Intent intent = new Intent();
                // The caller reads the device as a JSON string under the key "device".
                intent.putExtra("device", JsonUtils.toJson(device));
                setResult(Activity.RESULT_OK,intent);
                finish();
                break;
        }
    }

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public DeviceInfo getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; text, tag and listener are all reset below, so a reused
            // row shows no stale device.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.device_item, parent, false);
            }

            DeviceInfo deviceInfo = getItem(position);

            Button button = (Button) convertView.findViewById(R.id.btn_device_item_op);

            ((TextView) convertView.findViewById(R.id.txt_device_item_name)).setText(deviceInfo.getName());
            ((TextView) convertView.findViewById(R.id.txt_device_item_rssi)).setText(deviceInfo.getRssi() + "dBm");
            button.setText("添加");
            button.setTag(deviceInfo);
            button.setOnClickListener(AddDeviceActivity.this);
            return convertView;
        }
    };

    private ListView deviceListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.scan_remote_controller);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Assigned before setAdapter because getView uses it as soon as the list asks for rows.
        inflater = LayoutInflater.from(this);
        deviceListView = (ListView) findViewById(R.id.list_device);
        deviceListView.setAdapter(adapter);

        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        // Scanning starts as soon as the activity is created.
        startScan();
    }
}
