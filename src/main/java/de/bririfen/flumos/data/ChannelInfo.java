/*
 * Describes one measurement channel (name, unit, decimal count, sample byte size and value
 * ranges). It is built either from a text map of separator-joined columns via parseChannels, or
 * from a fixed 32-byte little-endian block via fromBytes and parse. toBytes writes the same layout
 * parse reads. Ranges are stored as integers with the decimal point moved right by decimals, and
 * the get...RangeValue methods undo that scaling. DataRecord uses getDataSize and getDecimals to
 * cut and scale each channel's samples.
 */
package de.bririfen.flumos.data;

import de.bririfen.flumos.file.FileUtils;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

public class ChannelInfo {
    private static final int LENGTH_NAME = 10;
    private static final int LENGTH_UNIT = 8;
    /**
     * 4 + 4 range ints, 2 + 2 raw range shorts and 1 + 1 decimals and size bytes make 14; adding
     * 10 name bytes and 8 unit bytes gives 32.
     */
    private static final int LENGTH = 14 + LENGTH_NAME + LENGTH_UNIT;
    private ByteBuffer buffer;
    private int lowerRange;
    private int upperRange;
    private short lowerRawRange, upperRawRange;
    private String name;
    private String unit;
    private byte decimals;

    private byte dataSize;

    public static ArrayList<ChannelInfo> parseChannels(HashMap<String, String> input, String separator) {
        ArrayList<ChannelInfo> result = new ArrayList<>();

        // A missing key becomes the string "null" and makes parseInt throw NumberFormatException,
        // which is not caught here.
        Integer channelCount = Integer.parseInt(String.valueOf(input.get("ChannelCount")));
        boolean hasStates = Integer.parseInt(String.valueOf(input.get("HasStates"))) == 1;
        // When HasStates is 1, column 0 is the state column and is skipped, so ChannelCount 5
        // yields channels for indices 1 to 4. FileHeader.loadFromMap lowers its count by one to
        // match.
        for (int i = hasStates ? 1 : 0; i < channelCount; i++) {
            ChannelInfo channel = new ChannelInfo();
            channel.loadChannel(input, i, separator);
            result.add(channel);
        }
        return result;
    }

    /**
     * Writes exactly length bytes. The char array starts as zeros, so shorter strings are padded
     * with zero bytes, and each char keeps only its low 8 bits. A value longer than length makes
     * getChars throw.
     */
    private static void writeString(ByteBuffer buffer, String value, int length) {
        char[] chars = new char[length];
        value.getChars(0, value.length(), chars, 0);
        for (int i = 0; i < chars.length; i++) {
            buffer.put((byte)chars[i]);
        }
    }

    private void loadChannel(HashMap<String, String> record, int index, String separator) {
        this.decimals = Byte.parseByte(record.get("Decimals").split(separator)[index]);
        this.dataSize = Byte.parseByte(record.get("Datasize").split(separator)[index]);
        // The -1 limit keeps trailing empty entries, so an empty unit in the last columns still
        // has an index: "V;;" split on ";" gives three entries instead of one.
        this.unit = record.get("Unit").split(separator, -1)[index];
        this.name = record.get("Names").split(separator)[index];
        // Turns the decimal text into a scaled integer, e.g. "12.5" with 2 decimals becomes 1250,
        // which is why decimals must be parsed first.
        this.lowerRange = new BigDecimal(record.get("LowerRange").split(separator)[index]).movePointRight(this.decimals).intValue();
        this.upperRange = new BigDecimal(record.get("UpperRange").split(separator)[index]).movePointRight(this.decimals).intValue();
        this.upperRawRange = 0;
        this.lowerRawRange = 0;
    }
    public static ChannelInfo fromBytes(byte[] data) {
        ChannelInfo result = new ChannelInfo();
        result.parse(data);
        return result;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Reads fields in the same order toBytes writes them; data needs at least 32 bytes or a
     * BufferUnderflowException follows.
     */
    public void parse(byte[] data) {
        buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        lowerRange = buffer.getInt();
        upperRange = buffer.getInt();
        lowerRawRange = buffer.getShort();
        upperRawRange = buffer.getShort();

        byte[] nameBytes = new byte[LENGTH_NAME];
        buffer.get(nameBytes, 0, LENGTH_NAME);
        name = FileUtils.bytesToCString(nameBytes);

        byte[] unitBytes = new byte[LENGTH_UNIT];
        buffer.get(unitBytes, 0, LENGTH_UNIT);
        unit = FileUtils.bytesToCString(unitBytes);

        decimals = buffer.get();
        dataSize = buffer.get();
    }

    public byte getDataSize() {
        return dataSize;
    }

    public byte getDecimals() {
        return decimals;
    }

    public int getLowerRange() {
        return lowerRange;
    }

    /**
     * The value has been scaled according to the decimals.
     */
    public double getLowerRangeValue() {
        // For lowerRange 1250 and decimals 2 this returns 12.5.
        return lowerRange / Math.pow(10, decimals);
    }

    public String getName() {
        return name.trim();
    }

    public String getUnit() {
        return unit.trim();
    }

    public int getUpperRange() {
        return upperRange;
    }

    /**
     * The value has been scaled according to the decimals.
     */
    public double getUpperRangeValue() {
        return upperRange / Math.pow(10, decimals);
    }

    public byte[] toBytes() {
        ByteBuffer result = ByteBuffer.wrap(new byte[LENGTH]);
        result.order(ByteOrder.LITTLE_ENDIAN);
        result.putInt(lowerRange);
        result.putInt(upperRange);
        result.putShort(lowerRawRange);
        result.putShort(upperRawRange);

        writeString(result, name, LENGTH_NAME);
        writeString(result, unit, LENGTH_UNIT);

        result.put(decimals);
        result.put(dataSize);

        return result.array();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("lowerRange: "); result.append(lowerRange);
        result.append(" upperRange: "); result.append(upperRange);
        result.append(" lowerRawRange: "); result.append(lowerRawRange);
        result.append(" upperRawRange: "); result.append(upperRawRange);
        result.append(" name: "); result.append(name.trim());
        result.append(" unit: "); result.append(unit.trim());
        result.append(" decimals: "); result.append(decimals);
        result.append(" dataSize: "); result.append(dataSize);
        return result.toString();
    }
}
