/*
 * Fans each StatisticsSender call out to every registered sender in the order they were added, so
 * several senders can stand in for one. The loops walk the live list, so senders should not be
 * added or removed from inside a dispatched call.
 */
package com.belvaren.mshopping.statistics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class CompositeSender implements StatisticsSender {
    /**
     * Duplicates are allowed: a sender added twice gets each call twice, and remove drops only its
     * first occurrence.
     */
    private ArrayList<StatisticsSender> items = new ArrayList<StatisticsSender>();

    public void add(StatisticsSender ss) {
        items.add(ss);
    }

    public void remove(StatisticsSender ss) {
        items.remove(ss);
    }

    public void clear() {
        items.clear();
    }


    public void sendEvent(String eventName, Date eventTime, Map<String, Object> params) {
        for (StatisticsSender item : items) {
            item.sendEvent(eventName, eventTime, params);
        }
    }


    public void start(Context context) {
        for (StatisticsSender item : items) {
            item.start(context);
        }

    }


    public void stop(Context context) {
        for (StatisticsSender item : items) {
            item.stop(context);
        }
    }


    public void openPage(String pageName) {
        for (StatisticsSender item : items) {
            item.openPage(pageName);
        }
    }
}
