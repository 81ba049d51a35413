/*
 * Base fragment that, once its activity exists, gives subclasses a DialogManager over its fragment
 * manager and the shared BLE manager from AppContext; both stay null before onActivityCreated.
 */
package cn.com.melvonor.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.com.melvonor.ble.BleConnectionManager;
import cn.com.melvonor.handle.app.AppContext;
import cn.com.melvonor.handle.ui.dialog.DialogManager;

public class BaseFragment
  extends Fragment
{
  protected BleConnectionManager bleManager;
  protected DialogManager dialog;
  
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    this.dialog = new DialogManager(getFragmentManager());
    this.bleManager = AppContext.getInstance().getBleCommander();
  }
}
