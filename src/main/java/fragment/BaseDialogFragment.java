package fragment;

import android.app.Dialog;
import android.content.DialogInterface;

import app.App;
import app.host.DispatchTask;

/**
 * Holds a dialog; dismissing it tells the dismiss listener on the main thread.
 */
public class BaseDialogFragment {

    public final Dialog dialog;
    public final DialogInterface.OnDismissListener dismissListener;

    public BaseDialogFragment(Dialog dialog, DialogInterface.OnDismissListener dismissListener) {
        this.dialog = dialog;
        this.dismissListener = dismissListener;
    }

    public void dismiss() {
        dialog.dismiss();
        App.post(new DispatchTask(5, this));
    }
}
