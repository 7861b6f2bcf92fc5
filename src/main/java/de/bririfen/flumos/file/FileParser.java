/*
 * Converts between a binary log blob and the text export formats. load, or fromBlobs, splits a
 * header buffer into a 20-byte file header and 32-byte channel descriptors, then decodes the
 * record bytes into the channels, header and records fields. exportFile and the row formatters
 * read those fields, so load must run before them. importFile works the other way as a static
 * path: it parses a text file, fills in missing header keys, builds a blob (4-byte little-endian
 * header size, header, channels, records) and saves it through LogDatabase.
 */
package de.bririfen.flumos.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import de.bririfen.flumos.R;
import de.bririfen.flumos.data.ChannelInfo;
import de.bririfen.flumos.data.FileHeader;
import de.bririfen.flumos.data.Sample;
import de.bririfen.flumos.logdb.LogDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Manages the interpretation of raw data obtained via the BLE connection
 * and converting other formats into the flumos format
 */

public class FileParser {

	private static final String LOG_TAG = "FileParser";

	/**
	 * Used only to resolve string resources for the export header.
	 */
	private Context context;
	/**
	 * Reused across load calls and cleared before each parse, so it holds only the channels of the
	 * latest header that decoded without error.
	 */
	private ArrayList<ChannelInfo> channels;
	/**
	 * Null until load runs; exportFile, formatRecord and formatHeaderRow dereference it.
	 */
	private FileHeader header;
	/**
	 * Null until a load succeeds in splitting records; a later load that fails keeps the previous
	 * list.
	 */
	private ArrayList<LogRecord> records;

	public FileParser (Context ctx) {

		Log.d (LOG_TAG, "Create BririfenFileParser");

		this.channels = new ArrayList<> ();
		this.context = ctx;
	}

	/**
	 * Returns the number of bytes (1, 2, 4 or 8) needed to store the value with the given decimals
	 */

	private static int byteWidth (Double value, int decimals) {

		// The value is scaled to the integer it is stored as, and the smallest type that holds it
		// exactly wins; the ValueExact calls throw on overflow and also on any leftover fraction.
		// For example, 12.5 with 1 decimal becomes 125 and gives 1, 300.0 with 2 decimals becomes
		// 30000 and gives 2, and 1.234 with 2 decimals becomes 123.4, fails every check and gives
		// 8.
		BigDecimal dec = BigDecimal.valueOf (value);
		dec = dec.movePointRight (decimals);
		try {
			dec.byteValueExact ();
			return 1;
		} catch (ArithmeticException e1) {
			try {
				dec.shortValueExact ();
				return 2;
			} catch (ArithmeticException e2) {
				try {
					dec.intValueExact ();
					return 4;
				} catch (ArithmeticException e3) {
					return 8;
				}
			}
		}
	}

	public static FileParser fromBlobs (Context ctx, byte[] header, byte[] data) {

		FileParser parser = new FileParser (ctx);
		parser.load (header, data);
		return parser;
	}

	/**
	 * Column order must match formatHeaderRow: date and time, then the counter, then samples.
	 * Without timestamps both rows start with the delimiter, so the columns stay aligned.
	 */
	private String formatRecord (LogRecord record, String delimiter) {

		StringBuilder builder = new StringBuilder ();

		if (header.getHasTimeStamps () > 0) {

			Date date = record.getDate ();

			SimpleDateFormat dateFormat = new SimpleDateFormat ("dd.MM.yyyy", Locale.getDefault ());
			SimpleDateFormat timeFormat = new SimpleDateFormat ("HH:mm:ss", Locale.getDefault ());

			// GMT keeps the printed clock time equal to the stored timestamp, unshifted by the
			// device's time zone.
			dateFormat.setTimeZone (TimeZone.getTimeZone ("GMT"));
			timeFormat.setTimeZone (TimeZone.getTimeZone ("GMT"));

			builder.append (dateFormat.format (date))
				.append (delimiter)
				.append (timeFormat.format (date));
		}

		if (header.getHasStates () > 0) {
			builder.append (delimiter).append (record.getCounter ());
		}

		for (Sample s : record.getSamples ()) {
			builder.append (delimiter).append (s.getFormattedValue ());
		}

		return builder.toString ();
	}

