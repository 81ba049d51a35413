/*
 * Lists the command letters sent over BLE, each with a flag: every uppercase letter except B is
 * flagged, and no lowercase letter is.
 */
package cn.com.melvonor.ble.command;

/**
 * 蓝牙指令，枚举名即为传输中的指令名称
 */
public enum CommandType {
    A(true),
    a(false),
    b(false),
    B(false),
    C(true),
    c(false),
    D(true),
    d(false),
    E(true),
    e(false),
    F(true),
    f(false),
    G(true),
    g(false),
    H(true),
    h(false),
    I(true),
    i(false),
    J(true),
    j(false);


    private boolean flag;

    CommandType(boolean flag) {
        this.flag = flag;
    }

    //按照指令名称返回该指令类型
    public static CommandType fromName(String text) {
        for (CommandType type : CommandType.values()) {
            // The match is exact and case-sensitive, so "a" and "A" are different types; unknown
            // or null text gives null.
            if (type.toString().equals(text)) {
                return type;
            }
        }
        return null;
    }

    public boolean isFlagged() {
        return flag;
    }

}
