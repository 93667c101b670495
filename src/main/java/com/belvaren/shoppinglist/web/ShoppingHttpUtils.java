/*
 * Builds JSON request envelopes for the shopping-list server and sends them. Each public method
 * puts the server method name under "method", puts its arguments at top level or in a nested
 * "data" object, and adds a token where the call needs one. makeJSONRequest then appends app,
 * device, OS, language and build info, serializes the whole object into the single form field
 * "json" and posts it on a new thread. getOperatorRates instead goes through
 * makeJSONRequestWithTask, which adds only the OS and returns the AsyncTask. A JSONException while
 * building is printed, and the request is still sent with whatever keys were already set.
 */
package com.belvaren.shoppinglist.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Installation;
import com.belvaren.shoppinglist.util.Configuration;
import com.belvaren.shoppinglist.web.ConnectionManager.RequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingHttpUtils {
	
	public static String TAG = ShoppingHttpUtils.class.getSimpleName();
	
	public static final boolean DEBUG = false;
	
	/**
	 * Top-level key for the token string that syncLists, syncCosts, sendList, shareList and
	 * getListUsers pass.
	 */
	public static final String PARAMS_TOKEN = "token";
	
	public static final String PARAMS_DELETE = "delete";
	public static final String PARAMS_UPDATE = "update";
	public static final String PARAMS_INSERT = "insert";
	public static final String PARAMS_SEQUENCE = "sequence";
	public static final String PARAMS_IMEI = "imei";
	public static final String PARAMS_DATA = "data";
	public static final String PARAMS_ACCEPT = "accept";
	public static final String PARAMS_EMAIL = "email";
	public static final String PARAMS_TEXT = "text";
	public static final String PARAMS_LIST = "list";
	public static final String PARAMS_OPERATOR = "operator";
	public static final String PARAMS_COUNTRY = "country";
	public static final String PARAMS_VERSION = "version";
	public static final String PARAMS_COSTS = "costs";
	public static final String VALUES_OS = "android";
	public static final String PARAMS_OS = "os";
	public static final String PARAMS_LANGUAGE = "lang";
	public static final String PARAMS_ID = "id";
	public static final String PARAMS_LISTS = "lists";
	public static final String PARAMS_REMOVED_LISTS = "removedLists";
	public static final String PARAMS_USERS = "users";
	public static final String PARAMS_GOOGLE_ACCOUNT = "gid";
	public static final String PARAMS_BUILD_CLASS = "buildType";
	public static final String PARAMS_USER = "user";
	
	public static final String PARAMS_OLD_PASSWORD = "old_password";
	public static final String PARAMS_NEW_PASSWORD = "new_password";
	public static final String PARAMS_PASSWORD = "password";
	
	
	/**
	 * Default endpoint; both request helpers use it unless the JVM system property
	 * shoplist.api.url is set.
	 */
	private static final String baseApi = "https://listapi.example/shopping-list/json";
	
	/**
	 * Key whose value names the server-side operation, for example api.signIn.
	 */
	private static final String API_METHOD = "method";
	private static final String PARAMS_APP_VERSION = "appVersion";
	private static final String PARAMS_DEVICE_ID = "deviceID";
	private static final String PARAMS_DEVICE_NAME = "deviceName";
	/**
	 * Name of the only form field that is posted; its value is the whole envelope as a JSON
	 * string.
	 */
	private static final String PARAMS_JSON = "json";
	private static final String PARAMS_MARKET_ID = "marketId";
	private static final String PARAMS_EVENT = "event";
	private static final String VALUES_EVENT_SETUP = "setup";
	private static final String PARAMS_KEYWORD = "keywords";
	private static final String PARAMS_DENSITY = "dpi";
	private static final String PARAMS_RESOLUTION = "resolution";
	private static final String PARAMS_OS_VERSION = "osVersion";
	
	private static final String METHOD_SIGN_IN = "api.signIn";
	private static final String METHOD_SIGN_UP = "api.signUp";
	private static final String METHOD_SYNC_LISTS = "api.syncLists";
	private static final String METHOD_SYNC_COSTS = "api.syncCosts";
	private static final String METHOD_SEND_LIST = "api.sendList";
	private static final String METHOD_SHARE_LIST = "api.shareList";
	private static final String METHOD_GET_LIST_USERS = "api.getListUsers";
	private static final String METHOD_GET_TIME = "api.getTime";
	private static final String METHOD_SYNC_CATALOGUE = "api.syncCatalogue";
	private static final String METHOD_GET_OPERATOR_RATES = "api.getOperatorRates";
	private static final String METHOD_ADD_LOG = "api.addLog";
	private static final String METHOD_CHECK_LOCK = "api.getLock";
	private static final String METHOD_RESTORE = "api.restore";
	
	/**
	 * Sends {method: api.signUp, data: {user: email, password: password}} with no token; the reply
	 * arrives through callback on a background thread.
	 */
	public static void registration(Context ctx, String email, String password, ConnectionManager.RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			JSONObject params = new JSONObject();
			params.put(PARAMS_USER, email);
			params.put(PARAMS_PASSWORD, password);
			parameters.put(API_METHOD, METHOD_SIGN_UP);
			parameters.put(PARAMS_DATA, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}

	/**
	 * Builds the same envelope as registration, but with method api.signIn.
	 */
	public static void authorization(Context ctx, String email, String password, ConnectionManager.RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			JSONObject params = new JSONObject();
			params.put(PARAMS_USER, email);
			params.put(PARAMS_PASSWORD, password);
			parameters.put(API_METHOD, METHOD_SIGN_IN);
			parameters.put(PARAMS_DATA, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}
	
	/**
	 * syncParams is embedded as data exactly as the caller built it, and the token goes at top
	 * level.
	 */
	public static void syncLists(Context ctx, String token, JSONObject syncParams, RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			parameters.put(PARAMS_TOKEN, token);
			parameters.put(API_METHOD, METHOD_SYNC_LISTS);
			parameters.put(PARAMS_DATA, syncParams);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}
	
	public static void syncCosts(Context ctx, String token, long sequence, JSONObject costsForServer, RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			// Adds sequence to the caller's costsForServer object, so the caller sees that key
			// afterwards. A null costsForServer throws NullPointerException out of this method,
			// since only JSONException is caught.
			costsForServer.put(PARAMS_SEQUENCE, sequence);
			parameters.put(PARAMS_TOKEN, token);
			parameters.put(API_METHOD, METHOD_SYNC_COSTS);
			parameters.put(PARAMS_DATA, costsForServer);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}
	
	/**
	 * Sends only version inside data and no token.
	 */
	public static void syncCatalogue(Context ctx, long version, RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			JSONObject params = new JSONObject();
			params.put(PARAMS_VERSION, version);
			parameters.put(API_METHOD, METHOD_SYNC_CATALOGUE);
			parameters.put(PARAMS_DATA, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}
	
	/**
	 * text is sent under the user key of data, next to list, and the token goes at top level.
	 */
	public static void sendList(Context ctx, String token, String text, JSONObject list, String lang, RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			JSONObject params = new JSONObject();
			params.put(PARAMS_USER, text);
			params.put(PARAMS_LIST, list);
			parameters.put(PARAMS_TOKEN, token);
			parameters.put(API_METHOD, METHOD_SEND_LIST);
			parameters.put(PARAMS_DATA, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}
	
	/**
	 * data carries the numeric id and the users array, and the token goes at top level.
	 */
	public static void shareList(Context ctx, String token, long syncId, JSONArray users, RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			JSONObject params = new JSONObject();
			params.put(PARAMS_ID, syncId);
			params.put(PARAMS_USERS, users);
			parameters.put(PARAMS_TOKEN, token);
			parameters.put(API_METHOD, METHOD_SHARE_LIST);
			parameters.put(PARAMS_DATA, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}
	
	/**
	 * Works like shareList, but data holds only the id.
	 */
	public static void getListUsers(Context ctx, String token, long syncId, RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			JSONObject params = new JSONObject();
			params.put(PARAMS_ID, syncId);
			parameters.put(PARAMS_TOKEN, token);
			parameters.put(API_METHOD, METHOD_GET_LIST_USERS);
			parameters.put(PARAMS_DATA, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}
	
	/**
	 * Sends just the method name; makeJSONRequest adds the common device fields.
	 */
	public static void getTime(Context ctx, RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			parameters.put(API_METHOD, METHOD_GET_TIME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}
	
	/**
	 * Unlike most calls, email sits at top level instead of inside data.
	 */
	public static void restorePassword(Context ctx, String email, RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			parameters.put(API_METHOD, METHOD_RESTORE);
			parameters.put(PARAMS_EMAIL, email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}
	
	public static void changePassword(Context ctx, String email, String oldPassword, String newPassword, RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			// email and both passwords travel inside data.
			JSONObject data = new JSONObject();
			data.put(PARAMS_EMAIL, email);
			
			data.put(PARAMS_OLD_PASSWORD, oldPassword);
			data.put(PARAMS_NEW_PASSWORD, newPassword);
			parameters.put(API_METHOD, METHOD_RESTORE);
			parameters.put(PARAMS_DATA, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}
	
	/**
	 * Takes no Context, so the request carries only method, country, operator and os. The returned
	 * AsyncTask is already executing and can be cancelled by the caller.
	 */
	public static AsyncTask getOperatorRates(String country, String operator, RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			parameters.put(API_METHOD, METHOD_GET_OPERATOR_RATES);
			parameters.put(PARAMS_COUNTRY, country);
			parameters.put(PARAMS_OPERATOR, operator);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return makeJSONRequestWithTask(parameters, callback);
	}
	
	/**
	 * Every Exception is caught, so if reading the marketing code or display metrics fails, the
	 * remaining keys are skipped and the request still goes out with whatever was set.
	 */
	public static void addLogScores(Context ctx, String keywords, RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			parameters.put(API_METHOD, METHOD_ADD_LOG);
			parameters.put(PARAMS_EVENT, VALUES_EVENT_SETUP);
			parameters.put(PARAMS_MARKET_ID, Configuration.getMarketingCode(ctx));
			parameters.put(PARAMS_KEYWORD, keywords);
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			// densityDpi becomes a word through getDpiString; for example, 240 gives "high".
			parameters.put(PARAMS_DENSITY, getDpiString(dm.densityDpi));
			// Width comes before height in pixels, for example 720x1280.
			parameters.put(PARAMS_RESOLUTION, dm.widthPixels + "x" + dm.heightPixels);
			parameters.put(PARAMS_OS_VERSION, Build.VERSION.RELEASE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}
	
	/**
	 * Maps the three listed DisplayMetrics densities to words; every other value, including 160
	 * and 480, falls to "medium".
	 */
	private static String getDpiString(int density) {
		String result;
		switch (density) {
		case DisplayMetrics.DENSITY_HIGH:
			result = "high";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			result = "xhigh";
			break;
		case DisplayMetrics.DENSITY_LOW:
			result = "low";
			break;
		default:
			result = "medium";
			break;
		}
		return result;
	}
	
	/**
	 * Returns the versionName of this app's package, or an empty string when NameNotFoundException
	 * is thrown.
	 */
	private static String getAppVersion(Context ctx) {
		String version = "";
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Joins the manufacturer and the model with a slash.
	 */
	private static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		return manufacturer + "/" + model;
	}
	
	/**
	 * Adds app version, installation id, device name, os, language and, when non-empty, build
	 * class to the caller's own object, then posts it.
	 */
	private static final void makeJSONRequest(Context ctx, JSONObject parameters, RequestCallback callback) {
		try {
			// Add info
			parameters.put(PARAMS_APP_VERSION, getAppVersion(ctx));
			// Only JSONException is caught, so any other exception from these lookups propagates
			// to the caller and no request is sent.
			parameters.put(PARAMS_DEVICE_ID, Installation.id(ctx));
			parameters.put(PARAMS_DEVICE_NAME, getDeviceName());
			parameters.put(PARAMS_OS, VALUES_OS);
			parameters.put(PARAMS_LANGUAGE, Settings.getLanguage(ctx));
			String buildClass = Configuration.getBuildClass(ctx);
			// buildType is left out when the build class is null or empty.
			if (!TextUtils.isEmpty(buildClass)) {
				parameters.put(PARAMS_BUILD_CLASS, buildClass);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The envelope is serialized on the caller's thread, so changes to parameters after this
		// method returns do not reach the request.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAMS_JSON, parameters.toString()));
		// Returns immediately; the POST and the callback run on a new thread.
		ConnectionManager.executePostRequestAsync(System.getProperty("shoplist.api.url", baseApi), params, callback);
	}
	
	/**
	 * Adds only os, because there is no Context for the other common keys, and returns the
	 * AsyncTask that has already started.
	 */
	private static final AsyncTask makeJSONRequestWithTask(JSONObject parameters, RequestCallback callback) {
		try {
			// Add info
			parameters.put(PARAMS_OS, VALUES_OS);
		}  catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAMS_JSON, parameters.toString()));
		return ConnectionManager.executePostRequestAsyncWithTask(System.getProperty("shoplist.api.url", baseApi), params, callback);
	}

	/**
	 * data carries email as user, imei, and googleAccount as gid; no token is sent.
	 */
	public static void checkAppLock(Context ctx, String googleAccount, String imei, String email, RequestCallback callback) {
		JSONObject parameters = new JSONObject();
		try {
			JSONObject params = new JSONObject();
			params.put(PARAMS_USER, email);
			params.put(PARAMS_IMEI, imei);
			params.put(PARAMS_GOOGLE_ACCOUNT, googleAccount);
			parameters.put(API_METHOD, METHOD_CHECK_LOCK);
			parameters.put(PARAMS_DATA, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		makeJSONRequest(ctx, parameters, callback);
	}
	
}