	/**
	 * inferHeaderFromData looks for the Date and State titles and splits on Time plus the
	 * delimiter, so renaming them changes how a re-import is read.
	 */
	private String formatHeaderRow (String delimiter) {

		StringBuilder builder = new StringBuilder ();

		if (header.getHasTimeStamps () > 0) {
			builder.append ("Date")
				.append (delimiter).append ("Time");
		}

		if (header.getHasStates () > 0) {
			builder.append (delimiter).append ("State");
		}

		for (ChannelInfo c : channels) {
			builder.append (delimiter).append (c.getName ());
		}

		return builder.toString ();
	}

	/**
	 * Each line is split at the first delimiter only, so a value may hold a whole delimited list
	 * such as LowerRange. A line without a delimiter maps to an empty string, and a repeated key
	 * keeps its last value. The delimiter is treated as a regular expression.
	 */
	private static HashMap<String, String> parseKeyValues (String delimiter, String input) {

		HashMap<String, String> ret = new HashMap<> ();

		BufferedReader reader = new BufferedReader (new StringReader (input));

		try {
			String line = "";
			while ((line = reader.readLine ()) != null) {
				String[] parts = line.split (delimiter, 2);
				ret.put (parts[0], parts.length == 2 ? parts[1] : "");
			}
		} catch (IOException e) {
			e.printStackTrace ();
		}

		return ret;
	}

	private static void showImportError (Context ctx, String message) {

		Toast.makeText (ctx, ctx.getString (R.string.file_import_error, message),
			Toast.LENGTH_LONG).show ();
	}

	/**
	 * The delimiter comes from the file name's extension. Any exception is shown as a toast and
	 * then rethrown to the caller.
	 */
	public static void importFile (Context context, String contents, String fileName) {

		try {

			// extract header and data (fuck)
			// format: HEADER CRLF "*Data*" CRLF DATA

			String[] parts = contents.split (Pattern.quote ("*Data*"));

			// determine the type

			String delimiter = "";
			// If no extension matches, the delimiter stays empty; if several match, the last one
			// in enum order wins.
			for (FileType type : FileType.values ()) {
				if (fileName.endsWith (type.getExtension ())) {
					delimiter = type.getDelimiter ();
				}
			}

			// parse header information
			// source files can be incomplete (CSV, DAT files)

			String headerPart = parts[0];
			// Text without the *Data* marker yields a single part, so this index throws and the
			// import ends in the error toast.
			String dataPart = parts[1];

			HashMap<String, String> header = parseKeyValues  (delimiter, headerPart);
			// Runs before FileHeader.fromMap and ChannelInfo.parseChannels, so the keys they read
			// are filled in for CSV and DAT files.
			inferHeaderFromData (header, dataPart, delimiter);

			FileHeader fileHeader = FileHeader.fromMap (header, delimiter);
			ArrayList<ChannelInfo> channels = ChannelInfo.parseChannels (header, delimiter);
			ArrayList<LogRecord> records = LogRecord.parseText (dataPart, fileHeader, channels,
				delimiter);

			// construct the data blob

			int recSize = LogRecord.recordSize (fileHeader, channels) * records.size ();
			// 20 bytes of file header plus 32 per channel, the offsets load reads back; 2 channels
			// give 20 + 64 = 84.
			int headerSize = 20 + 32 * channels.size ();
			// The extra 4 bytes hold the size prefix; 84 header bytes plus 5 records of 10 bytes
			// give 84 + 50 + 4 = 138.
			int totalSize = headerSize + recSize + 4;

			ByteBuffer blob = ByteBuffer.wrap (new byte[totalSize]);
			// Little-endian so that FileUtils.bytesToInt reads the prefix back in splitBlob.
			blob.order (ByteOrder.LITTLE_ENDIAN);

			blob.putInt (headerSize);
			blob.put (fileHeader.toBytes ());
			for (ChannelInfo channel : channels) {
				blob.put (channel.toBytes ());
			}

			for (LogRecord record : records) {
				blob.put (record.encode (fileHeader, channels));
			}

			// get FileId and serial

			short fileId = Short.parseShort (header.get ("FileId"));
			// A missing or non-numeric FileId has already made Short.parseShort throw; SerNumber
			// is null if absent.
			String serialNo = header.get ("SerNumber");

			// derive path

			String path = new String (fileName);
			// Removes every occurrence of each known extension, so log.csv is stored under the
			// name log.
			for (FileType type : FileType.values ()) {
				path = path.replace (type.getExtension (), "");
			}

			LogDatabase.getInstance (context).saveLog (path, serialNo, fileId, blob.array ());

			Log.d (LOG_TAG, "parseFromExport: saving as " + path);
			Log.d (LOG_TAG, "parseFromExport: blob size " + blob.array ().length);

			// The blob is at least 24 bytes, since the header size is at least 20 and the prefix
			// adds 4, so this copy stays in range.
			byte[] preview = new byte[24];
			System.arraycopy (blob.array (), 0, preview, 0, 24);
			Log.d (LOG_TAG, "parseFromExport: blob preview " + Arrays.toString (preview));

		} catch (Exception e) {
			showImportError (context, e.getMessage ());
			throw e;
		}
	}

