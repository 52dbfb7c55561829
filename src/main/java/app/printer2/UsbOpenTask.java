/*
 * Runnable acting on the UsbPrinterConnection held as the receiver's owner. Action 0 calls its
 * openPort, and any other action calls its callback's onDisconnect; the cast fails if the owner is
 * another type.
 */
package app.printer2;

import g.UsbAttachReceiver;

public final class UsbOpenTask implements Runnable {
    public final int action;
    public final UsbAttachReceiver usbAttachReceiver;

    public UsbOpenTask(UsbAttachReceiver usbAttachReceiver, int action) {
        this.action = action;
        this.usbAttachReceiver = usbAttachReceiver;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ((UsbPrinterConnection) usbAttachReceiver.owner).openPort();
                break;
            default:
                ((UsbPrinterConnection) usbAttachReceiver.owner).callback.onDisconnect();
                break;
        }
    }
}
