/*
 * Holds a file's header values, built either from a text key-value map via fromMap or from a
 * 20-byte little-endian block via parse. toBytes writes the same layout parse reads. Only some
 * fields have getters; statusCodeId and preTriggerCount are reachable only through toBytes.
 */
package de.bririfen.flumos.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

public class FileHeader {
    private ByteBuffer buffer;

    private byte channelCount;
    private byte hasTimeStamps;
    private byte hasStates;
    private byte hasMinMax;
    private int recordCount;
    private int interval;

    private int statusCodeId;
    private int preTriggerCount;

    public static FileHeader fromMap(HashMap<String, String> input, String separator) {
        FileHeader result = new FileHeader();
        result.loadFromMap(input, separator);
        return result;
    }

    /**
     * Lets optional keys default to 0 when absent or empty. Required keys go through
     * String.valueOf instead, which turns a missing value into "null" and so a
     * NumberFormatException.
     */
    private String orZero(String raw) {
        return (raw == null || raw.isEmpty()) ? "0" : raw;
    }

    public static FileHeader fromBytes(byte[] data) {
        FileHeader result = new FileHeader();
        result.parse(data);
        return result;
    }

    private void loadFromMap(HashMap<String, String> record, String separator) {
        // A parse failure is only printed, so fields set before it keep their values and later
        // ones stay 0.
        try {
            this.channelCount = Byte.parseByte(String.valueOf(record.get("ChannelCount")));
            this.recordCount = Integer.parseInt(String.valueOf(record.get("RecordCount")));
            this.hasTimeStamps = Byte.parseByte(orZero(record.get("HasTimeStamps")));
            this.hasStates = Byte.parseByte(orZero(record.get("HasStates")));
            // Drops the state column from the count to match ChannelInfo.parseChannels, which
            // skips index 0 when HasStates is 1: ChannelCount 5 gives 4.
            if (this.hasStates > 0) {
                this.channelCount--;
            }
            this.hasMinMax = Byte.parseByte(orZero(record.get("HasMinMax")));
            this.interval = Integer.parseInt(String.valueOf(record.get("Interval")));
            this.statusCodeId = Integer.parseInt(orZero(record.get("StatusCodeId")));
            this.preTriggerCount = Integer.parseInt(orZero(record.get("PreTriggerCount")));
        } catch(NumberFormatException e){
            e.printStackTrace();
        }
        // Prints the map's keys to standard output on every call.
        System.out.println(Arrays.toString(record.keySet().toArray()));
    }

    public byte getChannelCount() {
        return channelCount;
    }

    public void parse(byte[] data) {
        buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        channelCount = buffer.get();
        hasTimeStamps = buffer.get();
        hasStates = buffer.get();
        hasMinMax = buffer.get();
        recordCount = buffer.getInt();
        interval = buffer.getInt();

        statusCodeId = buffer.getInt();
        preTriggerCount = buffer.getInt();
    }

    public byte getHasMinMax() {
        return hasMinMax;
    }

    public byte getHasStates() {
        return hasStates;
    }

    public byte getHasTimeStamps() {
        return hasTimeStamps;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public int getInterval() {
        return interval;
    }

    public byte[] toBytes() {
        // Four flag bytes and four ints: 4 + 16 = 20 bytes.
        final int LENGTH = 1 + 1 + 1 + 1 + 4 + 4 + 4 + 4; // header length
        ByteBuffer result = ByteBuffer.allocate(LENGTH);
        result.order(ByteOrder.LITTLE_ENDIAN);

        result.put(channelCount);
        result.put(hasTimeStamps);
        result.put(hasStates);
        result.put(hasMinMax);
        result.putInt(recordCount);
        result.putInt(interval);
        result.putInt(statusCodeId);
        result.putInt(preTriggerCount);
        return result.array();
    }
}
