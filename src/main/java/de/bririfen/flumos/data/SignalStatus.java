/*
 * Decodes a status byte and a flag byte from a binary block and turns them into display text
 * through Android string resources. Labels and the default text are not read from the data. They
 * must be supplied through the setters before getStatusText is called.
 */
package de.bririfen.flumos.data;

import android.content.Context;

import de.bririfen.flumos.R;
import de.bririfen.flumos.file.FileUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SignalStatus {
    private byte status;
    private byte flags;
    private String firstLabel;
    private String secondLabel;
    private String defaultText;

    private boolean isBitSet(int pos, int value) {
        int b = 1 << pos;
        return (value & b) == b;
    }

    public static SignalStatus fromBytes(byte[] data) {
        SignalStatus result = new SignalStatus();
        result.parse(data);
        return result;
    }

    public byte getStatus() {
        return status;
    }

    public String getShortLabel(Context context) {
        return context.getString(R.string.short_format, getStatus());
    }

    public void setFirstLabel(String firstLabel) {
        this.firstLabel = firstLabel;
    }

    /**
     * Expects at least 3 bytes: an interpretation byte that is skipped, then status, then flags.
     */
    public void parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte interpretation = buffer.get();
        status = buffer.get();
        flags = buffer.get();

        int remainingCount = data.length - 1 - 1 - 1;
        if (remainingCount > 0) {
            byte[] remainingData = new byte[remainingCount];
            buffer.get(remainingData, 0, remainingCount);
            String temp = new String (remainingData, 0, remainingCount);
        }
    }

    public byte getFlags() {
        return flags;
    }

    public String getStatusText(Context context) {
        // Any of these conditions gives the OK text, so flags and labels are ignored while
        // defaultText is null or empty.
        if (FileUtils.isNullOrEmpty(defaultText) || flags == 0 || status == 0) {
            return context.getString(R.string.ok);
        }

        String result;

        // Bit 0 selects the first label, bit 1 the second, and both joins them with a separator.
        // Flags with neither bit set, e.g. 4, fall back to defaultText. An unset label
        // concatenates as "null".
        if (isBitSet(0, flags) && !isBitSet(1, flags)) {
            result = context.getString(R.string.signal_lights_s1) + firstLabel;
        }
        else if (!isBitSet(0, flags) && isBitSet(1, flags)) {
            result = context.getString(R.string.signal_lights_s2) + secondLabel;
        }
        else if (isBitSet(0, flags) && isBitSet(1, flags)) {
            result = context.getString(R.string.signal_lights_s1) + firstLabel + context.getString(R.string.state_origin_separator) + context.getString(R.string.signal_lights_s2) + secondLabel;
        } else {
            result = defaultText;
        }
        return result;
    }

    public void setSecondLabel(String secondLabel) {
        this.secondLabel = secondLabel;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }
}
