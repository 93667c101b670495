/*
 * Fills the local transaction table from the server's transaction list. It builds a request URL
 * from the server host, account, IMEI and promotion id, and reads the JSON reply. For each listed
 * transaction it either inserts a new row through TransactionStorageDbAdapter or raises the
 * existing row's server flags. Completion is recorded in a static flag, which blocks repeats for
 * the rest of the process, and in a persistent setting, which blocks them in later runs. Every
 * early return or failure leaves both unset, so a later call tries again.
 */
package com.belvaren.sdk.monetization.transactionstorage;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.HttpAdapter;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.db.ServerSettingsManager;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionStorageManager   {
    final String transactionsPath = "/api1/transaction_list/get_transactions?";
    public static final String TRANSACTION_LIST_GOT_FROM_THE_SERVER_PARAMETER_NAME = "transaction_list_got_from_the_server";
    private final Context context;

    /**
     * Static, so it lasts for the process and is shared by all manager instances.
     */
    private static boolean sessionRestored = false;

    public TransactionStorageManager(Context applicationContext)   {
        this.context = applicationContext;
    }

    public void restoreTransactionsFromServer() {
        if (sessionRestored) {
            Log.d("MONETIZATION", "restoreTransactionsFromServer: already all transactions are restored in this session");
            return;
        }

        ServerSettingsManager manager = new ServerSettingsManager(context);
        if(manager.getBooleanSetting(TRANSACTION_LIST_GOT_FROM_THE_SERVER_PARAMETER_NAME, false)) {
            Log.d("MONETIZATION", "restoreTransactionsFromServer: already all transactions are restored");
            return;
        }

        DonateServiceUtils util = new DonateServiceUtils(context);
        String urlTemplate = util.getServerHost() + transactionsPath;
        String account = util.getPrimaryAccountName(null);
        // Parameters start with "&" right after the "?" in transactionsPath; account and IMEI are
        // added only when non-blank, while the promotion id is always added.
        if (account != null && !account.trim().isEmpty()) urlTemplate = urlTemplate + "&account=" + URLEncoder.encode(account);
        String imei = util.getIMEI();
        if (imei != null && !imei.trim().isEmpty()) urlTemplate += "&imei=" + imei;
        String url;
        try {
            url = urlTemplate + "&promotion=" + util.getPromotionId();
        } catch (PurchaseConfigurationException e) {
            Log.w("MONETIZATION", "updatePaymentMethods: unable to get promotion id", e);
            return;
        }


        Log.d("MONETIZATION", "restoreTransactionsFromServer: url: " + url);

        HttpAdapter adapter = new HttpAdapter();
        int i = 0, length = 0;
        try {
            String url_response = adapter.readHttpContent(url);
            if (url_response == null)
                return;

            JSONObject jsonObject = new JSONObject(url_response);
            Object error = jsonObject.get("error");

            // Only an integer error value of 0 counts as success. A missing error key makes get
            // throw, which the catch below handles, and any other value returns without marking
            // completion.
            if (!Integer.valueOf(0).equals(error)) {
                return;
            }
            JSONArray transactions = jsonObject.getJSONArray("transactions");
            length = transactions.length();
            if (transactions.length() > 0) {
                for (i = 0; i < transactions.length(); i++) {
                    JSONObject transactionJson = transactions.getJSONObject(i);
                    String transactionId = transactionJson.getString("transaction_id");
                    int paymentMethod = transactionJson.getInt("payment_method");
                    // The server code is treated as one-based, so 1 maps to
                    // PaymentMethod.values()[0]; a code outside the enum's range throws and ends
                    // the loop.
                    PaymentMethod paymentMethodEnumVal = PaymentMethod.values()[paymentMethod - 1];
                    String metaInfo = transactionJson.getString("meta_info");
                    String productName = transactionJson.getString("product_name");
                    String eventDate = transactionJson.getString("event_date");
                    boolean applicationServerInformed = transactionJson.getBoolean("app_server_informed");
                    // Server transactions are stored as charged and known to the monetization
                    // server, but with both app-informed flags false so getTransactions still
                    // hands them to the app.
                    boolean androidApplicationInformedAboutMoneyCharged = false;
                    boolean androidApplicationInformedAboutConfirmation = false;
                    boolean monetizationServerInformed = true;
                    boolean isMoneyCharged = true;
                    TransactionStorageDbAdapter adapter1 = new TransactionStorageDbAdapter(context);
                    // Looking up by transaction id first keeps a retried restore from inserting a
                    // second row for a transaction it already added.
                    TransactionRecordInfo rec = adapter1.findByTransactionId(transactionId);
                    if (rec == null) {
                        // event_date is parsed as "yyyy-MM-dd HH:mm:ss" in the default time zone;
                        // text in any other form throws ParseException and ends the loop.
                        adapter1.addTransactionRecord(paymentMethodEnumVal, transactionId,
                                productName, metaInfo, isMoneyCharged, monetizationServerInformed, applicationServerInformed,
                                androidApplicationInformedAboutMoneyCharged, androidApplicationInformedAboutConfirmation
                                , new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eventDate)
                        );
                        Log.d("MONETIZATION", "insert transaction from server with id " + transactionId);
                    } else {
                        // For a known row only flags are raised; application_server_informed is
                        // set when the server reports it and is never cleared here.
                        long transactionRecordId = rec.getId();
                        adapter1.monetizationServerInformed(transactionRecordId);
                        if (applicationServerInformed)
                            adapter1.applicationServerInformed(transactionRecordId);
                        Log.d("MONETIZATION", "updated transaction from server with id " + transactionId);
                    }
                }
            }
            // Reached only after every entry has been handled, including when the list is empty.
            sessionRestored = true;
            manager.setBooleanSetting(TRANSACTION_LIST_GOT_FROM_THE_SERVER_PARAMETER_NAME, true);
        } catch (Exception ex) {
            // i and length show how far the loop got. Rows written before the failure stay in the
            // table, and because no flag was set, the next call walks the whole list again.
            Monetization.errorLog(context,"restoreTransactionsFromServer exception: " + ex.toString() + " for i=" + i + " of " + length,ex);
        }
    }
}
