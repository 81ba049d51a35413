/*
 * Computes a packet's checksum as the XOR of every character in "type,seq,param,...,", trailing
 * comma included.
 */
package cn.com.melvonor.ble.command;

public class PacketChecksum {
    public static int computeChecksum(Packet packet) {
        StringBuffer sb = new StringBuffer();
        sb.append(packet.getType().toString());
        sb.append(",");
        sb.append(packet.getSequence());
        sb.append(",");
        if (packet.getParams() != null && packet.getParams().size() > 0) {
            for (String param : packet.getParams()) {
                sb.append(param);
                sb.append(",");
            }
        }
        return xorOf(sb.toString());
    }

    private static int xorOf(String s) {
        // The string is never empty because it always holds the type name. Example: for "B,1,1,"
        // the two '1's cancel and the three commas leave one, so 66 ^ 44 = 110.
        int result = s.charAt(0);
        int length = s.length();
        for (int i = 1; i < length; i++) {
            result ^= s.charAt(i);
        }
        System.out.println(s + " xor = " + result);

        return result;
    }
}
