/*
 * Converts packets to and from their wire text "type,seq,param,...,checksum**". format writes this
 * text, and parse validates it, rebuilds the packet and rejects text whose checksum differs. Every
 * failure in parse is an IllegalArgumentException.
 */
package cn.com.melvonor.ble.command;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 指令解析
 */
public class PacketParser {

    public static Packet parse(String text) {
        Log.d("PacketParser", "解析指令:[" + text + "]");
        System.out.println("解析指令:[" + text + "]");
        if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException("指令不能为空!");
        }
        if (!text.endsWith("**")) {
            throw new IllegalArgumentException("指令格式错误，需要以**结束!");
        }

        // Because the text is split on commas, a parameter that contains a comma would be read as
        // two.
        String[] parts = text.split(",");
        if (parts.length < 3) {
            throw new IllegalArgumentException("指令格式错误，需至少包含3个部分!");
        }
        int sequence = 0;
        try {
            sequence = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("指令格式错误，第二部分应为整数，代表指令流水号!");
        }

        CommandType type = CommandType.fromName(parts[0]);
        if (type == null) {
            throw new IllegalArgumentException("未知指令!");
        }
        List<String> params = new ArrayList<>();
        // The parts are type, sequence, parameters and checksum, so there are length minus 3
        // parameters; "B,1,1,110**" has 4 parts and yields the single parameter "1".
        for (int i = 0; i < parts.length - 3; i++) {
            params.add(parts[i + 2]);
        }

        Packet packet = new Packet(type, sequence, params);
        // The checksum is recomputed from the rebuilt packet and compared with the last part,
        // which still carries the ** suffix.
        String check = String.valueOf(PacketChecksum.computeChecksum(packet)) + "**";
        if (!check.equals(parts[parts.length - 1])) {
            throw new IllegalArgumentException("指令格式错误，校验码不正确!");
        }

        return packet;
    }

    public static String format(Packet packet) {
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
        sb.append(PacketChecksum.computeChecksum(packet)).append("**");
        return sb.toString();
    }
}
