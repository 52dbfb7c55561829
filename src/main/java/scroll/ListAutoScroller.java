package scroll;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import app.host.DispatchTask;

/**
 * Scrolls a list by itself, one step each frame through DispatchTask kind 4, ramping up after
 * start and down after stop.
 */
public final class ListAutoScroller {

    public final ListView listView;
    public final View target;
    public final RampScroller scroller = new RampScroller();
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;

    public ListAutoScroller(ListView listView) {
        this.listView = listView;
        this.target = listView;
    }

    // Starts scrolling at velocity pixels per millisecond (down when positive); the touch
    // gesture that the list was tracking is cancelled first.
    public final void start(float velocity) {
        scroller.velocity = velocity;
        if (!animating) {
            animating = true;
            needsReset = true;
            needsCancel = true;
            target.postOnAnimation(new DispatchTask(4, this));
        }
    }

    // Ramps the speed down to 0.
    public final void stop() {
        long now = AnimationUtils.currentAnimationTimeMillis();
        scroller.stopValue = scroller.valueAt(now);
        scroller.stopTime = now;
    }

    // The list can still scroll in the scroller's direction.
    public final boolean shouldAnimate() {
        int direction = (int) Math.signum(scroller.velocity);
        return direction != 0 && listView.canScrollList(direction);
    }
}
