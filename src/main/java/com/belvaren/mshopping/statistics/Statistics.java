/*
 * Turns event calls into parameter maps and hands them to a StatisticsSender on a dedicated
 * background HandlerThread, so callers never wait for sending. Every event overload ends in the
 * Map form, which wraps the data in a StatisticsItem message; StatisticsHandler unpacks it on the
 * background looper and calls sendEvent there, one message at a time in posting order. startAction
 * and stopAction time an action in milliseconds and report the elapsed time as a duration
 * parameter through the same path.
 */
package com.belvaren.mshopping.statistics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Statistics {
    protected StatisticsSender statisticsSender;

    private Looper mStatisticsLooper;
    private StatisticsHandler mStatisticsHandler;
    private static final int MESSAGE_EVENT = 124782181;

    public Statistics(StatisticsSender statisticsSender) {
        this.statisticsSender = statisticsSender;

        // The thread is started before getLooper is called, and getLooper waits until that
        // thread's looper exists, so the handler below runs on the background thread.
        HandlerThread statisticsThread = new HandlerThread("StatisticsSender", Process.THREAD_PRIORITY_BACKGROUND);
        statisticsThread.start();

        mStatisticsLooper = statisticsThread.getLooper();
        mStatisticsHandler = new StatisticsHandler(mStatisticsLooper);
    }

    public StatisticsSender getStatisticsSender() {
        return statisticsSender;
    }


    protected void event(String eventName, Object... params) {
        event(eventName, new Date(), params);
    }
    /**
     * Arguments are read as key, value, key, value: event("buy", "count", 3, "ok", true) gives
     * {count=3, ok=true}. An odd trailing element is dropped because the loop runs params.length /
     * 2 times, and the asserts check only when assertions are enabled.
     */
    protected void event(String eventName, Date eventTime, Object... params) {
        assert (params.length % 2 == 0);
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < params.length / 2; ++i) {
            assert (params[i * 2] instanceof String);
            map.put((String) params[i * 2], params[i * 2 + 1]);
        }
        event(eventName, eventTime, map);
    }

    protected void event(String eventName, Map<String, Object> params) {
        event(eventName, new Date(), params);
    }
    /**
     * The event time is fixed by the caller, not by when the background thread sends, and the map
     * is passed on by reference, so changing it after this call can change what is sent.
     */
    protected void event(String eventName, Date eventTime, Map<String, Object> params) {
        if (params != null) {
            for (Object value : params.values()) {
                assert ((value instanceof Integer) || (value instanceof String) || (value instanceof Float) || (value instanceof Long) || (value instanceof Boolean));
            }
        }

        mStatisticsHandler.sendMessage(mStatisticsHandler.obtainMessage(MESSAGE_EVENT, new StatisticsItem(eventName, eventTime, params)));
    }


    private final class StatisticsHandler extends Handler {
        public StatisticsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_EVENT:
                    StatisticsItem item = (StatisticsItem) msg.obj;
                    statisticsSender.sendEvent(item.name, item.time, item.params);
                    break;
            }
        }
    }

    /**
     * Keyed by action id; starting an id that is already present overwrites its earlier start
     * time.
     */
    private HashMap<Integer, Long> actionsStartTime = new HashMap<Integer, Long>();
    private Random rnd = new Random();

    protected void startAction(int actionId) {
        assert (actionId < 1000);
        actionsStartTime.put(actionId, System.currentTimeMillis());
    }
    protected int startAction() {
        // Ids come from 0 to 999, the range startAction(int) asserts, so two open actions can
        // share an id.
        int actionId = rnd.nextInt(1000);
        actionsStartTime.put(actionId, System.currentTimeMillis());
        return actionId;
    }

    protected void stopAction(int actionId, String eventName, Object... params) {
        // An id never started makes get return null, and unboxing it throws NullPointerException;
        // the entry is kept, so stopping again measures from the same start.
        long time = System.currentTimeMillis() - actionsStartTime.get(actionId);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("duration", time);

        for (int i = 0; i < params.length / 2; ++i) {
            assert (params[i * 2] instanceof String);
            map.put((String) params[i * 2], params[i * 2 + 1]);
        }

        event(eventName, new Date(), map);
    }

    private class StatisticsItem {
        private StatisticsItem(String eventName, Date eventTime, Map<String, Object> params) {
            name = eventName;
            time = eventTime;
            this.params = params;
        }

        public String name;
        public Date time;
        public Map<String, Object> params;
    }
}
