/*
 * Relays a SerialPrinterConnection event to its callback: action 2 calls onModeChanged, any value
 * other than 0, 1 and 2 calls onDisconnect, and 0 or 1 only touch the callback.
 */
package app.printer2;

public final class StreamNotifier implements Runnable {
    public final int action;
    public final SerialPrinterConnection port;

    public StreamNotifier(SerialPrinterConnection port, int action) {
        this.action = action;
        this.port = port;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.port.callback.getClass();
                return;
            case 1:
                this.port.callback.getClass();
                return;
            case 2:
                this.port.callback.onModeChanged();
                return;
            default:
                this.port.callback.onDisconnect();
                return;
        }

    }
}
