/*
 * Measures and lays out a PredicateLayout holding five tiles inside an exact width of 250 px and
 * checks that they wrap two per row. The expected positions step by 110 across and 60 down, that
 * is each tile's 100 px width or 50 px height plus 10, so three rows give a measured height of
 * 180.
 */
package com.belvaren.shoppinglist.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PredicateLayoutTest {

    @Test
    public void childrenWrapOntoNewLines() {
        PredicateLayout layout = new PredicateLayout(RuntimeEnvironment.getApplication(), null);
        for (int i = 0; i < 5; i++) {
            View tile = new View(RuntimeEnvironment.getApplication());
            // The 50 px height comes from setMinimumHeight; the 100 px width is asserted from the
            // layout params below.
            tile.setMinimumHeight(50);
            layout.addView(tile, new PredicateLayout.LayoutParams(10, 10, 100));
        }
        // 100 + 10 + 100 fits in 250, a third tile does not
        layout.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 250, layout.getMeasuredHeight());

        assertEquals(3 * 60, layout.getMeasuredHeight());
        int[][] expected = {{0, 0}, {110, 0}, {0, 60}, {110, 60}, {0, 120}};
        for (int i = 0; i < expected.length; i++) {
            View tile = layout.getChildAt(i);
            assertEquals("left of " + i, expected[i][0], tile.getLeft());
            assertEquals("top of " + i, expected[i][1], tile.getTop());
            assertEquals(100, tile.getWidth());
            assertEquals(50, tile.getHeight());
        }
    }
}
