/*
 * Bluetooth printer port that writes raw bytes to a connected socket and asks the printer for a
 * reply in one of four modes. readData clears the shared buffer and sends that mode's query bytes
 * through writeImmediately. It then either polls the input stream itself or, when a PortReader is
 * attached, waits on lock for that reader to fill buffer. Listener events go out as
 * BluetoothNotifier tasks posted through App.post, and closePort tears down the reader, socket and
 * streams.
 */
package app.printer2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import app.App;
import config.PortConfig;
import log.Log2;
import port.Port;
import print.PrintCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class BluetoothPort extends Port {
    public int mode = 0;
    public static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public final byte[] readBuffer = new byte[128];
    public BluetoothAdapter adapter = null;
    public BluetoothDevice device;
    public boolean reconnect = false;
    public PortReader reader = null;
    /**
     * Monitor shared with PortReader: the reader appends to buffer and calls notifyAll under it,
     * and readData waits on it.
     */
    public final Object lock = new Object();
    public PortConfig config = null;
    /**
     * Holds bytes collected by the reader thread; readData resets it before each query so only the
     * reply to that query is returned.
     */
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public int bytesRead = -1;
    public BluetoothSocket socket;
    public String address;
    public PrintCallback listener;

    /**
     * A null config leaves address and listener null, mode 0 and reconnect false.
     */
    public BluetoothPort(PortConfig bluetoothConfig) {
        super(2);
        if (bluetoothConfig != null) {
            this.config = bluetoothConfig;
            this.address = bluetoothConfig.address;
            this.listener = bluetoothConfig.listener;
            this.mode = bluetoothConfig.mode;
            this.reconnect = bluetoothConfig.reconnect;
        }
    }

    @Override
    public final synchronized boolean closePort() {
        try {
            config = null;
            mode = 0;
            if (adapter != null) {
                adapter = null;
            }
            // The reader's running flag is cleared and the thread interrupted before the socket
            // and streams close, so its loop exits at its next check.
            if (reader != null) {
                reader.stopReading();
                reader.interrupt();
                reader = null;
            }
            if (socket != null) {
                socket.close();
            }
            if (device != null) {
                device = null;
            }
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (buffer != null) {
                buffer.close();
            }
            address = null;
            Log2.log(5, "close success", "");
            return true;
        } catch (IOException e) {
            Log2.log(5, "close error" + e, "");
            return false;
        }
    }

    @Override
    public final boolean writeImmediately(byte[] data) throws IOException {
        // Returns false without writing when there is no socket or output stream yet, or no data.
        if (socket == null || output == null || data == null) {
            return false;
        }

        try {
            output.write(data, 0, data.length);
            output.flush();
            return true;
        } catch (IOException e) {
            Log.e("", "Exception occur while sending data immediately: ", e);
            if (listener != null) {
                // Action 4 falls through to onDisconnect in BluetoothNotifier; the exception is
                // still rethrown to the caller.
                App.post(new BluetoothNotifier(this, 4));
            }
            throw e;
        }
    }

    /**
     * Returns App.handleResponse's result for the reply, or -1 when mode is 0 or nothing arrives
     * within about 2 seconds; checked exceptions from writing or reading escape unchecked through
     * sneakyThrow.
     */
    public final int readData(int mode) {
        try {
            if (mode == 0) {
                return -1;
            }
            synchronized (lock) {
                if (buffer.size() > 0) {
                    buffer.reset();
                }
            }
            byte[] bytes = null;
            // Modes 1 to 4 select cases 0 to 3; any other nonzero mode sends nothing but still
            // waits for data.
            int type = mode - 1;
            switch (type) {
                case 0:
                    writeImmediately(new byte[]{0x10, 0x04, 0x02});
                    break;
                case 1:
                    writeImmediately(new byte[]{0x1B, 0x21, 0x3F, 0x0D, 0x0A});
                    break;
                case 2:
                    writeImmediately(new byte[]{0x1B, 0x68});
                    break;
                case 3:
                    writeImmediately("~HQES".getBytes());
                    break;
            }
            long timeSend = SystemClock.elapsedRealtime() + 2000;
            int count = 0;
            if (reader == null) {
                // no reader thread: poll the input stream until data arrives or time runs out
                do {
                    if (input != null && input.available() > 0) {
                        if (bytes == null) {
                            // Sized by available() when data is first seen; the first read that
                            // returns bytes ends the loop.
                            bytes = new byte[input.available()];
                        }
                        count = input.read(bytes);
                    }
                    if (count > 0) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                } while (timeSend > SystemClock.elapsedRealtime());
            } else {
                synchronized (lock) {
                    // Mode 4 always waits out the full 2 seconds in 1-second waits, gathering
                    // every chunk the reader adds; other modes stop as soon as buffer holds any
                    // byte.
                    if (mode == 4) {
                        while (timeSend > SystemClock.elapsedRealtime()) {
                            try {
                                lock.wait(1000);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } else {
                        while (buffer.size() == 0 && timeSend > SystemClock.elapsedRealtime()) {
                            try {
                                lock.wait(500);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    // Size and contents are read while lock is held, so the reader cannot append
                    // between size() and toByteArray().
                    if (buffer != null && buffer.size() > 0) {
                        count = buffer.size();
                        bytes = buffer.toByteArray();
                    }
                }
            }
            if (count > 0) {
                return App.handleResponse(bytes, mode);
            }
            return -1;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Posts action 3, which calls the listener's onDisconnect.
     */
    public final void onDisconnect() {
        if (listener != null) {
            App.post(new BluetoothNotifier(this, 3));
        }
    }

    /**
     * Keeps the port and its config in step, so a port later built from the same config starts in
     * this mode, then tells the listener through action 2.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        if (config != null) {
            config.mode = mode;
        }
        if (listener != null) {
            App.post(new BluetoothNotifier(this, 2));
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
