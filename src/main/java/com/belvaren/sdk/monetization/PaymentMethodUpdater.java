/*
 * Refreshes the stored list of server-enabled payment methods, no more often than the
 * "payment_methods" throttle allows: it builds a query with version, network codes, device id and
 * promotion id, fetches a JSON array of names and rewrites the payment-method table from it.
 */
package com.belvaren.sdk.monetization;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import org.json.JSONArray;
import org.json.JSONException;

public class PaymentMethodUpdater{

	public static final String URL_GET_PAYMENT_METHODS = "/api1/update/get_available_payment_methods?";
	public void updatePaymentMethods(Context context){
		DonateServiceUtils utils = new DonateServiceUtils(context);
		if (!utils.isTimeToRetrieveDataFromServer("payment_methods")) {
			return;
		}

		String fullUrlToUpdateDatabase = utils.getServerHost();
		fullUrlToUpdateDatabase += URL_GET_PAYMENT_METHODS;
		fullUrlToUpdateDatabase += "ver=" + Monetization.MONETIZATION_VERSION;
		fullUrlToUpdateDatabase += "&MNC=" + utils.getMNC();
		fullUrlToUpdateDatabase += "&MCC=" + utils.getMCC();
		fullUrlToUpdateDatabase += "&imei=" + utils.getIMEI();

		// Without a promotion id no request is sent and the throttle is not reset.
		try {
			fullUrlToUpdateDatabase += "&promotion=" + utils.getPromotionId();
		} catch (PurchaseConfigurationException e) {
			Log.w(Monetization.TAG,
					"updatePaymentMethods: unable to get promotion id",
					e);
			return;
		}

		String response = null;
		try {
			response = new HttpAdapter()
					.readHttpContent(fullUrlToUpdateDatabase);
		} catch (PurchaseException e) {
			Log.e(
					Monetization.TAG,
					"updatePaymentMethods, unable to receive http result: "
							+ e.toString());
			return;
		}

		// replace the stored payment methods with the ones from the server
		synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
			DonateDatabaseHelper dbHelper = new DonateDatabaseHelper(context);
			try {
				// Parsing comes before the delete, so an unparseable response leaves the previous
				// payment methods in place.
				JSONArray paymentMethods = new JSONArray(response);
				dbHelper.deleteAllPaymentMethods();
				for (int i = 0; i < paymentMethods.length(); i++) {
					// A non-string element throws ClassCastException, caught below after the table
					// was cleared, leaving only the earlier entries and no retrieval stamp.
					String paymentMethod = (String) paymentMethods.get(i);
					dbHelper.insertPaymentMethod(paymentMethod);
				}
				// Stamped only after every insert succeeds, so any failure makes the next call
				// retry.
				utils.dataWasRetrievedFromServer("payment_methods");
			} catch (JSONException e) {
				Log.e(Monetization.TAG, "UpdateTariffs, updateCurrencies: " + e.toString());
			} catch (Exception e) {
				Log.e(Monetization.TAG, "UpdateTariffs, updateCurrencies: " + e.toString());
			} finally {
				dbHelper.close();
			}
		}

	}

}