	/**
	 * attempts to generate the missing header fields from the contents of the data section
	 * we can't populate everything, but we can populate the most important for export
	 */

	private static void inferHeaderFromData (HashMap<String, String> header, String data,
		String delimiter) {

		// Only the column titles and the first value row of the trimmed data are read. LowerRange,
		// UpperRange and ChannelCount must already be present, as they are dereferenced unchecked.
		BufferedReader reader = new BufferedReader (new StringReader (data.trim ()));
		try {

			// get the first two lines

			String names = reader.readLine ();
			String values = reader.readLine ();

			Log.d (LOG_TAG, "inferHeaderFromData: columns " + names);
			Log.d (LOG_TAG, "inferHeaderFromData: firstData " + values);

			// split them

			String[] columns = values.split (delimiter);
			String[] lowerRange = header.get ("LowerRange").split (delimiter);
			String[] upperRange = header.get ("UpperRange").split (delimiter);

			boolean hasDate = names.contains ("Date");
			boolean hasState = names.contains ("State");
			Integer numChannels = Integer.valueOf (header.get ("ChannelCount").toString ());

			// count the numbers of data in a line, but the date and time take two columns

			int dataCount = columns.length;
			if (hasDate) dataCount -= 2;
			if (hasState) {
				numChannels -= 1;
				dataCount -= 1;
			}

			// ChannelCount includes the state column, as exportFile writes it. With date, state
			// and two channels, ChannelCount is 3 and a min/max row has 2 + 1 + 6 = 9 columns, so
			// dataCount becomes 6, numChannels 2, and 6 == 3 * 2 marks min/max.
			boolean isMinMax = dataCount == 3 * numChannels;

			// The state column gets 0 decimals and 2 bytes, which fits the -32768 to 32767 range
			// exportFile writes for it.
			String decimals = hasState ? "0" + delimiter : "";
			String datasizes = hasState ? "2" + delimiter : "";

			for (int i = 0; i < numChannels; i++) {

				int col = hasState ? i + 1 : i; // first column is always state

				// Counts the digits after the dot in the lower bound text, so -10.50 gives 2.
				int nDecimals = lowerRange[col].split ("\\.").length > 1
					? lowerRange[col].split ("\\.")[1].length ()
					: 0;

				decimals = decimals + nDecimals + delimiter;

				Double lowerBound = Double.valueOf (lowerRange[col]);
				Double upperBound = Double.valueOf (upperRange[col]);

				// determine optimum datasize by comparing the widths of the bounds

				int maxBytes = Math.max (byteWidth (lowerBound, nDecimals), byteWidth (upperBound,
					nDecimals));
				// Bounds of -10.50 and 100.00 with 2 decimals scale to -1050 and 10000, both
				// shorts, giving 2.
				datasizes = datasizes + maxBytes + delimiter;
			}

			// Every key is set only when absent, so values from the file take precedence. With a
			// date, Names is everything after the Time title, State included if present.
			if (!header.containsKey ("Names"))
				header.put ("Names", hasDate ? names.split ("Time" + delimiter)[1].trim () : names);
			if (!header.containsKey ("HasTimeStamps"))
				header.put ("HasTimeStamps", hasDate ? "1" : "0");
			if (!header.containsKey ("HasStates"))
				header.put ("HasStates", hasState ? "1" : "0");
			if (!header.containsKey ("HasMinMax"))
				header.put ("HasMinMax", isMinMax ? "1" : "0");
			if (!header.containsKey ("Decimals"))
				header.put ("Decimals", decimals);
			if (!header.containsKey ("Datasize"))
				header.put ("Datasize", datasizes);

			// A FileId line separated by a space becomes a key such as FileId 12; its number is
			// taken from the key. If several such keys exist, HashMap order decides which one
			// wins.
			if (!header.containsKey ("FileId")) {

				Set<String> keys = header.keySet ();
				String key = null;
				for (String k : keys) {
					if (k.matches ("FileId [0-9]*")) {
						key = k.split (" ")[1];
					}
				}

				if (key != null) {
					header.put ("FileId", key);
				}
			}

		} catch (IOException e) {
			e.printStackTrace ();
		}

		for (String key : header.keySet ()) {
			Log.d (LOG_TAG, "inferHeaderFromData: " + String.format ("%s: %s", key, header.get (key)));
		}
	}

