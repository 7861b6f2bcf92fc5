/*
 * Decodes the device's file directory. parseAll cuts a byte array into 44-byte entries, and parse
 * reads each entry's id, name and time offset, skipping the type and checksum fields. getTimestamp
 * turns the offset into a Date.
 */
package de.bririfen.flumos.data;

import de.bririfen.flumos.file.FileUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FileEntry {
    private String fileName;
    private short id;
    private int secondsOffset;

    public static FileEntry fromBytes(byte[] data) {
        FileEntry result = new FileEntry();
        result.parse(data);
        return result;
    }

    public static ArrayList<FileEntry> parseAll(byte[] data) {
        ArrayList<FileEntry> result = new ArrayList<FileEntry>();
        try {
            // 2 id + 2 type + 32 name + 4 crc + 4 offset bytes. If data is not a multiple of 44,
            // the last copy throws and the entries read so far are returned.
            final int step = 44;
            for (int i = 0; i < data.length; i += step) {
                byte[] subArray = new byte[step];
                System.arraycopy(data, i, subArray, 0, step);
                FileEntry entry = fromBytes(subArray);
                result.add(entry);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public Date getTimestamp() {
        // Daten liegen in GMT vor, der Offset zählt in Sekunden ab Anfang des Jahres 2000
        SimpleDateFormat sdf = new SimpleDateFormat ( "HH:mm:ss/dd/MM/yyyy" );
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = sdf.parse("00:00:00/01/01/2000", new ParsePosition(0));
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Adds the offset as seconds to the base instant; a negative offset moves it earlier.
        cal.add(Calendar.SECOND, secondsOffset);
        return cal.getTime();
    }

    public void parse(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        id = bb.getShort();
        bb.getShort(); // type

        final int lengthName = 32;
        byte[] nameBytes = new byte[lengthName];
        bb.get(nameBytes, 0, lengthName);
        fileName = FileUtils.bytesToCString(nameBytes);
        // Drops a four-character extension only when the first dot sits there, so "LOG01.CSV"
        // becomes "LOG01" while "a.b.csv" stays whole.
        if(fileName.indexOf('.') >= 0 && fileName.indexOf('.') == (fileName.length() -4)){
            fileName = fileName.substring(0, fileName.length() -4);
        }

        bb.getInt(); // crc

        secondsOffset = bb.getInt();
    }

    public String getFileName() {
        return fileName;
    }

    public short getId() {
        return id;
    }

    @Override
    public String toString() {
        return this.getFileName();
    }
}
