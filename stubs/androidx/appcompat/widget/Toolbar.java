/*
 * Stand-in for appcompat's Toolbar, which keeps its menu view private under another type: only
 * the field that DispatchTask kind 3 reads.
 */
package androidx.appcompat.widget;

public class Toolbar {

    public ActionMenuView mMenuView;
}
