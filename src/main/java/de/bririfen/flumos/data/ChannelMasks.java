/*
 * Decodes three per-channel bit masks from a binary block. Byte 2 gives the channel count, and the
 * little-endian ints at offsets 4, 8 and 12 hold the value, minimum and maximum masks, with bit i
 * belonging to channel i. DataRecord reads the min and max masks to size each channel's sample.
 */
package de.bririfen.flumos.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelMasks {
    private boolean[] valueMask;
    private boolean[] minMask;
    private boolean[] maxMask;
    private byte channelCount;

    private static boolean isBitSet(int pos, int value)
    {
        int b = 1 << pos;//mask for the bit at that position

        if ((value & b) == b)
            return true;    //if its set return true
        else
            return false;   //otherwise false
    }

    public static ChannelMasks fromBytes(byte[] data) {
        ChannelMasks result = new ChannelMasks();
        result.parse(data);
        return result;
    }

    public byte getChannelCount() {
        return channelCount;
    }

    /**
     * data must hold at least 16 bytes; the mask arrays are replaced on each call.
     */
    public void parse(byte[] data) {
        byte cb1 = data[0];
        byte cb2 = data[1];
        channelCount = data[2];
        valueMask = new boolean[channelCount];
        minMask = new boolean[channelCount];
        maxMask = new boolean[channelCount];

        ByteBuffer bb = ByteBuffer.wrap(data, 4, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int b = bb.getInt();
        for (short i = 0; i < channelCount; ++i) {
            valueMask[i] = isBitSet(i, b);
        }

        bb = ByteBuffer.wrap(data, 8, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        b = bb.getInt();
        for (short i = 0; i < channelCount; ++i) {
            minMask[i] = isBitSet(i, b);
        }

        // Example: a max int of 5 (binary 101) with 3 channels gives [true, false, true].
        bb = ByteBuffer.wrap(data, 12, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        b = bb.getInt();
        for (short i = 0; i < channelCount; ++i) {
            maxMask[i] = isBitSet(i, b);
        }
    }

    public boolean[] getMaxMask() {
        return maxMask;
    }

    public boolean[] getMinMask() {
        return minMask;
    }
}
