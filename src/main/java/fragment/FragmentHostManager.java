package fragment;

import java.util.ArrayList;

import app.App;
import app.host.DispatchTask;

/**
 * Queues actions and runs them together on the main thread.
 */
public final class FragmentHostManager {

    public final ArrayList<Runnable> pendingActions = new ArrayList<>();

    public final void enqueueAction(Runnable action) {
        synchronized (pendingActions) {
            pendingActions.add(action);
            if (pendingActions.size() == 1) {
                App.post(new DispatchTask(6, this));
            }
        }
    }

    // Runs the queued actions; no state is saved here, so state loss is always allowed.
    public final boolean executePendingActions(boolean allowStateLoss) {
        ArrayList<Runnable> actions;
        synchronized (pendingActions) {
            actions = new ArrayList<>(pendingActions);
            pendingActions.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
        return !actions.isEmpty();
    }
}
