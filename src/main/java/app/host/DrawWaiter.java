/*
 * execute stores a single pending runnable, replacing any earlier one. It then either posts a
 * LoadCallback for the next animation frame when drawn is false, or forces a redraw. onDraw runs
 * the pending task. Once the activity's DrawReporter says drawing was reported, or the 10 s
 * deadline passes with nothing pending, it posts run so the listener is removed outside the draw
 * pass.
 */
package app.host;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import fragment.FragmentHostActivity;

import java.util.concurrent.Executor;

/**
 * Runs a task on the next draw and stops listening for draws once drawing is
 * reported as complete or the deadline has passed.
 */
public final class DrawWaiter implements Executor, ViewTreeObserver.OnDrawListener, Runnable {
    public final BaseActivity activity;
    public final long deadline;
    public boolean drawn;
    public Runnable pending;

    @Override
    public final void execute(Runnable runnable) {
        this.pending = runnable;
        View decorView = this.activity.getWindow().getDecorView();
        if (!this.drawn) {
            decorView.postOnAnimation(new LoadCallback(1, this));
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            decorView.invalidate();
        } else {
            decorView.postInvalidate();
        }
    }

    @Override
    public final void onDraw() {
        boolean reported;
        Runnable runnable = this.pending;
        if (runnable != null) {
            runnable.run();
            this.pending = null;
            DrawReporter drawReporter = this.activity.drawReporter;
            // The reporter's flag is read under its lock, and the result decides whether to keep
            // listening after the task ran.
            synchronized (drawReporter.lock) {
                reported = drawReporter.reported;
            }
            if (!reported) {
                return;
            }
        } else if (SystemClock.uptimeMillis() <= this.deadline) {
            return;
        }
        this.drawn = false;
        // Removal is posted rather than done here because ViewTreeObserver rejects removing an
        // OnDrawListener while draw listeners are being dispatched.
        this.activity.getWindow().getDecorView().post(this);
    }

    public DrawWaiter(FragmentHostActivity hostActivity) {
        this.activity = hostActivity;
        this.deadline = SystemClock.uptimeMillis() + 10000L;
        this.drawn = false;
    }

    @Override
    public final void run() {
        this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
