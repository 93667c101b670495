/*
 * Static accessors for app settings, kept in three stores. A private properties file holds app
 * state such as the last list, the launch count and flags. The default shared preferences, keyed
 * by string resources, hold user options. A separate features file holds per-feature availability
 * flags. Getters supply a default when nothing is stored, and the writes made directly here use
 * commit.
 */
package com.belvaren.android.shoplist.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belvaren.android.utils.LocaleUtils;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.util.Configuration;

public class Settings {

	/**
	 * Key in the private properties file, read and written directly through SharedPreferences
	 * rather than through Utils.PreferencesUtils.
	 */
	private static final String EULA_ACCEPTED = "eula_accepted";
	/** Preferences file for the application's own properties. */
	private static final String propertyFile = "com.belvaren.shoplist.pref";
	/** The id of the last open shop list. */
	public static final String lastOpenedListId = "lastOpenedListId";
	/** Key of the first start flag. */
	public static final String firstStart = "faqShown120";
	/**
	 * Used as a key prefix with a language code appended by the catalogue version methods.
	 */
	public static final String catalogue_version = "catalogue_version";
	public static final String costs_sequence = "costs_sequence";
	public static final String COLOR = "prev_list_color";
	private static final String LAUNCH_COUNT = "launch_count";
	public static final String WOOD_SKIN = "wood_skin_enabled";
	/**
	 * A separate preferences file holding one boolean per feature key.
	 */
	private static final String FEATURE_FILE = "com.belvaren.shoppinglist.features";

	public final static boolean DEBUG = false;

	/**
	 * Returns -1 when no list id has been saved.
	 */
	public static long getLastOpenListId(Context context) {
		return Utils.PreferencesUtils.getLongProperty(propertyFile, context, lastOpenedListId, -1);
	}

	public static void saveLastOpenListId(Context context, long id) {
		Utils.PreferencesUtils.setLongProperty(propertyFile, context, lastOpenedListId, id);
	}

	/**
	 * Stores false under the first-start key. isFirstStart reads true until this has run and false
	 * afterwards.
	 */
	public static void setFirstStart(Context context) {
		Utils.PreferencesUtils.setBooleanProperty(propertyFile, context, firstStart, false);
	}

	public static boolean isFirstStart(Context context) {
		return Utils.PreferencesUtils.getBooleanProperty(propertyFile, context, firstStart, true);
	}

	public static boolean isEulaAccepted(Context context) {
		// Opens the same file name the Utils helpers are given, in private mode.
		SharedPreferences pref = context.getSharedPreferences(Settings.propertyFile, Context.MODE_PRIVATE);
		return pref.getBoolean(EULA_ACCEPTED, false);
	}

	public static void setEulaAccepted(Context context) {
		SharedPreferences pref = context.getSharedPreferences(Settings.propertyFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(EULA_ACCEPTED, true);
		// commit writes synchronously; its result is ignored here.
		editor.commit();
	}

	public static void setWoodSkinEnabled(Context context) {
		Utils.PreferencesUtils.setBooleanProperty(propertyFile, context, WOOD_SKIN, true);
	}

	public static boolean isWoodSkinEnabled(Context context) {
		return Utils.PreferencesUtils.getBooleanProperty(propertyFile, context, WOOD_SKIN, false);
	}

	/**
	 * Unlike the rest of the class, these two methods need an instance. They store any
	 * caller-supplied key as a long in the private properties file.
	 */
	public void setLongProperty(Context context, String propName, long value) {
		Utils.PreferencesUtils.setLongProperty(propertyFile, context, propName, value);
	}

	public long getLongProperty(Context context, String propName) {
		return Utils.PreferencesUtils.getLongProperty(propertyFile, context, propName);
	}

	/**
	 * Reads the font size as a string and parses it to an int. "<fallback>" marks the case where
	 * nothing is stored. On that first read, the first entry of font_size_values is saved, so
	 * later reads find a stored value.
	 */
	public static int getPrimaryFontSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String font = prefs.getString(context.getString(R.string.pref_item_font), "<fallback>");
		if ("<fallback>".equals(font)) {
			// no value stored yet, so store the first font size as the default
			String[] fontSizes = context.getResources().getStringArray(R.array.font_size_values);
			font = fontSizes[0];
			if (fontSizes.length > 0) {
				SharedPreferences.Editor e = prefs.edit();
				e.putString(context.getString(R.string.pref_item_font), font);
				e.commit();
			}
		}
		// A stored "16" gives 16; a non-numeric stored value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(font);
	}

