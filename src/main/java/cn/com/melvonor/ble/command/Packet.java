/*
 * Holds one command: its type, sequence number and parameters, the wire text built by
 * PacketParser.format when the packet is constructed, and a retry count and send time that stay
 * outside that text.
 */
package cn.com.melvonor.ble.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Packet implements Serializable {
    private CommandType type;
    private int sequence;
    private List<String> params;
    private String text;
    private int retryTime;
    private long sendTime;

    public Packet(CommandType type, int sequence, List<String> params) {
        this.type = type;
        this.sequence = sequence;
        this.params = params;
        // The text is built only once, here; later changes to the params list, which getParams
        // returns as the field itself, do not update it.
        text = PacketParser.format(this);
    }


    public Packet(CommandType type, int sequence, String... params) {
        this.type = type;
        this.sequence = sequence;
        // With no varargs the params field stays null rather than empty; format and the checksum
        // both accept null.
        if (params != null && params.length > 0) {
            if (this.params == null) {
                this.params = new ArrayList<>();
            }
            for (String param : params) {
                this.params.add(param);
            }
        }
        text = PacketParser.format(this);
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public CommandType getType() {
        return type;
    }

    public List<String> getParams() {
        return params;
    }

    public int getSequence() {
        return sequence;
    }

    public String getText() {
        return text;
    }

    /**
     * @return 发送指令的时间
     */
    public long getSendTime() {
        return sendTime;
    }

    @Override
    public String toString() {
        // Type and sequence are not listed separately because the text already begins with them.
        return "Packet{" +
                "retryTime=" + retryTime +
                ", text='" + text + '\'' +
                ", sendTime=" + sendTime +
                '}';
    }
}
