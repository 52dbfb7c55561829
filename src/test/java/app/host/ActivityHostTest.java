package app.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void launcherStartsAndIsDestroyed() {
        ActivityController<FragmentHostActivity> controller = Robolectric.buildActivity(FragmentHostActivity.class).setup();
        FragmentHostActivity activity = controller.get();
        assertNotNull(activity.getViewModelStore());
        CountingViewModel viewModel = new CountingViewModel();
        activity.getViewModelStore().put("model", viewModel);

        controller.pause().stop().destroy();

        assertTrue(viewModel.cleared);
        assertNull(activity.contextHelper.context);
    }
}
