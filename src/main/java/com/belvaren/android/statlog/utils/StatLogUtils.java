package com.belvaren.android.statlog.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateServiceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StatLogUtils {
	private Context context;
	private SharedPreferences preferences;

	public final String API_KEY_PARAMETER = "com.belvaren.android.statlog.API_KEY_PARAMETER";
	public final String TEST_MODE_PARAMETER = "com.belvaren.android.statlog.TEST_MODE";
	public final String SHARED_PREFERENCES_KEY = "com.belvaren.android.statlog.SHARED_PREFERENCES";

	public StatLogUtils(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY,
				Context.MODE_PRIVATE);
	}

	public List<String> getAccountsNames() {
		List<String> accountsLists = new ArrayList<String>();
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType(
					"com.google");
			for (Account account : accounts) {
				accountsLists.add(account.name);
			}
		} catch (java.lang.SecurityException e) {
			Log.e("STATLOG", e.toString());
		}
		return accountsLists;
	}

	public String getApiKey() {
		String apiKey;
		try {
			DonateServiceUtils donateServiceUtils = new DonateServiceUtils(
					context);
			apiKey = donateServiceUtils.getPromotionId();
		} catch (Exception e) {
			apiKey = getStringValueFromManifest(API_KEY_PARAMETER, null);
		}
		return apiKey;
	}

	public Boolean getBooleanValueFromManifest(String paramName,
			Boolean defaultValue) {
		Boolean value = defaultValue;
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (ai != null) {
				Bundle bundle = ai.metaData;
				if (bundle != null) {
					value = bundle.getBoolean(paramName);
				}
			}
		} catch (Exception e) {
			Log.e("STATLOG", "Failed to load meta-data for param " + paramName
					+ ", error: " + e.getMessage());
		}

		return value;
	}

	public String getIMEI() {
		String imei = "0";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		} catch (Exception ex) {
		}
		return imei;
	}

	public String getPhoneNumber() {
		String phoneNumber = "0";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			phoneNumber = telephonyManager.getLine1Number();
			if (phoneNumber == null) {
				return "0";
			}

			phoneNumber = phoneNumber.trim();
			if (phoneNumber.startsWith("+")) {
				phoneNumber = phoneNumber.substring(1);
			}
		} catch (Exception ex) {
		}

		return phoneNumber;
	}

	public String getStatLogUniqId() {
		String untiqId = preferences.getString("statlog_uniq_id", null);

		Log.i("STATLOG", "uniq_id: " + untiqId);

		if (untiqId == null) {
			UUID uniqIdObj = UUID.randomUUID();

			Editor editor = preferences.edit();

			untiqId = uniqIdObj.toString();
			editor.putString("statlog_uniq_id", untiqId);
			editor.commit();
		}

		return untiqId;
	}

	public String getStringValueFromManifest(String paramName,
			String defaultValue) {
		String value = defaultValue;
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (ai != null) {
				Bundle bundle = ai.metaData;
				if (bundle != null) {
					value = bundle.getString(paramName);
				}
			}
		} catch (Exception e) {
			Log.e("STATLOG", "Failed to load meta-data for param " + paramName
					+ ", error: " + e.getMessage());
		}

		return value;
	}

	public boolean isTestMode() {
		return getBooleanValueFromManifest(TEST_MODE_PARAMETER, false);
	}
}
