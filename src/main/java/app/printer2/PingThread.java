/*
 * Watchdog for an EthernetPort: about once a second it runs the system ping command against the
 * port's host and collects its output. When that output shows full loss or is empty, it closes the
 * port. It loops while running is true, a flag EthernetPort.closePort clears on its own
 * pingThread.
 */
package app.printer2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import log.Log2;

public final class PingThread extends Thread {
    public final EthernetPort port;
    public boolean running = true;
    public Process process;

    public PingThread(EthernetPort port) {
        this.port = port;
    }

    @Override
    public final void run() {
        EthernetPort ethernetPort = this.port;
        while (this.running) {
            try {
                Thread.sleep(1000);
                Log2.log(5, "PingReader thread run...", "");
                // Two echo requests with a 2-second deadline; the reads below block until the
                // process ends its output.
                this.process = Runtime.getRuntime().exec("ping -c 2 -w 2 " + ethernetPort.host);
                InputStream inputStream = this.process.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer stringBuffer = new StringBuffer();
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    // Lines are joined without separators, which is enough since only substring
                    // checks follow.
                    stringBuffer.append(readLine);
                }
                inputStream.close();
                bufferedReader.close();
                String text = stringBuffer.toString();
                // all pings lost or no output: treat the printer as gone
                if (text.contains("100%") || "".equals(text)) {
                    ethernetPort.closePort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The process is destroyed after every round, even when reading failed.
                if (this.process != null) {
                    this.process.destroy();
                }
            }
        }
    }
}
