/*
 * Keeps the running Application as a static singleton and creates its one BleConnectionManager in
 * onCreate; getInstance returns null until onCreate has run.
 */
package cn.com.melvonor.handle.app;

import android.app.Application;

import cn.com.melvonor.ble.BleConnectionManager;

public class AppContext extends Application {
    private BleConnectionManager bleCommander;

    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }


    public BleConnectionManager getBleCommander() {
        return bleCommander;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        bleCommander = new BleConnectionManager(this);
    }
}
