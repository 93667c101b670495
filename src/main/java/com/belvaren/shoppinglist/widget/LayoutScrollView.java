package com.belvaren.shoppinglist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that runs a given Runnable once, after its next layout, so that it can scroll to
 * children that have only just been laid out.
 */
public class LayoutScrollView extends ScrollView {

    private Runnable onLayoutRunnable;

    public LayoutScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutRunnable(Runnable runnable) {
        onLayoutRunnable = runnable;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (onLayoutRunnable != null) {
            Runnable runnable = onLayoutRunnable;
            onLayoutRunnable = null;
            runnable.run();
        }
    }
}
