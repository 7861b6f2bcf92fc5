/*
 * Holds one channel reading: a raw integer value plus an optional raw minimum and maximum, each 1,
 * 2 or 4 bytes wide and scaled by a decimal count for display. parse reads value, then min, then
 * max from a little-endian block, the order DataRecord uses to size each segment, and toBytes
 * writes them back. A raw value of -1 marks a missing reading, and each getter handles it.
 */
package de.bririfen.flumos.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class Sample {
    private int rawValue;
    private int rawMin;
    private int rawMax;
    private int dataSize;
    private boolean hasMin;
    private boolean hasMax;
    private int decimals;

    public Sample() {

    }

    /**
     * Takes hasMax before hasMin, the reverse of fromBytesWithFlags, and does not store
     * channelIndex.
     */
    public Sample(int value, int min, int max, int channelIndex, boolean hasMax, boolean hasMin, int dataSize, int decimals) {
        this.rawValue = value;
        this.rawMin = min;
        this.rawMax = max;
        this.hasMax = hasMax;
        this.hasMin = hasMin;
        this.dataSize = dataSize;
        this.decimals = decimals;
    }

    /**
     * Uses the single flag for both min and max.
     */
    public static Sample fromBytes(byte[] data, int dataSize, int channelIndex, boolean hasMinMax, int decimals) {
        return fromBytesWithFlags(data, dataSize, channelIndex, hasMinMax, hasMinMax, decimals);
    }

    private void writeTo(int dataSize, boolean hasMinMax, ByteBuffer result) {
        switch(dataSize) {
            case 4:
                result.putInt(rawValue);
                break;
            case 2:
                result.putShort((short)rawValue);
                break;
            case 1:
                result.put((byte)rawValue);
                break;
        }

        if (hasMinMax) {
            switch(dataSize) {
                case 4:
                    result.putInt(rawMin);
                    result.putInt(rawMax);
                    break;
                case 2:
                    result.putShort((short)rawMin);
                    result.putShort((short)rawMax);
                    break;
                case 1:
                    result.put((byte)rawMin);
                    result.put((byte)rawMax);
                    break;
            }
        }
    }

    public static Sample fromBytesWithFlags(byte[] data, int dataSize, int channelIndex, boolean hasMin, boolean hasMax, int decimals) {
        Sample result = new Sample();
        result.parse(data, dataSize, channelIndex, hasMin, hasMax, decimals);
        return result;
    }

    public Double getValue() {
        // Returns null for the missing marker, where getValueOrDefault returns -1.
        return (rawValue == -1) ? null : rawValue / Math.pow(10, decimals);
    }

    public void parse(byte[] data, int dataSize, int channelIndex, boolean hasMin, boolean hasMax, int decimals) {
        this.dataSize = dataSize;
        this.hasMin = hasMin;
        this.hasMax = hasMax;
        this.decimals = decimals;

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Values are sign-extended, so a one-byte 0xFF or two-byte 0xFFFF reads as -1 and counts
        // as missing. Sizes other than 1, 2 or 4 leave all raw values at 0.
        switch(this.dataSize) {
            case 4:
                rawValue = buffer.getInt();
                if (this.hasMin) rawMin = buffer.getInt();
                if (this.hasMax) rawMax = buffer.getInt();
                break;
            case 2:
                rawValue = buffer.getShort();
                if (this.hasMin) rawMin = buffer.getShort();
                if (this.hasMax) rawMax = buffer.getShort();
                break;
            case 1:
                rawValue = buffer.get();
                if (this.hasMin) rawMin = buffer.get();
                if (this.hasMax) rawMax = buffer.get();
                break;
        }
    }

    public Double getValueOrDefault() {
        return (rawValue == -1) ? -1 : rawValue / Math.pow(10, decimals);
    }

    public String getFormattedValue() {
        // rawValue 1234 with 2 decimals gives "12.34"; the English locale fixes the dot as decimal
        // separator.
        return (rawValue == -1) ? "-1" : String.format(Locale.ENGLISH, "%." + decimals + "f", rawValue / Math.pow(10, decimals));
    }

    public byte[] toBytes() {
        // Min and max are written only when both flags are set, so a sample with just one of them
        // serializes as the value alone.
        boolean hasMinMax = hasMax && hasMin;
        int bufferLength = dataSize * (hasMinMax ? 3 : 1);
        ByteBuffer result = ByteBuffer.wrap(new byte[bufferLength]);
        result.order(ByteOrder.LITTLE_ENDIAN);
        writeTo(dataSize, hasMinMax, result);
        return result.array();
    }
}
