package com.belvaren.android.shoplist.statistics;

import static org.junit.Assert.assertTrue;

import com.belvaren.android.shoplist.Kernel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopListStatisticsTest {

    @Test
    public void eventReachesEverySenderOfTheComposite() throws Exception {
        Kernel.getInstance().getStatistics().shoppingStatistics.markAll(true);

        long end = System.currentTimeMillis() + 5000;
        while (!(FlurryStatisticsSender.events.contains("mark_all")
                && GoogleAnalyticsStatisticsSender.events.contains("mark_all"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(FlurryStatisticsSender.events.contains("mark_all"));
        assertTrue(GoogleAnalyticsStatisticsSender.events.contains("mark_all"));
    }
}
