/*
 * Drives a printer through Android USB host. The constructor registers usbReceiver for the
 * permission action and for device detach. openPort requests permission when it is missing;
 * otherwise it claims an interface, picks bulk endpoints, can probe the command set, reads the
 * device ID and starts a PortReader. writeImmediately sends data as bulk transfers, and
 * queryStatus sends a fixed query and waits for a reply. closePort releases the interface and
 * drops the device. Callbacks are posted through App.post as UsbCallbackTask codes: 2 from
 * setStatus and 3 from notifyError.
 */
package app.printer2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import print.PrintCallback;
import g.UsbAttachReceiver;

import app.App;

import config.PortConfig;

import log.Log2;
import port.Port;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class UsbPrinterConnection extends Port {
    public UsbDevice device;
    public Context context;
    public final int chunkSize = 64;
    public boolean running = false;
    public int lastStatus = 0;
    public PortConfig config = null;
    public PrintCallback callback;
    public final Object lock = new Object();
    public final ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    public final byte[] readBuffer = new byte[64];
    public PortReader reader = null;
    /**
     * Zero, used as the PendingIntent flags and as the starting value of indexes, counters and
     * lastStatus.
     */
    public static final int defaultValue = 0;
    /**
     * Registered in the constructor; closePort unregisters it once and sets it to null, so a
     * second close skips it.
     */
    public UsbAttachReceiver usbReceiver = new UsbAttachReceiver(3, this);

    public UsbManager usbManager;
    public UsbInterface usbInterface;
    public UsbDeviceConnection connection;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;

    public UsbPrinterConnection(PortConfig config) {

        super(2);
        if (config != null) {
            this.config = config;
            context = config.context;

            device = config.usbDevice;
            callback = config.listener;
            // A non-zero stored mode makes openPort report that type again instead of probing.
            lastStatus = config.mode;


            try {
                IntentFilter filter = new IntentFilter();
                // Same action string as the permission PendingIntent in openPort, so the
                // permission result broadcast matches this filter.
                filter.addAction("com.android.example.USB_PERMISSION");
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                context.registerReceiver(usbReceiver, filter);
            } catch (Exception e) {
                // A registration failure is only logged, and the object is still built.
                Log2.error(e.getMessage());
            }
        }
    }

    public final boolean openPort() {
        // UsbManager is fetched lazily, and closePort drops it again.
        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }

        if (device != null) {
            if (callback != null) {
                // Action 0 only calls getClass on callback inside UsbCallbackTask.
                App.post(new UsbCallbackTask(this, 0));
            }

            // Without permission, the request is started and false is returned at once, without
            // notifyError; a later openPort call is needed once permission is granted.
            if (!usbManager.hasPermission(device)) {
                Log.e("", "USB is not permission");
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent("com.android.example.USB_PERMISSION"), defaultValue);
                usbManager.requestPermission(device, mPermissionIntent);
                return false;
            } else {

                // Prefer the printer-class interface; otherwise the last one is used.
                UsbInterface usbInterface = null;
                int count = device.getInterfaceCount();
                int i = defaultValue;
                while (true) {
                    if (i >= count) {
                        break;
                    }
                    usbInterface = device.getInterface(i);
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        break;
                    }
                    i++;
                }
                if (usbInterface != null) {
                    this.usbInterface = usbInterface;
                    connection = usbManager.openDevice(device);
                    // Passing force true lets Android detach a kernel driver from the interface.
                    // If opening or claiming fails, no endpoints are picked here, and the check
                    // below decides the result.
                    if (connection != null && connection.claimInterface(usbInterface, true)) {
                        i = 0;
                        for (int j = usbInterface.getEndpointCount(); i < j; ++i) {
                            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                            // Only bulk endpoints count. When several share a direction the last
                            // one wins, and any direction other than OUT is taken as input.
                            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    outEndpoint = endpoint;
                                } else {
                                    inEndpoint = endpoint;
                                }
                            }
                        }
                    }
                }
                if (outEndpoint != null && inEndpoint != null) {
                    if (callback != null) {
                        try {
                                // Probing runs before reader is created, so queryStatus reads with
                                // direct bulk transfers. The order is 1, 3, 2, 4, and the first
                                // result other than -1 is stored as that type; for example, 1 and
                                // 3 fail and 2 returns 0, so setStatus(2) runs.
                                if(lastStatus == 0) {
                                    App.post(new UsbCallbackTask(this, 1));
                                if (queryStatus(1) == -1) {
                                    if (queryStatus(3) == -1) {
                                        if (queryStatus(2) == -1) {
                                            if (queryStatus(4) != -1) {
                                                setStatus(4);
                                            } else {
                                                notifyError();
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
                            }else {
                                    setStatus(lastStatus);
                                }

                        }catch (IOException e) {
                                // A query that throws, for lack of an endpoint or connection,
                                // posts code 3 just as all four failing does, but opening still
                                // continues.
                                notifyError();
                            }
                    }
                    try {
                        // A failed device ID read is only printed and does not stop the open.
                        readDeviceId();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    reader = new PortReader(this, 3);
                    reader.start();
                    running = true;
                    return true;
                }
                // Reached when either endpoint is missing, including when openDevice or
                // claimInterface failed; each missing side is logged.
                if (outEndpoint == null) {
                    Log2.error("输出断点为空");
                }
                if (inEndpoint == null) {
                    Log2.error("输入断点为空");
                }
            }
        } else {
            Log.e("", "USB devices is null");
        }
        // Every failing path except the permission request ends here and posts code 3.
        notifyError();
        return false;
    }

    @Override
    public final synchronized boolean closePort() {
        Log.e("", "close");
        try {
            // unregisterReceiver throws if the receiver was never registered, for example after a
            // failed registration in the constructor; that is only logged.
            if (usbReceiver != null) {
                context.unregisterReceiver(usbReceiver);
                usbReceiver = null;
            }
        } catch (Exception e) {
            Log.e("", "close" + e.getMessage());
        }
        config = null;
        running = false;
        if (reader != null) {
            reader.stopReading();
            reader.interrupt();
            reader = null;
        }
        lastStatus = defaultValue;
        if (usbManager != null) {

            usbManager = null;
        }
        // With device dropped, a later openPort on this object takes the null-device path and
        // fails.
        if (device != null) {

            device = null;
        }

        // Returns true only when an interface and a connection were both present; otherwise
        // nothing is released and false is returned, though the reader and the state above are
        // already cleared.
        if (usbInterface != null && connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
            usbInterface = null;
            inEndpoint = null;
            outEndpoint = null;
            return true;
        }
        return false;
    }

    @Override
    public final boolean writeImmediately(byte[] data) throws IOException {
        // Null data throws an unchecked exception, while a closed connection throws IOException.
        if (data == null) {
            throw new RuntimeException("data is empty");
        } else if (connection == null) {
            throw new IOException("no connect");
        } else {
            int byteSize = defaultValue;
            int c = defaultValue;
            ArrayList<byte[]> chunks = App.splitBytes(data, chunkSize);

            // Each piece is one bulk transfer with a one-second timeout. A zero or negative result
            // stops the whole write after a 50 ms pause, without a retry.
            while (c < chunks.size()) {
                int bytes = connection.bulkTransfer(outEndpoint, chunks.get(c), (chunks.get(c)).length, 1000);
                Log.e("", "send result" + bytes);

                if (bytes > 0) {
                    byteSize = byteSize + bytes;
                    ++c;
                } else {
                    Log.e("", "send error");
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    break;

                }
                if (!running) {
                    Log.e("", "Interrupt transmission");
                    break;
                }
            }
            chunks.clear();
            // Success compares the summed transfer counts with the input length. Example: if 130
            // bytes are split as 64, 64 and 2, the write succeeds only if all three transfers
            // report their full size; a short count or an early stop gives false.
            if (byteSize == data.length) {
                Log.e("", "send success");
                return true;
            } else {
                return false;
            }
        }
    }

    public final void readDeviceId() throws IOException {
        if (connection == null) {
            throw new IOException("no connect");
        } else {
            // The interface id goes in the high byte of the index: id 0 gives 0 and id 1 gives
            // 256.
            int byteSize = usbInterface.getId() << 8;
            byte[] data = new byte[256];
            // Blocks for up to two seconds and reads at most 256 bytes.
            int status = connection.controlTransfer(161, 0, 0, byteSize, data, 256, 2000);
            if (status > 0) {
                Log2.log(5, App.toHexString(data), "hex \t");
                // The first two reply bytes are skipped; with status 20, the logged text is bytes
                // 2 to 19.
                Log2.error(new String(data, 2, status - 2));
            }
        }
    }

    public final int queryStatus(int type) throws IOException {
        // The connection is checked before the type, so even type 0 throws on a closed port.
        if (outEndpoint == null || inEndpoint == null || connection == null) {
            throw new IOException("Please connect Printer First...");
        } else if (type == 0) {
            return -1;
        } else {
            // Earlier buffered bytes are cleared under lock so only data arriving after this
            // command is counted.
            synchronized (this.lock) {
                if (this.receiveBuffer.size() > 0) {
                    this.receiveBuffer.reset();
                    Log2.log(5, "byteArrayOutputStream getPrinterStatus reset size:" + receiveBuffer.size(), "");
                }
            }

            byte[] data = new byte[1];
            // Types other than 1 to 4 send nothing, yet they still wait for a reply.
            switch (type) {
                case 1:
                    connection.bulkTransfer(outEndpoint, new byte[]{0x10, 0x04, 0x02}, 3, 1000);
                    break;
                case 2:
                    Log2.log(5, " getPrinterStatus TSC bulkTransfer:" + inEndpoint, "");
                    connection.bulkTransfer(outEndpoint, new byte[]{0x1B, 0x21, 0x3F, 0x0D, 0x0A}, 5, 1000);
                    break;
                case 3:
                    connection.bulkTransfer(outEndpoint, new byte[]{0x1B, 0x68}, 2, 1000);
                    break;
                case 4:
                    writeImmediately("~HQES".getBytes());
                    break;
            }

            long timeout = SystemClock.elapsedRealtime() + 2000;
            int status = -1;
            // With no reader, one-byte bulk reads with a two-second timeout are retried 100 ms
            // apart until the deadline. A read that times out uses up the whole window, and only
            // that one byte reaches handleResponse.
            if (reader == null) {
                do {
                    if (inEndpoint == null) {
                        throw new IOException("Please connect Printer first...");
                    }
                    Log2.log(5, " getPrinterStatus bulkTransfer:" + inEndpoint, "");
                    status = connection.bulkTransfer(inEndpoint, data, 1, 2000);
                    if (status > 0) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                } while (timeout > SystemClock.elapsedRealtime());
            } else {
                synchronized (this.lock) {
                    // Type 4 waits out the whole window and takes everything gathered; other types
                    // stop at the first buffered byte.
                    if (type == 4) {
                        while (timeout > SystemClock.elapsedRealtime()) {
                            try {
                                this.lock.wait(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    } else {
                        while (this.receiveBuffer.size() == 0 && timeout > SystemClock.elapsedRealtime()) {
                            try {
                                Log2.log(5, "byteArrayOutputStream getPrinterStatus wait:" + receiveBuffer.size(), "");
                                this.lock.wait(500);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    Log2.log(5, "byteArrayOutputStream getPrinterStatus size:" + receiveBuffer.size(), "");
                    if (receiveBuffer != null && receiveBuffer.size() > 0) {
                        status = receiveBuffer.size();
                        data = receiveBuffer.toByteArray();
                    } else {
                        status = -1;
                    }
                }
            }
            // The reply goes to App.handleResponse with the query type; no reply gives -1.
            if (status > 0) {
                return App.handleResponse(data, type);
            } else {
                return -1;
            }
        }
    }

    /**
     * Code 3 runs onDisconnect through UsbCallbackTask.
     */
    public final void notifyError() {
        if (callback != null) {
            App.post(new UsbCallbackTask(this, 3));
        }

    }

    /**
     * Stores the type in lastStatus and config.mode, so a reopen with the same config skips
     * probing, then posts code 2, which calls onModeChanged.
     */
    public final void setStatus(int status) {
        lastStatus = status;
        config.mode = status;
        if (callback != null) {
            App.post(new UsbCallbackTask(this, 2));
        }
    }
}
