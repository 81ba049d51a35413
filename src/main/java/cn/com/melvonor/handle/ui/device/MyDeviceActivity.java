/*
 * Shows DeviceListFragment under a toolbar whose navigation icon finishes the activity. It hands
 * deviceReceiver to the base class through getBleReceiver. A result for request code 1 with
 * RESULT_OK parses a device from JSON, stores it and refreshes the fragment's list.
 */
package cn.com.melvonor.handle.ui.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.com.melvonor.ble.BleBroadcastAction;
import cn.com.melvonor.ble.DeviceInfo;
import cn.com.melvonor.ble.command.CommandType;
import cn.com.melvonor.ble.command.Packet;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.json.JsonUtils;
import cn.com.melvonor.handle.param.DeviceStore;
import cn.com.melvonor.handle.ui.BaseActivity;

public class MyDeviceActivity extends BaseActivity
{

  protected CoordinatorLayout snackLayout;

  @Override
  protected CoordinatorLayout getCoordinatorLayout()
  {
    return null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only request code 1 with RESULT_OK is handled. Other codes, and code 1 with any other
    // result, do nothing.
    switch (requestCode)
    {
      case 1:
      {
        if (resultCode == RESULT_OK)
        {
          // Expects data to be non-null and to carry a "device" extra holding JSON for DeviceInfo.
          DeviceInfo deviceInfo = JsonUtils.fromJson(data.getStringExtra("device"), DeviceInfo.class);
          Log.d("MyDeviceActivity", "device:" + deviceInfo.getName() + "," + deviceInfo.getAddress());
          DeviceStore.addDevice(deviceInfo);
          // deviceFragment is assigned in onCreate, so it exists by the time a result arrives.
          deviceFragment.refreshList();
          break;
        }
      }
    }
  }

  @Override
  protected BroadcastReceiver getBleReceiver()
  {
    return deviceReceiver;
  }

  private DeviceListFragment deviceFragment;

  /**
   * This receiver is handed out through getBleReceiver. When fromString yields null for an action,
   * the broadcast is ignored.
   */
  private BroadcastReceiver deviceReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      BleBroadcastAction action = BleBroadcastAction.fromString(intent.getAction());
      if (action != null)
      {
        switch (action)
        {
          case STATUS_DEVICE_DATA_AVAILABLE:
            // The EXTRA_DATA extra is cast to Packet, so a broadcast of this action must carry a
            // Packet there.
            Packet command = (Packet) intent.getSerializableExtra("EXTRA_DATA");
            if (CommandType.b.equals(command.getType()))
            {

            }
            break;
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        finish();
      }
    });
    getSupportActionBar().setTitle(R.string.menu_device);

    snackLayout = (CoordinatorLayout) findViewById(R.id.cdlayout_snack);

    // A new fragment is created on each onCreate and replaces whatever is in llayout_content.
    // commit is asynchronous, so setListener below runs before the fragment's own onCreate.
    deviceFragment = new DeviceListFragment();
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.llayout_content, deviceFragment);
    transaction.commit();
    deviceFragment.setListener(new DeviceListFragment.OnDeviceSelectedListener()
    {

    });
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Returning true with no menu inflated gives an empty options menu.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    return super.onOptionsItemSelected(item);
  }

}
