package com.belvaren.sdk.monetization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Device, account, manifest and network helpers for the monetization SDK, plus the older HTTP GET
 * and POST helpers. Every accessor returns a default or null on failure instead of throwing,
 * except getPromotionId and the HTTP calls.
 */
public class DonateServiceUtils implements IDonatePurchasing {

	/* Server locations */
    public static final String PRODUCTION_SERVER_HOST = "monetization.example";
    /**
     * Unlike PRODUCTION_SERVER_HOST, this value already carries its scheme, so the getServerHost
     * methods return it unchanged.
     */
    public static final String TEST_SERVER_HOST = "http://monetization-test.example";

    /**
     * Returned by getIMEI only when reading the device id throws.
     */
    public static final String IMEI_UNAVAILABLE = "0";
    public static final String MNC_UNAVAILABLE = "0";
    public static final String MCC_UNAVAILABLE = "0";

    public static final String PHONE_NUMBER_UNAVAILABLE = "0";
	/**
	 * Set by the host app in place of the manifest PROMOTION_ID. getPromotionId refuses to run
	 * when both are set and the manifest value is non-empty.
	 */
	public static String forcedPromotionId = null;

    /* URLs for HTTP requests to the server of Monetization API */
    public static final String URL_GET_ANSWER = "/api1/billing/get_payment_status?";
    public static final String URL_GET_ANSWER_BY_META = "/api1/billing/get_payment_status_by_meta_info?";
    
    /**
     * Stubs are keyed by URL fragment, and each one is used once (see readHttpContent). Because
     * the field is static, stubs survive across instances.
     */
    private static Map<String, String> unitTestStubs = new HashMap<String, String>();
    
    private Context context;

    /* Parameters for AndroidManifest.xml */
    public final String PROMOTION_ID_PARAMETER = "com.belvaren.sdk.monetization.PROMOTION_ID";
    public final String PAYPAL_LIVE_ID_PARAMETER = "com.belvaren.sdk.monetization.PAYPAL_LIVE_ID";
    public final String PAYPAL_SANDBOX_ENABLED = "com.belvaren.sdk.monetization.PAYPAL_SANDBOX_ENABLED";
    public final String TEST_MODE_PARAMETER = "com.belvaren.sdk.monetization.TEST_MODE";

    public DonateServiceUtils(Context context) {
        this.context = context;
    }

    /**
     * Internal method for checking the availability of a network connection
     * of the given type.
     * 
     * @return <code>true</code> if a network of this type is connected,
     *         otherwise - <code>false</code>.
     */
    private boolean hasConnectionOfType(String type) {
        // Only the first network whose type name matches (case-insensitively) decides the result.
        // If no network matches, or any call throws, the result is false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnectionAvailable = false;
        try {
        	NetworkInfo[] infoArray = cm.getAllNetworkInfo();
        	for (NetworkInfo info: infoArray) {
        		if (info.getTypeName().equalsIgnoreCase(type)) {
        			isConnectionAvailable = info.isConnected();
        			break;
        		}
        	}
        } catch (Exception ex) {
        	Log.e("MONETIZATION", "hasConnection for " + type + " received exception: " + ex.toString());
        	TransactionLog.add(context, "hasConnection for " + type + " received exception: " + ex.toString(), true);
        }
        return isConnectionAvailable;
    }

    /** For unit testing purpose only **/
    public static void addUnitTestStub(String urlPart, String result) {
    	// Adding a stub for a fragment that already has one replaces the old response.
    	if (unitTestStubs.containsKey(urlPart)) unitTestStubs.remove(urlPart);
    	unitTestStubs.put(urlPart, result);
    }

    
    /* IDonatePurchasing Implementation */

    /**
     * Get a default platform's server location.
     * 
     * @return HTTPS URL for the production server
     */
    public static String getDefaultServerHost() {
    	return System.getProperty("shoplist.payments.host", "https://" + PRODUCTION_SERVER_HOST);
    }
	
    /**
     * Call this method for when data was retrieved from server and set current time stamp as last update time 
     * for this URL.
     */
public void dataWasRetrievedFromServer(String urlPart) {
	// Uses the same "update_time" preferences and urlPart key that isTimeToRetrieveDataFromServer
	// reads. commit() writes synchronously, so a check made right after this call sees the new
	// time.
	SharedPreferences.Editor editor = context.getSharedPreferences("update_time", Context.MODE_PRIVATE).edit();
	editor.putLong(urlPart, System.currentTimeMillis());
	editor.commit();
}

