package fragment;

import android.os.Bundle;

import app.asset.InitTask;
import app.host.BaseActivity;
import app.host.DrawWaiter;

/**
 * The launcher activity: it starts the asset load when created.
 */
public class FragmentHostActivity extends BaseActivity {

    public FragmentHostActivity() {
        drawWaiter = new DrawWaiter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new InitTask(this, 0).run();
    }
}
