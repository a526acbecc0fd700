// Plain stand-in for the scale's weighing board, a device: see README. It is plugged in at a port
// of the serial stand-in and speaks TSCP as the library reads it.
package scale;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import serial.Serial;

/**
 * A weighing board. Commands come as A8 FF, bitmask, type, length, parameters and a CRC-16/XMODEM;
 * it answers with A8 FE frames of the same layout. Weight, calibration, voltage and zero-status
 * frames carry no CRC. Every 100 ms it sends the weight while the stream is on.
 */
public class ScaleBoard implements Serial.Device {

    private static final int DEAD_LOAD = 5000;
    private static final int COUNTS_PER_KG = 10000;
    private static final int STREAM_CONTINUOUS = 0;
    private static final int STREAM_STABLE_ONLY = 1;
    private static final int STREAM_ONCE = 2;
    private static final int STREAM_STOP = 3;
    private static final String UNIT = "kg";

    private Serial host;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    /** What types 51 to 62 and 74 carried, by type. */
    private final Map<Integer, byte[]> settings = new HashMap<>();
    private int stream = STREAM_STOP;
    private int platform = 0;
    private int voltage = 12;
    private double load = 0;
    private boolean stable = true;
    private double zeroPoint = DEAD_LOAD;
    private double span = COUNTS_PER_KG;
    private double zeroOffset = 0;
    private double tare = 0;

    private ScaleBoard() {
        settings.put(52, "30.0".getBytes());
        settings.put(53, "15.0".getBytes());
        settings.put(54, new byte[] {3});
        new Timer("scale board", true).scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 100, 100);
    }

    /** Plugs a new board in at a port name. */
    public static ScaleBoard plug(String port) {
        ScaleBoard board = new ScaleBoard();
        Serial.plug(port, board);
        return board;
    }

    /** Puts a load on the platform, in kg. */
    public synchronized void place(double kg, boolean stable) {
        load = kg;
        this.stable = stable;
    }

    public synchronized void pressCalibrationSwitch() {
        send(9, new byte[] {0});
    }

    public synchronized void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    @Override
    public synchronized void connected(Serial port) {
        host = port;
    }

    @Override
    public synchronized void received(byte[] data) {
        input.write(data, 0, data.length);
        byte[] bytes = input.toByteArray();
        int start = 0;
        while (true) {
            while (start + 1 < bytes.length && (bytes[start] != (byte) 0xA8 || bytes[start + 1] != (byte) 0xFF)) {
                start++;
            }
            if (bytes.length - start < 5 || bytes.length - start < 7 + (bytes[start + 4] & 0xFF)) {
                break;
            }
            int end = start + 5 + (bytes[start + 4] & 0xFF);
            byte[] frame = Arrays.copyOfRange(bytes, start, end);
            if (Arrays.equals(crc(frame), Arrays.copyOfRange(bytes, end, end + 2))) {
                byte[] reply = answer(frame[3], Arrays.copyOfRange(frame, 5, end - start));
                if (reply != null && (frame[2] & 0x80) != 0) {
                    send(frame[3], reply);
                }
            }
            start = end + 2;
        }
        input.reset();
        input.write(bytes, start, bytes.length - start);
    }

    /** Carries out one command and returns the reply's parameters, or null for no reply. */
    private byte[] answer(int type, byte[] params) {
        switch (type) {
            case 0:
                return "SCALEBOARD 1.0".getBytes();
            case 2:
                stream = params[0];
                if (stream == STREAM_ONCE) {
                    sendWeight();
                }
                return null;
            case 3:
                if (params[0] == 0 && !stable) {
                    return new byte[] {1};
                }
                zeroOffset = (counts() - zeroPoint) / span;
                return new byte[0];
            case 4:
                if (params[0] == 1) {
                    tare = 0;
                    return new byte[0];
                }
                if (params[0] == 0 && !stable) {
                    return new byte[0];
                }
                if (params[0] != 3) {
                    tare = gross();
                }
                return (format(tare) + UNIT).getBytes();
            case 5:
                return parameters();
            case 6:
                platform = params[0];
                return null;
            case 10:
                send(10, new byte[] {(byte) voltage});
                return null;
            case 57:
                zeroPoint = counts();
                return new byte[0];
            case 58:
                span = (counts() - zeroPoint) / Double.parseDouble(new String(params));
                return new byte[0];
            case 64:
                return String.valueOf(counts()).getBytes();
            case 67:
                tare = Double.parseDouble(new String(params));
                return new byte[0];
            default:
                settings.put(type, params);
                return new byte[0];
        }
    }

    /** The 36-byte layout of type 5. */
    private byte[] parameters() {
        byte[] layout = new byte[36];
        layout[1] = setting(51);
        pad(settings.get(53), layout, 3);
        pad(settings.get(52), layout, 14);
        layout[25] = setting(54);
        layout[27] = setting(55);
        layout[29] = setting(56);
        layout[31] = setting(59);
        layout[33] = setting(60);
        layout[35] = setting(61);
        return layout;
    }

    private byte setting(int type) {
        return settings.getOrDefault(type, new byte[] {0})[0];
    }

    /** Right-aligns text in ten bytes padded with spaces. */
    private static void pad(byte[] text, byte[] layout, int index) {
        Arrays.fill(layout, index, index + 10, (byte) ' ');
        System.arraycopy(text, 0, layout, index + 10 - text.length, text.length);
    }

    private synchronized void tick() {
        if (stream == STREAM_CONTINUOUS || (stream == STREAM_STABLE_ONLY && stable)) {
            sendWeight();
        }
    }

    private void sendWeight() {
        double shown = gross() - tare;
        String value = String.format(Locale.ROOT, "%07." + setting(54) + "f", Math.abs(shown));
        send(73, new byte[] {(byte) (Double.parseDouble(value) == 0 ? 1 : 0)});
        String text = (stable ? "ST" : "US") + "," + (tare == 0 ? "GS" : "NT") + ":"
                + (shown < 0 ? "-" : "+") + value + UNIT;
        send(2, text.getBytes());
    }

    private int counts() {
        return DEAD_LOAD + (int) Math.round(load * COUNTS_PER_KG);
    }

    private double gross() {
        return (counts() - zeroPoint) / span - zeroOffset;
    }

    private String format(double kg) {
        return String.format(Locale.ROOT, "%." + setting(54) + "f", kg);
    }

    private void send(int type, byte[] params) {
        if (host == null) {
            return;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xA8);
        frame.write(0xFE);
        frame.write(platform == 1 ? 0x20 : 0);
        frame.write(type);
        frame.write(params.length);
        frame.write(params, 0, params.length);
        if (type != 2 && type != 9 && type != 10 && type != 73) {
            byte[] checked = frame.toByteArray();
            frame.write(crc(checked), 0, 2);
        }
        host.feed(frame.toByteArray());
    }

    /** CRC-16/XMODEM, high byte first. */
    private static byte[] crc(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return new byte[] {(byte) (crc >> 8), (byte) crc};
    }
}
