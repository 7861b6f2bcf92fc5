/*
 * Decodes a 16-byte little-endian device identity block: four single-byte fields, a type code int,
 * a serial int and a four-byte text prefix. parse joins the prefix and the decimal serial into one
 * identity string.
 */
package de.bririfen.flumos.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceIdentity {
    private int typeCode;
    private String identity;

    /**
     * Changes zero bytes in the caller's array to spaces in place before converting each byte to a
     * char.
     */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        char[] chars = new char[bytes.length];

        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] == 0) {
                bytes[i] = ' ';
            }
            chars[i] = (char)bytes[i];
        }
        return new String(chars);
    }

    public static DeviceIdentity fromBytes(byte[] data) {
        DeviceIdentity result = new DeviceIdentity();
        result.parse(data);
        return result;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte usFunction = buffer.get();
        byte logTrigger = buffer.get();
        byte userSignal = buffer.get();
        byte resultSignal = buffer.get();
        typeCode = buffer.getInt();
        int serial = buffer.getInt();

        final int size = 4;

        byte[] raw = new byte[size];
        for (int i = 0; i < size; ++i) {
            raw[i] = buffer.get();
        }
        // Prefix bytes 'A','B',0,0 with serial 123 give "AB  123"; trim only drops outer spaces,
        // so the inner ones stay.
        this.identity = bytesToString(raw) + String.valueOf(serial);
        this.identity = this.identity.trim();
    }

    public String getIdentity() {
        return identity;
    }
}
