/*
 * Converts one sample row of a log between a fixed-size binary record and a text line of separated
 * fields. The FileHeader flags decide which parts a record has: a 4-byte timestamp, a 2-byte
 * counter, and for each channel either one value or a value/min/max triple. recordSize turns those
 * flags and each channel's data size into the byte length that splitRecords cuts by and encode
 * allocates. The same header and channel list must be used when a record is decoded and when it is
 * encoded, or every field offset shifts. The timestamp is kept as seconds after a fixed offset,
 * which getDate adds back.
 */
package de.bririfen.flumos.file;

import android.annotation.SuppressLint;

import de.bririfen.flumos.data.ChannelInfo;
import de.bririfen.flumos.data.DataRecord;
import de.bririfen.flumos.data.FileHeader;
import de.bririfen.flumos.data.Sample;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class LogRecord extends DataRecord {

	/**
	 * Seconds after the offset that parseLine subtracts; decodeFrom and encode move it unchanged.
	 */
	private int timestamp;
	private short counter;

	@SuppressLint("SimpleDateFormat")
	private final static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyyHH:mm:ss");
	static { dateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); }

	/**
	 * The trimmed text's first line is a title and is skipped, and each later line becomes one
	 * record. An IOException or ParseException ends the loop, and the records parsed before it are
	 * still returned.
	 */
	public static ArrayList<LogRecord> parseText(String text, FileHeader header, ArrayList<ChannelInfo> channels, String splitter) {
		ArrayList<LogRecord> records = new ArrayList<>();

		recordSize(header, channels);

		try {

			BufferedReader reader = new BufferedReader(new StringReader(text.trim()));

			reader.readLine(); // skipping title line

			String line;
			while ((line = reader.readLine()) != null) {
				LogRecord rec = new LogRecord();
				rec.parseLine(line, header, channels, splitter);
				records.add(rec);
			}
		}
		catch (IOException | ParseException ex) {
			ex.printStackTrace();
		}

		return records;
	}

	/**
	 * Worked example: timestamps, states and two channels of data size 2 with min/max give 4 + 2 +
	 * 2*(2*3) = 18 bytes.
	 */
	public static int recordSize(FileHeader header, ArrayList<ChannelInfo> channels) {
		int size = 0;

		if (header.getHasTimeStamps() > 0)
			size += 4; // timestamp -> 4 bytes long

		if (header.getHasStates() > 0)
			size += 2; // states -> 2 bytes long

		for (ChannelInfo ci : channels) {
			int sampleSize = header.getHasMinMax() > 0 ? ci.getDataSize() * 3 : ci.getDataSize();
			size += sampleSize;
		}

		return size;
	}

	public static LogRecord fromBytes(byte[] inputBytes, FileHeader header, ArrayList<ChannelInfo> channels) {
		LogRecord rec = new LogRecord();
		rec.decodeFrom(inputBytes, header, channels);
		return rec;
	}

	private void parseLine(String line, FileHeader header, ArrayList<ChannelInfo> channels, String splitter) throws ParseException {

		// splitter is a regular expression, so characters such as '|' or '.' must be escaped to
		// split literally.
		String[] fields = line.split(splitter);
		int pos = 0;

		if (header.getHasTimeStamps() != 0) {
			// Date and time are two fields joined without a gap, which is why the pattern has none
			// between year and hour. pos advances by two here.
			Date date = dateFormat.parse(fields[pos++] + fields[pos++]);
			// Seconds from the same epoch offset getDate adds back; the text is read in GMT, as
			// the exports write it.
			this.timestamp = (int) (date.getTime() / 1000 - 946684800);
		}

		if (header.getHasStates() != 0) {
			this.counter = Short.parseShort(fields[pos++]);
		}

		final int channelsCount = channels.size();
		final boolean hasMinMax = header.getHasMinMax() > 0 ? true : false;
		final int blockSize = hasMinMax ? 3 : 1;

		samples = new ArrayList<>();
		for (int i = 0; i < channelsCount; i++) {
			ChannelInfo channel = channels.get(i);
			// Each channel takes blockSize consecutive fields after the leading ones. With
			// timestamp (2 fields), counter (1 field) and min/max, channel 1 reads its value at 3
			// + 1*3 = 6, its min at 7 and its max at 8.
			final int offset = pos + i * blockSize;
			// The decimal text is scaled to a raw integer by the channel's decimals. "12.34" with
			// 2 decimals becomes 1234, and "1.237" becomes 123.7, which intValue truncates to 123.
			int valueRaw = new BigDecimal(fields[offset]).movePointRight(channel.getDecimals()).intValue();
			int minRaw = 0;
			int maxRaw = 0;
			if (hasMinMax) {
				minRaw = new BigDecimal(fields[offset + 1]).movePointRight(channel.getDecimals()).intValue();
				maxRaw = new BigDecimal(fields[offset + 2]).movePointRight(channel.getDecimals()).intValue();
			}
			Sample sample = new Sample(valueRaw, minRaw, maxRaw, i, hasMinMax, hasMinMax, channel.getDataSize(), channel.getDecimals());
			samples.add(sample);
		}
	}

	/**
	 * Cuts consecutive recordSize-byte slices from the start. Trailing bytes too few for a whole
	 * record are dropped, so 40 bytes with 18-byte records give two records and 4 bytes are
	 * ignored.
	 */
	public static ArrayList<LogRecord> splitRecords(byte[] allBytes, FileHeader header, ArrayList<ChannelInfo> channels) {
		ArrayList<LogRecord> records = new ArrayList<>();
		final int recordSize = recordSize(header, channels);

		int pos = 0;
		while (true) {
			if (pos + recordSize <= allBytes.length) {
				byte[] recordBytes = new byte[recordSize];
				System.arraycopy(allBytes, pos, recordBytes, 0, recordBytes.length);
				LogRecord rec = LogRecord.fromBytes(recordBytes, header, channels);
				records.add(rec);
			} else
				break;

			pos += recordSize;
		}

		return records;
	}

	/**
	 * Reads fields in the same order and sizes that recordSize counts. pos tracks the read
	 * position, so a missing timestamp makes the counter start at byte 0.
	 */
	public void decodeFrom(byte[] inputBytes, FileHeader header, ArrayList<ChannelInfo> channels) {

		samples = new ArrayList<>();

		int pos = 0;

		if (header.getHasTimeStamps() > 0) {
			byte[] timestampBytes = new byte[4];
			System.arraycopy(inputBytes, 0, timestampBytes, 0, timestampBytes.length);
			pos += timestampBytes.length;
			this.timestamp = FileUtils.bytesToInt(timestampBytes);
		}

		if (header.getHasStates() > 0) {
			byte[] counterBytes = new byte[2];
			System.arraycopy(inputBytes, pos, counterBytes, 0, counterBytes.length);
			pos += counterBytes.length;
			this.counter = FileUtils.bytesToShort(counterBytes);
		}

		for (int i = 0; i < channels.size(); i++) {
			try {
				ChannelInfo channel = channels.get(i);

				int sampleSize = channel.getDataSize();

				if (header.getHasMinMax() > 0) {
					// With min/max, a channel's block is three values of its data size, e.g. 2
					// becomes 6 bytes.
					sampleSize += sampleSize * 2; // adding MIN / MAX values size; each is sampleSize long too
				}

				boolean hasMinMax = header.getHasMinMax() > 0;
				byte[] sampleBytes = new byte[sampleSize];
				System.arraycopy(inputBytes, pos, sampleBytes, 0, sampleBytes.length);

				Sample cs = Sample.fromBytes(sampleBytes, channel.getDataSize(), i, hasMinMax, channel.getDecimals());
				samples.add(cs);

				pos += sampleBytes.length; // current position in the array
													// of bytes
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Timestamp and counter are written little-endian, followed by each sample's bytes in list
	 * order, into a buffer sized by recordSize.
	 */
	public byte[] encode(FileHeader header, ArrayList<ChannelInfo> channels) {
		byte[] store = new byte[recordSize(header, channels)];

		ByteBuffer bb = ByteBuffer.wrap(store);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		if (header.getHasTimeStamps() > 0) {
			bb.putInt(this.timestamp);
		}

		if (header.getHasStates() > 0) {
			bb.putShort(this.counter);
		}

		for (Sample cs : samples) {
			bb.put(cs.toBytes());
		}

		return bb.array();
	}

	public Date getDate() {
		// Reverses the offset subtracted in parseLine and converts seconds to milliseconds.
		return new Date((timestamp + 946684800) * 1000L);
	}

	public short getCounter() {
		return counter;
	}

}
