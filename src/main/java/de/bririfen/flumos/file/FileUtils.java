/*
 * Keeps each log in LogDatabase as one blob: a 4-byte little-endian header length, the header
 * bytes, then the record data. saveBlob writes this layout and splitBlob reads it back.
 * createParser loads a stored blob into a FileParser, which feeds both graph building and exports.
 * getFileUris reuses export files already under the external Bririfen directory and writes missing
 * ones through storeFileForLog and writeFile. The rest are little-endian conversions, byte
 * renderers and model-string checks.
 */
package de.bririfen.flumos.file;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import de.bririfen.flumos.bluetooth.GraphSeriesData;
import de.bririfen.flumos.logdb.LogDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FileUtils {

	private final static String TAG = "e";

    /**
     * Fewer than four bytes throw BufferUnderflowException.
     */
    public static int bytesToInt (byte[] bytes){

        ByteBuffer r = ByteBuffer.wrap (bytes);
        r.order (ByteOrder.LITTLE_ENDIAN);
        return r.getInt ();
    }

	public static boolean isNullOrEmpty (String text) {
		return text == null || text.isEmpty ();
	}

	/**
	 * The LogFile getters fill exportFile's path, measure point, device name, serial and file id
	 * parameters, in that order.
	 */
	private static Uri storeFileForLog (LogFile log, Context ctx, FileType type) {

		byte[] data = LogDatabase.getInstance (ctx).readBlob (log.getKey ());
		Log.d ("BririfenFileUtils", "storeFilesForLog: get log id: " + log.getKey ());

		FileParser parser = createParser (ctx, data);
		return parser.exportFile (log.getFullPath (), log.getMeasurePoint (), log.getFileName (),
			log.getDirPath (), log.getIndex (), type);
	}

	/**
	 * The path is the storage directory followed directly by dir and filename, with no separator
	 * added. Parent directories are created and an existing file is overwritten. Returns a file
	 * URI, or null after an IOException.
	 */
	public static Uri writeFile (String dir, String filename, byte[] content) {

		Uri ret = null;

		try {

			File file = new File (getStorageDir () + dir + filename);
			file.getParentFile ().mkdirs ();
			file.createNewFile ();

			try (OutputStream out = new FileOutputStream (file)) {
				out.write (content);
			}

			ret = Uri.parse (file.toURI ().toString ());

		} catch (IOException e) {
			e.printStackTrace ();
		}

		return ret;
	}

	/**
	 * The blob must be at least 24 bytes long for the preview copy; splitBlob then checks the
	 * length prefix before load decodes the parts.
	 */
	private static FileParser createParser (Context ctx, byte[] data) {

		FileParser parser = new FileParser (ctx);

		Log.d ("BririfenFileUtils", "parserForBlob: blob size " + data.length);

		byte[] preview = new byte[24];
		System.arraycopy (data, 0, preview, 0, 24);
		Log.d (TAG, "parserForBlob: blob preview " + Arrays.toString (preview));

		// split file into head and data

		byte[][] parts = splitBlob (data);
		parser.load (parts[0], parts[1]);

		return parser;
	}

	public static String getStorageDir () {
		return Environment.getExternalStorageDirectory () + File.separator + "Bririfen" + File.separator;
	}

	/**
	 * Zero-pads to at least three digits: 7 gives 007, and 1234 stays 1234.
	 */
	private static String padIndex (int index) {
		return String.format ("%1$03d", index);
	}

	/**
	 * Combines the parameters to standardized filename
	 */

	public static String buildFileName (Date date, String serial, int index) {

		// Index 7 with serial ABC gives 007_ABC.
		return new StringBuilder ()
			.append (padIndex (index)).append ("_")
			.append (serial)
			.toString ();
	}

	public static List<LogFile> getAllLogs (Context context) {

		Cursor cursor = LogDatabase.getInstance (context).queryAll ();
		return readLogs (cursor);
	}

	public static List<LogFile> getLogsForSerial (Context context, String serial) {

		Cursor cursor = LogDatabase.getInstance (context).queryBySerial (serial);
		return readLogs (cursor);
	}

	/**
	 * Column indices are looked up once. Rows are read from the cursor's current position to the
	 * end, with the measure point left empty, and the cursor is closed afterwards.
	 */
	public static List<LogFile> readLogs (Cursor cursor) {

		List<LogFile> ret = new ArrayList<> (cursor.getCount ());
		int idCol = cursor.getColumnIndex ("_id");
		int nameCol = cursor.getColumnIndex ("name");
		int serialCol = cursor.getColumnIndex ("serial");
		int indexCol = cursor.getColumnIndex ("fileid");

		while (cursor.moveToNext ()) {

			long key = cursor.getLong (idCol);
			String fileName = cursor.getString (nameCol);
			String serial = cursor.getString (serialCol);
			int index = cursor.getInt (indexCol);

			ret.add (new LogFile (key, serial, "", index, fileName));
		}

		cursor.close ();
		return ret;
	}

	public static List<Uri> getFileUris (LogFile log, Context ctx) {

		List<Uri> fileUris = new ArrayList<> ();

		// Produces one Uri per FileType, in the order CSV, DAT, FLUMOS. An existing file is
		// reused; otherwise the log is exported now, and the entry is null if that write failed.
		for (FileType type : FileType.values ()) {

			File file = new File (getStorageDir () + log.resolvePath (type.getExtension ()));
			fileUris.add (!file.exists () ? storeFileForLog (log, ctx, type)
				: Uri.parse (file.toURI ().toString ()));
		}

		return fileUris;
	}

	/**
	 * Saves the data as BLOB, alongside its header for future reference and later sharing
	 */

	public static void saveBlob (Context ctx, String name, String serial, short fileId,
		byte[] header, byte[] data) {

		// The length prefix is little-endian from intToBytes even though this buffer keeps the
		// default order, because the bytes are put as an array.
		ByteBuffer buf = ByteBuffer.wrap (new byte [header.length + data.length + 4]);
		buf.put (intToBytes (header.length));
		buf.put (header);
		buf.put (data);

		LogDatabase.getInstance (ctx).saveLog (name, serial, fileId, buf.array());
	}

	public static void deleteFiles(ArrayList<LogFile> paths, Context ctx){

		String rootDir = FileUtils.getStorageDir();
		long[] delIds = new long [paths.size ()];

		int i = 0;
		// Each log's export files are deleted in every format, then all database rows are removed
		// in one call.
		for (LogFile log : paths) {

			for (FileType type : FileType.values ()) {
				File f = new File (rootDir + log.resolvePath (type.getExtension ()));
				if (f.exists ()) {
					f.delete ();
				}
			}

			delIds [i] = log.getKey ();
			i++;
		}

		LogDatabase.getInstance (ctx).deleteIds (delIds);
	}

	/**
	 * FCU and TMU models below 4.00 and SMU models below 3.00 are legacy; FCU 3.5 parses to 350.
	 * Null and other prefixes give false.
	 */
	public static boolean isLegacyModel(String type){

		boolean ret = false;

		if (type != null) {

			String modelType = type.trim ();

			if (modelType.startsWith ("FCU") || modelType.startsWith ("TMU")) {
				ret = parseModelNumber (modelType) < 400;
			} else if(modelType.startsWith ("SMU")) {
				ret = parseModelNumber (modelType) < 300;
			}

		}
		return ret;
	}

    public static byte[] byteToBytes(byte value){
        ByteBuffer r = ByteBuffer.allocate (1);
        r.order (ByteOrder.LITTLE_ENDIAN);
        r.put (value);
        return r.array ();
    }

    public static byte[] shortToBytes(short value){
        ByteBuffer r = ByteBuffer.allocate (2);
        r.order (ByteOrder.LITTLE_ENDIAN);
        r.putShort (value);
        return r.array ();
    }

	/**
	 * Loads the stored blob of the given log and collects the samples of all its records
	 * together with the channel information
	 */

	public static GraphSeriesData buildGraphSeriesData (LogFile log, Context context) {

		// Records are fed in stored order, one updateValues call each.
		byte[] blob = LogDatabase.getInstance (context).readBlob (log.getKey ());
		FileParser parser = createParser (context, blob);

		ArrayList<LogRecord> records = parser.getRecords ();
		GraphSeriesData data = new GraphSeriesData (parser.getChannels ());

		for (LogRecord record : records) {
			data.updateValues (record.getSamples ());
		}

		return data;
	}

	/**
	 * Needs at least two bytes.
	 */
	public static short bytesToShort (byte[] data) {
		ByteBuffer bb = ByteBuffer.wrap (data);
		bb.order (ByteOrder.LITTLE_ENDIAN);
		return bb.getShort ();
	}

    /**
     * For FCU, TMU and SMU this is the exact complement of isLegacyModel; for other prefixes both
     * return false.
     */
    public static boolean isCurrentModel(String type){

        boolean ret = false;

        if (type != null) {

            String modelType = type.trim ();

            if (modelType.startsWith ("FCU") || modelType.startsWith ("TMU")) {
                ret = parseModelNumber (modelType) > 399;
            } else if (modelType.startsWith ("SMU")) {
                ret = parseModelNumber (modelType) > 299;
            }
        }

        return ret;
    }

    public static byte[] intToBytes(int value){
        ByteBuffer r = ByteBuffer.allocate (4);
        r.order (ByteOrder.LITTLE_ENDIAN);
        r.putInt (value);
        return r.array ();
    }

    /**
     * Reads the trailing number of the serial and returns it multiplied by 100
     */

    public static int parseModelNumber (String serial) {

        serial = serial.trim ();
        String value = "";

        char[] characters = serial.toCharArray ();

        int i = characters.length - 1;
        // Collects the trailing run of digits and dots, so TMU-4.1 yields 4.1 and returns 410.
        // Rounding keeps products like 4.1 * 100 from landing just below 410.
        while (i>-1 && ((characters[i] >= '0' && characters[i] <= '9') || characters[i] == '.')) {
            value = characters[i] + value;
            i--;
        }

        // An empty run, as in a string ending in a letter, makes parseDouble throw
        // NumberFormatException.
        double num = Double.parseDouble (value);
        return (int) Math.round (num * 100);
    }

    /**
     * Returns a hex string representation of bytes
     */

    public static String bytesToHex(byte[] array){

        if (array == null) {
            return "";
        } else {

            final char[] hexArray = "0123456789ABCDEF".toCharArray ();

            // Each byte becomes two uppercase hex digits, high nibble first, and every pair is
            // followed by a colon, the last one too: {0x0A, 0xFF} gives 0A:FF:.
            char[] hex = new char[array.length * 2];
            for (int j = 0; j < array.length; j++) {
                int v = array[j] & 0xFF;
                hex[j * 2] = hexArray[v >>>  4];
                hex[j * 2 + 1] = hexArray[v & 0x0F];
            }

            return new String(hex).replaceAll("(.{2})", "$1:");
        }
    }

    /**
     * Returns a decimal string representation of byte values
     */

    public static String bytesToDecimal(byte[] array){

        // Unsigned values separated by spaces: {-1, 5} gives 255 5. Unlike bytesToHex, this
        // expects a non-null array.
        String result = "";
        for(int i=0; i<array.length; i++){

            int b = array[i] & 0xFF;
            String c = String.valueOf (b);

            result = result + c + " ";
        }

        return result.trim ();
    }

    public static boolean isDeviceFamily(String type){

        // Null becomes empty and so returns false.
        String modelType = type != null ? type.trim () : "";
        return (modelType.indexOf ("FCU") == 0 || modelType.indexOf ("SMU") == 0 || modelType.indexOf ("TMU") == 0);
    }

    /**
     * Returns the characters of the input bytes up to the first zero byte.
     *
     * @param array byte values to be converted to string rep
     * @return {@code String} representation of input bytes
     */

    public static String bytesToCString (byte[] array) {

        if (array == null) {
            return "";
        } else {

            StringBuilder b = new StringBuilder ();

            // Each byte maps to the char with the same unsigned code, 0 to 255; reading stops at
            // the first zero byte or at the end of the array.
            for (int i = 0; i < array.length; i++) {

                // get the full byte value (i.e. where negative becomes positive)

                int v = array[i] & 0xFF;

                // attach the character of the value, stop at the terminating zero

                if(v != 0){
                    b.append (String.format ("%c", (char) v));
                } else {
                    break;
                }
            }

            Log.d (TAG, "getStringFromBytearray: returning " + b.toString () + " bytes: " + Arrays.toString (array));
            return b.toString ();
        }
    }

	/**
	 * Divides a BLOB of data into header and payload components
	 *
	 * @param data full blob of log data
	 * @return split data
	 */

	private static byte[][] splitBlob (byte[] data) {

		byte[][] ret = new byte[2][];

		ByteBuffer buf = ByteBuffer.wrap (data);
		byte[] tmp = new byte[4];

		// first four bytes determine the header size

		buf.get (tmp, 0, tmp.length);
		int headerSize = bytesToInt (tmp);
		// A negative size, or one larger than the bytes left, throws before any allocation; a blob
		// under four bytes already throws from the first read.
		if (headerSize < 0 || headerSize > buf.remaining ()) {
			throw new BufferUnderflowException ();
		}
		tmp = new byte[headerSize];

		// then the header

		buf.get (tmp, 0, tmp.length);
		ret[0] = tmp;

		// last part is the data

		tmp = new byte[buf.remaining ()];

		// Everything after the header becomes the data part, possibly zero bytes.
		buf.get (tmp, 0, tmp.length);
		ret[1] = tmp;

		return ret;
	}
}
