// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// com.b.a.d.a: scan callback for one MAC address; a() with no arguments means it was not found before the timeout.
package com.b.a.d;

public abstract class a extends c {
    private final String mac;

    /** Connection object of the manager that ran the scan; set just before the device is reported. */
    protected com.b.a.c e;

    public a(String mac, long timeoutMillis) {
        super(timeoutMillis);
        this.mac = mac;
    }

    /** The MAC address looked for. */
    public String c() {
        return mac;
    }

    /** Called by the manager to hand over its connection object. */
    public void d(com.b.a.c connection) {
        this.e = connection;
    }
}
