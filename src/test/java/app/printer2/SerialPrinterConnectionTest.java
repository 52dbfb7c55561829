/*
 * Tests the serial printer connection against a socat pseudo-terminal pair, with the port on the
 * device end and a daemon thread acting as the printer on the other end. The port is opened
 * through dispatch task 9 on a worker and taken from App.activePort; tearDown closes it before
 * killing socat. Tests check detection and receiving, a reopen after close, XOFF/XON flow control
 * on writes, and that a device path that does not exist opens nothing.
 */
package app.printer2;

import static app.RecordingListener.runOnWorker;
import static app.RecordingListener.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.App;
import app.RecordingListener;
import app.host.DispatchTask;
import config.PortConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A serial printer: the test plays it on one end of a raw pseudo-terminal pair made by socat. */
@RunWith(RobolectricTestRunner.class)
public class SerialPrinterConnectionTest {

    Path dir;
    Process socat;
    FileOutputStream toPort;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("serial");
        // raw and echo=0 keep the terminals from altering bytes or echoing writes back, and link
        // gives both ends fixed names in a fresh temporary directory.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("device"),
                "pty,raw,echo=0,link=" + dir.resolve("printer")).start();
        // socat creates the links after it starts, so the test waits for both before opening them.
        waitFor(() -> Files.exists(dir.resolve("device")) && Files.exists(dir.resolve("printer")));
        String printer = dir.resolve("printer").toString();
        toPort = new FileOutputStream(printer);
        InputStream fromPort = new FileInputStream(printer);
        // An ESC/POS printer: it answers DLE EOT 2 with a status byte.
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = fromPort.read()) != -1; ) {
                    synchronized (printed) {
                        printed.write(b);
                    }
                    // Any 0x02 byte triggers the reply, not only a complete query; printed is
                    // locked because writingHoldsBetweenXoffAndXon reads it from the test thread.
                    if (b == 0x02) {
                        toPort.write(0x12);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void tearDown() throws Exception {
        RecordingListener.closeActivePort();
        // Waiting for socat to exit makes sure the terminals are gone before the next test makes
        // its own pair.
        socat.destroy();
        socat.waitFor();
    }

    PortConfig config(String devicePath) {
        PortConfig config = new PortConfig();
        config.portType = 5;
        config.devicePath = devicePath;
        // portType 5 selects the serial connection, and with no mode set, opening runs detection.
        config.baudRate = 9600;
        config.listener = listener;
        return config;
    }

    int printedSize() {
        synchronized (printed) {
            return printed.size();
        }
    }

    @Test
    public void opensDetectsAndReceives() throws Exception {
        PortConfig config = config(dir.resolve("device").toString());
        runOnWorker(new DispatchTask(9, config));
        waitFor(() -> listener.modeChanges > 0);
        // The 0x12 reply to the status query puts the connection in mode 1.
        assertEquals(1, config.mode);
        SerialPrinterConnection port = (SerialPrinterConnection) App.activePort;
        assertTrue(port.reader.isAlive());

        toPort.write(new byte[]{'o', 'k'});
        waitFor(() -> listener.received.size() == 2);
        assertArrayEquals(new byte[]{'o', 'k'}, listener.received.toByteArray());

        // A closed connection opens again and detects anew, once the old reader read its last byte.
        assertTrue(port.closePort());
        // The byte wakes the old reader's blocked read so that it can see the close, end, and
        // report the disconnect.
        toPort.write('!');
        waitFor(() -> listener.disconnects == 1);
        runOnWorker(port::openPort);
        waitFor(() -> listener.modeChanges == 2);
    }

    @Test
    public void writingHoldsBetweenXoffAndXon() throws Exception {
        PortConfig config = config(dir.resolve("device").toString());
        // A set mode skips detection, so no query byte reaches the printer and no reply gets mixed
        // into the test.
        config.mode = 1;
        runOnWorker(new DispatchTask(9, config));
        SerialPrinterConnection port = (SerialPrinterConnection) App.activePort;
        // 0x13 is XOFF; the port must notice it and set paused before the write starts.
        toPort.write(0x13);
        waitFor(() -> port.paused);

        Runnable send = () -> {
            try {
                port.writeImmediately(new byte[200]);
            } catch (Exception ignored) {
            }
        };
        Thread writer = new Thread(send);
        writer.start();
        Thread.sleep(300);
        // After 300 ms the paused writer must still have sent nothing.
        assertEquals(0, printedSize());

        toPort.write(0x11);
        // XON (0x11) releases the writer, and all 200 bytes arrive.
        waitFor(() -> printedSize() == 200);
        writer.join();

        // Closing ends a paused send.
        toPort.write(0x13);
        waitFor(() -> port.paused);
        writer = new Thread(send);
        writer.start();
        Thread.sleep(300);
        // Closing from another thread must release the writer blocked by the second XOFF within
        // three seconds.
        new Thread(port::closePort).start();
        writer.join(3000);
        // The result is taken before XON is sent, so only the close can have ended the writer; the
        // XON then frees it if it is still waiting.
        boolean ended = !writer.isAlive();
        toPort.write(0x11);
        assertTrue(ended);
    }

    @Test
    public void aMissingDeviceOpensNothing() throws Exception {
        // The device path does not exist, yet a connection object is still stored, with no reader,
        // no input, and not running.
        runOnWorker(new DispatchTask(9, config(dir.resolve("none").toString())));
        SerialPrinterConnection port = (SerialPrinterConnection) App.activePort;
        assertNull(port.reader);
        assertNull(port.input);
        assertFalse(port.running);
    }
}
