package com.belvaren.sdk.monetization;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.amazon.AmazonManager;
import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.exception.PurchaseInvalidBillingMethodException;
import com.belvaren.sdk.monetization.googleinapp.InAppBillingManager;
import com.belvaren.sdk.monetization.paypal.PayPalManager;
import com.belvaren.sdk.monetization.sms.SmsPurchaseManager;
import com.belvaren.sdk.monetization.subscriptions.SmsSubscriptionManager;
import com.belvaren.sdk.monetization.subscriptions.SmsSubscriptionState;
import com.belvaren.sdk.monetization.subscriptions.SubscriptionInfo;
import com.belvaren.sdk.monetization.subscriptions.SubscriptionPeriodType;
import com.belvaren.sdk.monetization.subscriptions.SubscriptionsDbAdapter;
import com.belvaren.sdk.monetization.transactionstorage.TransactionRecordInfo;
import com.belvaren.sdk.monetization.transactionstorage.TransactionStorageDbAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for purchases. It holds one purchase manager per payment method, and they all share
 * the listener and context given to the constructor. A method counts as available only when the
 * server list names it and a local check also passes.
 */
public class Monetization implements IDonatePurchasing {

	/**
	 * These strings are the keys the server sends in its payment method list. The stored list is
	 * matched against them exactly.
	 */
	public static final String PAYMENT_METHOD_AMAZON = "AMAZON";
	public static final String PAYMENT_METHOD_GOOGLE = "GOOGLE";
	public static final String PAYMENT_METHOD_PAYPAL = "PAYPAL";
	public static final String PAYMENT_METHOD_SMS = "SMS";
	public static final String TAG = "MONETIZATION";
	public static final int USER_WAITING_TIMEOUT_SEC = 120;
	/**
	 * Set by errorLog and shared by all instances. Nothing in this class clears it.
	 */
	public static boolean hasErrors = false;
	/**
	 * Sent as the ver parameter when the payment method list, the tariffs and the settings are fetched.
	 */
	public static final int MONETIZATION_VERSION = 20;
	/**
	 * Server host, taken on initialization or lazily from the default host
	 */
	private static String serverHost = null;
	private Context context;
	private PurchaseListener listener;
	AmazonManager amazonManager;

	InAppBillingManager inAppBillingManager;
	PayPalManager payPalManager;
	SmsPurchaseManager smsPurchaseManager;

	private DonateServiceUtils donateServiceUtils;

	/**
	 * Main class for purchase operations
	 * 
	 * @param listener
	 *            Listener of purchase events
	 * @param context
	 *            Runtime context
	 * @throws PurchaseException
	 */
	public Monetization(PurchaseListener listener, Context context)
			throws PurchaseException {
		initializeServices(listener, context);
	}

	/**
	 * Main class for purchase operations
	 * 
	 * @param forcedPromotionId
	 *            Special promotion ID to get promo-specific prefix/price
	 * @param listener
	 *            Listener of purchase events
	 * @param context
	 *            Runtime context
	 * @throws PurchaseException
	 */
	public Monetization(String forcedPromotionId, PurchaseListener listener,
			Context context) throws PurchaseException {
		// This field is static, so the promotion applies to every later DonateServiceUtils lookup
		// in the process. It is set before initializeServices so the services created there see
		// it.
		DonateServiceUtils.forcedPromotionId = forcedPromotionId;
		initializeServices(listener, context);
	}

	/**
	 * Both flags narrow the stored records, and with both false every record is returned. Records
	 * are converted to TransactionInfo in the adapter's order.
	 */
	private List<TransactionInfo> loadTransactions(boolean mustContainMoney,
			boolean mustContainNotSynchronizedConfirmation) {

		TransactionStorageDbAdapter transactionStorageDbAdapter = new TransactionStorageDbAdapter(context);
		List<TransactionRecordInfo> transactions = transactionStorageDbAdapter
				.getTransactions(mustContainMoney,
						mustContainNotSynchronizedConfirmation);
		List<TransactionInfo> result = new ArrayList<TransactionInfo>();
		for (TransactionRecordInfo item : transactions) {
			result.add(item.getTransactionInfo());
		}
		return result;
	}

