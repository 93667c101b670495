/*
 * Reads string and boolean values from the application's manifest meta-data, keyed by
 * package-qualified constants, and offers one accessor per setting. Each accessor delegates to
 * getProperty or getBooleanProperty. Those two look up the package's own ApplicationInfo with
 * GET_META_DATA on every call, so nothing is cached. The build-class value also decides which
 * BillingProductInfo implementation getBillingInfo returns.
 */
package com.belvaren.shoppinglist.util;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.belvaren.shoppinglist.billing.BillingProductInfo;
import com.belvaren.shoppinglist.billing.GMBillingInfo;
import com.belvaren.shoppinglist.billing.SLBillingInfo;

public class Configuration {
	private static final String KEY_FLURRY = "com.belvaren.shoppinglist.FLURRY_KEY";
	private static final String KEY_GA = "com.belvaren.shoppinglist.GA_KEY";
	private static final String KEY_MARKET = "com.belvaren.shoppinglist.MARKET_KEY";
	private static final String KEY_IS_TRIAL = "com.belvaren.shoppinglist.IS_TRIAL";
	private static final String KEY_LANG = "com.belvaren.shoppinglist.LANG_DEFAULT";
	private static final String KEY_CURRENCY = "com.belvaren.shoppinglist.CURRENCY_DEFAULT";
	private static final String KEY_BUILD = "com.belvaren.shoppinglist.BUILD_CLASS";

	/**
	 * Returns the Bundle string for the key, which is null when the key is absent. If the package
	 * lookup throws NameNotFoundException, the initial empty string is returned instead.
	 */
	public static final String getProperty(Context ctx, String propertyKey) {
		PackageManager pm = ctx.getPackageManager();
		PackageItemInfo ai;
		String key = "";
		try {
			ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			key = aBundle.getString(propertyKey);
		} catch (PackageManager.NameNotFoundException e) {
			/*ignore*/
		}

		return key;
	}

	/**
	 * Overwrites the defaultValue parameter with the meta-data boolean, so the caller's default
	 * comes back both when the key is missing and when the package lookup fails.
	 */
	public static final boolean getBooleanProperty(Context ctx, String property, boolean defaultValue) {
		PackageManager pm = ctx.getPackageManager();
		PackageItemInfo ai;
		try {
			ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			defaultValue = aBundle.getBoolean(property, defaultValue);
		} catch (PackageManager.NameNotFoundException e) {
			/*ignore*/
		}

		return defaultValue;
	}

	/**
	 * Defaults to true, so a manifest without the trial flag is treated as a trial build.
	 */
	public static final boolean isTrialApplication(Context ctx) {
		return getBooleanProperty(ctx, KEY_IS_TRIAL, true);
	}

	public static final String getFlurryCode(Context ctx) {
		return getProperty(ctx, KEY_FLURRY);
	}

	public static final String getGACode(Context ctx) {
		return getProperty(ctx, KEY_GA);
	}

	public static final String getMarketingCode(Context ctx) {
		return getProperty(ctx, KEY_MARKET);
	}
	
	public static final String getLanguage(Context ctx) {
		return getProperty(ctx, KEY_LANG);
	}
	
	public static final String getCurrency(Context ctx) {
		return getProperty(ctx, KEY_CURRENCY);
	}

	public static final String getBuildClass(Context ctx) {
		return getProperty(ctx, KEY_BUILD);
	}

	/**
	 * Only the exact build class "rus" yields SLBillingInfo; any other value, including null or
	 * empty, yields GMBillingInfo. A new instance is created on each call.
	 */
	public static BillingProductInfo getBillingInfo(Context ctx) {
		final String buildName = getBuildClass(ctx);
		return "rus".equals(buildName) ? new SLBillingInfo() : new GMBillingInfo();
	}
}
