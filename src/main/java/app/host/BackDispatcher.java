package app.host;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Dispatches a back press to its fallback; from API 33 on, a callback registered with the
 * window's invoker does the same while callbacks are enabled.
 */
public final class BackDispatcher {

    public final Runnable fallback;
    public OnBackInvokedDispatcher invoker;
    public boolean callbacksEnabled;
    public OnBackInvokedCallback invokedCallback;

    public BackDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    public final void updateInvokerState(boolean enabled) {
        if (enabled && invokedCallback == null) {
            invokedCallback = this::onBackPressed;
            invoker.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, invokedCallback);
        } else if (!enabled && invokedCallback != null) {
            invoker.unregisterOnBackInvokedCallback(invokedCallback);
            invokedCallback = null;
        }
    }

    public final void onBackPressed() {
        fallback.run();
    }
}
