package com.belvaren.sdk.monetization.db;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.HttpAdapter;
import com.belvaren.sdk.monetization.IDonatePurchasing;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Functions, which get data from the server
 * about SMS tariffs and currencies and store them
 * into the internal SQLite database
 * 
 */
public class UpdateTariffs implements IDonatePurchasing{
	//Context of the application
	private Context context;
	//Class with the service functions
	private DonateServiceUtils donateServiceUtils;  
	// value of the promotion Id or empty string if not set 
	private String promotionId = "";
	
	/**
	 * constructor 
	 */
	public UpdateTariffs (Context context){
		// If the promotion id lookup fails, promotionId stays "" and the tariff request sends an
		// empty promotion parameter.
		this.context = context;
		this.donateServiceUtils = new DonateServiceUtils(context);
		try {
			promotionId = donateServiceUtils.getPromotionId();
		} catch (PurchaseConfigurationException e) {
			Log.e("MONETIZATION", "UpdateTariffs: unable to initialize PROMOTION_ID: " + e);
		} 
	}
	
	/**
	 * Save list of sms tariffs into database
	 * @param database instance of database for saving tariff data
	 * @param tariffs list of tariffs
	 * @throws JSONException
	 */
	private void saveTariffs(DonateDatabaseHelper database, JSONArray tariffs) throws JSONException
	{
		//deleting data about current (old) tariffs
		synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
			//old tariffs are replaced only if the new list is not empty
			if (tariffs.length() > 0) {
				database.deleteAllTariffs();
				// The update date is stored per MNC/MCC pair, and isTimeForUpdate reads it back
				// with the same pair.
				database.insertTariffUpdateDate(donateServiceUtils.getMNC(), donateServiceUtils.getMCC());
			}
			
			for (int i = 0; i < tariffs.length(); i++) {
				//each tariff is the object with fields: prefix, amount, currency, service_number
				JSONObject tariff = tariffs.getJSONObject(i);
				// getString and getInt throw JSONException when a field is missing. Rows inserted
				// before that record stay after the old ones were deleted, and the caller only
				// logs the error.
				database.insertTariffs(tariff.getString("prefix"), tariff.getInt("amount"), tariff.getString("currency"), tariff.getString("service_number"));
			}
		}
	}
	
   
    /**
     * Save list of super tariffs into database
     * @param database instance of database for saving tariff data
     * @param superTariffs list of tariffs
     */
    private void saveSuperTariffs(DonateDatabaseHelper database, JSONArray superTariffs) { 
        // String literals are interned, so every block locking "SMS_TARIFF_DB_UPDATE_MUTEX" shares
        // one monitor. The callers already hold it, and the same thread re-entering it does not
        // block. Unlike saveTariffs, old rows are deleted even when the array is empty.
        synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
            
            //clean old data
            database.deleteAllSuperTariffs();
            
            //parse json and store records into the SQLite database
            try {
                // A bad record stops the loop. Earlier rows stay, later ones are skipped, and the
                // exception is only logged.
                for (int i = 0; i < superTariffs.length(); i++) {
                    // contains tariff info plus 'google' data  
                    JSONObject superTariff = superTariffs.getJSONObject(i);
                    
                    // contains 'google' data
                    JSONObject googleData = superTariff.getJSONObject("google");   
                    
                    // stored values
                    ContentValues values = new ContentValues();
                    values.put("tariff_id", superTariff.getString("tariff_id"));
                    values.put("title", superTariff.getString("title"));
                    values.put("google_enabled", googleData.getBoolean("enabled"));
                    values.put("google_price", googleData.getInt("price"));
                    values.put("google_currency", googleData.getString("currency"));
                    values.put("google_product_id", googleData.getString("google_product_id"));   
                    // The SMS, PayPal and Amazon flags are always stored as false; only the Google
                    // fields come from the server.
                    values.put("sms_enabled", false);
                    values.put("paypal_enabled", false);
                    values.put("amazon_enabled", false);
                    
                    database.insertData("super_tariffs", values);
                }
            } catch (Exception e) {
                Monetization.errorLog(context, "insertSuperTariffsInDatabase error: " + e.toString(), e);
            }
        } 
    }  
	
	/**
	 * First and main update procedures. It should be called to get the current sms-tariffs and currencies
	 */
	public void doUpdateTariffs() {
		// The network is contacted only when the stored update date for the current MNC/MCC allows
		// it.
		if (isTimeForUpdate())
			forceToUpdateTariffs();
	}
	
	/**
	 * Updating tariffs and currencies from the server
	 */
	public void forceToUpdateTariffs() {
		//getting information about currencies from server and store them in database
		String url = donateServiceUtils.getServerHost() + "/api1/update/get_currencies?";
		url += "MNC=" + donateServiceUtils.getMNC();
		url += "&MCC=" + donateServiceUtils.getMCC();
		url += "&imei=" + donateServiceUtils.getIMEI();
		String currencies = "";
		// currencies stays "" on a failed request, and this flag keeps it from being parsed.
		boolean currenciesReceived = false;
		try {
			currencies = new HttpAdapter().readHttpContent(url);
			currenciesReceived = true;
		} catch (PurchaseException e1) {
			Log.e("MONETIZATION", "UpdateTariffs, unable to receive http result: " + e1.toString());
		}
		
		if (currenciesReceived) {
			// This shares the monitor with saveTariffs and updateSuperTariffs, so currency and
			// tariff writes never interleave.
			synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
				//getting a current instance of the database helper
				DonateDatabaseHelper database = new DonateDatabaseHelper(context);
				try {
					// A reply that is not a JSON array throws before anything is deleted, so the
					// stored currencies survive.
					JSONArray currencyList = new JSONArray(currencies);
					// adding information for each currency into database
					
					//old currencies are replaced only if the new list is not empty
					if (currencyList.length() > 0) {
						database.deleteAllCurrencies();
						// Currency and tariff updates write the same update date, so either one
						// restarts the interval.
						database.insertTariffUpdateDate(donateServiceUtils.getMNC(), donateServiceUtils.getMCC());
					}
						
						for (int i = 0; i < currencyList.length(); i++) {
							// each currency is the object with fields: source_currency, source_value,
							// destination_currency, destination_value 
							JSONObject currency = currencyList.getJSONObject(i);							
							
							database.insertCurrency(currency.getString("source_currency"), currency.getDouble("source_value"), currency.getString("destination_currency"), currency.getDouble("destination_value"));
						}
				} catch (JSONException e) {
					Log.e("MONETIZATION", "UpdateTariffs, updateCurrencies: " + e.toString());
				} catch (Exception e) {
					Log.e("MONETIZATION", "UpdateTariffs, updateCurrencies: " + e.toString());
				}finally {
					database.close();
				}
			}
		}
		
		//getting a current instance of the database helper
		DonateDatabaseHelper database = new DonateDatabaseHelper(context);

		// The currency update above runs even without a SIM; only the tariff part below is
		// skipped. The finally block closes the helper on every return.
		try {
			/*checking whether mnc and mcc are valid in order to avoid future loading of sms
            tariffs with invalid  SMS_SERVICE_NUMBER*/ 
			String mnc = donateServiceUtils.getMNC();
			String mcc = donateServiceUtils.getMCC();
			// Only the exact value "0" for either code skips the tariff request.
			if ("0".equals(mnc) || "0".equals(mcc)) {
				Log.i("MONETIZATION", "Sms tariffs will not be updated because either mnc or mcc is empty. Your device does not have sim card. SMS billing is not available.");
				return;
			}
			
			// updating tariffs from the server			
			url = donateServiceUtils.getServerHost() + "/api1/update/get_tariffs?";
			url += "ver=" + Monetization.MONETIZATION_VERSION;
			url += "&MNC=" + mnc;
			url += "&MCC=" + mcc;
			url += "&imei=" + donateServiceUtils.getIMEI();
			// This value is read once in the constructor and is "" when that lookup failed.
			url += "&promotion=" + promotionId;

			String tariffs = "";
			try {
				tariffs = new HttpAdapter().readHttpContent(url);
			} catch (PurchaseException e) {
				Log.e("MONETIZATION", "UpdateTariffs, updateTariffs, http error: " + e.toString());
				// Returning here still runs the finally block that closes the database.
				return;
			}

			try {
				JSONObject jsonObj = new JSONObject(tariffs);
				// Only the literal "false" counts as failure. A missing "successful" key throws
				// JSONException, which is logged below. The tariff list is the string under
				// "currencies", parsed a second time.
				if (!jsonObj.getString("successful").equals("false")) {
					// adding information for each tariff into database
					saveTariffs(database, new JSONArray(jsonObj.getString("currencies")));
				}
				else {
					Log.e("MONETIZATION", "UpdateTariffs, json processing error: " + jsonObj.getString("description"));
				}
			}
			catch (JSONException e) {
				Log.e("MONETIZATION", "UpdateTariffs, updateTariffs: " + e.toString(), e);
			}catch (Exception e) {
				Log.e("MONETIZATION", "UpdateTariffs, updateTariffs: " + e.toString(), e);
			}
		}
		finally {
			//close the connection with the database
			database.close();
		}
	}
	
	/**
	 * Checking whether currency information should be updated
	 * @return true, if currency information should be updated, else return false
	 */
	public boolean isTimeForUpdate() {
		//getting a current instance of the database helper
		DonateDatabaseHelper database = new DonateDatabaseHelper(context);
		try {
			return database.isDateForUpdate(12, donateServiceUtils.getMNC(), donateServiceUtils.getMCC());
		} finally {
			//close the connection with the database
			database.close();			
		}
	}
	
	/**
	 * Updates list of super tariffs
	 * If necessary, the received data is stored to the super_tariffs table
	 */
	public void updateSuperTariffs() {        
	    // This local instance shadows the field, and the promotion id is read afresh instead of
	    // reusing promotionId.
	    DonateServiceUtils donateServiceUtils = new DonateServiceUtils(context);
	    if (!donateServiceUtils.isTimeToRetrieveDataFromServer("super_tariffs")) {
            return;
        } 
	    //getting information about super tariffs from server and store them in database
        String url = donateServiceUtils.getServerHost() + "/api1/super_tariff/get_super_tariffs?";
        url += "MNC=" + donateServiceUtils.getMNC();
        url += "&MCC=" + donateServiceUtils.getMCC();
        url += "&imei=" + donateServiceUtils.getIMEI();
        try {
            // If the lookup fails, the promotion parameter is left out of the URL entirely.
            url += "&promotion=" + donateServiceUtils.getPromotionId();
        } catch (PurchaseConfigurationException e1) {
            Monetization.errorLog(context, "updateSuperTariffs: unable to initialize PROMOTION_ID: " + e1);
        }  
        String superTariffs = "";
        try {
            superTariffs = new HttpAdapter().readHttpContent(url);
        } catch (PurchaseException e1) {
            Monetization.errorLog(context, "updateSuperTariffs, unable to receive http result: " + e1.toString());
            // Returning before dataWasRetrievedFromServer leaves the retrieval time unchanged, so
            // the next call tries again.
            return;
        } 
        synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
            //getting a current instance of the database helper
            DonateDatabaseHelper database = new DonateDatabaseHelper(context);
            try {
                JSONArray superTariffList = new JSONArray(superTariffs);
                // adding information for each super tariff into database
                saveSuperTariffs(database, superTariffList); 
                // saveSuperTariffs logs its own errors, so a bad record still marks the data as
                // retrieved. Only an unparsable outer array skips this line.
                donateServiceUtils.dataWasRetrievedFromServer("super_tariffs");  
            } catch (JSONException e) {
                Monetization.errorLog(context, "UpdateTariffs, updateSuperTariffs: " + e.toString(), e);
            } catch (Exception e) {
                Monetization.errorLog(context, "UpdateTariffs, updateSuperTariffs: " + e.toString(), e);
            } finally {
                database.close();
            }               
        }
    }
}
