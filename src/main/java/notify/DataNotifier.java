/*
 * Delivers bytes read from a printer connection to that connection's listener, choosing the field
 * by kind because each port class keeps its listener in a field of its own.
 */
package notify;

import app.printer2.BluetoothPort;
import app.printer2.EthernetPort;
import app.printer2.PortReader;
import app.printer2.SerialPrinterConnection;
import app.printer2.UsbPrinterConnection;
import print.PrintCallback;

/**
 * Hands the bytes that a PortReader read to its port's listener.
 * kind 7 Bluetooth, 8 Ethernet, 9 serial port, 10 USB.
 */
public final class DataNotifier implements Runnable {

    public final PortReader reader;
    public final int kind;
    public final byte[] data;

    public DataNotifier(PortReader reader, int kind, byte[] data) {
        this.reader = reader;
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final void run() {
        PrintCallback listener;
        switch (kind) {
            case 7:
                listener = ((BluetoothPort) reader.port).listener;
                break;
            case 8:
                listener = ((EthernetPort) reader.port).listener;
                break;
            case 9:
                listener = ((SerialPrinterConnection) reader.port).callback;
                break;
            // Any kind but 7, 8 and 9 is read as USB, so a port of another class makes this cast
            // throw ClassCastException.
            default:
                listener = ((UsbPrinterConnection) reader.port).callback;
                break;
        }
        // A port with no listener drops the bytes.
        if (listener != null) {
            listener.onReceive(data);
        }
    }
}
