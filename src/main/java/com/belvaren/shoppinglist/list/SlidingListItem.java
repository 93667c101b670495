/*
 * Turns raw touch events on a row into slide and long-press callbacks that subclasses override. A
 * down event records the start position, asks canStartSlide whether this point may slide, and if
 * so posts a long-press check after the system long-press timeout. Moving farther than the touch
 * slop switches to scrolling and cancels the check; rightward moves then start a slide once and
 * report the offset from the down point. Up or cancel returns to rest and ends any slide in
 * progress.
 */
package com.belvaren.shoppinglist.list;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingListItem extends ViewGroup
{

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    private int mTouchState = TOUCH_STATE_REST;

    /**
     * Created on the first down that may slide and reposted for each later one.
     */
    private Runnable mLongPressRunnable;
    private boolean mIsSliding;
    /**
     * Set when the long-press check runs; while set, move events are ignored until
     * removeLongPressCheck clears it on up or cancel.
     */
    private boolean mLongPressFired;
    private float mLastMotionX;
    private float mStartSlideX;
    private int mTouchSlop;

    private boolean mCanSlide;

    public SlidingListItem(Context context)
    {
        super(context);

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());

        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        final int action = ev.getAction();
        final float x = ev.getX();

        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = x;
            mStartSlideX = x;
            mIsSliding = false;

            mCanSlide = canStartSlide((int) x, (int) ev.getY());
            if (mCanSlide)
            {
                startLongPressCheck();
            }

            break;
        case MotionEvent.ACTION_MOVE:

            if (!mLongPressFired)
            {
                // Horizontal distance from the last recorded x position
                final int xDiff = (int) Math.abs(x - mLastMotionX);
                // Before scrolling starts, mLastMotionX still holds the down position, so this is
                // total drift: with a slop of 16, reaching x 20 from a down at 0 starts scrolling.
                final boolean xMoved = xDiff > mTouchSlop;

                if (xMoved)
                {
                    // Scroll if the user moved far enough along the X axis
                    mTouchState = TOUCH_STATE_SCROLLING;
                    removeLongPressCheck();
                }

                if (mTouchState == TOUCH_STATE_SCROLLING)
                {
                    if (mCanSlide)
                    {
                        // Only rightward steps count; a leftward step neither starts nor reports a
                        // slide, but mLastMotionX is still updated.
                        int dx = (int) (x - mLastMotionX);
                        if (dx > 0)
                        {
                            if (!mIsSliding)
                            {
                                mIsSliding = true;
                                // The slide keeps the gesture; the pager must not take it too.
                                getParent().requestDisallowInterceptTouchEvent(true);
                                onStartSlide();
                            }

                            // The callback gets the distance from the down point, not the step
                            // since the last move.
                            onSlide((int) (x - mStartSlideX));
                        }
                    }
                    // Remember the last motion position
                    mLastMotionX = x;
                }
            }

            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            mTouchState = TOUCH_STATE_REST;

            removeLongPressCheck();

            if (mIsSliding)
            {
                onEndSlide();
            }
            mIsSliding = false;

            break;
        }

        // Consuming every event keeps the later moves and the up event coming to this row after a
        // down.
        return true;
    }

    protected void onSlide(int slideDx)
    {

    }

    protected void onStartSlide()
    {

    }

    protected void onEndSlide()
    {

    }

    protected void onLongPress()
    {

    }

    protected boolean canStartSlide(int x, int y)
    {
        return true;
    }

    /**
     * Empty layout; subclasses place their own children.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {

    }

    private void removeLongPressCheck()
    {
        mLongPressFired = false;
        removeCallbacks(mLongPressRunnable);
    }

    private void startLongPressCheck()
    {
        if (mLongPressRunnable == null)
        {
            mLongPressRunnable = new Runnable() {
                @Override
                public void run()
                {
                    mLongPressFired = true;
                    // onLongPress runs only if scrolling has not begun; the flag is set either
                    // way, so later moves are ignored.
                    if (mTouchState == TOUCH_STATE_REST)
                    {
                        onLongPress();
                    }
                }
            };
        }
        // Clearing first leaves at most one pending check.
        removeLongPressCheck();
        postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
    }
}
