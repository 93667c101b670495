package com.belvaren.android.shoplist.statistics;

import android.content.Context;
import android.util.Log;

import com.belvaren.mshopping.statistics.StatisticsSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics service: logs every call and keeps the names of the events it
 * got, sends nothing and never throws.
 */
public class FlurryStatisticsSender implements StatisticsSender {
	private static final String TAG = "Flurry";

	static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public void sendEvent(String eventName, Date eventTime, Map<String, Object> params) {
		events.add(eventName);
		Log.d(TAG, "event " + eventName + " " + params);
	}

	public void start(Context context) {
		Log.d(TAG, "start session");
	}

	public void stop(Context context) {
		Log.d(TAG, "stop session");
	}

	public void openPage(String pageName) {
		Log.d(TAG, "page " + pageName);
	}
}
