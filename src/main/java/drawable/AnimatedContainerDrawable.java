/*
 * Wraps one drawable, drawing it in this drawable's bounds and passing alpha and color filter
 * straight through. animate sets the fade's alpha on it and, when asked, schedules its own next
 * step through DispatchTask kind 1.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import app.host.DispatchTask;

/**
 * Shows its drawable fading in over fadeDuration milliseconds from the first animate().
 */
public final class AnimatedContainerDrawable extends Drawable {

    public final Drawable current;
    public final long fadeDuration;
    public long fadeStart;
    public int alpha;

    public AnimatedContainerDrawable(Drawable current, long fadeDuration) {
        this.current = current;
        this.fadeDuration = fadeDuration;
    }

    // Steps the fade; while it is unfinished and schedule is set, the next step comes a frame later.
    public final void animate(boolean schedule) {
        long now = SystemClock.uptimeMillis();
        // 0 marks a fade not yet started, so the first call fixes the start time.
        if (fadeStart == 0) {
            fadeStart = now;
        }
        long elapsed = now - fadeStart;
        boolean finished = elapsed >= fadeDuration;
        // With fadeDuration 300, a step at 150 ms gives 255 * 150 / 300 = 127; a fadeDuration of 0
        // counts as finished at once, so the division never sees 0.
        alpha = finished ? 255 : (int) (255 * elapsed / fadeDuration);
        current.setAlpha(alpha);
        if (schedule && !finished) {
            // scheduleSelf does nothing while no callback is set on this drawable.
            scheduleSelf(new DispatchTask(1, this), now + 16);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        current.setBounds(getBounds());
        current.draw(canvas);
    }

    @Override
    public final void setAlpha(int alpha) {
        current.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        current.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
