/*
 * Reads the first two bytes of a block as a signed little-endian short and exposes it; data needs
 * at least two bytes.
 */
package de.bririfen.flumos.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ShortValue {
    private short value;
    public static ShortValue fromBytes(byte[] data) {
        ShortValue result = new ShortValue();
        result.parse(data);
        return result;
    }

    public short getValue() {
        return value;
    }

    public void parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        value =  buffer.getShort();
    }
}
