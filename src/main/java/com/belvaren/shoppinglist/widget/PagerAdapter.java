package com.belvaren.shoppinglist.widget;

/**
 * Adapter of the app's ViewPager; the support library's adapter has all it needs.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
