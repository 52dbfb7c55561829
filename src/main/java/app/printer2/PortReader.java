package app.printer2;


import app.App;
import app.host.DispatchTask;
import log.Log2;
import notify.DataNotifier;
import port.Port;

public final class PortReader extends Thread {
    public boolean running = true;
    public final int mode;
    public final Port port;

    public PortReader(Port port, int mode) {
        this.mode = mode;
        this.port = port;

    }

    private void readLoop() {
        try {
            while (this.running) {
                Log2.log(5, "", "");
                BluetoothPort port = (BluetoothPort) this.port;
                port.bytesRead = port.input.read(port.readBuffer);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("len...");
                sb2.append(((BluetoothPort) this.port).bytesRead);
                sb2.append("");
                Log2.log(5, sb2.toString(), "");
                BluetoothPort port2 = (BluetoothPort) this.port;
                if (port2.bytesRead <= 0) {
                    continue;
                } else {
                    synchronized (port2.lock) {
                        BluetoothPort port3 = (BluetoothPort) this.port;
                        byte[] source = port3.readBuffer;
                        byte[] destination = new byte[port3.bytesRead];
                        System.arraycopy(source, 0, destination, 0, port3.bytesRead);
                        ((BluetoothPort) this.port).buffer.write(destination);
                        ((BluetoothPort) this.port).lock.notifyAll();
                        Thread.sleep(10);
                        App.post(new DataNotifier(this, 7, destination));
                    }
                }
            }
        } catch (Exception e) {
            this.port.getClass();
            if (((BluetoothPort) this.port).listener != null) {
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
                EthernetPort port2 = (EthernetPort) this.port;
                if (port2.count > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("rend ");
                    sb.append(((EthernetPort) this.port).count);
                    sb.append(" bytes");
                    Log2.log(5, sb.toString(), "");
                    synchronized (((EthernetPort) this.port).lock) {
                        EthernetPort port3 = (EthernetPort) this.port;
                        byte[] readBuffer = port3.readBuffer;
                        byte[] destination = new byte[port3.count];
                        System.arraycopy(readBuffer, 0, destination, 0, port3.count);
                        ((EthernetPort) this.port).buffer.write(destination);
                        ((EthernetPort) this.port).lock.notifyAll();
                        Thread.sleep(10);
                        App.post(new DataNotifier(this, 8, destination));
                    }
                    continue;
                } else {
                    if (port2.count != -1) {
                        continue;
                    } else {
                        port2.getClass();
                        if (((EthernetPort) this.port).listener != null) {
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
            if (((EthernetPort) this.port).listener != null) {
                App.post(new ReaderDisconnectTask(this, 1));
            }
        }
    }

    private void readFlowControl() {
        try {
            while (this.running) {
                SerialPrinterConnection port = (SerialPrinterConnection) this.port;
                port.writeCount = port.input.read(port.readBuffer);
                SerialPrinterConnection port2 = (SerialPrinterConnection) this.port;
                if (port2.writeCount <= 0) {
                    continue;
                } else {
                    synchronized (port2.lock) {
                        // XOFF (19) pauses sending, XON (17) resumes it
                        int i = 0;
                        SerialPrinterConnection port3;
                        while (true) {
                            port3 = (SerialPrinterConnection) this.port;
                            if (i >= port3.writeCount) {
                                break;
                            } else if (port3.readBuffer[i] == 19) {
                                port3.paused = true;
                                break;
                            } else if (port3.readBuffer[i] == 17) {
                                port3.paused = false;
                                break;
                            } else {
                                i++;
                            }
                        }
                        byte[] readBuffer = port3.readBuffer;
                        byte[] destination = new byte[port3.writeCount];
                        System.arraycopy(readBuffer, 0, destination, 0, port3.writeCount);
                        ((SerialPrinterConnection) this.port).receiveBuffer.write(destination);
                        ((SerialPrinterConnection) this.port).lock.notifyAll();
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

    public final void stopReading() {
        switch (this.mode) {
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
        switch (this.mode) {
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
                try {
                    while (this.running) {
                        UsbPrinterConnection usbPrinterConnection = (UsbPrinterConnection) this.port;
                        if (!(usbPrinterConnection.connection == null)) {
                            int bulkTransfer = usbPrinterConnection.connection.bulkTransfer(usbPrinterConnection.inEndpoint, usbPrinterConnection.readBuffer, usbPrinterConnection.readBuffer.length, 200);
                            Log2.debug("" + bulkTransfer);
                            if (bulkTransfer > 0) {
                                synchronized (((UsbPrinterConnection) this.port).lock) {
                                    byte[] src = ((UsbPrinterConnection) this.port).readBuffer;
                                    byte[] dest = new byte[bulkTransfer];
                                    System.arraycopy(src, 0, dest, 0, bulkTransfer);
                                    ((UsbPrinterConnection) this.port).receiveBuffer.write(dest);
                                    StringBuilder sb2 = new StringBuilder();
                                    sb2.append("byteArrayOutputStream write size:");
                                    sb2.append(((UsbPrinterConnection) this.port).receiveBuffer.size());
                                    sb2.append("");
                                    Log2.log(5, sb2.toString(), "");
                                    ((UsbPrinterConnection) this.port).lock.notifyAll();
                                    App.post(new DataNotifier(this, 10, dest));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (((UsbPrinterConnection) this.port).callback != null) {
                        App.post(new DispatchTask(12, this));
                    }
                }
                return;
        }

    }
}
