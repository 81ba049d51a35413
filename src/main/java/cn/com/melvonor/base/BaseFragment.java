package cn.com.melvonor.base;

import android.os.Bundle;
import android.support.v4.b.l;

import cn.com.melvonor.ble.BleConnectionManager;
import cn.com.melvonor.handle.app.AppContext;
import cn.com.melvonor.handle.ui.dialog.DialogManager;

public class BaseFragment
  extends l
{
  protected BleConnectionManager bleManager;
  protected DialogManager dialog;
  
  /**
   * Each creation makes a new dialog helper and takes the shared BLE manager from the application
   * context.
   */
  public void d(Bundle savedInstanceState)
  {
    super.d(savedInstanceState);
    this.dialog = new DialogManager(m());
    this.bleManager = AppContext.getInstance().getBleCommander();
  }
}
