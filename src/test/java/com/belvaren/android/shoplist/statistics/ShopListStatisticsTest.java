/*
 * Checks that one markAll event from the kernel's shopping statistics reaches both recording
 * senders. It polls for up to 5000 ms, because the events may arrive after markAll returns.
 */
package com.belvaren.android.shoplist.statistics;

import static org.junit.Assert.assertTrue;

import com.belvaren.android.shoplist.Kernel;
import com.belvaren.shoppinglist.TestSupport;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopListStatisticsTest {

    @Test
    public void eventReachesEverySenderOfTheComposite() throws Exception {
        // The test expects this call to show up as the event name mark_all in the events of each
        // sender.
        Kernel.getInstance().getStatistics().shoppingStatistics.markAll(true);

        TestSupport.waitUntil("mark_all at both senders", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return FlurryStatisticsSender.events.contains("mark_all")
                        && GoogleAnalyticsStatisticsSender.events.contains("mark_all");
            }
        });
        assertTrue(FlurryStatisticsSender.events.contains("mark_all"));
        assertTrue(GoogleAnalyticsStatisticsSender.events.contains("mark_all"));
    }
}
