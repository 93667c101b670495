package com.belvaren.shoppinglist.widget;

import android.view.ViewGroup;

/**
 * Adapter of the app's ViewPager. Its pages are bound only when they are made, so a change of the
 * data makes every page again, and the pager stays on the item it showed where getItemPosition
 * places it, or else on its position, within the new count.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {

    private android.support.v4.view.ViewPager pager;

    private Object primaryItem;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        pager = (android.support.v4.view.ViewPager) container;
        primaryItem = object;
    }

    @Override
    public void notifyDataSetChanged() {
        if (pager == null) {
            super.notifyDataSetChanged();
            return;
        }
        int position = primaryItem == null ? POSITION_NONE : getItemPosition(primaryItem);
        if (position < 0) {
            position = pager.getCurrentItem();
        }
        primaryItem = null;
        pager.setAdapter(this);
        pager.setCurrentItem(Math.min(position, getCount() - 1), false);
    }
}
