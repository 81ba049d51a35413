/*
 * Logs BLE library errors to Logcat at error level. Each of the five overrides receives one error
 * type from the base class a and passes the message from its a() to logError, which logs under the
 * class tag.
 */
package cn.com.melvonor.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.b.a.b.a.a;
import com.b.a.b.f;

/**
 * 蓝牙错误处理工具，把错误记录到Logcat中
 */

public class BleErrorLogger extends a {
    private static final String TAG = BleErrorLogger.class.getSimpleName();

    private Context context;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public BleErrorLogger(Context context) {
        // Keeping the application context means the logger does not hold on to a shorter-lived
        // context that was passed in.
        this.context = context.getApplicationContext();
    }

    private void logError(String message) {
        Log.e(TAG, message);
    }

    @Override
    protected void a(com.b.a.b.b error) {
        logError(error.a());
    }

    @Override
    protected void a(com.b.a.b.c error) {
        logError(error.a());
    }

    @Override
    protected void a(com.b.a.b.d error) {
        logError(error.a());
    }

    @Override
    protected void a(com.b.a.b.e error) {
        logError(error.a());
    }

    @Override
    protected void a(f error) {
        logError(error.a());
    }
}
