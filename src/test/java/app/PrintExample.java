package app;

import app.host.DispatchTask;
import app.printer.EscCommandBuilder;
import config.PortConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: opens a network printer, prints a line and closes the connection.
 * Run: mvn -q test -Dtest=PrintExample -Dprinter.host=HOST -Dprinter.port=PORT
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void print() throws Exception {
        PortConfig config = new PortConfig();
        config.portType = 4; // WIFI: a printer on the network
        config.host = System.getProperty("printer.host");
        config.port = Integer.getInteger("printer.port", 9100);
        config.mode = 1; // ESC/POS
        // Opening waits on the network, so it runs off the main thread.
        Thread opener = new Thread(new DispatchTask(9, config));
        opener.start();
        opener.join();

        EscCommandBuilder esc = new EscCommandBuilder();
        esc.setAlignment(2); // centred
        esc.setPrintMode(2, 2); // ESC ! 136: emphasized, underlined
        esc.writeBytes("Hello, printer\n".getBytes("GB18030"));
        byte[] bytes = new byte[esc.buffer.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (Byte) esc.buffer.get(i);
        }
        System.out.println("sent: " + App.activePort.writeImmediately(bytes));
        App.activePort.closePort();
    }
}
