/*
 * Builds the reply to a received packet; a null packet or any type other than b gets null back.
 */
package cn.com.melvonor.ble.command;

public class AckFactory {

    public static Packet createAck(Packet ori) {
        if (ori != null && ori.getType().equals(CommandType.b)) {
            //只对 b 指令返回 B 响应，沿用原指令流水号
            return new Packet(CommandType.B, ori.getSequence(), "1");
        }

        return null;
    }
}
