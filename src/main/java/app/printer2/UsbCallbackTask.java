/*
 * Runnable that passes an action code to the connection's PrintCallback. Code 2 calls
 * onModeChanged, any code other than 0, 1 or 2 calls onDisconnect, and 0 and 1 only call getClass,
 * which throws if callback is null.
 */
package app.printer2;

public final class UsbCallbackTask implements Runnable {
    public final int action;
    public final UsbPrinterConnection printer;

    public UsbCallbackTask(UsbPrinterConnection printer, int action) {
        this.action = action;
        this.printer = printer;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                printer.callback.getClass();
                break;
            case 1:
                printer.callback.getClass();
                break;
            case 2:
                printer.callback.onModeChanged();
                break;
            default:
                printer.callback.onDisconnect();
                break;
        }
    }
}
