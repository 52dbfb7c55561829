/*
 * Reacts to lifecycle events of a BaseActivity, with the kind fixed at construction choosing one
 * behaviour in onStateChanged. Kind 0 cancels pending input events on stop, kind 1 tears down
 * per-activity state on destroy, kind 2 sets up the view model store and then unregisters itself,
 * and any other kind binds the platform back dispatcher on create from API 33. Each branch reads
 * or writes the activity's fields directly.
 */
package app.host;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;

import app.App;

public final class ActivityEventObserver implements LifecycleEventObserver {

    /**
     * Chooses the branch in onStateChanged; 0, 1 and 2 have their own cases, and every other value
     * takes the default branch.
     */
    public final int kind;
    public final BaseActivity activity;

    public ActivityEventObserver(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        View peekDecorView;
        switch (this.kind) {
            case 0:
                if (event == Lifecycle.Event.ON_STOP) {
                    Window window = this.activity.getWindow();
                    // peekDecorView is used rather than getDecorView so that a decor view that was
                    // never created is not built just to be cleaned up.
                    if (window == null) {
                        peekDecorView = null;
                    } else {
                        peekDecorView = window.peekDecorView();
                    }
                    if (peekDecorView != null) {
                        peekDecorView.cancelPendingInputEvents();
                    }
                }
                return;
            case 1:
                if (event == Lifecycle.Event.ON_DESTROY) {
                    this.activity.contextHelper.context = null;
                    // The store survives a configuration change so the recreated activity can pick
                    // it up again; kind 2 reads it back from the last non-configuration instance.
                    if (!this.activity.isChangingConfigurations()) {
                        this.activity.getViewModelStore().clear();
                    }
                    DrawWaiter drawWaiter = this.activity.drawWaiter;
                    Activity activity = drawWaiter.activity;
                    // Both the posted runnable and the draw listener are removed, so the waiter
                    // cannot fire against a destroyed window.
                    activity.getWindow().getDecorView().removeCallbacks(drawWaiter);
                    activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(drawWaiter);
                }
                return;
            case 2:
                // Restores or creates the view model store once, then stops observing.
                BaseActivity baseActivity = this.activity;
                // This branch does not filter by event, so it acts on the first event delivered
                // after registration.
                if (baseActivity.viewModelStore == null) {
                    RetainedState retainedState = (RetainedState) baseActivity.getLastNonConfigurationInstance();
                    if (retainedState != null) {
                        baseActivity.viewModelStore = retainedState.viewModelStore;
                    }
                    if (baseActivity.viewModelStore == null) {
                        baseActivity.viewModelStore = new ViewModelStore();
                    }
                }
                baseActivity.lifecycleRegistry.removeObserver(this);
                return;
            default:
                if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    BackDispatcher backDispatcher = this.activity.backDispatcher;
                    // The source is cast to BaseActivity, so this kind may only observe a
                    // BaseActivity's lifecycle.
                    OnBackInvokedDispatcher dispatcher = Api33Helper.getOnBackInvokedDispatcher((BaseActivity) source);
                    App.checkNotNullParameter(dispatcher, "invoker");
                    backDispatcher.invoker = dispatcher;
                    // Applies the dispatcher's current enabled flag to the new invoker, so the
                    // invoker starts in the same state the dispatcher already holds.
                    backDispatcher.updateInvokerState(backDispatcher.callbacksEnabled);
                }
                return;
        }
    }
}