    /**
     * Get accounts registered in a designated phone. 
     * 
     * @return Account names; or null, on error. 
     */
public List<String> getAccountNames() {
// Stays null if anything throws, so callers can tell a failure apart from a device with no
// accounts (an empty list).
List<String> result = null;
try {
    AccountManager accountManager = AccountManager.get(context);
    // Only accounts of type "com.google" are listed, in the order AccountManager returns them.
    Account[] accounts = accountManager.getAccountsByType("com.google");
    result = new LinkedList<String>();
    for (Account account: accounts) {
    	String parsedName[] = account.name.split("@");
    	if (parsedName.length >0 && parsedName[0] != null) {
    		result.add(account.name);
        	Log.i("MONETIZATION", "Account name: " + account.name);
    	}
    }
} catch (Exception ex) {
	Log.e("MONETIZATION", "getAccountsNames error", ex);
	TransactionLog.add(context, "", "", "getAccountsNames error: " + ex.toString(), true);
	result = null;
}
	return result;
}

    /**
     * Get a list of accounts registered in a designated phone formatted as ";" delimited string. 
     * 
     * @return List of Account names, joined with ";"; or default value, if accounts could not be read
     */
public String getAccountNamesAsString(String defaultValue) {
	// An empty account list gives "", not defaultValue; defaultValue is used only when
	// getAccountNames failed. Example: ["a@x", "b@y"] becomes "a@x;b@y".
	String result = defaultValue;
	List<String> accountNames = getAccountNames();
	if (accountNames != null) {
		String joined = "";
		for (String item: accountNames) {
			if (joined.length() > 0) joined += ";";
			joined += item;
		}
		result = joined;
	}
	return result;
}

    /**
     * Get boolean configuration value from AndroidManifest.xml
     * 
     * @return Boolean flag; or default value, on error. 
     */
public Boolean getBooleanValueFromManifest(String paramName, Boolean defaultValue) {
    // When the metaData bundle exists but lacks the key, Bundle.getBoolean returns false rather
    // than defaultValue. defaultValue applies only when there is no bundle or the lookup throws.
    Boolean result = defaultValue;
	try {
		ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		if (ai != null) {
			Bundle aBundle = ai.metaData;
			if (aBundle != null) {
				result = aBundle.getBoolean(paramName);
			}
		}
	} catch (Exception ex) {
		Log.w("MONETIZATION", "getBooleanParamFromManifest for parameter " + paramName + ", ex=" + ex.toString());
	}
	return result;
	
}
public String getIMEI() {
	// getDeviceId may return null, which replaces the default. Any exception leaves
	// IMEI_UNAVAILABLE.
	String result = IMEI_UNAVAILABLE;
	try {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		result = telephonyManager.getDeviceId();
	} catch (Exception ex) {
	}
	return result;
}

public String getMCC() {
	// The SIM operator string is the 3-digit MCC followed by the MNC. For example, "25001" gives
	// MCC "250" and MNC "01". Strings shorter than 4 characters keep the default.
	String result = MCC_UNAVAILABLE;
	try {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String ops = telephonyManager.getSimOperator();
		if (ops != null && ops.length() >= 4) result = ops.substring(0,3);
	} catch (Exception ex) {
	}
	return result;
}

public String getMNC() {
	// Same split as getMCC: everything after the first 3 characters is the MNC, which may be 2 or
	// 3 digits.
	String result = MNC_UNAVAILABLE;
	try {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.getSimState();
		String ops = telephonyManager.getSimOperator();
		if (ops != null && ops.length() >= 4) result = ops.substring(3);
	} catch (Exception ex) {
	}
	return result;
}

    /**
     * Get PayPal account Id. 
     * 
     * @return PayPal live Id from the manifest, or null if it is not configured
     */
public String getPayPalLiveId() {
	return getStringValueFromManifest(PAYPAL_LIVE_ID_PARAMETER, null);
}

public String getPhoneNumber() {
	// Returns null when the line number is not available, and the "0" default only when an
	// exception is thrown. A leading "+" is removed: " +12345 " becomes "12345".
	String result = PHONE_NUMBER_UNAVAILABLE;
	try {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		result = telephonyManager.getLine1Number();
		if (result == null) return null;
		result = result.trim();
		if (result.startsWith("+")) result = result.substring(1);
	} catch (Exception ex) {
	}
	return result;
}

