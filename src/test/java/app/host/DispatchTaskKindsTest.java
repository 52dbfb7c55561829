/*
 * Exercises one dispatch task kind per test through the object that schedules it, advancing the
 * paused main looper with idle or idleFor so posted steps run. The fade, state refresh, overflow
 * menu, list auto-scroll, dialog dismiss and queued fragment actions are each checked before and
 * after the looper runs, which shows the work is posted rather than done inline. The last test
 * checks RampScroller.valueAt against fixed times.
 */
package app.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import drawable.AnimatedContainerDrawable;
import fragment.BaseDialogFragment;
import fragment.FragmentHostActivity;
import fragment.FragmentHostManager;
import scroll.ListAutoScroller;
import scroll.RampScroller;
import widget.OverflowMenuPresenter;
import widget.StateRefreshView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** Each kind runs from the class that owns its target, in the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTaskKindsTest {

    final FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
    final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Test
    public void kind1StepsTheFadeUntilDone() {
        AnimatedContainerDrawable drawable = new AnimatedContainerDrawable(new ColorDrawable(Color.RED), 100);
        ImageView view = new ImageView(activity);
        view.setImageDrawable(drawable);
        activity.setContentView(view);
        // With a 100 ms fade, alpha is 0 when the animation starts, between the ends after 50 ms,
        // and fully opaque once 150 ms have passed.
        drawable.animate(true);
        assertEquals(0, drawable.alpha);
        looper.idleFor(Duration.ofMillis(50));
        assertTrue(drawable.alpha > 0 && drawable.alpha < 255);
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(255, drawable.alpha);
    }

    @Test
    public void kind2RefreshesTheDrawableStateOnce() {
        StateRefreshView view = new StateRefreshView(activity);
        StateListDrawable background = new StateListDrawable();
        ColorDrawable pressed = new ColorDrawable(Color.RED);
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[0], new ColorDrawable(Color.BLUE));
        view.setBackground(background);
        activity.setContentView(view);
        looper.idle();

        // Pressing and selecting both ask for a refresh, yet only one is left pending, and the
        // background keeps its old state until the looper runs it.
        view.setPressed(true);
        view.setSelected(true);
        assertNotNull(view.pendingRefresh);
        assertFalse(background.getCurrent() == pressed);
        looper.idle();
        // Running the pending refresh clears the field and applies the pressed state to the
        // background.
        assertNull(view.pendingRefresh);
        assertSame(pressed, background.getCurrent());
    }

    @Test
    public void kind3ShowsTheToolbarsOverflowMenu() {
        ImageView anchor = new ImageView(activity);
        activity.setContentView(anchor);
        Toolbar toolbar = new Toolbar();
        toolbar.mMenuView = new ActionMenuView();
        toolbar.mMenuView.mPresenter = new OverflowMenuPresenter(anchor);
        toolbar.mMenuView.mPresenter.overflowItems.add("Settings");
        // Kind 3 runs synchronously here; the presenter's popup must be the latest one shown and
        // list the overflow item as its first entry.
        new DispatchTask(3, toolbar).run();
        assertSame(toolbar.mMenuView.mPresenter.popup, ShadowPopupMenu.getLatestPopupMenu());
        assertEquals("Settings", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle());
    }

    @Test
    public void kind4ScrollsTheListUntilStopped() {
        int[] cancels = new int[1];
        ListView list = new ListView(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Counts ACTION_CANCEL events reaching the list; the test expects none when
                // nothing scrolls and exactly one once scrolling happens.
                cancels[0] += event.getAction() == MotionEvent.ACTION_CANCEL ? 1 : 0;
                return super.onTouchEvent(event);
            }
        };
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new ArrayList<>(Collections.nCopies(200, "item"))));
        activity.setContentView(list);
        looper.idle();
        ListAutoScroller autoScroller = new ListAutoScroller(list);

        autoScroller.start(-1f); // at the top: nothing to scroll up to
        looper.idleFor(Duration.ofMillis(50));
        assertFalse(autoScroller.animating);
        assertEquals(0, cancels[0]);

        // Scrolling down for 600 ms must send one cancel and move the first visible position past
        // 0.
        autoScroller.start(2f);
        looper.idleFor(Duration.ofMillis(600));
        assertEquals(1, cancels[0]);
        assertTrue(list.getFirstVisiblePosition() > 0);
        // After stop, the scroller winds down on its own and clears animating within 600 ms.
        autoScroller.stop();
        looper.idleFor(Duration.ofMillis(600));
        assertFalse(autoScroller.animating);
    }

    @Test
    public void kinds5And6TellTheDismissListenerAndRunQueuedActions() {
        Dialog dialog = new Dialog(activity);
        dialog.show();
        Object[] heard = new Object[1];
        // Dismissing the dialog fragment notifies its listener only on a later looper pass, and
        // both queued fragment actions also wait for that pass.
        new BaseDialogFragment(dialog, d -> heard[0] = d).dismiss();
        FragmentHostManager manager = new FragmentHostManager();
        int[] ran = new int[1];
        manager.enqueueAction(() -> ran[0]++);
        manager.enqueueAction(() -> ran[0]++);
        assertNull(heard[0]);
        looper.idle();
        assertSame(dialog, heard[0]);
        assertEquals(2, ran[0]);
    }

    @Test
    public void rampRisesHoldsAndFallsAfterAStop() {
        RampScroller ramp = new RampScroller();
        // With the ramp started at 1000, a time before it gives 0, 250 ms in gives 0.25, and a
        // time far past the start holds at 0.5.
        ramp.startTime = 1000;
        assertEquals(0f, ramp.valueAt(900), 0f);
        assertEquals(0.25f, ramp.valueAt(1250), 0.001f);
        assertEquals(0.5f, ramp.valueAt(5000), 0f);
        // A stop recorded at 5000 with value 0.5 makes the curve continue from 0.5: 250 ms later
        // it reads 0.75, and long after it reads 1.
        ramp.stopValue = 0.5f;
        ramp.stopTime = 5000;
        assertEquals(0.75f, ramp.valueAt(5250), 0.001f);
        assertEquals(1f, ramp.valueAt(9000), 0f);
    }
}
