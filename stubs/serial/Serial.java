// Stand-in for the serial-port library, which no registry here serves: see README.
package serial;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An opened serial port. It moves bytes between the host and the device plugged in at the port's
 * name, and knows nothing of what they mean.
 */
public class Serial {

    /** What is plugged in at a port. */
    public interface Device {
        /** A host opened the port; the device sends to it with {@link Serial#feed}. */
        void connected(Serial port);

        /** The host wrote these bytes. */
        void received(byte[] data);
    }

    private static final Map<String, Device> devices = new ConcurrentHashMap<>();

    /** Plugs a device in at a port name, in place of the one that was there. */
    public static void plug(String port, Device device) {
        devices.put(port, device);
    }

    public static class Builder {
        private final String port;

        public Builder(String port, int baudrate) {
            this.port = port;
        }

        public Serial create() throws SerialException {
            Device device = devices.get(port);
            if (device == null) {
                throw new SerialException("Nothing is plugged in at " + port);
            }
            Serial serial = new Serial(port, device);
            device.connected(serial);
            return serial;
        }
    }

    private final String port;
    private final Device device;
    private final ArrayDeque<Byte> incoming = new ArrayDeque<>();
    private volatile boolean open = true;
    private int timeoutMillis;

    private Serial(String port, Device device) {
        this.port = port;
        this.device = device;
    }

    public void setTimeout(Timeout timeout) {
        timeoutMillis = timeout.millis;
    }

    /**
     * Waits until size bytes came or the timeout passed, and returns how many came. An interrupt
     * ends the wait and stays set on the thread.
     */
    public int read(byte[] buffer, int offset, int size) throws SerialException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        int count = 0;
        synchronized (incoming) {
            while (count < size) {
                if (!open) {
                    throw new PortNotOpenedException(port + " is not opened");
                }
                Byte next = incoming.poll();
                if (next != null) {
                    buffer[offset + count++] = next;
                    continue;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    incoming.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return count;
    }

    public void write(byte[] data, int length) throws SerialIOException {
        if (!open) {
            throw new SerialIOException(port + " is closed");
        }
        device.received(Arrays.copyOf(data, length));
    }

    /** The device's side: bytes for the host to read. They are dropped once the port is closed. */
    public void feed(byte[] data) {
        synchronized (incoming) {
            if (!open) {
                return;
            }
            for (byte b : data) {
                incoming.add(b);
            }
            incoming.notifyAll();
        }
    }

    public void close() {
        synchronized (incoming) {
            open = false;
            incoming.notifyAll();
        }
    }
}
