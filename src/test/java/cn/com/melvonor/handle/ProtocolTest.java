/*
 * Checks of the packet format the link rests on. They cover PacketParser's rejections, a
 * format-and-parse round trip of Packet, which packets AckFactory answers, and the battery value
 * bands that BatteryHelper maps to levels 0 to 4.
 */
package cn.com.melvonor.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;

import cn.com.melvonor.ble.command.AckFactory;
import cn.com.melvonor.ble.command.CommandType;
import cn.com.melvonor.ble.command.Packet;
import cn.com.melvonor.ble.command.PacketParser;
import cn.com.melvonor.handle.param.BatteryHelper;

/** The rules the link rests on: PacketParser, AckFactory and BatteryHelper's bands. */
public class ProtocolTest extends HandleTestBase {

    @Test
    public void parserRejectsMalformedPackets() {
        // Empty text, a packet without the closing **, one with too few fields, a non-numeric
        // sequence, an unknown type, and a real packet whose sequence was changed after its
        // checksum was built must all throw IllegalArgumentException.
        String[] bad = {"", "b,1,7500,7900,80", "b,80**", "b,x,7500,7900,80**", "Z,1,80**",
                new Packet(CommandType.b, 3, "7500", "7900").getText().replace("b,3", "b,4")};
        for (String text : bad) {
            try {
                PacketParser.parse(text);
                fail("accepted " + text);
            } catch (IllegalArgumentException expected) {
                // dropped
            }
        }
    }

    @Test
    public void formatAndParseRoundTrip() {
        Packet sent = new Packet(CommandType.C, 12, "1", "0", "0", "2");
        // Compares only the text up to the last comma, so the checksum field is left out of this
        // check.
        assertEquals("C,12,1,0,0,2,", sent.getText().substring(0, sent.getText().lastIndexOf(',') + 1));
        Packet back = PacketParser.parse(sent.getText());
        assertEquals(CommandType.C, back.getType());
        assertEquals(12, back.getSequence());
        assertEquals(Arrays.asList("1", "0", "0", "2"), back.getParams());
        assertEquals(sent.getText(), back.getText());
        // A packet with no parameters parses back to an empty list, not null.
        assertEquals(0, PacketParser.parse(new Packet(CommandType.a, 1).getText()).getParams().size());
    }

    @Test
    public void onlyBatteryReportsAreAnsweredWithTheirSequence() {
        Packet ack = AckFactory.createAck(new Packet(CommandType.b, 41, "7000", "7000"));
        assertEquals(CommandType.B, ack.getType());
        assertEquals(41, ack.getSequence());
        assertEquals(Arrays.asList("1"), ack.getParams());
        // Only type b is answered; other types and null give null.
        assertNull(AckFactory.createAck(new Packet(CommandType.C, 41, "1")));
        assertNull(AckFactory.createAck(null));
    }

    @Test
    public void batteryBands() {
        // Each pair is a battery value and its expected level. The pairs 6300/6301, 7224/7225,
        // 7592/7593 and 7844/7845 show that each band includes its upper end.
        int[][] bands = {{0, 0}, {6300, 0}, {6301, 1}, {7224, 1}, {7225, 2}, {7592, 2}, {7593, 3}, {7844, 3}, {7845, 4}};
        for (int[] band : bands) {
            BatteryHelper.setLeftBattery(band[0]);
            BatteryHelper.setRightBattery(band[0]);
            assertEquals("left " + band[0], band[1], BatteryHelper.getLeftBatteryLevel());
            assertEquals("right " + band[0], band[1], BatteryHelper.getRightBatteryLevel());
        }
    }
}