	/**
	 * Throws NO_INTERNET_CONNECTION before any purchase work starts, so callers never reach a
	 * manager while offline.
	 */
	private void requireInternetConnection(PaymentMethod paymentMethod)
			throws PurchaseException {
		if (!donateServiceUtils.hasInternetConnection()) {
			Log.w(TAG, paymentMethod
					+ " cancelled because internet connection is not available");
			throw new PurchaseException(
					PurchaseException.ErrorCode.NO_INTERNET_CONNECTION,
					"no internet connection, " + paymentMethod
							+ " cannot work without internet connection");
		}
	}

	/**
	 * Initializes the purchase managers of all payment methods and starts
	 * the server synchronization
	 * 
	 * @param listener
	 *            Callback handler
	 * @param context
	 *            Runtime context
	 * @throws PurchaseException
	 */
	private void initializeServices(PurchaseListener listener, Context context)
			throws PurchaseException {
		this.listener = listener;

		// These two run before context and the managers are set. If either throws, construction
		// fails with those fields still unset.
		SmsSubscriptionManager.touch(context);
		SelfDiagnostician.selfDiagnostic(context, getClass().getClassLoader());
		this.context = context;
		this.donateServiceUtils = new DonateServiceUtils(context);

		if (inAppBillingManager == null) {
			this.inAppBillingManager = new InAppBillingManager(context, listener);
		}
		this.payPalManager = new PayPalManager(context, listener);
		this.smsPurchaseManager = new SmsPurchaseManager(context, listener);

		this.amazonManager = new AmazonManager(context, listener);

		// Static and overwritten by every new instance, so the most recently constructed instance
		// decides what getServerHost returns.
		serverHost = new DonateServiceUtils(context).getServerHost();
		// Unit tests skip the background server sync, so no network work starts.
		if (!MonetizationConfiguration.unitTestMode) {
			new AsyncHttpSynchronizer(context);
		}
	}

	/**
	 * Also false before the first sync has stored any list, so every method is unavailable until
	 * then.
	 */
	private static boolean isPaymentMethodEnabledOnServer(
			DonateDatabaseHelper databaseHelper, String paymentMethod) {
		boolean available = databaseHelper.isPaymentMethodAvailable(paymentMethod);
		if (!available) {
			Log.i(TAG,
					"payment method '"
							+ paymentMethod
							+ "' disabled from the server. Or this is your first call and data was not received from the server");
		}
		return available;
	}

	public static void errorLog(Context context, String message) {
		errorLog(context, message, null);
	}

	/**
	 * Writes to logcat and the persistent transaction log, then sets hasErrors. In unit test mode
	 * it then throws, so any error logged during a test fails it; the log entry is still written
	 * first.
	 */
	public static void errorLog(Context context, String message, Throwable e) {
		if (e != null) {
			Log.e(TAG, message, e);
		} else {
			Log.e(TAG, message);
		}
		TransactionLog.add(context, message, true);
		hasErrors = true;
		if (MonetizationConfiguration.unitTestMode) {
			throw new RuntimeException("Monetization.errorLog called with message: " + message, e);
		}
	}

