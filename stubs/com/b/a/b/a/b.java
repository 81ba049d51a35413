// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// com.b.a.b.a.b: default error handler; logs each kind with android.util.Log.
package com.b.a.b.a;

import android.content.Context;
import android.util.Log;

public class b extends a {
    private static final String TAG = "BleLib";

    /** The context is accepted for the caller's signature; logging does not need it. */
    public b(Context context) {
    }

    @Override
    protected void a(com.b.a.b.b error) {
        Log.e(TAG, "connection error: " + error.a());
    }

    @Override
    protected void a(com.b.a.b.c error) {
        Log.e(TAG, "GATT error: " + error.a());
    }

    @Override
    protected void a(com.b.a.b.d error) {
        Log.e(TAG, "timeout: " + error.a());
    }

    @Override
    protected void a(com.b.a.b.e error) {
        Log.e(TAG, "write error: " + error.a());
    }

    @Override
    protected void a(com.b.a.b.f error) {
        Log.e(TAG, "Bluetooth error: " + error.a());
    }
}
