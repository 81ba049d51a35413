/*
 * Base for screens that react to Bluetooth connection broadcasts: onCreate registers whatever
 * receiver the subclass returns from getBleReceiver, fetches the shared connection manager, and
 * builds one reusable alert dialog and progress indicator, and onDestroy unregisters the receiver.
 * The built-in bleReceiver shows a snackbar when a connection succeeds. When a connection fails or
 * is not ready, it reuses the dialog to offer reconnecting to the last device saved in
 * SharedPrefs. Subclasses supply the CoordinatorLayout that anchors snackbars, and a null layout
 * suppresses every snackbar. The receiver logic depends on onCreate having run first, since it
 * uses alertDialog, progressHud and bleManager.
 */
package cn.com.melvonor.handle.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import cn.com.melvonor.ble.BleBroadcastAction;
import cn.com.melvonor.ble.BleBroadcastUtils;
import cn.com.melvonor.ble.BleConnectionManager;
import cn.com.melvonor.handle.R;
import cn.com.melvonor.handle.app.AppContext;
import cn.com.melvonor.handle.app.SharedPrefs;

import com.kaopiz.kprogresshud.f;

public abstract class BaseActivity extends cn.com.melvonor.base.BaseActivity {
    /**
     * Created once in onCreate and reused; the failure branch of bleReceiver overwrites its title,
     * message and positive button each time it fires.
     */
    private AlertDialog alertDialog;
    protected BleConnectionManager bleManager;
    /**
     * May return null, in which case every snackbar in this class is skipped.
     */
    protected abstract CoordinatorLayout getCoordinatorLayout();
    /**
     * Must return the same instance on every call, because onCreate registers it and onDestroy
     * unregisters it, and Android throws if asked to unregister a receiver that was never
     * registered; null skips both steps.
     */
    protected abstract BroadcastReceiver getBleReceiver();
    f progressHud;
    protected BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BleBroadcastAction action = BleBroadcastAction.fromString(intent.getAction());
            if (action != null) {
                // Read once and captured as final so the connect callbacks below, which run later,
                // can still post snackbars to it.
                final CoordinatorLayout cl = getCoordinatorLayout();
                if (BleBroadcastAction.STATUS_DEVICE_CONNECT_SUCCESS.equals(action)) {
                    if (null != cl) {
                        snackbar = Snackbar.make(cl, R.string.device_connect_successful, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                } else if (BleBroadcastAction.STATUS_DEVICE_CONNECT_FAILURE.equals(action)
                        || BleBroadcastAction.STATUS_DEVICE_NOT_READY.equals(action)) {
                    // A saved device name that is non-null and non-empty turns the generic hint
                    // into a prompt naming that device; a missing or empty name keeps the hint.
                    String device = SharedPrefs.getString("LAST_LINK_DEVICE_NAME");
                    String message = "请确保蓝牙打开，手机靠近设备，并到 “我的摇控” 连接设备";
                    if (device != null && !"".equals(device)) {
                        message = "是否重新连接设备 " + device;
                    }
                    alertDialog.setTitle("连接未就绪");
                    alertDialog.setMessage(message);
                    alertDialog.setCancelable(false);
                    // The listener is replaced on each broadcast, so only the latest one is
                    // attached; pressing OK does nothing when no MAC address was saved.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            String mac = SharedPrefs.getString("LAST_LINK_DEVICE_MAC");
                            if (mac != null && !"".equals(mac)) {
                                Log.i("BleBaseActivity", "自动连接上次成功连接的设备，mac:" + mac);
                                progressHud.a();
                                bleManager.connectToDevice(mac, new BleConnectionManager.ConnectCallback() {

                                    @Override
                                    public void onFailure() {
                                        Log.i("BleBaseActivity", "自动连接失败");
                                        if (null != cl) {
                                            snackbar = Snackbar.make(cl, "没有扫描到设备，连接失败", Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                        }
                                        progressHud.c();
                                    }

                                    @Override
                                    public void onComplete() {
                                        Log.i("BleBaseActivity", "自动连接成功");
                                        if (null != cl) {
                                            snackbar = Snackbar.make(cl, "连接成功", Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                        }
                                        progressHud.c();
                                    }
                                });
                            }
                        }
                    });
                    // Keeps the dialog from being shown a second time when another failure
                    // broadcast arrives while it is already visible.
                    if (!alertDialog.isShowing())
                        alertDialog.show();
                }
            }
        }
    };
    /**
     * Holds the most recent snackbar made by bleReceiver; each new one replaces the reference.
     */
    private Snackbar snackbar;

    /**
     * Returns the snackbar without showing it, so callers must call show() themselves; returns
     * null when the subclass provides no layout.
     */
    public Snackbar showSnackbar(CharSequence text, int time) {
        CoordinatorLayout cl = getCoordinatorLayout();
        if (null != cl) {
            return Snackbar.make(cl, text, time);
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BroadcastReceiver rec = getBleReceiver();
        if (rec != null) {
            BleBroadcastUtils.registerActions(rec, this);
        }
        // Subclasses rely on bleManager being set once super.onCreate returns.
        bleManager = AppContext.getInstance().getBleCommander();
        // Icon, title and message set here are only defaults; bleReceiver overwrites the title and
        // message before each display.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setTitle(R.string.device_offline_notice_title);
        builder.setMessage("自动重连设备或");
        builder.setCancelable(false);
        // Dialog buttons close the dialog by default, and because it is not cancelable these
        // buttons are the only way to close it.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog = builder.create();
        progressHud = f.a(this).a(f.b.SPIN_INDETERMINATE).a("正在连接...").a(true).a(2).a(0.5f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("BleBaseActivity", "开始解绑 MyBleService 服务");
        BroadcastReceiver rec = getBleReceiver();
        if (rec != null) {
            Log.d("BleBaseActivity", "开始反注册 myBleBroadcastReceiver 广播");
            unregisterReceiver(rec);
        }
        // Dismissed here so the dialog does not outlive the activity window.
        alertDialog.dismiss();
        progressHud.c();
    }
}