	/**
	 * Falls back to the default host when no instance has been constructed yet.
	 */
	public static String getServerHost() {
		if (serverHost == null) {
			serverHost = DonateServiceUtils.getDefaultServerHost();
		}
		return serverHost;
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void warnLog(Context context, String message) {
		warnLog(context, message, null);
	}

	/**
	 * Same as errorLog but leaves hasErrors unchanged. In unit test mode a warning also fails the
	 * test.
	 */
	public static void warnLog(Context context, String message, Throwable e) {
		if (e != null) {
			Log.w(TAG, message, e);
		} else {
			Log.w(TAG, message);
		}
		TransactionLog.add(context, message, false);
		if (MonetizationConfiguration.unitTestMode) {
			throw new RuntimeException("Monetization.warnLog called with message: " + message, e);
		}
	}

	public String amazonPay (String productId,String promotionId,String metaInfo) throws PurchaseException{
		return amazonManager.requestPurchase(productId,promotionId,metaInfo);
	}

	/**
	 * Checks on the server whether the transaction is confirmed
	 * 
	 * @param transactionId
	 * @return The check result
	 * @throws PurchaseException
	 */
	public boolean checkTransaction(String transactionId)
			throws PurchaseException {
		// A read or parse failure is logged and leaves status empty, so this returns false instead
		// of throwing. Here false means not confirmed or unknown.
		String query = donateServiceUtils.getServerHost()
				+ "/api1/billing/get_payment_status?event_id=" + transactionId;
		query += "&MNC=" + donateServiceUtils.getMNC();
		query += "&MCC=" + donateServiceUtils.getMCC();
		query += "&imei=" + donateServiceUtils.getIMEI();

		String data = donateServiceUtils.readHttpContent(query);
		String status = "";
		try {
			JSONObject resultObject = new JSONObject(data);
			status = resultObject.getString("result").toString();
		} catch (JSONException e) {
			Log.e(TAG, "checkTransaction exception: " + e.toString());
		} catch (Exception e) {
			Log.e(TAG, "checkTransaction exception: " + e.toString());
		}

		// The comparison ignores case, so "Confirmed" and "CONFIRMED" both count.
		boolean confirmed = status.toLowerCase().equals("confirmed");
		return confirmed;
	}

	/**
	 * Checks on the server whether the transaction with the given meta info
	 * is confirmed
	 * 
	 * @param metaInfo
	 *            Meta info
	 * @return The check result
	 * @throws PurchaseException
	 */
	public boolean checkTransactionByMetaInfo(String metaInfo)
			throws PurchaseException {
		// Unlike checkTransaction, failures here throw. A false result therefore means the server
		// answered with a status other than confirmed.
		String query = donateServiceUtils.getServerHost()
				+ "/api1/billing/get_payment_status_by_meta_info?meta_info="
				+ URLEncoder.encode(metaInfo);
		query += "&MNC=" + donateServiceUtils.getMNC();
		query += "&MCC=" + donateServiceUtils.getMCC();
		query += "&android_account="
				+ donateServiceUtils.getPrimaryAccountName("");
		query += "&imei=" + donateServiceUtils.getIMEI();

		String data = donateServiceUtils.readHttpContent(query);
		// No response is reported as a connection failure, with the meta info in the message to
		// identify the purchase.
		if (data == null) {
			throw new PurchaseException(
					PurchaseException.ErrorCode.NO_INTERNET_CONNECTION,
					"Unable to connect to monetization server to "
							+ "receive transaction information. "
							+ "Meta info: " + metaInfo);
		}
		String status = "";
		try {
			JSONObject resultObject = new JSONObject(data);
			status = resultObject.getString("result").toString();
		} catch (JSONException e) {
			Log.e(TAG, "checkTransaction exception: " + e.toString());
			// The full query URL goes into the transaction log so the failing request can be
			// traced.
			TransactionLog.add(context,
					"checkTransactionByMetaInfo JSONException: "
							+ e.toString() + " for url: " + query, true);
			throw new PurchaseException(
					PurchaseException.ErrorCode.UNDEFINED, e.toString());
		} catch (Exception e) {
			Log.e(TAG, "checkTransaction exception: " + e.toString());
			TransactionLog.add(context,
					"checkTransactionByMetaInfo Exception: "
							+ e.toString() + " for url: " + query, true);
			throw new PurchaseException(
					PurchaseException.ErrorCode.UNDEFINED, e.toString());
		}

		boolean confirmed = status.toLowerCase().equals("confirmed");
		return confirmed;
	}

	/**
	 * Answers from the local database only; no server call is made.
	 */
	public boolean checkTransactionLocallyByMetaInfo(String metaInfo) {
		DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);
		try {
			return dbHelper.checkTransactionByMetaInfo(metaInfo);
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * Marks the stored transaction as reported to the application (money
	 * charged and confirmation).
	 * 
	 * @param transactionId
	 *            The transaction ID
	 * @return false if the transaction was not found
	 */
	public boolean confirmTransaction(String transactionId) {
		// Sets both notification flags together. Returns false only when no record has this ID.
		TransactionStorageDbAdapter transactionStorageDbAdapter = new TransactionStorageDbAdapter(
				context);
		boolean result = true;
		TransactionRecordInfo record = transactionStorageDbAdapter
				.findByTransactionId(transactionId);
		if (record != null) {
			transactionStorageDbAdapter.updateProperty(
					record.getId().intValue(),
					"android_application_informed_about_money_charged",
					true);
			transactionStorageDbAdapter
					.updateProperty(
							record.getId().intValue(),
							"android_application_informed_about_confirmation",
							true);
		} else {
			result = false;
		}
		return result;
	}

	public Tariff findNearestTariff(String iso, Integer amount) {
		DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);

		// The helper is closed in finally, so it is released even when the lookup throws. The
		// other lookups below follow the same rule.
		try {
			return dbHelper.getNearestTariff(iso, amount);
		} finally {
			dbHelper.close();
		}
	}

	public Tariff findNearestTariffWithRate(String iso, Integer guaranteedAmount, Integer minAmount, Integer maxAmount) {
		DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);

		try {
			return dbHelper.getNearestTariffWithRate(iso, guaranteedAmount, minAmount, maxAmount);
		} finally {
			dbHelper.close();
		}
	}

