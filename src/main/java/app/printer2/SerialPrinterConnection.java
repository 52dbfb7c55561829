/*
 * Drives a printer over a serial device file. openPort opens the path and baud rate taken from
 * PortConfig, can probe which command set the printer answers, then starts a PortReader;
 * writeImmediately sends data in pieces, and closePort releases everything. queryStatus sends one
 * fixed query and gets the reply in one of two ways: it polls the input stream directly while
 * there is no reader, or it waits on lock until receiveBuffer holds bytes. setStatus stores the
 * detected type in lastStatus and config.mode and posts a StreamNotifier through App.post.
 */
package app.printer2;

import android.os.SystemClock;
import android.util.Log;

import com.gprinter.utils.SerialPortControl;

import print.PrintCallback;

import app.App;

import config.PortConfig;

import port.Port;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class SerialPrinterConnection extends Port {
    public String devicePath;
    public int baudRate;
    /**
     * Piece size handed to App.splitBytes; writeImmediately writes one returned entry per pass.
     */
    public final int chunkSize = 64;
    /**
     * While true, writeImmediately sleeps in one-second steps without sending; nothing in this
     * class sets it.
     */
    public boolean paused = false;
    /**
     * Detected command-set type, 1 to 4, or 0 when unknown; a non-zero value makes openPort skip
     * probing.
     */
    public int lastStatus = 0;
    public final byte[] readBuffer = new byte[128];
    public PortReader reader = null;
    public SerialPortControl serialPort;
    public PortConfig config = null;
    public PrintCallback callback;
    public boolean running = false;
    /**
     * Monitor guarding receiveBuffer; queryStatus waits on it for reply bytes when a reader
     * exists.
     */
    public final Object lock = new Object();
    public final ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    public int bytesRead = 0;

    public SerialPrinterConnection(PortConfig config) {

        super(2);
        if (config != null) {
            this.config = config;
            this.devicePath = config.devicePath;
            this.baudRate = config.baudRate;
            this.callback = config.listener;
            // Carrying config.mode over means a type detected earlier is reported again instead of
            // being probed.
            this.lastStatus = config.mode;
        }
    }

    public final synchronized boolean openPort() {
        try {
            if (callback != null) {
                App.post(new StreamNotifier(this, 0));
            }
            File device = new File(devicePath);
            if (device.exists()) {
                serialPort = new SerialPortControl(device, baudRate);
                input = serialPort.a;
                output = serialPort.b;

                if (input != null && output != null) {
                    if (callback != null) {
                        // Probing runs here, before reader is created, so queryStatus takes its
                        // direct polling branch on input.
                        if (lastStatus == 0) {
                            App.post(new StreamNotifier(this, 1));
                            detectPrinterStatus();
                        } else {
                            setStatus(lastStatus);
                        }
                    }
                    // writeImmediately checks running after each pass, and closePort clears it to
                    // cut a transfer short.
                    running = true;
                    reader = new PortReader(this, 2);
                    reader.start();
                    return true;
                }
            }
        } catch (IOException e) {
            // A failure after the device opens releases what was acquired and, if a callback
            // exists, posts code 3, the same code posted when no query type answers.
            closePort();
            if (callback != null) {
                App.post(new StreamNotifier(this, 3));
            }
        } catch (Exception e) {
            closePort();
            if (callback != null) {
                App.post(new StreamNotifier(this, 3));
            }
            Log.e("", "OS File error" + e.getMessage());
        }
        // Also reached when the device file is missing or either stream is null, in which case
        // nothing is posted.
        return false;
    }

    @Override
    public final synchronized boolean closePort() {
        try {
            // Clearing config and lastStatus means a later openPort on this object probes the
            // printer again.
            config = null;
            lastStatus = 0;
            if (reader != null) {
                reader.stopReading();
                reader.interrupt();
                reader = null;
            }
            if (receiveBuffer != null) {
                receiveBuffer.close();
            }
            if (input != null) {
                input.close();
            }
            if (output != null) {
                // Pending output is flushed before the stream and then the serial port are closed.
                output.flush();
                output.close();
            }
            if (serialPort != null) {
                serialPort.close();
                serialPort = null;
            }
            running = false;
            return true;
        } catch (IOException e) {
            Log.e("", "Close the steam or serial port error!", e);
            return false;
        }
    }

    @Override
    public final boolean writeImmediately(byte[] data) throws IOException {
        ArrayList<byte[]> bytes = App.splitBytes(data, chunkSize);
        int writeCount = 0;
        try {

            // writeCount advances only after an entry is written, so a pause keeps its place.
            // running is checked every pass, so closePort also ends a paused wait. Example: three
            // entries and no pause give three writes with a 10 ms sleep after each, after which
            // writeCount 3 equals the size.
            while (writeCount < bytes.size()) {
                if (paused) {
                    Thread.sleep(1000);
                    Log.e("", "Waiting to send..");
                } else {
                    output.write(bytes.get(writeCount), 0, bytes.get(writeCount).length);
                    output.flush();
                    writeCount++;
                    Thread.sleep(10);
                }
                if (!running) {
                    Log.e("", "Interrupt transmission");
                    break;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so callers still see the interruption; the result is
            // then decided in finally.
            Thread.currentThread().interrupt();
        }finally {
            // Success depends only on whether every entry was written, even when the loop ended
            // through an interrupt or a cleared running flag.
            if(writeCount == bytes.size()) {
                bytes.clear();
                Log.e("", "send success");
                return true;
            }else {
                bytes.clear();
            }
        }

        return false;
    }

    // Tries each command set in turn until the printer answers.
    public final void detectPrinterStatus() throws IOException {

        // Trial order is 1, 3, 2, 4, and the first type whose query does not return -1 is stored
        // with that type's number. Example: type 1 gives -1 and type 3 gives 0, so setStatus(3)
        // runs and types 2 and 4 are never sent.
        int status = queryStatus(1);
        if (status == -1) {
            status = queryStatus(3);
            if (status == -1) {
                status = queryStatus(2);
                if (status == -1) {
                    status = queryStatus(4);
                    if (status != -1) {
                        setStatus(4);
                    } else if (callback != null) {
                        // All four types failed, so no status is stored and code 3 is posted.
                        App.post(new StreamNotifier(this, 3));
                    }
                } else {
                    setStatus(2);
                }
            } else {
                setStatus(3);
            }
        } else {
            setStatus(1);
        }
    }

    /**
     * Returns -1 for type 0 or when nothing arrives within about two seconds; otherwise the reply
     * bytes go to App.handleResponse with the same type. Throws if either stream is missing.
     */
    public final int queryStatus(int type) throws IOException {
        if (type == 0) {
            return -1;
        } else if (output == null || input == null) {

            throw new IOException("Please connect the printer first");
        } else {
            synchronized (lock) {
                // Old bytes are discarded so they are not mistaken for the reply to this query.
                if (receiveBuffer != null && receiveBuffer.size() > 0) {
                    receiveBuffer.reset();
                }
            }

            byte[] response = null;
            // Types other than 1 to 4 send nothing, yet they still wait out the reply window.
            switch (type) {
                case 1:
                    output.write(new byte[]{0x10, 0x04, 0x02});
                    break;
                case 2:
                    output.write(new byte[]{0x1B, 0x21, 0x3F, 0x0D, 0x0A});
                    break;
                case 3:
                    output.write(new byte[]{0x1B, 0x68});
                    break;
                case 4:
                    writeImmediately("~HQES".getBytes());
                    break;
            }

            int queryCount = 0;
            // The deadline is two seconds after the command, measured on the monotonic
            // elapsedRealtime clock.
            long timeout = SystemClock.elapsedRealtime() + 2000;
            // With no reader, the stream is polled every 100 ms, about 20 tries. The array is
            // sized from the first available() count and then reused, so later reads fill at most
            // that many bytes.
            if (reader == null) {
                do {
                    if (input.available() > 0) {
                        if (response == null) {
                            response = new byte[input.available()];
                        }
                        queryCount = input.read(response);
                    }
                    if ((queryCount) > 0) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                } while (timeout > SystemClock.elapsedRealtime());
            } else {
                synchronized (this.lock) {
                    // Type 4 always waits the full two seconds and takes everything gathered;
                    // other types stop as soon as any byte is buffered.
                    if (type == 4) {
                        while (timeout > SystemClock.elapsedRealtime()) {
                            try {
                                this.lock.wait(1000);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } else {
                        while (this.receiveBuffer.size() == 0 && timeout > SystemClock.elapsedRealtime()) {
                            try {
                                this.lock.wait(500);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    if (receiveBuffer != null && receiveBuffer.size() > 0) {
                        queryCount = receiveBuffer.size();
                        response = receiveBuffer.toByteArray();
                    } else {
                        queryCount = -1;
                    }
                }
            }

            if (queryCount > 0) {
                return App.handleResponse(response, type);
            }
            return -1;
        }
    }

    /**
     * Posts code 2 after storing; config is skipped once closePort has cleared it.
     */
    public final void setStatus(int status) {
        lastStatus = status;
        if (config != null) {
            config.mode = status;
        }
        if (callback != null) {
            App.post(new StreamNotifier(this, 2));
        }
    }
}
