/*
 * Posted by PortReader's Ethernet loop to call the EthernetPort listener's onDisconnect; action 0
 * calls it directly and any other action logs first. The reader's port is cast to EthernetPort, so
 * it must be one.
 */
package app.printer2;

import log.Log2;

public final class ReaderDisconnectTask implements Runnable {
    public final int action;
    public final PortReader reader;

    public ReaderDisconnectTask(PortReader reader, int action) {
        this.action = action;
        this.reader = reader;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ((EthernetPort) this.reader.port).listener.onDisconnect();
                return;
            default:
                Log2.log(5, "onDisconnect...", "");
                ((EthernetPort) this.reader.port).listener.onDisconnect();
                return;
        }

    }
}
