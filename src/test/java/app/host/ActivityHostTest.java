/*
 * Drives the launcher activity through its lifecycle with a Robolectric controller and checks what
 * it releases or keeps: view models, its context helper, the draw waiter's listener, the back
 * dispatcher and pending input. A fresh controller is built and set up for each test, and
 * CountingViewModel records whether the store cleared it. The last test checks that
 * reportFullyDrawn is held back until the next draw, after which the waiter stops listening.
 */
package app.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModel;

import fragment.FragmentHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityHostTest {

    static final class CountingViewModel extends ViewModel {
        boolean cleared;

        @Override
        protected void onCleared() {
            cleared = true;
        }
    }

    final ActivityController<FragmentHostActivity> controller = Robolectric.buildActivity(FragmentHostActivity.class).setup();

    @Test
    public void launcherStartsAndIsDestroyed() {
        FragmentHostActivity activity = controller.get();
        activity.setContentView(new View(activity));
        assertNotNull(activity.getViewModelStore());
        CountingViewModel viewModel = new CountingViewModel();
        activity.getViewModelStore().put("model", viewModel);

        // A plain destroy, unlike a recreate, clears the view model store, so onCleared must have
        // run.
        controller.pause().stop().destroy();

        assertTrue(viewModel.cleared);
        assertNull(activity.contextHelper.context);
        // The draw waiter no longer hears draws.
        boolean[] ran = new boolean[1];
        // An action set after destroy would run on the next draw only if the waiter were still
        // registered with the view tree observer.
        activity.drawWaiter.pending = () -> ran[0] = true;
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        assertFalse(ran[0]);
    }

    @Test
    public void observersSetTheInvokerKeepTheStoreAndCancelInputOnStop() {
        FragmentHostActivity activity = controller.get();
        assertSame(activity.getOnBackInvokedDispatcher(), activity.backDispatcher.invoker);
        boolean[] cancelled = new boolean[1];
        activity.setContentView(new View(activity) {
            @Override
            public void onCancelPendingInputEvents() {
                super.onCancelPendingInputEvents();
                cancelled[0] = true;
            }
        });
        CountingViewModel viewModel = new CountingViewModel();
        activity.getViewModelStore().put("model", viewModel);

        // Recreating stops the old activity, which must cancel pending input on its content view,
        // while the store passes to the new instance intact and its model is not cleared.
        controller.recreate();

        assertTrue(cancelled[0]);
        assertSame(activity.getViewModelStore(), controller.get().getViewModelStore());
        assertFalse(viewModel.cleared);
    }

    @Test
    public void backPressFinishes() {
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void fullyDrawnIsReportedOnTheNextDraw() {
        FragmentHostActivity activity = controller.get();
        activity.setContentView(new View(activity));
        activity.reportFullyDrawn();
        // The report is deferred: nothing reaches the shadow until a draw is dispatched.
        assertFalse(shadowOf(activity).getReportFullyDrawn());

        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        assertTrue(shadowOf(activity).getReportFullyDrawn());
        // Idling the main looper runs whatever the first draw posted; after that, a further draw
        // must no longer reach the waiter.
        shadowOf(Looper.getMainLooper()).idle();
        boolean[] ran = new boolean[1];
        activity.drawWaiter.pending = () -> ran[0] = true;
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        assertFalse(ran[0]);
    }
}