	public SuperTariff findTariff(String tariffId) {
		DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);

		try {
			return dbHelper.findSuperTariff(tariffId);
		} finally {
			dbHelper.close();
		}
	}

	public SuperTariff findTariffByGoogleId(String googleProductId) {
		DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);

		try {
			return dbHelper.findSuperTariffByGoogleId(googleProductId);
		} finally {
			dbHelper.close();
		}
	}

	public List<TransactionInfo> getAllTransactions() {
		return loadTransactions(false, false);
	}

	/**
	 * Returns the list of available payment methods
	 * 
	 * @return set of the available payment methods
	 */
	public Set<PaymentMethod> getAvailablePaymentMethods() {
		// Each method is checked on its own. With the legal option on, only GOOGLE_APP_IN may
		// remain.
		HashSet<PaymentMethod> result = new HashSet<PaymentMethod>();
		if (isPaymentMethodAvailable(PaymentMethod.SMS))
			result.add(PaymentMethod.SMS);
		if (isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN))
			result.add(PaymentMethod.GOOGLE_APP_IN);
		if (isPaymentMethodAvailable(PaymentMethod.PAYPAL))
			result.add(PaymentMethod.PAYPAL);
		if (isPaymentMethodAvailable(PaymentMethod.AMAZON)) {
			result.add(PaymentMethod.AMAZON);
		}
		return result;
	}

	/**
	 * Only records that still hold a confirmation not yet synchronized.
	 */
	public List<TransactionInfo> getLostConfirmations() {
		return loadTransactions(false, true);
	}

	/**
	 * Only records that carry money.
	 */
	public List<TransactionInfo> getLostMoneyCharged() {
		return loadTransactions(true, false);
	}

	/**
	 * Returns the state of the subscription
	 * 
	 * @param subcriptionId
	 *            The subscription ID
	 * @return Subscription state or null if the subscription is not found
	 * @throws PurchaseException
	 */
	public SmsSubscriptionState getSubscriptionState(String subcriptionId)
			throws PurchaseException {
		// Returns null for an unknown subscription ID rather than throwing.
		SubscriptionsDbAdapter subscriptionsDbAdapter = new SubscriptionsDbAdapter(
				context);
		SubscriptionInfo subscription = subscriptionsDbAdapter
				.findSubscription(subcriptionId);
		if (subscription != null) {
			return subscription.getState();
		}
		return null;
	}

	@Deprecated
	public String googleAppInPay(String productId, String metaInfo) throws PurchaseException {
		return googleAppInPay(productId, null, metaInfo);
	}

	/**
	 * Launches purchase process for Google In-App billing
	 * @param productId
	 * @param promotionId
	 * @param metaInfo
	 * @return empty string on success, "failed" otherwise
	 * @throws PurchaseException 
	 */
	@Deprecated
	public String googleAppInPay(String productId, String promotionId,
			String metaInfo) throws PurchaseException {
		// The deprecated names delegate to googleInAppPay, passing no activity.
		return googleInAppPay(productId, promotionId, metaInfo, null);
	}

	@Deprecated
	public String googleAppInPay(String productId, String promotionId,
			String metaInfo, Activity activity) throws PurchaseException {
		return googleInAppPay(productId, promotionId, metaInfo, activity);
	}

	public String googleInAppPay(String productId, String promotionId,
			String metaInfo) throws PurchaseException {
		return googleInAppPay(productId, promotionId, metaInfo,	null);
	}
	/**
	 * Billing support is checked before connectivity, so an unsupported device gets
	 * PurchaseInvalidBillingMethodException even when offline. The activity may be null, because
	 * the shorter overloads pass null.
	 */
	public String googleInAppPay(String productId, String promotionId,
			String metaInfo, Activity activity) throws PurchaseException {
		if (!inAppBillingManager.isBillingAvailable()) {
			throw new PurchaseInvalidBillingMethodException(
					"Google In-App payment method is not available");
		}
		requireInternetConnection(PaymentMethod.GOOGLE_APP_IN);
		try {
			boolean result = inAppBillingManager.requestPurchase(productId,
					promotionId, metaInfo, activity);
			// An empty string means the manager accepted the request; "failed" means it refused.
			return result ? "" : "failed";
		} catch (NullPointerException e) {
			// NPE from the market is reported as a not accepted license
			Log.e(TAG,
					"NPE. Perhaps you do not accept license. This is a bug in google market",
					e);
			TransactionLog.add(context,
					PaymentMethod.GOOGLE_APP_IN.toString(), null,
					"user received NPE in requestPurchase for productId="
							+ productId + " and metaInfo=" + metaInfo, true);
			// The NPE becomes MARKET_LICENSE_IS_NOT_ACCEPTED, with the original exception kept as
			// the cause.
			PurchaseException ex = new PurchaseException(
					PurchaseException.ErrorCode.MARKET_LICENSE_IS_NOT_ACCEPTED,
					"Perhaps you do not accept licence. This is a bug in google market");
			ex.initCause(e);
			throw ex;
		}
	}

	public boolean hasTariffs() {
		DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);
		try {
			return dbHelper.hasAnyTariff();
		} finally {
			dbHelper.close();
		}
	}



	/**
	 * Check whether specified payment method is available
	 * 
	 * @param paymentMethod
	 * @return true if the specified payment method is available
	 */
	public boolean isPaymentMethodAvailable(PaymentMethod paymentMethod) {
		// Starts as true, so sandbox Amazon, which skips every check below, is reported available.
		boolean available = true;
		ServerSettingsManager settingsManager = new ServerSettingsManager(
				context);
		// in sandbox mode Amazon is always reported as available
		if (!(MonetizationConfiguration.sandBoxAllowed && paymentMethod
				.equals(PaymentMethod.AMAZON))) {
			// with the legal option enabled, other methods are hidden
			// while Google In-App is available
			if (!paymentMethod.equals(PaymentMethod.GOOGLE_APP_IN)
					&& settingsManager.isLegalOptionEnabled()
					&& isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN)) {
				// Reached only when Google In-App is available. The recursive GOOGLE_APP_IN check
				// never takes this branch, so the recursion goes one level deep.
				available = false;
			} else {
				DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);
				try {
					if (paymentMethod.equals(PaymentMethod.SMS)) {
						// The server must list the method and a local check must pass. SMS also
						// needs at least one stored tariff.
						available = isPaymentMethodEnabledOnServer(dbHelper, PAYMENT_METHOD_SMS)
								&& hasTariffs();
					} else if (paymentMethod.equals(PaymentMethod.GOOGLE_APP_IN)) {
						available = isPaymentMethodEnabledOnServer(dbHelper,
								PAYMENT_METHOD_GOOGLE)
								&& InAppBillingManager
										.isBillingAvailable(context)
								&& !MonetizationConfiguration.marketUnavailable;
					} else if (paymentMethod.equals(PaymentMethod.PAYPAL)) {
						available = isPaymentMethodEnabledOnServer(dbHelper,
								PAYMENT_METHOD_PAYPAL)
								&& PayPalManager.isBillingAvailable(context);
					} else if (paymentMethod.equals(PaymentMethod.AMAZON)) {
						available = isPaymentMethodEnabledOnServer(dbHelper,
								PAYMENT_METHOD_AMAZON)
								&& AmazonManager.isBillingAvailable(context);
					} else {
						// A method with no branch here is reported unavailable.
						available = false;
					}
				} finally {
					dbHelper.close();
				}
			}
		}
		return available;
	}

	public boolean isSmsPaidByGuid(String guid) {
		DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);
		try {
			return dbHelper.isSmsPaidByGuid(guid);
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * Check whether the subscription is active and paid
	 * 
	 * @param subscriptionId
	 *            The subscription ID
	 * 
	 * @return The check result
	 * @throws PurchaseException
	 */
	public boolean isSubscriptionActiveAndPaid(String subscriptionId)
			throws PurchaseException {
		SubscriptionsDbAdapter subscriptionsDbAdapter = new SubscriptionsDbAdapter(
				context);
		return subscriptionsDbAdapter
				.isSubscriptionActiveAndPaid(subscriptionId);
	}

	/**
	 * 
	 * @param base10Amount
	 *            Amount to pay
	 * @param currency
	 *            ISO 4217 currency code, e.g. "USD"
	 * @return result of the PayPal purchase
	 * @throws PurchaseException
	 */
	public String payPalPay(int base10Amount, String currency,
			String optionalProductName, String optionalProductDescription,
			String metaInfo) throws PurchaseException {
		// Connectivity is checked before the currency, so offline calls fail with
		// NO_INTERNET_CONNECTION whatever the currency.
		requireInternetConnection(PaymentMethod.PAYPAL);
		try {
			// if currency invalid, we should get exception
			Currency.getInstance(currency);
		} catch (Exception e) {
			// Any failure from the lookup, including a null or unrecognised code, becomes
			// INVALID_CURRENCY with the cause kept.
			PurchaseException ex = new PurchaseException(
					PurchaseException.ErrorCode.INVALID_CURRENCY,
					"Currency '" + currency + "' is invalid: "
							+ e.toString());
			ex.initCause(e);
			throw ex;
		}
		return payPalManager.purchase(base10Amount, currency,
				metaInfo, optionalProductName, optionalProductDescription);
	}

	public void resetAllConfirmations() {
		TransactionStorageDbAdapter transactionStorageDbAdapter = new TransactionStorageDbAdapter(
				context);
		transactionStorageDbAdapter.resetAllConfirmations();
	}

	@Deprecated
	public String smsPay(String countryPrefix, Integer amount,	String metaInfo) throws PurchaseException {
		return smsPay(countryPrefix, amount, null, metaInfo);
	}

	public String smsPay(String countryPrefix, Integer amount, String guid,	String metaInfo) throws PurchaseException {
		return smsPurchaseManager.smsPay(countryPrefix, amount, guid, metaInfo);
	}

	/**
	 * Creates new subscription purchase without trial period
	 * 
	 * @param subscriptionId
	 *            Any string to identify your subscription purchase.
	 * @param description
	 *            Human-readable subscription description
	 * @param countryPrefix
	 *            A country prefix. ex. ru, us
	 * @param rank
	 *            Subscription rank
	 * @param periodType
	 *            Subscription period type
	 * @param period
	 *            Period count
	 * @throws PurchaseException
	 */
	public void smsSubscribe(String subscriptionId, String description,
			String countryPrefix, Integer rank, SubscriptionPeriodType periodType,
			int period) throws PurchaseException {
		smsSubscribe(subscriptionId, description, countryPrefix, rank, null, 0,
				periodType, period);
	}

	/**
	 * Creates new subscription purchase
	 * 
	 * @param subscriptionId
	 *            Any string to identify your subscription purchase.
	 * @param description
	 *            Human-readable subscription description
	 * @param countryPrefix
	 *            A country prefix. ex. ru, us
	 * @param rank
	 *            Subscription rank
	 * @param trialPeriodType
	 *            Trial period type. null - if trial period does not exists
	 * @param trialPeriod
	 *            Trial period count
	 * @param periodType
	 *            Subscription period type
	 * @param period
	 *            Period count
	 * @throws PurchaseException
	 */
	public void smsSubscribe(String subscriptionId, String description,
			String countryPrefix, Integer rank,
			SubscriptionPeriodType trialPeriodType, int trialPeriod,
			SubscriptionPeriodType periodType, int period)
			throws PurchaseException {
		// Null or empty IDs are rejected first with their own message. The pattern then allows
		// only ASCII letters, digits and '_', so "gold_1" passes and "gold-1" fails.
		if (subscriptionId == null || subscriptionId.length() == 0) {
			throw new PurchaseException(
					PurchaseException.ErrorCode.CONFIGURATION_ERROR,
					"Subscription id cannot be empty");
		}
		if (!subscriptionId.matches("[a-zA-Z0-9_]+")) {
			throw new PurchaseException(
					PurchaseException.ErrorCode.CONFIGURATION_ERROR,
					"Subscription id can contains english letters, digits or '_'");
		}
		SubscriptionsDbAdapter subscriptionsDbAdapter = new SubscriptionsDbAdapter(
				context);
		// The record is stored before any charge, because the charge looks it up by ID.
		subscriptionsDbAdapter.createSubscription(subscriptionId, description,
				trialPeriodType, trialPeriod, periodType, period,
				countryPrefix, rank);
		// Only a zero trial count charges now. With a trial, the trial type is stored but nothing
		// is charged here.
		if (trialPeriod == 0) {
			SmsSubscriptionManager smsSubscriptionManager = new SmsSubscriptionManager(context);
			smsSubscriptionManager.chargeMoney(subscriptionsDbAdapter.findSubscription(subscriptionId));
		}
		// Restarted after the record exists, whether or not money was charged.
		SmsSubscriptionManager.forceRestart(context);
	}
	
	/**
	 * Prefixes the passed String depending on whether a context is set
	 * 
	 * @param s
	 * @return the prefixed string
	 */
	public String ttt2(String s) {
		String a = "aaa";
		String b = "bbb";
		return (context != null) ? (a+s) : (b+s);
	}

	/**
	 * Returns whether success unregistered listeners
	 * 
	 * @param listener
	 *            Listener that must unregistered
	 * @return true if the listener was unregistered from any manager
	 */
	public boolean unregisterListener(PurchaseListener listener) {
		Log.i(TAG,
				"unregisterListener called, your application will be not receive future events for current transaction");
		// Each result goes into its own variable so all four managers are asked. Combining the
		// calls directly with || would stop at the first true.
		boolean smsResult = smsPurchaseManager.unregisterListener(listener);
		boolean inAppResult = inAppBillingManager.unregisterListener(listener);
		// PayPal and Amazon are unregistered through static calls, not through this instance's
		// managers.
		boolean paypalResult = PayPalManager.unregisterListener(listener);
		boolean amazonResult = AmazonManager.unregisterListener(listener);
		return smsResult || inAppResult || paypalResult || amazonResult;
	}
	public String zgetInAppBillingManager2() {
		String a = "aaa";
		String b = "bbb";
		return (context != null) ? a : b;
	}

}
