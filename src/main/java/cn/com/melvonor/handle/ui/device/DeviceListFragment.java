/*
 * Lists Bluetooth devices and lets the user connect to or disconnect from each one after a
 * confirmation dialog. The devices list backs the adapter. onCreate seeds it with the device
 * bleManager already holds, and startScan clears and refills it from scan results. Each change is
 * followed by refreshList, which redraws the rows and shows or hides the empty tip. Connection
 * results come back either through the callback passed to connectToDevice or through BLE
 * broadcasts that bleReceiver handles. Both paths call c() on progressDialog when it is non-null
 * and b() is true, and refresh the rows. bleReceiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package cn.com.melvonor.handle.ui.device;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melvonor.base.BaseFragment;
import cn.com.melvonor.ble.BleBroadcastAction;
import cn.com.melvonor.ble.BleBroadcastUtils;
import cn.com.melvonor.ble.BleConnectionManager;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.app.AppContext;
import cn.com.melvonor.handle.ui.dialog.DialogManager;
import cn.com.melvonor.handle.view.IconText;

import com.b.a.d.c;
import com.kaopiz.kprogresshud.f;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设备列表
 */
@SuppressWarnings("MissingPermission")
public class DeviceListFragment extends BaseFragment
{

  private static final String TAG = DeviceListFragment.class.getSimpleName();

  private TextView emptyTip;

  private OnDeviceSelectedListener listener;
  private ListView deviceList;

  /**
   * This list is shared by the onCreate seed, the scan callback and the adapter. Scan results are
   * added only when contains, which uses equals, finds no match.
   */
  private List<BluetoothDevice> devices = new ArrayList<>();

  protected CoordinatorLayout snackLayout;
  private Snackbar snackbar;
  private f progressDialog;

  /**
   * Needs onCreateView to have run first, because emptyTip is only assigned there.
   */
  private void updateEmptyTip()
  {
    if (devices.isEmpty())
      emptyTip.setVisibility(View.VISIBLE);
    else
      emptyTip.setVisibility(View.GONE);
  }

