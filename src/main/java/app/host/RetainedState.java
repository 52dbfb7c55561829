package app.host;

import androidx.lifecycle.ViewModelStore;

// What BaseActivity hands on through onRetainNonConfigurationInstance.
public final class RetainedState {
    public ViewModelStore viewModelStore;
}
