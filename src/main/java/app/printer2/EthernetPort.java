/*
 * TCP printer port that writes raw bytes to a socket, finds which of four response modes the
 * printer answers to, and stops its ping and reader threads on close. sendAndWait clears the
 * shared buffer, sends the mode's query, and takes the reply either straight from input or from
 * buffer as a PortReader fills it under lock. autoDetectMode calls sendAndWait for each mode until
 * one answers and records it through setMode. Listener events travel as EthernetNotifier tasks
 * passed to App.post.
 */
package app.printer2;

import android.os.SystemClock;

import app.App;
import config.PortConfig;
import log.Log2;
import port.Port;
import print.PrintCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public final class EthernetPort extends Port {
    /**
     * Background thread that pings host and calls closePort when the printer stops answering.
     */
    public PingThread pingThread = null;
    public static final int defaultPort = 0;
    /**
     * Byte count of the reader thread's latest read into readBuffer.
     */
    public int count = 0;
    public InetAddress address;
    public PrintCallback listener = null;
    public int mode = 0;
    public int port;
    public PortReader reader = null;
    public final byte[] readBuffer = new byte[128];
    /**
     * Monitor shared with PortReader: the reader writes to buffer and calls notifyAll under it,
     * and sendAndWait waits on it.
     */
    public final Object lock = new Object();
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public Socket socket;
    public PortConfig config;
    public String host;

    /**
     * With a null config, host and listener stay null and port and mode stay 0.
     */
    public EthernetPort(PortConfig netWorkConfig) {
        super(2);
        if (netWorkConfig != null) {
            this.config = netWorkConfig;
            this.host = netWorkConfig.host;
            this.port = netWorkConfig.port;
            this.listener = netWorkConfig.listener;
            this.mode = netWorkConfig.mode;
        }
    }

    @Override
    public final synchronized boolean closePort() {
        try {
            this.config = null;
            this.mode = 0;
            // Clearing running ends the ping loop at its next check; the interrupt also breaks the
            // 1-second sleep between pings.
            if (this.pingThread != null) {
                this.pingThread.running = false;
                if (!this.pingThread.isInterrupted()) {
                    this.pingThread.interrupt();
                }
                this.pingThread = null;
            }
            if (this.reader != null) {
                this.reader.stopReading();
                if (!this.reader.isInterrupted()) {
                    this.reader.interrupt();
                }
                this.reader = null;
            }
            // Flushed before closing so bytes still held in the stream are pushed out first.
            if (this.output != null) {
                this.output.flush();
                this.output.close();
            }
            if (this.input != null) {
                this.input.close();
            }
            if (this.buffer != null) {
                this.buffer.close();
            }
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
            return true;
        } catch (IOException e) {
            Log2.log(5, "Close port error!" + e.getMessage(), "");
            try {
                this.socket.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    @Override
    public final boolean writeImmediately(byte[] data) throws IOException {
        try {
            // Returns false without writing when not connected or when data is null or empty.
            if (this.socket == null || this.output == null || data == null || data.length <= 0) {
                return false;
            }
            this.output.write(data, 0, data.length);
            this.output.flush();
            return true;
        } catch (IOException e) {
            Log2.log(5, "EthernetPort.class writeDataImmediately method error!" + e.getMessage(), "");
            if (this.listener != null) {
                // Action 4 ends in the listener's onDisconnect; the IOException is still rethrown.
                App.post(new EthernetNotifier(this, 4));
            }
            throw e;
        }
    }

    // Tries modes 1, 3, 2 and 4 in turn and keeps the first one that gets a response.
    public final void autoDetectMode() {
        // Example: if mode 1 gets no reply but mode 3 does, detected becomes 3 and setMode(3)
        // runs; if all four return -1 the mode is left as it was and action 3 tells the listener
        // to disconnect. Each probe can take about 2 seconds.
        int detected = 1;
        if (sendAndWait(1) == -1) {
            detected = 3;
            if (sendAndWait(3) == -1) {
                if (sendAndWait(2) == -1) {
                    if (sendAndWait(4) != -1) {
                        setMode(4);
                        return;
                    }
                    if (this.listener != null) {
                        App.post(new EthernetNotifier(this, 3));
                    }
                    return;
                }
                setMode(2);
                return;
            }
        }
        setMode(detected);
    }

    /**
     * Returns App.handleResponse's result for the reply, or -1 for mode 0 or when nothing arrives
     * within about 2 seconds; without a connected input it throws an IOException that sneakyThrow
     * passes on unchecked.
     */
    public final int sendAndWait(int mode) {
        try {
            if (mode == 0) {
                return -1;
            }
            if (this.input == null) {
                throw new IOException("Please connect Printer first...");
            }
            synchronized (this.lock) {
                if (this.buffer.size() > 0) {
                    this.buffer.reset();
                }
            }
            byte[] bytes = null;
            // Modes 1 to 4 select cases 0 to 3; any other nonzero mode sends nothing yet still
            // waits.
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
            if (this.reader == null) {
                // no reader thread: poll the input stream until data arrives or time runs out
                do {
                    if (this.input.available() > 0) {
                        if (bytes == null) {
                            // Sized by available() when data is first seen; the first read that
                            // returns bytes ends the loop.
                            bytes = new byte[this.input.available()];
                        }
                        count = this.input.read(bytes);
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
                synchronized (this.lock) {
                    // Mode 4 always waits the full 2 seconds, gathering every chunk the reader
                    // adds; other modes return as soon as buffer is non-empty.
                    if (mode == 4) {
                        while (timeSend > SystemClock.elapsedRealtime()) {
                            try {
                                this.lock.wait(1000);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } else {
                        while (this.buffer.size() == 0 && timeSend > SystemClock.elapsedRealtime()) {
                            try {
                                this.lock.wait(500);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    // Reading size and contents while holding lock keeps the reader from appending
                    // in between.
                    if (this.buffer != null && this.buffer.size() > 0) {
                        count = this.buffer.size();
                        bytes = this.buffer.toByteArray();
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
     * Updates both the port and its config, so a port later built from the same config starts in
     * this mode, and posts action 2 for onModeChanged.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        if (this.config != null) {
            this.config.mode = mode;
        }
        if (this.listener != null) {
            App.post(new EthernetNotifier(this, 2));
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
