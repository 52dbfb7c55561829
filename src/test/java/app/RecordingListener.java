package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import print.PrintCallback;

/** A caller's listener that records what it hears, and a wait that runs the main looper. */
public class RecordingListener implements PrintCallback {

    public int modeChanges;
    public int disconnects;
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Override
    public void onModeChanged() {
        modeChanges++;
    }

    @Override
    public void onDisconnect() {
        disconnects++;
    }

    @Override
    public void onReceive(byte[] data) {
        received.write(data, 0, data.length);
    }

    /**
     * Runs what other threads posted to the main thread until the condition holds, for 10 s at
     * most; Robolectric's clock, which the connections' timeouts read, goes on with the real one.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        do {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < deadline);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Closes the connection that a test opened, so that the next opens with no pause. */
    public static void closeActivePort() {
        if (App.activePort != null) {
            App.activePort.closePort();
            App.activePort = null;
        }
    }

    /** Runs task on a worker thread, as a caller does with DispatchTask kind 9, and waits for it. */
    public static void runOnWorker(Runnable task) throws InterruptedException {
        Thread worker = new Thread(task);
        worker.start();
        waitFor(() -> !worker.isAlive());
    }
}
