// Stand-in for the BLE helper library (ProGuard names com.b.a.*) that the app calls; a small working replacement over Android's BluetoothAdapter/BluetoothGatt, written from its callers.
// com.b.a.b.a.a: error handler; a(error) dispatches on the error's kind to the five protected handlers.
package com.b.a.b.a;

public abstract class a {
    public void a(com.b.a.b.a_2 error) {
        if (error instanceof com.b.a.b.b) {
            a((com.b.a.b.b) error);
        } else if (error instanceof com.b.a.b.c) {
            a((com.b.a.b.c) error);
        } else if (error instanceof com.b.a.b.d) {
            a((com.b.a.b.d) error);
        } else if (error instanceof com.b.a.b.e) {
            a((com.b.a.b.e) error);
        } else if (error instanceof com.b.a.b.f) {
            a((com.b.a.b.f) error);
        }
    }

    /** Connection error. */
    protected abstract void a(com.b.a.b.b error);

    /** GATT/service error. */
    protected abstract void a(com.b.a.b.c error);

    /** Timeout. */
    protected abstract void a(com.b.a.b.d error);

    /** Write/characteristic error. */
    protected abstract void a(com.b.a.b.e error);

    /** Bluetooth off or other error. */
    protected abstract void a(com.b.a.b.f error);
}
