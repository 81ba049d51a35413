/*
 * Stores the left and right raw battery readings in SharedPrefs as decimal strings and maps each
 * reading to a level from 0 to 4.
 */
package cn.com.melvonor.handle.param;

import android.text.TextUtils;

import cn.com.melvonor.handle.app.SharedPrefs;

/**
 * 电量工具类
 */
public class BatteryHelper {

    public static int getLeftBattery() {
        String strBatteryLeft = SharedPrefs.getString("KEY_LEFT_BATTERY");
        // An unset value reads as 0, which maps to level 0; a stored non-numeric string makes
        // Integer.valueOf throw NumberFormatException.
        return TextUtils.isEmpty(strBatteryLeft) ? 0 : Integer.valueOf(strBatteryLeft);
    }

    public static void setLeftBattery(int mv) {
        SharedPrefs.putString("KEY_LEFT_BATTERY", String.valueOf(mv));
    }

    public static int getRightBattery() {
        String strBatteryRight = SharedPrefs.getString("KEY_RIGHT_BATTERY");
        return TextUtils.isEmpty(strBatteryRight) ? 0 : Integer.valueOf(strBatteryRight);
    }

    public static void setRightBattery(int mv) {
        SharedPrefs.putString("KEY_RIGHT_BATTERY", String.valueOf(mv));
    }

    public static int getLeftBatteryLevel() {
        return toLevel(getLeftBattery());
    }

    private static int toLevel(int rawValue) {
        // Each band includes its upper bound: up to 6300 is level 0, the bands ending at 7224,
        // 7592 and 7844 are levels 1 to 3, and anything above 7844 is level 4; for example, 7500
        // gives level 2.
        if (rawValue <= 6300) {
            return 0;
        } else if (rawValue > 6300 && rawValue <= 7224) {
            return 1;
        } else if (rawValue > 7224 && rawValue <= 7592) {
            return 2;
        } else if (rawValue > 7592 && rawValue <= 7844) {
            return 3;
        } else if (rawValue > 7844) {
            return 4;
        }
        return -1;
    }

    public static int getRightBatteryLevel() {
        return toLevel(getRightBattery());
    }

}