	/**
	 * Writes the message recorded during a logging session into a file the Bririfen flumos
	 * Application can parse. It does not apply any filters, i.e. all data recorded will be written
	 */

	public Uri exportFile (String path, String measurePoint, String deviceName, String serial,
		int fileId, FileType type) {

		// Drops a three-letter extension when the first dot is four characters from the end, so
		// dir/log.csv becomes dir/log; writeFile then appends the type's extension.
		String fileName = path.indexOf ('.') == path.length () - 4
			? path.substring (0, path.length () - 4)
			: path;

		String delimiter = type.getDelimiter ();
		StringBuilder builder = new StringBuilder ();

		// write the header information

		builder.append (context.getString (R.string.app_name_version)).append (" Data File\r\n")
			.append ("FileId").append (delimiter).append (fileId).append ("\r\n")
			.append ("\r\n");

		// write the retrieved data

		String logStart = "";
		// Start stays empty without records; otherwise it is the first record's GMT date and time.
		if (records != null && records.size () > 0) {

			Date date = records.get (0).getDate ();

			SimpleDateFormat dateFormat = new SimpleDateFormat ("dd.MM.yyyy", Locale.getDefault ());
			SimpleDateFormat timeFormat = new SimpleDateFormat ("HH:mm:ss", Locale.getDefault ());

			dateFormat.setTimeZone (TimeZone.getTimeZone ("GMT"));
			timeFormat.setTimeZone (TimeZone.getTimeZone ("GMT"));

			logStart = dateFormat.format (date) + " " + timeFormat.format (date);
		}

		builder.append ("Start").append (delimiter).append (logStart + "\r\n")
			.append (String.format ("RecordCount" + delimiter + "%d\r\n", header.getRecordCount ()))
			.append (String.format ("Interval" + delimiter + "%d\r\n", header.getInterval ()))
			.append ("DeviceCount").append (delimiter).append ("1\r\n")
			.append ("\r\n")
			.append ("Device").append (delimiter).append ("0\r\n")
			.append (String.format ("Name" + delimiter + "%s\r\n", deviceName))
			.append (String.format ("SerNumber" + delimiter + "%s\r\n", serial))
			.append (String.format ("MeasPoint" + delimiter + "%s\r\n", measurePoint))
			.append ("Port\r\n")
			.append ("Address\r\n")
			.append ("Protocol\r\n");

		// The state column is exported as an extra channel; inferHeaderFromData subtracts it again
		// on import.
		byte nChannels = header.getChannelCount ();

		if (header.getHasStates () > 0) {
			nChannels++;
		}

		builder.append (String.format ("ChannelCount" + delimiter + "%d\r\n", nChannels));

		//  Channel["index"]=[delimiter]Value

		StringBuilder tmpLowerb = new StringBuilder ();
		StringBuilder tmpUpperb = new StringBuilder ();
		StringBuilder tmpUnit = new StringBuilder ();

		builder.append ("Channel");
		tmpLowerb.append ("LowerRange");
		tmpUpperb.append ("UpperRange");
		tmpUnit.append ("Unit");

		int index = 0;

		if (header.getHasStates () > 0) {

			builder.append (delimiter).append (String.valueOf (index));
			tmpLowerb.append (delimiter).append ("-32768.00");
			tmpUpperb.append (delimiter).append ("32767.00");
			tmpUnit.append (delimiter);
			index++;
		}

		// build the other values

		for (ChannelInfo channel : channels) {

			builder.append (delimiter).append (String.valueOf (index));

			// Ranges are stored as integers scaled by 10^decimals, so -1050 with 2 decimals is
			// written as -10.50. Locale.ENGLISH keeps the dot that import splits on.
			if (channel.getDecimals () > 0) {

				double lower = channel.getLowerRange ()
					/ Math.pow (10, channel.getDecimals ());

				tmpLowerb.append (delimiter).append (String.format (Locale.ENGLISH,
					"%." + channel.getDecimals () + "f", lower));

				double upper = channel.getUpperRange ()
					/ Math.pow (10, channel.getDecimals ());

				tmpUpperb.append (delimiter).append (String.format (Locale.ENGLISH,
					"%." + channel.getDecimals () + "f", upper));

			} else {

				// With zero decimals, %.0f prints the unscaled values without a fraction.
				double lower = channel.getLowerRange ();
				tmpLowerb.append (delimiter).append (String.format (Locale.ENGLISH,
					"%." + channel.getDecimals () + "f", lower));

				double upper = channel.getUpperRange ();
				tmpUpperb.append (delimiter).append (String.format (Locale.ENGLISH,
					"%." + channel.getDecimals () + "f", upper));
			}

			tmpUnit.append (delimiter).append (channel.getUnit ());

			index++;
		}

		builder.append ("\r\n")
			.append (tmpLowerb).append ("\r\n")
			.append (tmpUpperb).append ("\r\n")
			.append (tmpUnit).append ("\r\n")
			.append ("\r\n")
			.append ("Comment").append ("\r\n")
			.append ("\r\n");

		// write the data section

		builder.append ("*Data*").append ("\r\n");
		if (records != null && records.size () > 0) {
			builder.append (formatHeaderRow (delimiter)).append ("\r\n");
			for (LogRecord record : records) {
				builder.append (formatRecord (record, delimiter)).append ("\r\n");
			}
		}

		// Bytes use the platform default charset; the Uri is null if writing failed.
		return FileUtils.writeFile (fileName, type.getExtension (), builder.toString ().getBytes ());
	}