    /**
     * Get primary account name registered on a designated phone. 
     * 
     * @return Account name; or default value, on error. 
     */
public String getPrimaryAccountName(String defaultValue) {
	// The "primary" account is simply the first com.google account in the list. Both null and an
	// empty list fall back to defaultValue.
	List<String> accountNames = getAccountNames();
	return ((accountNames != null && accountNames.size() != 0) ? accountNames.get(0) : defaultValue);
}

    /**
     * Get promotion Id for this mobile application; it should be configured via
     * manifest file: 
     * &lt;meta-data android:name="com.belvaren.sdk.monetization.PROMOTION_ID" android:value="00000000-0000-0000-0000-000000000000"/>
     * 
     * @return Promotion Id
     * @throws PurchaseConfigurationException if it is configured both manually and via manifest, or not at all
     */
    public String getPromotionId() throws PurchaseConfigurationException {
    	// An empty manifest string counts as unset only for the conflict check. If nothing is
    	// forced, "" is returned as is and does not throw.
    	String val = getStringValueFromManifest(PROMOTION_ID_PARAMETER, null);

    	if (forcedPromotionId != null && val != null && val.length() > 0) throw new PurchaseConfigurationException("Unable to configure PROMOTION_ID both manually and via manifest. Expected parameter: " + PROMOTION_ID_PARAMETER);
    	if (forcedPromotionId != null) {
    		return forcedPromotionId;
    	}
    	else if (val != null) {
    		return val;
    	}
    	else {
			Log.e("MONETIZATION", "Unable to load parameter from manifest: " + PROMOTION_ID_PARAMETER);
    		throw new PurchaseConfigurationException("PROMOTION_ID is not configured in manifest. Expected parameter: " + PROMOTION_ID_PARAMETER);
    	}
    }

    /**
     * Get a platform's server location.
     * 
     * @return HTTP URL for the server, depending if should be started test or
     *         production mode of application see {@link #isTestMode()
     *         isTestMode}
     */
    public String getServerHost() {
    	// Same as getServerHost(true). In test mode the https prefix is not applied.
    	return System.getProperty("shoplist.payments.host", isTestMode() ? TEST_SERVER_HOST: "https://" + PRODUCTION_SERVER_HOST);
    }

    /**
     * Get a platform's server location.
     * 
     * @param secure Use secure connection or not for the production server
     * @return URL for the server, depending if should be started test or
     *         production mode of application see {@link #isTestMode()
     *         isTestMode} and secure flag
     */
    public String getServerHost(boolean secure) {
    	// In test mode the secure flag is ignored.
    	return System.getProperty("shoplist.payments.host", isTestMode() ? TEST_SERVER_HOST: (secure ? "https://" : "http://") + PRODUCTION_SERVER_HOST);
    }

    /**
     * Get string configuration value from AndroidManifest.xml
     * 
     * @return String value; or default value, on error. 
     */
    public String getStringValueFromManifest(String paramName, String defaultValue) {
        // As with the boolean variant, a bundle without the key yields null rather than
        // defaultValue.
        String result = defaultValue;
    	try {
    		ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    		if (ai != null) {
    			Bundle aBundle = ai.metaData;
    			if (aBundle != null) {
    				result = aBundle.getString(paramName);
    			}
    		}
    	} catch (Exception ex) {
    		Log.e(DonateDataService.class.toString(), "Failed to load meta-data for param " + paramName + ", error: " + ex.getMessage());
    	}
    	return result;
    	
    }

    /**
     * Check if this platform has Internet connection.
     * 
     * @return Boolean value; <code>true</code> if Internet connection is
     *         available otherwise - <code>false</code>.
     */
public boolean hasInternetConnection() {
	return hasMobileConnection() || hasWifiConnection();
}

    /**
     * Check if this platform has mobile network connection.
     * 
     * @return Boolean value; <code>true</code> if a mobile network
     *         connection is available, otherwise - <code>false</code>.
     */
public boolean hasMobileConnection() {
	return hasConnectionOfType("MOBILE");
}

    /**
     * Check if this platform has wifi network connection.
     * 
     * @return Boolean value; <code>true</code> if wifi connection is
     *         available otherwise - <code>false</code>.
     */
public boolean hasWifiConnection() {
	return hasConnectionOfType("WIFI");
}

    /**
     * Checks if application use SANDBOX PaPal server or ordinary. If there are
     * no such element in AndroidManifest.xml, the default false value will be
     * selected.
     * 
     * @return Boolean value of SANDBOX mode flag
     */
    public boolean isPayPalSanboxEnabled() {
        return getBooleanValueFromManifest(PAYPAL_SANDBOX_ENABLED, false);
    }

