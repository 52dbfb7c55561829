package widget;

import android.content.Context;
import android.view.View;

import app.host.DispatchTask;

/**
 * Pushes its drawable state to its drawables once on the next loop, however often the state
 * changed in between.
 */
public class StateRefreshView extends View {

    public DispatchTask pendingRefresh;

    public StateRefreshView(Context context) {
        super(context);
    }

    @Override
    public void refreshDrawableState() {
        if (pendingRefresh == null) {
            pendingRefresh = new DispatchTask(2, this);
            post(pendingRefresh);
        }
        // Marks the state dirty; drawableStateChanged waits for the posted refresh.
        super.refreshDrawableState();
    }

    @Override
    public void drawableStateChanged() {
        if (pendingRefresh == null) {
            super.drawableStateChanged();
        }
    }
}
