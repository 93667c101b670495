package com.belvaren.shoppinglist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The support library's ViewPager, which leaves alone a gesture that starts where the scroll
 * tester says the pager must not scroll.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public interface ScrollTester {
        boolean canScroll(int originalX, int originalY);
    }

    private ScrollTester scrollTester;

    private boolean scrollAllowed = true;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollTester(ScrollTester scrollTester) {
        this.scrollTester = scrollTester;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Decided once per gesture, where it starts.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            scrollAllowed = scrollTester == null
                    || scrollTester.canScroll((int) ev.getX(), (int) ev.getY());
        }
        return scrollAllowed && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollAllowed && super.onTouchEvent(ev);
    }
}
