/*
 * Numbers outgoing commands from one shared, synchronized counter and passes packets to the
 * BleConnectionManager held by AppContext. createPacket only builds a packet, while send and
 * sendNext also transmit it.
 */
package cn.com.melvonor.ble.command;

import cn.com.melvonor.handle.app.AppContext;

public class CommandSender {

    private static int sequence = 0;

    private synchronized static int nextSequence() {
        sequence++;
        // The counter yields 1 to 5000; the call after 5000 returns 0, then 1 again.
        if (sequence > 5000) {
            sequence = 0;
        }
        return sequence;
    }

    public static Packet createPacket(CommandType type, String... params) {
        int seq = nextSequence();
        return new Packet(type, seq, params);
    }

    public static void send(CommandType type, int sequence, String... params) {
        Packet packet = new Packet(type, sequence, params);
        AppContext.getInstance().getBleCommander().sendCommand(packet);

    }

    public static void sendNext(CommandType type, String... params) {
        send(type, nextSequence(), params);
    }

}