	public static void setCategoryDisplayed(Context context, boolean displayed) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(context.getString(R.string.pref_category_enabled), displayed);
		e.commit();
	}

	/**
	 * Defaults to true when the option has never been stored.
	 */
	public static boolean isCategoryDisplayed(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.pref_category_enabled), true);
	}

	public static void setCostsDetailsDisplayed(Context context, boolean displayed) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(context.getString(R.string.pref_costs_details_enabled), displayed);
		e.commit();
	}

	/**
	 * Defaults to true. CostsTreeBinder uses this value to choose between the detailed and short
	 * child columns.
	 */
	public static boolean isCostsDetailsDisplayed(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.pref_costs_details_enabled), true);
	}

	public static boolean isCommentDisplayed(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.pref_comment_enabled), true);
	}

	public static boolean isMeasureDisplayed(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.pref_measures_enabled), true);
	}

	/**
	 * Price display and keep-screen-on both default to false, unlike the other display options.
	 */
	public static boolean isPriceDisplayed(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.pref_price_enabled), false);
	}

	public static boolean isKeepScreenOn(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(R.string.pref_allways_on), false);
	}

	public static String getLanguage(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return getLanguage(context, prefs);
	}

	/**
	 * Resolution order: the stored preference first, then Configuration's language, then the
	 * system language. With nothing stored and an empty Configuration value, the system language
	 * is returned.
	 */
	public static String getLanguage(Context context, SharedPreferences prefs) {
		String fallbackLang = Configuration.getLanguage(context);
		String langKey = context.getString(R.string.pref_lang);
		if (TextUtils.isEmpty(fallbackLang)) {
			fallbackLang = LocaleUtils.getSystemLanguage(context);
		}
		return prefs.getString(langKey, fallbackLang);
	}

	public static String getSkin(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return getSkin(context, prefs);
	}

	public static String getSkin(Context context, SharedPreferences prefs) {
		// Falls back to the pref_bg_default resource when no skin is stored.
		return prefs.getString(context.getString(R.string.pref_bg), context.getString(R.string.pref_bg_default));
	}

	/**
	 * Writes to the given prefs. getSkin(context) sees the value only when these are the default
	 * shared preferences.
	 */
	public static void setSkin(Context context, SharedPreferences prefs, String skin) {
		SharedPreferences.Editor e = prefs.edit();
		e.putString(context.getString(R.string.pref_bg), skin);
		e.commit();
	}

	public static String getListItemsSort(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return getListItemsSort(context, prefs);
	}

	public static String getListItemsSort(Context context, SharedPreferences prefs) {
		// Falls back to the pref_sorting_default resource when no sort order is stored.
		return prefs.getString(context.getString(R.string.pref_list_items_sorting),
				context.getString(R.string.pref_sorting_default));
	}

	public static void setListItemsSort(Context context, SharedPreferences prefs, String sortingOrder) {
		SharedPreferences.Editor e = prefs.edit();
		e.putString(context.getString(R.string.pref_list_items_sorting), sortingOrder);
		e.commit();
	}

	/**
	 * Loaded from resources on the first call and kept for the life of the process.
	 */
	private static String[] currencyValues;

	public static String getCurrencySign(Context context, Currencies currency) {
		if (currencyValues == null) {
			currencyValues = context.getResources().getStringArray(R.array.currencies_signs);
		}
		// Indexed by ordinal, so the resource array must list signs in enum declaration order;
		// EUR, ordinal 1, reads currencyValues[1].
		return currencyValues[currency.ordinal()];
	}

	public static String getCurrencySign(Context context) {
		return getCurrencySign(context, getCurrency(context));
	}

	/**
	 * Resolution order: the stored preference, then Configuration's currency, then USD. valueOf
	 * needs the exact constant name and throws on anything else, so "eur" or an unknown code ends
	 * in USD.
	 */
	public static Currencies getCurrency(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString(context.getString(R.string.pref_currency), "");
		if (TextUtils.isEmpty(value)) {
			value = Configuration.getCurrency(context);
		}
		Currencies cur = null;
		if (!TextUtils.isEmpty(value)) {
			try {
				cur = Currencies.valueOf(value);
			} catch (Exception e) {
				// ignore
			}
		}
		if (cur == null) {
			cur = Currencies.USD;
		}
		return cur;
	}

	public static void setCatalogueVersion(Context context, long version, String lang) {
		// The language is appended to the key, so each language keeps its own version; "en" gives
		// "catalogue_versionen".
		Utils.PreferencesUtils.setLongProperty(propertyFile, context, catalogue_version + lang, version);
	}

	public static long getCatalogueVersion(Context context, String lang) {
		return Utils.PreferencesUtils.getLongProperty(propertyFile, context, catalogue_version + lang);
	}

	public static void setCostsSequence(Context context, long sequence) {
		Utils.PreferencesUtils.setLongProperty(propertyFile, context, costs_sequence, sequence);
	}

	public static void setPrevColorIndex(Context context, int index) {
		// The int index is stored as a long; getPrevColorIndex casts it back to int.
		Utils.PreferencesUtils.setLongProperty(propertyFile, context, COLOR, index);
	}


	public static long getCostsSequence(Context context) {
		return Utils.PreferencesUtils.getLongProperty(propertyFile, context, costs_sequence);
	}

	public static int getLaunchCount(Context context) {
		return (int) Utils.PreferencesUtils.getLongProperty(propertyFile, context, LAUNCH_COUNT);
	}

	/**
	 * Returns the count as it was before the increment: a stored 4 becomes 5, and 4 is returned.
	 */
	public static int getAndIncreaseLaunchCount(Context context) {
		int current = (int) Utils.PreferencesUtils.getLongProperty(propertyFile, context, LAUNCH_COUNT);
		Utils.PreferencesUtils.setLongProperty(propertyFile, context, LAUNCH_COUNT, ++current);
		return current - 1;
	}

	public static void setLaunchCount(Context context, int launchCount) {
		Utils.PreferencesUtils.setLongProperty(propertyFile, context, LAUNCH_COUNT, launchCount);
	}

	public static int getPrevColorIndex(Context context) {
		return (int) Utils.PreferencesUtils.getLongProperty(propertyFile, context, COLOR);
	}

	private static final String PROPERTY_UPDATE_TO_TRIAL = "update_to_trial";

	/**
	 * Defaults to false; setUpdateToTrial writes true directly through SharedPreferences.
	 */
	public static boolean isUpdateToTrial(Context context) {
		return Utils.PreferencesUtils.getBooleanProperty(propertyFile, context, PROPERTY_UPDATE_TO_TRIAL, false);
	}

	public static void setUpdateToTrial(Context context) {
		SharedPreferences pref = context.getSharedPreferences(Settings.propertyFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PROPERTY_UPDATE_TO_TRIAL, true);
		editor.commit();
	}

	/**
	 * Non-trial builds default to enabled. A flag stored in the features file, under the billing
	 * info's full metainfo key, overrides that default. A trial build with no stored flag returns
	 * false.
	 */
	public static boolean isFullFeatureAvailable(Context context) {
		boolean defaultEnabled = !Configuration.isTrialApplication(context);
		String feature = Configuration.getBillingInfo(context).getFullMetainfo();
		boolean enabled = Utils.PreferencesUtils.getBooleanProperty(FEATURE_FILE, context, feature, defaultEnabled);
		return enabled;
	}

	/**
	 * A feature counts as available if its own flag is true or if the full feature is available.
	 */
	public static boolean isFeatureAvailable(Context context, String featureMetaInfo) {
		boolean enabled = Utils.PreferencesUtils.getBooleanProperty(FEATURE_FILE, context, featureMetaInfo, false);
		return enabled || isFullFeatureAvailable(context);
	}

	/**
	 * Passing the full metainfo key here also changes what isFullFeatureAvailable returns.
	 */
	public static void setFeatureAvailable(Context context, String feature, boolean newValue) {
		Utils.PreferencesUtils.setBooleanProperty(FEATURE_FILE, context, feature, newValue);
	}

}
