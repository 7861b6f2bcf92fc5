/*
 * Splits one binary record into Sample objects, one per channel. Each ChannelInfo's data size and
 * decimals, plus the ChannelMasks min and max flags, decide how many bytes each channel takes. The
 * raw bytes are also kept so toBuffer can return them unchanged.
 */
package de.bririfen.flumos.data;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DataRecord {
    private int length;

    protected ArrayList<Sample> samples;

    /**
     * Fixed at 255 bytes; parse copies input into it, so longer input throws before any sample is
     * read.
     */
    private byte[] data = new byte[255];
    public static DataRecord fromBytes(byte[] data, ChannelMasks masks, ArrayList<ChannelInfo> channels) {
        DataRecord result = new DataRecord();
        result.parse(data, masks, channels);
        return result;
    }

    public Sample getSample(int index) {
        return samples.get(index);
    }

    public ArrayList<Sample> getSamples() {
        return samples;
    }

    public void parse(byte[] data, ChannelMasks masks, ArrayList<ChannelInfo> channels) {
        samples = new ArrayList<>();
        if (data != null) {
            this.length = data.length;
            System.arraycopy(data, 0, this.data, 0, this.length);
        }
        else {
            // With null data, the first copy in the loop throws and the catch leaves the sample
            // list empty.
            this.length = 0;
        }
        int offset = 0;
        // A channel's segment is dataSize bytes for the value, plus dataSize each for min and max
        // when flagged. With dataSize 2 and both flags it takes 6 bytes, and the next channel
        // starts 6 bytes further on.
        for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
            try {
                ChannelInfo channelInfo = channels.get(channelIndex);
                byte dataSize = channelInfo.getDataSize();
                int length = dataSize;
                if (masks.getMinMask()[channelIndex]) {
                    length += dataSize;
                }
                if (masks.getMaxMask()[channelIndex]) {
                    length += dataSize;
                }
                boolean hasMin = masks.getMinMask()[channelIndex];
                boolean hasMax = masks.getMaxMask()[channelIndex];
                byte[] sampleData = new byte[length];
                System.arraycopy(data, offset, sampleData, 0, length);
                Sample sample = Sample.fromBytesWithFlags(sampleData, channelInfo.getDataSize(), channelIndex, hasMin, hasMax, channelInfo.getDecimals());
                samples.add(sample);
                offset += length;
            } catch (Exception ex) {
                // Later channels would read from the wrong offset, so the list ends here.
                ex.printStackTrace();
                break;
            }
        }
    }

    public ByteBuffer toBuffer() {

        // After put, the returned buffer's position sits at its end, so readers must flip or
        // rewind it first.
        ByteBuffer result = ByteBuffer.allocate(this.length);
        result.put(data, 0, this.length);
        return result;
    }
}