  private BroadcastReceiver bleReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Log.i(TAG, "MyDeviceFragment 接收到蓝牙广播...");
      // Actions that fromString does not map come back as null and are ignored. Enum values not
      // named in the switch fall through with no effect.
      BleBroadcastAction action = BleBroadcastAction.fromString(intent.getAction());
      if (action != null)
      {
        switch (action)
        {
          // The disconnected and connected broadcasts only touch progressDialog. They do not
          // redraw rows or show a snackbar.
          case STATUS_BLUETOOTH_DISCONNECTED:

        	if (progressDialog != null && progressDialog.b())
            {
              progressDialog.c();
            }
            break;
          case STATUS_BLUETOOTH_CONNECTED:
      
        	if (progressDialog != null && progressDialog.b())
            {
              progressDialog.c();
            }

            break;
          case STATUS_DEVICE_CONNECT_SUCCESS:

            // snackLayout is looked up in the host activity during onCreate. If that lookup found
            // nothing, the result is not shown as a snackbar.
            if (snackLayout != null)
            {
              snackbar = Snackbar.make(snackLayout, R.string.device_connect_successful, Snackbar.LENGTH_LONG);
              snackbar.show();
            }

            if (progressDialog != null && progressDialog.b())
            {
              progressDialog.c();
            }
            // getView asks bleManager for the connection state on every bind, so refreshing is
            // what makes the link icon follow the new state.
            refreshList();
            break;
          case STATUS_DEVICE_CONNECT_FAILURE:
            if (snackLayout != null)
            {
              snackbar = Snackbar.make(snackLayout, R.string.device_connect_failure, Snackbar.LENGTH_LONG);
              snackbar.show();
            }
            if (progressDialog != null && progressDialog.b())
            {
              progressDialog.c();
            }
            refreshList();
            break;

        }
      }
    }
  };

  private BaseAdapter adapter = new BaseAdapter()
  {
    @Override
    public int getCount()
    {
      return devices.size();
    }

    @Override
    public Object getItem(int position)
    {
      return devices.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      // The id is just the position, so it is not stable across scans, which clear and reorder the
      // list.
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
      // Recycled row views are reused. Every view lookup and listener below is redone on each
      // bind, so a reused row never keeps the previous device's state.
      if (view == null)
      {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_bounded_device, viewGroup, false);
      }
      final BluetoothDevice device = (BluetoothDevice) getItem(position);
      TextView name = (TextView) view.findViewById(R.id.txt_bound_device_item_name);
      String deviceName = device.getName();
      // Only a non-empty name is trimmed. The trimmed value is used both for the row text and for
      // the dialog message.
      if (!TextUtils.isEmpty(deviceName))
      {
        deviceName = deviceName.trim();
      }
      name.setText(deviceName);

      LinearLayout llayoutDevice = (LinearLayout) view.findViewById(R.id.llayout_device);
      IconText iconTxtLink = (IconText) view.findViewById(R.id.icon_txt_link);
      TextView txtLinkStatus = (TextView) view.findViewById(R.id.txt_link_status);

      // connected, title and message are captured when the row is bound. The dialog acts on that
      // state even if the connection changes before the tap.
      final boolean connected = bleManager.isConnectedTo(device.getAddress());
      final String title = connected ? getString(R.string.disonnect_device_tip) : getString(R.string.connect_device_tip);
      final String message = connected ?
        String.format(getString(R.string.will_disconnect_device), deviceName)
        : String.format(getString(R.string.will_connect_device_msg), deviceName);

      llayoutDevice.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setIcon(R.drawable.ic_help_black_24dp);

          builder.setTitle(title);

          builder.setMessage(message);
          builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
              // A connected device is disconnected with closeGatt and redrawn at once. Otherwise
              // a() is called on progressDialog and the connect request is posted to the UI
              // thread, and its callbacks finish the work.
              if (connected)
              {
                bleManager.closeGatt();
                refreshList();
              } else
              {
                progressDialog.a();
                getActivity().runOnUiThread(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    bleManager.connectToDevice(device.getAddress(), new BleConnectionManager.ConnectCallback()
                    {
                      @Override
                      public void onFailure()
                      {
                        // This UI update is posted only when getActivity() is non-null.
                        if (getActivity() != null)
                          getActivity().runOnUiThread(new Runnable()
                          {
                            @Override
                            public void run() {
                              Toast.makeText(getActivity(), R.string.connectFail, Toast.LENGTH_SHORT).show();
                              progressDialog.c();
                              refreshList();
                            }
                          });
                      }

                      @Override
                      public void onComplete()
                      {
                        // As in onFailure, the redraw is posted to the UI thread and is skipped
                        // once the fragment has no activity.
                        if (getActivity() != null)
                          getActivity().runOnUiThread(new Runnable()
                        {
                          @Override
                          public void run()
                          {
                            progressDialog.c();
                            refreshList();
                          }
                        });
                      }
                    });
                  }
                });
              }
            }
          });
          builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
          });
          builder.show();
        }
      });

      if (connected)
      {
        iconTxtLink.setVisibility(View.VISIBLE);
        txtLinkStatus.setVisibility(View.VISIBLE);
      } else
      {
        iconTxtLink.setVisibility(View.GONE);
        txtLinkStatus.setVisibility(View.GONE);
      }
      return view;
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // updateEmptyTip runs after the adapter is set, so a device seeded in onCreate hides the tip
    // on first display.
    View view = inflater.inflate(R.layout.fragment_my_device, container, false);
    deviceList = (ListView) view.findViewById(R.id.list_bounded_device);
    deviceList.setAdapter(adapter);
    emptyTip = (TextView) view.findViewById(R.id.txt_bound_device_tip);
    updateEmptyTip();
    return view;
  }

  /**
   * Clearing first means the device seeded from bleManager disappears from the list until the
   * scan finds it again.
   */
  public void startScan()
  {
    Log.i(TAG, "-SCAN-");
    devices.clear();
    refreshList();
    // hud is a local, separate from progressDialog, so each call to startScan builds its own. Only
    // that instance gets c() in the callback's no-argument a().
    final f hud = f.a(getActivity())
      .a(f.b.SPIN_INDETERMINATE)
      .a(getString(R.string.scanning))
      .a(true)
      .a(2)
      .a(0.5f);
    hud.a();
    AppContext.getInstance().getBleCommander().restartScan(new c(5000)
    {
      @Override
      public void a()
      {
        hud.c();
      }

      @Override
      public void a(BluetoothDevice device, int rssi, byte[] records)
      {
        Log.i(TAG, " Device Found " + device.getName() + " MAC: " + device.getAddress()
          + " \n RSSI: " + rssi + " records:" + Arrays.toString(records));

        // Results with a null or empty name are dropped. An unchanged device seen again is skipped
        // by contains, so repeated scan hits add one row.
        String name = device.getName();
        if (name != null && !"".equals(name))
        {
          if (!devices.contains(device))
          {
            devices.add(device);
            // The row is added to devices before the redraw is posted. If the fragment is
            // detached, the device is still stored, but no redraw is posted.
            if (getActivity() != null)
              getActivity().runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                refreshList();
              }
            });
          }
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.dialog = new DialogManager(getFragmentManager());
    // The receiver is registered against the host activity. onDestroy unregisters it from
    // getActivity() in the same way.
    BleBroadcastUtils.registerActions(bleReceiver, getActivity());

    // MyDeviceActivity calls setContentView before it commits this fragment, so this lookup
    // searches that activity's layout for cdlayout_snack.
    snackLayout = (CoordinatorLayout) getActivity().findViewById(R.id.cdlayout_snack);
    // progressDialog is built once here and reused for every connect attempt started from a row's
    // dialog.
    progressDialog = f.a(getActivity())
        .a(f.b.SPIN_INDETERMINATE)
        .a(getString(R.string.please_wait))
        .b(getString(R.string.connecting_device))
        .a(true)
        .a(2)
        .a(0.5f);

    // The adapter and the click handlers read bleManager, so it must be set here before any row is
    // bound.
    bleManager = AppContext.getInstance().getBleCommander();
    // Seeds the list with the device bleManager already holds, so it shows before any scan.
    if (bleManager.getDevice() != null) {
      devices.add(bleManager.getDevice());
    }
  }

  public void setListener(OnDeviceSelectedListener listener)
  {
    this.listener = listener;
  }

  public interface OnDeviceSelectedListener
  {
  }

  public void refreshList()
  {
    // Views are touched here, so callers outside the UI thread post this call through
    // runOnUiThread, as the scan and connect callbacks do.
    adapter.notifyDataSetChanged();
    updateEmptyTip();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // This pairs with the registerActions call in onCreate(Bundle).
    if (bleReceiver != null)
    {
      Log.d(TAG, "开始反注册 broadcastReceiver 广播");
      getActivity().unregisterReceiver(bleReceiver);
    }
  }
}
