package com.belvaren.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.belvaren.android.shoplist.settings.Settings;

import java.util.Locale;

/**
 * Applies the language chosen in the settings ("en", "ru" or "cn") to the app's resources.
 */
public class LocaleUtils {
	private static final String CHINESE = "cn";

	private static Locale getLocale(String lang) {
		if (CHINESE.equals(lang))
			return Locale.SIMPLIFIED_CHINESE;
		return new Locale(lang);
	}

	/**
	 * The system language as one of the app's languages; English when the app has none for it.
	 */
	public static String getSystemLanguage(Context context) {
		String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
		if ("ru".equals(lang))
			return lang;
		if ("zh".equals(lang))
			return CHINESE;
		return "en";
	}

	/**
	 * A copy of config with the locale of lang, which also becomes the default locale.
	 */
	public static Configuration prepareLocale(Configuration config, String lang) {
		Locale locale = getLocale(lang);
		Locale.setDefault(locale);
		Configuration result = new Configuration(config);
		result.locale = locale;
		return result;
	}

	public static void checkLocale(Activity activity, boolean restart) {
		checkLocale(activity, PreferenceManager.getDefaultSharedPreferences(activity), restart);
	}

	/**
	 * Sets the language from the settings on the activity's and the application's resources. When
	 * it changed and restart is true, the activity is started again to show it.
	 */
	public static void checkLocale(Activity activity, SharedPreferences prefs, boolean restart) {
		String lang = Settings.getLanguage(activity, prefs);
		Resources res = activity.getResources();
		if (getLocale(lang).equals(res.getConfiguration().locale))
			return;
		Configuration config = prepareLocale(res.getConfiguration(), lang);
		res.updateConfiguration(config, res.getDisplayMetrics());
		Resources appRes = activity.getApplicationContext().getResources();
		appRes.updateConfiguration(prepareLocale(appRes.getConfiguration(), lang), appRes.getDisplayMetrics());
		if (restart)
			restartActivity(activity);
	}

	public static void restartActivity(Activity activity) {
		Intent intent = activity.getIntent();
		activity.finish();
		activity.startActivity(intent);
	}
}
