/*
 * A LinearLayout whose focusSearch returns null while preventFocusLoss is set, which is the
 * default, so a directional focus search that starts inside it finds no target. Clearing the flag
 * restores the usual LinearLayout search. isVisible is a null-safe check that a view is VISIBLE.
 */
package com.belvaren.shoppinglist.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Layout that can keep focus search from leaving it.
 */
public class AddContainerView extends LinearLayout {

    private boolean preventFocusLoss = true;

    public AddContainerView(Context context) {
        super(context);
    }

    public AddContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        return preventFocusLoss ? null : super.focusSearch(focused, direction);
    }

    public boolean isPreventFocusLoss() {
        return preventFocusLoss;
    }

    public void setPreventFocusLoss(boolean preventFocusLoss) {
        this.preventFocusLoss = preventFocusLoss;
    }

    boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

}