	/**
	 * header must hold 20 bytes plus 32 per channel counted in the file header, or arraycopy
	 * throws. A channel that fails to decode is logged and skipped, so channels can be shorter
	 * than that count.
	 */
	@SuppressLint("LongLogTag")
	public void load (byte[] header, byte[] data) {

		// parse the header from the buffer

		byte[] buffer = new byte[20];
		System.arraycopy (header, 0, buffer, 0, buffer.length);

		this.header = FileHeader.fromBytes (buffer);
		channels.clear ();

		// parse the individual channels

		for (int i = 0; i < this.header.getChannelCount (); i++) {

			buffer = new byte[32];
			// Channel i starts after the 20-byte file header, at 20 + 32 * i; channel 2 begins at
			// byte 84.
			System.arraycopy (header, i * 32 + 20,
				buffer, 0, buffer.length);

			try {
				ChannelInfo info = ChannelInfo.fromBytes (buffer);
				channels.add (info);
			} catch (Exception e) {
				Log.d (LOG_TAG, "Channel=" + String.valueOf (i) + e.toString ());
			}
		}

		try {
			// On failure only a log entry is written, and records keeps its previous value.
			records = LogRecord.splitRecords (data, this.header, channels);
		} catch (Exception e) {
			Log.d (LOG_TAG, e.toString ());
			e.printStackTrace ();
		}
	}


	public ArrayList<LogRecord> getRecords () {
		return records;
	}

	/**
	 * Returns the live list that load clears and refills.
	 */
	public ArrayList<ChannelInfo> getChannels () { return channels; }
}
