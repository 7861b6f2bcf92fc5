// A plain stand-in for the flow sensor device, written for this project's tests. Not the real
// device or its firmware: it speaks the protocol of shared/PROTOCOL.md (where that page and the
// app's code disagree, it follows the code) over TCP on 127.0.0.1 or over a pair of streams (the
// Bluetooth path), and computes every reply from its own small state.
package sensorstub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SensorStub {
    /** A frame is at most 256 bytes: 6 bytes of framing around at most 250 payload bytes. */
    private static final int CHUNK = 250;
    /** ElementType ordinals, the type byte of the elements list. */
    private static final int LABEL = 0, LINK = 1, DIVIDER = 2, STRING = 3, PASSWORD = 4, INT8 = 5,
            INT16 = 6, INT32 = 7, UINT8 = 8, UINT16 = 9, UINT32 = 10, DATE = 11, TIME = 12,
            CHECKBOX = 13, LIST = 14, LIST_ITEM = 15, SEND = 16, TIMER = 17, FLASH_MASK = 18;
    private static final int HIDDEN = 1, READ_ONLY = 2;

    private static final String[] CHANNEL_NAMES = {"ISO4", "ISO6", "ISO14", "Sat", "Temp", "Pressure", "FlowState"};
    private static final String[] CHANNEL_UNITS = {"", "", "", "%", "C", "bar", ""};
    /** Per channel: lower and upper range (scaled by 10^decimals), decimals, data size. */
    private static final int[][] CHANNELS = {{0, 28, 0, 1}, {0, 28, 0, 1}, {0, 28, 0, 1},
            {0, 1000, 1, 2}, {-200, 1000, 1, 2}, {0, 4000, 2, 2}, {0, 60, 0, 1}};
    /** Raw values of the first six channels move by STEP over three polls. */
    private static final int[] BASE = {16, 14, 10, 450, 235, 1250};
    private static final int[] STEP = {1, 1, 1, 10, 5, 10};
    /** FlowState: low, ok-, ok, ok+, high, then -1 (missing value) which the app shows as CHECK. */
    private static final int[] FLOW_STATES = {11, 22, 33, 44, 55, -1};
    /** 2024-01-01 00:00:00 GMT in seconds since 2000-01-01. */
    private static final int LOG_EPOCH = 757382400;

    private String name = "FCU 4.10";
    /** Channels the sensor reports; past the seven above it repeats them as "Extra<n>". */
    private int channelCount = CHANNELS.length;
    private int status;
    private int flags;
    private int saveStatus;
    private int minMaxMask;
    private volatile boolean hangingUp;
    private int polls;
    private int fileId;
    private int filePart;
    /** Replies to requests with this status wait; -1 holds none. */
    private volatile int heldStatus = -1;
    private final Map<Integer, String> logs = new LinkedHashMap<>();
    /** Per section the elements as {text id, type, info, HIDDEN | READ_ONLY}. */
    private final List<List<int[]>> sections = new ArrayList<>();
    private final Map<Integer, String> texts = new HashMap<>();
    /** Per section the data list: each element's bytes in list order. */
    private final byte[][] settings = {new byte[0], new byte[0]};
    private final Map<Thread, Closeable> links = new ConcurrentHashMap<>();
    private ServerSocket server;

    public SensorStub() {
        for (int id = 1; id <= 3; id++) {
            logs.put(id, String.format("LOG%03d.csv", id));
        }
        sections.add(new ArrayList<int[]>());
        sections.add(new ArrayList<int[]>());
        add(0, LABEL, 1, 0, "Sensor settings", null);
        add(0, LABEL, 2, 0, "General", null);
        add(0, LABEL, 0, 0, "Kept by the sensor", null);
        add(0, LABEL, 3, 0, "Label style 3", null);
        add(0, LABEL, 0x40, 0, "Check the filter", null);
        add(0, LINK, 1, 0, "More settings", null);
        add(0, DIVIDER, 2, 0, "Access", null);
        add(0, STRING, 12, 0, "Device name", "FCU-01");
        add(0, PASSWORD, 9, 0, "Password", "secret");
        add(0, INT8, 0, 0, "Offset", -5);
        add(0, INT16, 1, 0, "Temperature limit", 215);
        add(0, INT32, 2, READ_ONLY, "Calibration", -12345);
        add(0, UINT8, 1, HIDDEN, "Hysteresis", 20);
        add(0, UINT16, 0, 0, "Interval", 500);
        add(0, UINT32, 3, 0, "Volume", 123456);
        add(0, DATE, 0, 0, "Date", 1700000000);
        add(0, TIME, 0, 0, "Time", 1700003600);
        add(0, CHECKBOX, 0, 0, "Logging on", 1);
        add(0, LIST, 3, 0, "Mode", 1);
        add(0, LIST_ITEM, 0, 0, "Off", null);
        add(0, LIST_ITEM, 0, 0, "Auto", null);
        add(0, LIST_ITEM, 0, 0, "Manual", null);
        add(0, SEND, 0, 0, "Save", null);
        add(1, LABEL, 1, 0, "More settings", null);
        add(1, FLASH_MASK, 2, 0, "Mask", 1);
        add(1, UINT16, 0, 0, "Log interval", 60);
        add(1, TIMER, 0, 0, "Timer", null);
        add(1, CHECKBOX, 0, 0, "Alarm", 0);
        add(1, LINK, 0, 0, "Back", null);
        add(1, SEND, 1, 0, "Save", null);
    }

    public static void main(String[] args) throws Exception {
        int port = new SensorStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 49322);
        System.out.println("sensor stand-in listening on 127.0.0.1:" + port);
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Listens on 127.0.0.1 (port 0: any free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        final ServerSocket listening = server;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket socket = listening.accept();
                        link(socket.getInputStream(), socket.getOutputStream(), socket);
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "sensor-accept");
        accept.setDaemon(true);
        accept.start();
        return listening.getLocalPort();
    }

    /** Stops listening and drops every open connection. */
    public void stop() {
        ServerSocket listening;
        synchronized (this) {
            listening = server;
            server = null;
        }
        close(listening);
        dropConnection();
    }

    /**
     * Answers requests read from in on out, on a daemon thread, until in ends or the connection is
     * dropped. Returns the running thread.
     */
    public Thread serve(InputStream in, OutputStream out) {
        return link(in, out, in);
    }

    /**
     * Drops every open connection: TCP sockets are closed; a stream connection's thread is
     * interrupted and its input closed, leaving out unclosed, so a piped reader on the app's side
     * sees a broken pipe.
     */
    public void dropConnection() {
        for (Map.Entry<Thread, Closeable> link : links.entrySet()) {
            link.getKey().interrupt();
            close(link.getValue());
        }
    }

    public synchronized void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    /** Status (1) reply: status byte and flags byte (bits 0/1 S1/S2 text, 3/4 and 5/6 colours). */
    public synchronized void setStatus(int status, int flags) {
        this.status = status;
        this.flags = flags;
    }

    /** Reply to the next saves: 0 saved, 0x54 restarting, other values an error code. */
    public synchronized void setSaveStatus(int saveStatus) {
        this.saveStatus = saveStatus;
    }

    /** While set, each connection is closed on its next request instead of answering it. */
    public void setHangingUp(boolean hangingUp) {
        this.hangingUp = hangingUp;
    }

    /** Channels (bit i for channel i) whose measured values carry a min and a max; none at first. */
    public synchronized void setMinMaxMask(int minMaxMask) {
        this.minMaxMask = minMaxMask;
    }

    /** Replies to requests with this status wait until it is set to -1 again, as a slow sensor's. */
    public void setHeldStatus(int heldStatus) {
        this.heldStatus = heldStatus;
    }

    /** The logs on the device, id to name. */
    public synchronized Map<Integer, String> getLogs() {
        return new LinkedHashMap<>(logs);
    }

    /** Adds a log to the device (or renames one), id to name. */
    public synchronized void putLog(int id, String name) {
        logs.put(id, name);
    }

    /** Adds an element (type: its ElementType ordinal) with zeroed data to the end of a section. */
    public synchronized void addElement(int section, int type, int info, String text) {
        add(section, type, info, 0, text, null);
    }

    /** Empties a section (0 or 1): no elements and an empty data list. */
    public synchronized void clearSection(int section) {
        sections.get(section).clear();
        settings[section] = new byte[0];
    }

    /** The data list of a section (0 or 1): each element's bytes in list order. */
    public synchronized byte[] getSettings(int section) {
        return settings[section].clone();
    }

    private void add(int section, int type, int info, int flags, String text, Object value) {
        List<int[]> elements = sections.get(section);
        int textId = section * 100 + elements.size() + 1;
        elements.add(new int[]{textId, type, info, flags});
        texts.put(textId, text);
        byte[] data = new byte[size(type, info)];
        byte[] init = value instanceof String ? ((String) value).getBytes(StandardCharsets.ISO_8859_1)
                : value == null ? new byte[0] : le((Integer) value, data.length);
        System.arraycopy(init, 0, data, 0, init.length);
        settings[section] = Arrays.copyOf(settings[section], settings[section].length + data.length);
        System.arraycopy(data, 0, settings[section], settings[section].length - data.length, data.length);
    }

    /** Bytes of an element in the data list, as the app's getTotalSize() counts them. */
    private static int size(int type, int info) {
        switch (type) {
            case STRING:
            case PASSWORD:
            case FLASH_MASK:
                return info;
            case INT8:
            case UINT8:
            case CHECKBOX:
            case LIST:
                return 1;
            case INT16:
            case UINT16:
                return 2;
            case INT32:
            case UINT32:
            case DATE:
            case TIME:
                return 4;
            default:
                return 0;
        }
    }

    private Thread link(final InputStream in, final OutputStream out, final Closeable end) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] frame;
                    while ((frame = readFrame(in)) != null) {
                        int last = frame.length - 1;
                        if (frame[last] != 3 || frame[last - 1] != checksum(frame, last - 1)) {
                            continue;
                        }
                        while ((frame[3] & 0xFF) == heldStatus) {
                            Thread.sleep(20);
                        }
                        if (hangingUp) {
                            break;
                        }
                        byte[] reply;
                        try {
                            reply = answer(frame[3] & 0xFF, Arrays.copyOfRange(frame, 4, last - 1));
                        } catch (RuntimeException e) {
                            reply = new byte[0];
                        }
                        out.write(frame(frame[3], reply));
                        out.flush();
                    }
                } catch (IOException | InterruptedException e) {
                    // dropped or closed
                } finally {
                    links.remove(Thread.currentThread());
                    close(end);
                }
            }
        }, "sensor-link");
        thread.setDaemon(true);
        links.put(thread, end);
        thread.start();
        return thread;
    }

    /** Reads 0x02, len, then len + 2 bytes; null at the end of the stream. */
    private static byte[] readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) {
                return null;
            }
        } while (b != 2);
        int len = in.read();
        if (len < 0) {
            return null;
        }
        byte[] frame = new byte[len + 4];
        frame[0] = 2;
        frame[1] = (byte) len;
        for (int i = 2; i < frame.length; i++) {
            if ((b = in.read()) < 0) {
                return null;
            }
            frame[i] = (byte) b;
        }
        return frame;
    }

    /** 255 minus the low byte of the sum of the bytes from index 1 up to end (exclusive). */
    private static byte checksum(byte[] frame, int end) {
        int sum = 0;
        for (int i = 1; i < end; i++) {
            sum += frame[i];
        }
        return (byte) (255 - (sum & 0xFF));
    }

    /** 0x02, len, code '-', status, payload, checksum, 0x03. */
    private static byte[] frame(byte status, byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = 2;
        frame[1] = (byte) (payload.length + 2);
        frame[2] = '-';
        frame[3] = status;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 2] = checksum(frame, frame.length - 2);
        frame[frame.length - 1] = 3;
        return frame;
    }

    private synchronized byte[] answer(int request, byte[] p) {
        ByteBuffer in = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        switch (request) {
            case 0: // sensor id
                return name.getBytes(StandardCharsets.ISO_8859_1);
            case 120: // signal light: secure
                return new byte[]{1};
            case 121: // child sensor id
                return join(new byte[]{p[0]}, ("V1.0" + p[0]).getBytes(StandardCharsets.ISO_8859_1));
            case 2: { // sensor info: 16 bytes at the offset, zeros past the block
                byte[] block = info();
                int from = Math.min(in.getShort(), block.length);
                return Arrays.copyOfRange(block, from, from + 16);
            }
            case 1: // status
                return join(new byte[]{0, (byte) status, (byte) flags}, "OK".getBytes(StandardCharsets.ISO_8859_1));
            case 3: // measured values
                return values(polls++);
            case 4: // directory
                return le(logs.size(), 2);
            case 5: // directory data
                return chunk(directory(), in.getInt());
            case 6: // file status: select the file and its part, restart at offset 0
                fileId = in.getShort();
                filePart = in.getShort();
                return p;
            case 7: // file data
                return chunk(filePart == 0 ? logHeader(fileId) : logRecords(fileId), in.getInt());
            case 8: { // remove file
                int id = in.getShort() & 0xFFFF;
                if (id == 0xEFFE) {
                    logs.clear();
                } else {
                    logs.remove(id);
                }
                return le(id, 2);
            }
            case 10: // element text
                return join(texts.get(in.getShort() & 0xFFFF).getBytes(StandardCharsets.ISO_8859_1), new byte[1]);
            case 11: { // elements list
                List<int[]> elements = sections.get(p[0]);
                ByteBuffer b = buffer();
                for (int[] e : elements) {
                    b.putShort((short) e[0]).put((byte) e[1]).put((byte) e[2]);
                }
                return bytes(b);
            }
            case 12: { // options list: hide bytes, then as many read-only bytes
                List<int[]> elements = sections.get(p[0]);
                int n = (elements.size() + 7) / 8;
                byte[] options = new byte[2 * n];
                for (int i = 0; i < elements.size(); i++) {
                    int flag = elements.get(i)[3];
                    options[i / 8] |= (flag & HIDDEN) != 0 ? 1 << (i % 8) : 0;
                    options[n + i / 8] |= (flag & READ_ONLY) != 0 ? 1 << (i % 8) : 0;
                }
                return options;
            }
            case 13: // data list
                return settings[p[0]].clone();
            case 14: // save: the section's data list, laid out as the data list reply (13) sends it
                if (saveStatus == 0) {
                    settings[p[0]] = Arrays.copyOfRange(p, 1, p.length);
                }
                return new byte[]{(byte) saveStatus};
            default:
                return new byte[0];
        }
    }

    /** DeviceIdentity (16), ChannelMasks (16), then 32 bytes per channel. */
    private byte[] info() {
        ByteBuffer b = buffer();
        b.put(new byte[]{1, 0, 1, 1}).putInt(921400).putInt(12345).put("FCU-".getBytes(StandardCharsets.ISO_8859_1));
        b.put(new byte[]{0, 0, (byte) channelCount, 0}).putInt((1 << channelCount) - 1)
                .putInt(minMaxMask).putInt(minMaxMask);
        for (int c = 0; c < channelCount; c++) {
            b.put(channel(c));
        }
        return bytes(b);
    }

    private static byte[] channel(int n) {
        int c = n % CHANNELS.length;
        String name = n < CHANNELS.length ? CHANNEL_NAMES[c] : "Extra" + n;
        ByteBuffer b = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(CHANNELS[c][0]).putInt(CHANNELS[c][1]).putShort((short) 0).putShort((short) 0);
        b.put(Arrays.copyOf(name.getBytes(StandardCharsets.ISO_8859_1), 10));
        b.put(Arrays.copyOf(CHANNEL_UNITS[c].getBytes(StandardCharsets.ISO_8859_1), 8));
        b.put((byte) CHANNELS[c][2]).put((byte) CHANNELS[c][3]);
        return b.array();
    }

    private static int value(int channel, int n) {
        return channel < BASE.length ? BASE[channel] + n % 3 * STEP[channel] : FLOW_STATES[n % FLOW_STATES.length];
    }

    /** Per channel the value, then min and max where its minMaxMask bit is set. */
    private byte[] values(int n) {
        ByteBuffer b = buffer();
        for (int c = 0; c < channelCount; c++) {
            int v = value(c % CHANNELS.length, n);
            b.put(le(v, CHANNELS[c % CHANNELS.length][3]));
            if ((minMaxMask >> c & 1) != 0) {
                b.put(le(v - 1, CHANNELS[c % CHANNELS.length][3])).put(le(v + 1, CHANNELS[c % CHANNELS.length][3]));
            }
        }
        return bytes(b);
    }

    /** 44 bytes per log: id, type, 32-byte name, crc, seconds since 2000. */
    private byte[] directory() {
        ByteBuffer b = buffer();
        for (Map.Entry<Integer, String> log : logs.entrySet()) {
            b.putShort(log.getKey().shortValue()).putShort((short) 0);
            b.put(Arrays.copyOf(log.getValue().getBytes(StandardCharsets.ISO_8859_1), 32));
            b.putInt(0).putInt(LOG_EPOCH + log.getKey() * 86400);
        }
        return bytes(b);
    }

    /** Log id holds id + 2 records a minute apart, with timestamps and states; log 2 with min/max. */
    private byte[] logHeader(int id) {
        ByteBuffer b = buffer();
        if (logs.containsKey(id)) {
            b.put((byte) CHANNELS.length).put((byte) 1).put((byte) 1).put((byte) (id == 2 ? 1 : 0));
            b.putInt(id + 2).putInt(60).putInt(0).putInt(0);
            for (int c = 0; c < CHANNELS.length; c++) {
                b.put(channel(c));
            }
        }
        return bytes(b);
    }

    private byte[] logRecords(int id) {
        ByteBuffer b = buffer();
        for (int r = 0; logs.containsKey(id) && r < id + 2; r++) {
            b.putInt(LOG_EPOCH + id * 86400 + r * 60).putShort((short) r);
            for (int c = 0; c < CHANNELS.length; c++) {
                int v = value(c, r);
                b.put(le(v, CHANNELS[c][3]));
                if (id == 2) {
                    b.put(le(v - 1, CHANNELS[c][3])).put(le(v + 1, CHANNELS[c][3]));
                }
            }
        }
        return bytes(b);
    }

    /** At most CHUNK bytes from offset; empty once the offset reaches the end. */
    private static byte[] chunk(byte[] all, int offset) {
        int from = Math.min(Math.max(offset, 0), all.length);
        return Arrays.copyOfRange(all, from, Math.min(all.length, from + CHUNK));
    }

    /** The low size bytes of value, little-endian. */
    private static byte[] le(int value, int size) {
        return Arrays.copyOf(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), size);
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static ByteBuffer buffer() {
        return ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] bytes(ByteBuffer b) {
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
