package cn.com.melvonor.ble;

/**
 * Static flags shared across the whole process. The setters are package-private, so only
 * cn.com.melvonor.ble code can change them.
 */
public class BleStateFlags {
    private static boolean bleReady;
    private static boolean scanRunning;
    private static boolean connectRunning;
    private static boolean discovering;

    static void setBleReady(boolean bleReady) {
        BleStateFlags.bleReady = bleReady;
    }

    static void setScanRunning(boolean scanRunning) {
        BleStateFlags.scanRunning = scanRunning;
    }

    static void setConnectRunning(boolean connectRunning) {
        BleStateFlags.connectRunning = connectRunning;
    }

    static void setDiscovering(boolean discovering) {
        BleStateFlags.discovering = discovering;
    }
}
