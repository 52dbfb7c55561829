/*
 * Relays one Bluetooth port event to the port's PrintCallback, chosen by action: 2 calls
 * onModeChanged, 3 and every other value call onDisconnect, and 0 or 1 only touch the listener.
 * BluetoothPort builds these and hands them to App.post.
 */
package app.printer2;

public final class BluetoothNotifier implements Runnable {
    public final int action;
    public final BluetoothPort port;

    public BluetoothNotifier(BluetoothPort port, int action) {
        this.action = action;
        this.port = port;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.port.listener.getClass();
                return;
            case 1:
                this.port.listener.getClass();
                return;
            case 2:
                this.port.listener.onModeChanged();
                return;
            case 3:
                this.port.listener.onDisconnect();
                return;
            default:
                this.port.listener.onDisconnect();
                return;
        }

    }
}
