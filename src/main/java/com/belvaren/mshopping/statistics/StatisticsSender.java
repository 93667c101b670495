/*
 * Contract for a statistics backend: start and stop with a Context, page-open notices, and
 * timestamped events with key-value parameters.
 */
package com.belvaren.mshopping.statistics;

import android.content.Context;

import java.util.Date;
import java.util.Map;

public interface StatisticsSender {
    public void sendEvent(String eventName, Date eventTime, Map<String, Object> params);

    public void start(Context context);

    public void stop(Context context);

    public void openPage(final String pageName);
}
