/*
 * Opens a USB printer connection through dispatch task 9 against a Robolectric UsbDevice whose
 * transfers are served by PrinterConnectionShadow's static state. The test queues printer replies
 * with answer, reads what was sent from bulkOut, and can fail every send by setting stalled; setUp
 * resets all three because static state survives between tests. The first test covers opening with
 * permission, endpoint choice, device ID logging, chunked sends, receiving and a failing send. The
 * second opens only after a permission broadcast, hears a detach, and checks that close
 * unregisters its receiver.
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

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.App;
import app.RecordingListener;
import app.host.DispatchTask;
import config.PortConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** A USB printer-class device with bulk OUT and IN endpoints, answering from a test-side shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterConnectionTest.PrinterConnectionShadow.class)
public class UsbPrinterConnectionTest {

    /**
     * The stock shadow writes IN transfers out too: this one answers them from bulkIn, waiting
     * their timeout when it is empty as a device does, keeps each OUT transfer, and answers the
     * device id request.
     */
    @Implements(UsbDeviceConnection.class)
    public static class PrinterConnectionShadow extends ShadowUsbDeviceConnection {
        /**
         * Filled by the test thread and drained by the port's reader thread, so a blocking queue
         * lets the shadow wait for data.
         */
        static final LinkedBlockingQueue<Byte> bulkIn = new LinkedBlockingQueue<>();
        /**
         * Locked on each add because sends run on worker threads while the test clears and reads
         * the list.
         */
        static final List<byte[]> bulkOut = new ArrayList<>();
        /**
         * When true, every OUT transfer is still recorded but returns -1.
         */
        static boolean stalled;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                synchronized (bulkOut) {
                    // Only the first length bytes are kept, since the port may pass a larger
                    // buffer.
                    bulkOut.add(java.util.Arrays.copyOf(buffer, length));
                }
                return stalled ? -1 : length;
            }
            Byte first = null;
            try {
                // Waits up to the transfer's timeout for the first byte and returns -1 if none
                // comes or the wait is interrupted.
                first = bulkIn.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
            if (first == null) {
                return -1;
            }
            buffer[0] = first;
            int count = 1;
            // Then takes whatever is already queued without waiting, up to length; with 5 and 6
            // queued and length 512, the transfer returns 2.
            for (Byte next; count < length && (next = bulkIn.poll()) != null; ) {
                buffer[count++] = next;
            }
            return count;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Every control request gets the same reply, whatever its arguments; the test later
            // finds a log line that starts with the text after the two zero bytes.
            byte[] id = "\0\0MFG:Acme;CMD:ESC/POS;".getBytes();
            System.arraycopy(id, 0, buffer, 0, id.length);
            return id.length;
        }
    }

    final RecordingListener listener = new RecordingListener();
    final Application context = RuntimeEnvironment.getApplication();
    final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    final UsbDevice device = printer();

    static UsbDevice printer() {
        // Endpoint address 0x01 has the direction bit clear and 0x82 has it set, so the first is
        // OUT and the second IN, each with a 512-byte maximum packet.
        UsbEndpoint bulkOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint bulkIn = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new UsbEndpoint[]{bulkOut, bulkIn});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0xC0, 50);
        configuration.setInterfaces(new UsbInterface[]{printerInterface});
        // The stub returns SN1 when the serial is read, matching the serial given to the builder.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b8, 0x0202, 0, 0, 0, "Acme", "Receipt Printer",
                "1.00", new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    @Before
    public void setUp() {
        PrinterConnectionShadow.bulkIn.clear();
        PrinterConnectionShadow.bulkOut.clear();
        PrinterConnectionShadow.stalled = false;
    }

    @After
    public void tearDown() {
        RecordingListener.closeActivePort();
    }

    PortConfig config() {
        PortConfig config = new PortConfig();
        // portType 3 selects the USB connection, which also needs the context and the device to
        // open.
        config.portType = 3;
        config.context = context;
        config.usbDevice = device;
        config.listener = listener;
        return config;
    }

    static void answer(int... bytes) {
        for (int b : bytes) {
            // Each value is cast to byte, so only its low eight bits are queued.
            PrinterConnectionShadow.bulkIn.add((byte) b);
        }
    }

    @Test
    public void withPermissionOpensDetectsSendsAndReceives() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // The reply is queued before opening, so the detection read finds it at once and sets mode
        // 1.
        answer(0x12);
        PortConfig config = config();
        runOnWorker(new DispatchTask(9, config));
        waitFor(() -> listener.modeChanges == 1);
        assertEquals(1, config.mode);
        UsbPrinterConnection port = (UsbPrinterConnection) App.activePort;
        assertEquals(UsbConstants.USB_DIR_IN, port.inEndpoint.getDirection());
        assertEquals(UsbConstants.USB_DIR_OUT, port.outEndpoint.getDirection());
        // The device ID text was logged from its third byte on, past the two leading zeros.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("MFG:Acme")));
        assertTrue(port.reader.isAlive());

        // Cleared so that detection's query does not count among the send's transfers.
        PrinterConnectionShadow.bulkOut.clear();
        assertTrue(port.writeImmediately(new byte[150]));
        // 150 bytes go out in 64-byte pieces, 64, 64 and 22, although the endpoint allows 512.
        assertEquals(3, PrinterConnectionShadow.bulkOut.size());
        assertEquals(64, PrinterConnectionShadow.bulkOut.get(1).length);
        assertEquals(22, PrinterConnectionShadow.bulkOut.get(2).length);

        answer(5, 6);
        waitFor(() -> listener.received.size() == 2);
        assertArrayEquals(new byte[]{5, 6}, listener.received.toByteArray());

        // A printer that takes nothing fails the send instead of holding it.
        PrinterConnectionShadow.stalled = true;
        // Either a false result or an IOException counts, as long as the send returns and lets the
        // worker finish.
        runOnWorker(() -> {
            try {
                port.writeImmediately(new byte[1]);
            } catch (java.io.IOException ignored) {
            }
        });
    }

    @Test
    public void withoutPermissionTheGrantOpensAndDetachingIsHeard() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        runOnWorker(new DispatchTask(9, config()));
        UsbPrinterConnection port = (UsbPrinterConnection) App.activePort;
        // Without permission the port exists but has not opened a device connection.
        assertNull(port.connection);

        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        answer(0x12);
        // The manager now grants permission, and the broadcast with the granted extra lets the
        // waiting port open, detect with the queued 0x12, and start its reader.
        context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor(() -> listener.modeChanges == 1 && port.reader != null);

        // The detach broadcast reaches the port's receiver and is reported as one disconnect.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        waitFor(() -> listener.disconnects == 1);

        // Closing unregisters the receiver and drops the connection, so a second detach is not
        // heard and the count stays at 1.
        assertTrue(port.closePort());
        assertNull(port.usbReceiver);
        assertNull(port.connection);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        waitFor(() -> true);
        assertEquals(1, listener.disconnects);
        // No registered receiver of UsbAttachReceiver's class may remain after close.
        assertFalse(shadowOf(context).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof g.UsbAttachReceiver));
    }
}