    /**
     * Checks if donate application use test server for data or production.
     * Production is the default value If there is not such element in
     * AndroidManifest.xml.
     * 
     * @return Boolean value of test mode flag
     */
    public boolean isTestMode() {
    	
    	// The global test-server switch overrides the manifest flag. The manifest can only turn
    	// test mode on, never off, when the switch is set.
    	if (MonetizationConfiguration.isTestApplicationServerEnabled()) return true;
    	
        return getBooleanValueFromManifest(TEST_MODE_PARAMETER, false);
    }

public boolean isTimeToRetrieveDataFromServer(String urlPart) {
	SharedPreferences prefs = context.getSharedPreferences("update_time", Context.MODE_PRIVATE);
	// A missing key reads as 0, which means the data was never fetched. 43200000 ms = 12 h × 3600
	// s × 1000 ms.
	long lastUpdate = prefs.getLong(urlPart, 0L);
	// refresh every 12 hours
	return (lastUpdate == 0L || lastUpdate + 43200000L < System.currentTimeMillis());
}

    /**
     * Performs READ (GET) request and retrieve content from an HTTP server
     * address which is stored into url parameter. The content of HTTP response
     * is returned to the caller as single String value.
     * 
     * @param url URL for HTTP(s) request
     * @return Response content.
     * @throws PurchaseException if exception or any other exceptional event
     *             occurred
     */
@Deprecated
public String readHttpContent(String url) throws PurchaseException {
	// In unit test mode, a matching stub is removed as soon as it is returned. The sentinel
	// "empty" yields null. With no matching stub, the real request below runs.
	if (MonetizationConfiguration.unitTestMode) {
		String result = null;
		for (String k: unitTestStubs.keySet()) {
			if (url.indexOf(k) >= 0) {
				result = unitTestStubs.get(k);
				// Removing while iterating keySet is only tolerable because the loop breaks
				// immediately afterwards.
				unitTestStubs.remove(k);
				break;
			}
		}
		if ("empty".equals(result)) return null;
		if (result != null) return result;
	}

	String result = null;
	StringBuilder builder = new StringBuilder();
    HttpClient client = ExcellentSSLSocketFactory.getNewHttpClient();
    HttpGet get = new HttpGet(url);
    
    try {
        HttpResponse response = client.execute(get);
        int statusCode = response.getStatusLine().getStatusCode();

        // A non-200 status does not throw; it returns an empty string, the same as an empty body.
        if (statusCode == 200) {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            String line;
            // readLine drops line separators, so a multi-line body comes back joined into one
            // line.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } else {
        	Log.e("MONETIZATION", "Failed to get http content for " + url);
        }
    } catch (ClientProtocolException e) {
    	Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + e.toString());
    	throw new PurchaseException("Confirmation failed: " + e.toString());
    } catch (IOException e) {
    	Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + e.toString());
    	throw new PurchaseException("Confirmation failed: " + e.toString());
    } finally {
    	client.getConnectionManager().shutdown();
    }

    result = builder.toString();
    return result;
}

    /**
     * Performs POST request and retrieve content from an HTTP server
     * address which is stored into url parameter. Works with usual WWW-form data.  
     * The content of HTTP response is returned to the caller as single String value.
     * 
     * @param url URL for HTTP(s) request
     * @param params List of form entries, in format expected by {@link org.apache.http.client.entity.UrlEncodedFormEntity#UrlEncodedFormEntity(List)}
     * @return Response content.
     * @throws PurchaseException if exception or any other exceptional event
     *             occurred
     */
public String readPostHttpContent(String url, List<NameValuePair> params) throws PurchaseException {
    try {
        StringBuilder builder = new StringBuilder();
        // This uses a plain DefaultHttpClient, not ExcellentSSLSocketFactory.getNewHttpClient, so
        // the timeouts and TLS setup from that factory do not apply here.
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        // UrlEncodedFormEntity(List) encodes the parameters with the HTTP default charset, not
        // UTF-8.
        post.setEntity(new UrlEncodedFormEntity(params));

        HttpResponse response = client.execute(post);
        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == 200) {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

        } else {
            Log.e(
                    DonateDataService.class.toString(), "Failed to download file");
        }  
        return builder.toString();
    } catch (ClientProtocolException e) {
        Log.e(DonateDataService.class.toString(), e.toString());
        throw new PurchaseException("Confirmation failed: " + e.toString());
    } catch (IOException e) {
        Log.e(DonateDataService.class.toString(), e.toString());
        throw new PurchaseException("Confirmation failed: " + e.toString());
        }
}
}
