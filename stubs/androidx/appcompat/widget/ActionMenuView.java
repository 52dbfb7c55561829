/*
 * Stand-in for appcompat's ActionMenuView, which keeps its presenter private under another type:
 * only the field that DispatchTask kind 3 reads.
 */
package androidx.appcompat.widget;

import widget.OverflowMenuPresenter;

public class ActionMenuView {

    public OverflowMenuPresenter mPresenter;
}
