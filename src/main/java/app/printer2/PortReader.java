/*
 * Background reader for a printer port, whose kind picks the loop: 0 for BluetoothPort, 1 for
 * EthernetPort, 2 for SerialPrinterConnection, and any other value for UsbPrinterConnection. Each
 * loop reads chunks into the port's readBuffer, copies the bytes read into the port's buffer under
 * its lock, wakes threads waiting on that lock, and posts a DataNotifier with the chunk. A failure
 * ends the loop and posts a disconnect task when the port has a listener or callback.
 */
package app.printer2;


import app.App;
import app.host.DispatchTask;
import log.Log2;
import notify.DataNotifier;
import port.Port;

public final class PortReader extends Thread {
    /**
     * Checked at the top of each loop pass; clearing it does not end a read that is already
     * blocked.
     */
    public boolean running = true;
    public final int kind;
    public final Port port;

    public PortReader(Port port, int kind) {
        this.kind = kind;
        this.port = port;

    }

    private void readLoop() {
        try {
            while (this.running) {
                Log2.log(5, "", "");
                // The cast relies on kind 0 being paired with a BluetoothPort.
                BluetoothPort port = (BluetoothPort) this.port;
                port.bytesRead = port.input.read(port.readBuffer);
                Log2.log(5, "len..." + port.bytesRead, "");
                // Zero or negative counts, including -1 at end of stream, are skipped and the loop
                // reads again.
                if (port.bytesRead <= 0) {
                    continue;
                } else {
                    // Only the first bytesRead bytes are copied because readBuffer keeps older
                    // bytes past them; notifyAll wakes readData, which resumes only after this
                    // block, with its 10 ms sleep and post, releases the lock.
                    synchronized (port.lock) {
                        byte[] destination = new byte[port.bytesRead];
                        System.arraycopy(port.readBuffer, 0, destination, 0, port.bytesRead);
                        port.buffer.write(destination);
                        port.lock.notifyAll();
                        Thread.sleep(10);
                        App.post(new DataNotifier(this, 7, destination));
                    }
                }
            }
        } catch (Exception e) {
            if (((BluetoothPort) this.port).listener != null) {
                // Any exception ends the loop; action 10 goes to DispatchTask only when a listener
                // is set.
                App.post(new DispatchTask(10, this));
            }
        }
    }

    private void readLoopStream() {
        try {
            while (this.running) {
                Log2.log(5, "IoReader thread run...", "");
                EthernetPort port = (EthernetPort) this.port;
                port.count = port.input.read(port.readBuffer);
                if (port.count > 0) {
                    Log2.log(5, "rend " + port.count + " bytes", "");
                    synchronized (port.lock) {
                        byte[] destination = new byte[port.count];
                        System.arraycopy(port.readBuffer, 0, destination, 0, port.count);
                        port.buffer.write(destination);
                        port.lock.notifyAll();
                        Thread.sleep(10);
                        App.post(new DataNotifier(this, 8, destination));
                    }
                    continue;
                } else {
                    // Zero counts are retried; -1 means the peer closed the stream.
                    if (port.count != -1) {
                        continue;
                    } else {
                        if (port.listener != null) {
                            App.post(new ReaderDisconnectTask(this, 0));
                        }
                        // The stream has ended: every further read would give -1 again.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, so an ended stream posts action 0 and then action 1, each
            // calling onDisconnect.
            if (((EthernetPort) this.port).listener != null) {
                App.post(new ReaderDisconnectTask(this, 1));
            }
        }
    }

    private void readFlowControl() {
        try {
            while (this.running) {
                SerialPrinterConnection port = (SerialPrinterConnection) this.port;
                port.bytesRead = port.input.read(port.readBuffer);
                if (port.bytesRead <= 0) {
                    continue;
                } else {
                    synchronized (port.lock) {
                        // XOFF (19) pauses sending, XON (17) resumes it
                        int i = 0;
                        // Only the first flow-control byte in a chunk counts: for a chunk 17, 19
                        // the scan stops at 17 and paused becomes false; a chunk with neither
                        // value leaves paused unchanged.
                        while (true) {
                            if (i >= port.bytesRead) {
                                break;
                            } else if (port.readBuffer[i] == 19) {
                                port.paused = true;
                                break;
                            } else if (port.readBuffer[i] == 17) {
                                port.paused = false;
                                break;
                            } else {
                                i++;
                            }
                        }
                        // The whole chunk, flow-control bytes included, is appended to
                        // receiveBuffer.
                        byte[] destination = new byte[port.bytesRead];
                        System.arraycopy(port.readBuffer, 0, destination, 0, port.bytesRead);
                        port.receiveBuffer.write(destination);
                        port.lock.notifyAll();
                        Thread.sleep(10);
                        App.post(new DataNotifier(this, 9, destination));
                    }
                    continue;
                }
            }
        } catch (Exception e) {
            if (((SerialPrinterConnection) this.port).callback != null) {
                App.post(new DispatchTask(11, this));
            }
        }
    }

    /**
     * Every kind only clears running, so the loop ends at its next check; BluetoothPort.closePort
     * and EthernetPort.closePort also interrupt the thread.
     */
    public final void stopReading() {
        switch (this.kind) {
            case 0:
                this.running = false;
                return;
            case 1:
                this.running = false;
                return;
            case 2:
                this.running = false;
                return;
            default:
                this.running = false;
                return;
        }

    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                readLoop();
                return;
            case 1:
                readLoopStream();
                return;
            case 2:
                readFlowControl();
                return;
            default:
                // bulkTransfer waits up to 200 ms per call and returns the byte count or a
                // negative value on failure, so the loop rechecks running even when nothing
                // arrives; non-positive results are skipped.
                try {
                    while (this.running) {
                        UsbPrinterConnection usbPrinterConnection = (UsbPrinterConnection) this.port;
                        if (usbPrinterConnection.connection != null) {
                            int bulkTransfer = usbPrinterConnection.connection.bulkTransfer(usbPrinterConnection.inEndpoint, usbPrinterConnection.readBuffer, usbPrinterConnection.readBuffer.length, 200);
                            Log2.debug("" + bulkTransfer);
                            if (bulkTransfer > 0) {
                                synchronized (usbPrinterConnection.lock) {
                                    byte[] dest = new byte[bulkTransfer];
                                    System.arraycopy(usbPrinterConnection.readBuffer, 0, dest, 0, bulkTransfer);
                                    usbPrinterConnection.receiveBuffer.write(dest);
                                    Log2.log(5, "byteArrayOutputStream write size:" + usbPrinterConnection.receiveBuffer.size(), "");
                                    usbPrinterConnection.lock.notifyAll();
                                    App.post(new DataNotifier(this, 10, dest));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the USB loop; action 12 is posted only when a callback is
                    // set.
                    if (((UsbPrinterConnection) this.port).callback != null) {
                        App.post(new DispatchTask(12, this));
                    }
                }
                return;
        }

    }
}
