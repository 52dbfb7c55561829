package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LifecycleEventObserver;

import fragment.FragmentHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would, with Robolectric as the host: the launcher activity is
 * created, shown and destroyed, and its lifecycle and the asset load's result are printed.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<FragmentHostActivity> controller = Robolectric.buildActivity(FragmentHostActivity.class);
        controller.get().lifecycleRegistry.addObserver((LifecycleEventObserver) (source, event) ->
                System.out.println("lifecycle: " + event));
        controller.setup();
        // The asset load runs on its own thread and logs its result.
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("AssetKeys").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
