/*
 * Opens a Bluetooth printer port through dispatch task 9 on a worker thread, plays the printer
 * through the Robolectric shadow socket, and checks detection, sending, receiving and closing
 * through a RecordingListener. The opened port is read from the shared App.activePort, which
 * tearDown closes so that its reader thread does not run on into the next test. A mode of 0 makes
 * the port write a status query and set the mode from the answer, while a set mode on a reconnect
 * writes nothing.
 */
package app.printer2;

import static app.RecordingListener.runOnWorker;
import static app.RecordingListener.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import app.App;
import app.RecordingListener;
import app.host.DispatchTask;
import config.PortConfig;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Bluetooth printer: the test plays the remote device through the shadow socket's streams. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPortTest {

    static final String ADDRESS = "00:11:22:33:AA:BB";
    final RecordingListener listener = new RecordingListener();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        // The port copies this name into config.deviceName, which the first test checks.
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName("Receipt Printer");
    }

    @After
    public void tearDown() {
        RecordingListener.closeActivePort();
    }

    PortConfig config(String address, int mode) {
        PortConfig config = new PortConfig();
        // portType 1 is what makes the dispatch task open a BluetoothPort, as the casts below rely
        // on.
        config.portType = 1;
        config.address = address;
        config.mode = mode;
        config.listener = listener;
        return config;
    }

    /** Opens on a worker thread; the printer answers the first status query with answer. */
    BluetoothPort open(PortConfig config, int answer) throws Exception {
        Thread worker = new Thread(new DispatchTask(9, config));
        worker.start();
        // The answer can only be fed once the socket exists, so this waits for the port to appear
        // with its socket before writing.
        waitFor(() -> App.activePort instanceof BluetoothPort && ((BluetoothPort) App.activePort).socket != null);
        BluetoothPort port = (BluetoothPort) App.activePort;
        if (answer >= 0) {
            shadowOf(port.socket).getInputStreamFeeder().write(answer);
        }
        // Waiting for the worker to end means the open, including any detection, has finished
        // before the test goes on.
        waitFor(() -> !worker.isAlive());
        return port;
    }

    @Test
    public void opensDetectsSendsReceivesAndCloses() throws Exception {
        PortConfig config = config(ADDRESS, 0);
        // Answer 0x12 leads to mode 1 and a single mode change.
        BluetoothPort port = open(config, 0x12);
        waitFor(() -> listener.modeChanges == 1);
        assertEquals(1, config.mode);
        assertEquals("Receipt Printer", config.deviceName);
        assertTrue(port.reader.isAlive());

        InputStream sink = shadowOf(port.socket).getOutputStreamSink();
        assertTrue(port.writeImmediately(new byte[]{'h', 'i'}));
        byte[] written = new byte[5];
        // The sink holds the three-byte status query from detection followed by the two written
        // bytes.
        assertEquals(5, sink.read(written));
        assertArrayEquals(new byte[]{0x10, 0x04, 0x02, 'h', 'i'}, written);

        shadowOf(port.socket).getInputStreamFeeder().write(new byte[]{7, 8});
        waitFor(() -> listener.received.size() == 2);

        PortReader reader = port.reader;
        assertTrue(port.closePort());
        // Closing clears the reader field, and the old thread must then end within five seconds.
        assertNull(port.reader);
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void aSetModeSkipsDetectionOnAReconnect() throws Exception {
        PortConfig config = config(ADDRESS, 3);
        config.reconnect = true;
        BluetoothPort port = open(config, -1);
        assertEquals(3, config.mode);
        // An empty output sink shows that no query was sent.
        assertEquals(0, shadowOf(port.socket).getOutputStreamSink().available());
        assertTrue(port.reader.isAlive());
    }

    @Test
    public void theStreamFailingReachesOnDisconnect() throws Exception {
        BluetoothPort port = open(config(ADDRESS, 1), -1);
        // The pipe fails once the thread that last wrote to it has ended.
        Thread printer = new Thread(() -> {
            try {
                shadowOf(port.socket).getInputStreamFeeder().write(1);
            } catch (Exception ignored) {
            }
        });
        printer.start();
        printer.join();
        // The reader's failing read must be reported once as a disconnect.
        waitFor(() -> listener.disconnects == 1);
    }

    @Test
    public void anInvalidAddressOrADisabledAdapterMakesNoSocket() throws Exception {
        runOnWorker(new DispatchTask(9, config("00:11", 0)));
        // The malformed address still leaves a port, only without a socket; clearing
        // App.activePort keeps the next check from seeing this port.
        assertNull(((BluetoothPort) App.activePort).socket);
        App.activePort = null;

        shadowOf(adapter).setEnabled(false);
        runOnWorker(new DispatchTask(9, config(ADDRESS, 0)));
        assertNull(((BluetoothPort) App.activePort).socket);
        // Both failures are reported as disconnects, and neither changes the mode.
        waitFor(() -> listener.disconnects == 2);
        assertEquals(0, listener.modeChanges);
    }
}
