/*
 * Forwards each Activity callback to lifecycleRegistry: after the superclass call for create,
 * start and resume, and before it for pause, stop and destroy, so observers hear ON_PAUSE, ON_STOP
 * and ON_DESTROY before the superclass handles them. Back presses go through backDispatcher rather
 * than straight to Activity. The draw waiter is not created here; a subclass assigns it before
 * setContentView or reportFullyDrawn runs, since both dereference it.
 */
package app.host;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;

/**
 * 宿主 Activity 的基类：生命周期分发、ViewModelStore 的保留、返回键分发以及完全绘制的报告
 */
public class BaseActivity extends Activity implements LifecycleOwner {

    // Holds the activity as its context from onCreate until it is destroyed.
    public static final class ContextHelper {
        public Context context;
    }

    public final ContextHelper contextHelper = new ContextHelper();
    /**
     * Null until a subclass assigns it; FragmentHostActivity does so in its constructor.
     */
    public DrawWaiter drawWaiter;
    public ViewModelStore viewModelStore;
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final BackDispatcher backDispatcher = new BackDispatcher(new DispatchTask(0, this));
    public final DrawReporter drawReporter = new DrawReporter();

    public BaseActivity() {
        // Added in the constructor, so the four observers of kinds 0 to 3 are in place before the
        // first ON_CREATE.
        for (int kind = 0; kind <= 3; kind++) {
            lifecycleRegistry.addObserver(new ActivityEventObserver(this, kind));
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    // Runs Activity's own back handling, which DispatchTask kind 0 falls back to.
    public static void performBackPressed(BaseActivity activity) {
        activity.superOnBackPressed();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the helper already holds the activity while the
        // superclass creation runs.
        contextHelper.context = this;
        super.onCreate(savedInstanceState);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    // Hands the view model store on to the instance that a configuration change creates.
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only the store is carried over; the new instance builds its own registry, dispatcher and
        // observers.
        RetainedState state = new RetainedState();
        state.viewModelStore = viewModelStore;
        return state;
    }

    @Override
    public void setContentView(int layoutResID) {
        watchDraws();
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        watchDraws();
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        watchDraws();
        super.setContentView(view, params);
    }

    // Registers the draw waiter once, when the content is first set.
    private void watchDraws() {
        // Setting drawn before adding the listener means later setContentView calls add no second
        // listener.
        if (!drawWaiter.drawn) {
            drawWaiter.drawn = true;
            getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(drawWaiter);
        }
    }

    // Reported on the next draw, through the draw waiter.
    @Override
    public void reportFullyDrawn() {
        // The flag is set under the lock before the report is queued.
        synchronized (drawReporter.lock) {
            drawReporter.reported = true;
        }
        // BaseActivity.super::reportFullyDrawn binds to Activity's version; this::reportFullyDrawn
        // would re-enter this override and queue itself again.
        drawWaiter.execute(BaseActivity.super::reportFullyDrawn);
    }
}
