package widget;

import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * Shows the menu items that do not fit on the bar in a popup beside the anchor.
 */
public final class OverflowMenuPresenter {

    public final View anchor;
    public final ArrayList<CharSequence> overflowItems = new ArrayList<>();
    public PopupMenu popup;

    public OverflowMenuPresenter(View anchor) {
        this.anchor = anchor;
    }

    public final boolean showOverflowMenu() {
        if (overflowItems.isEmpty()) {
            return false;
        }
        popup = new PopupMenu(anchor.getContext(), anchor);
        for (CharSequence title : overflowItems) {
            popup.getMenu().add(title);
        }
        popup.show();
        return true;
    }
}
