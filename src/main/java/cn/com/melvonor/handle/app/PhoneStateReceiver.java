/*
 * Turns the system phone-state broadcast into the app's own incoming-call broadcast. Only the
 * ringing state is forwarded, as a bare intent with no extras; every other state is ignored.
 */
package cn.com.melvonor.handle.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * 监听系统来电状态，来电响铃时发送本应用的来电广播
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            context.sendBroadcast(new Intent("cn.com.melvonor.handle.PHONE_INCOMING"));
        }
    }
}
