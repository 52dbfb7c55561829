/*
 * Runs each test against a one-connection TCP server on the loopback address. The server records
 * every byte it gets and replies 0x00 only when the last five bytes received equal TSPL_QUERY. The
 * port is opened through dispatch task 9 on a worker, found in App.activePort, and closed in
 * tearDown along with the server. Tests check detection, the reader and ping threads, data both
 * ways, disconnect reporting, and a refused connection.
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
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A network printer: a TCP server on this machine that answers the TSPL status query only. */
@RunWith(RobolectricTestRunner.class)
public class EthernetPortTest {

    static final byte[] TSPL_QUERY = {0x1B, 0x21, 0x3F, 0x0D, 0x0A};

    final ServerSocket server;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    volatile Socket client;
    final RecordingListener listener = new RecordingListener();

    public EthernetPortTest() throws Exception {
        // Port 0 takes a free ephemeral port, which config then reads back with getLocalPort; each
        // test instance gets its own server.
        server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        Thread printer = new Thread(() -> {
            try (Socket socket = server.accept()) {
                // Set on the server thread and read by the test thread, hence the volatile field.
                client = socket;
                InputStream in = socket.getInputStream();
                for (int b; (b = in.read()) != -1; ) {
                    // printed is locked because the server thread writes it while the test reads
                    // it through printed().
                    synchronized (printed) {
                        printed.write(b);
                        byte[] all = printed.toByteArray();
                        // Only the tail is compared, so the query is answered wherever it falls in
                        // the stream, and any other query gets no reply.
                        if (all.length >= 5 && Arrays.equals(Arrays.copyOfRange(all, all.length - 5, all.length), TSPL_QUERY)) {
                            socket.getOutputStream().write(0x00);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so an accept that never returns cannot keep the JVM alive.
        printer.setDaemon(true);
        printer.start();
    }

    @After
    public void tearDown() throws Exception {
        RecordingListener.closeActivePort();
        server.close();
    }

    PortConfig config(int port, int mode) {
        PortConfig config = new PortConfig();
        config.portType = 4;
        config.host = "127.0.0.1";
        config.port = port;
        config.mode = mode;
        config.listener = listener;
        return config;
    }

    byte[] printed() {
        synchronized (printed) {
            return printed.toByteArray();
        }
    }

    @Test
    public void opensDetectsSendsReceivesAndCloses() throws Exception {
        PortConfig config = config(server.getLocalPort(), 0);
        runOnWorker(new DispatchTask(9, config));
        waitFor(() -> listener.modeChanges > 0);
        // Mode 0 starts detection, and a printer that answers only the TSPL query ends up in mode
        // 2.
        assertEquals(2, config.mode);
        EthernetPort port = (EthernetPort) App.activePort;
        assertTrue(port.reader.isAlive());
        assertTrue(port.pingThread.isAlive());

        // Detection has already written bytes, so the count is taken before the write and only the
        // two new bytes are awaited.
        int before = printed().length;
        assertTrue(port.writeImmediately(new byte[]{'h', 'i'}));
        waitFor(() -> printed().length == before + 2);

        client.getOutputStream().write(new byte[]{1, 2, 3});
        waitFor(() -> listener.received.size() == 3);
        assertArrayEquals(new byte[]{1, 2, 3}, listener.received.toByteArray());

        PortReader reader = port.reader;
        PingThread pingThread = port.pingThread;
        // Closing clears the socket field and must stop both the reader and the ping thread.
        assertTrue(port.closePort());
        assertNull(port.socket);
        reader.join(5000);
        pingThread.join(5000);
        assertFalse(reader.isAlive());
        assertFalse(pingThread.isAlive());
    }

    @Test
    public void theServerClosingReachesOnDisconnect() throws Exception {
        runOnWorker(new DispatchTask(9, config(server.getLocalPort(), 1)));
        waitFor(() -> client != null);
        // Closing the server side ends the reader's stream, which must reach the listener as a
        // disconnect and end the reader.
        client.close();
        waitFor(() -> listener.disconnects > 0);
        PortReader reader = ((EthernetPort) App.activePort).reader;
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void aSetModeSkipsDetection() throws Exception {
        PortConfig config = config(server.getLocalPort(), 1);
        runOnWorker(new DispatchTask(9, config));
        waitFor(() -> client != null);
        // With mode 1 already set, nothing is sent and no mode change is reported.
        assertEquals(0, printed().length);
        assertEquals(0, listener.modeChanges);
        assertEquals(1, config.mode);
        assertTrue(((EthernetPort) App.activePort).reader.isAlive());
    }

    @Test
    public void nothingListeningOnlyReportsTheFailure() throws Exception {
        int closedPort = server.getLocalPort();
        // Closing the server frees its port so the connect is refused: the port is left with an
        // unconnected socket, no reader, and one disconnect.
        server.close();
        runOnWorker(new DispatchTask(9, config(closedPort, 0)));
        EthernetPort port = (EthernetPort) App.activePort;
        assertNull(port.reader);
        assertFalse(port.socket.isConnected());
        waitFor(() -> listener.disconnects == 1);
        assertEquals(0, listener.modeChanges);
    }
}
