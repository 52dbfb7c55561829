/*
 * Switches on kind; only kind 1 acts, and every other kind returns doing nothing.
 */
package app.host;

/**
 * kind 1: runs the draw waiter's pending task once and clears it.
 */
public final class LoadCallback implements Runnable {

    public final int kind;
    public final Object target;

    public LoadCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                DrawWaiter drawWaiter = (DrawWaiter) target;
                if (drawWaiter.pending != null) {
                    drawWaiter.pending.run();
                    // Cleared after the run, so the task runs at most once, and any task it stores
                    // in pending during the run is lost.
                    drawWaiter.pending = null;
                }
                return;
        }
    }
}
