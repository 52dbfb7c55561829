package app.host;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

// OnBackInvokedDispatcher exists from API 33 on; callers check the SDK first.
public final class Api33Helper {

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
