package com.belvaren.sdk.monetization.db;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.base64.Base64;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores log lines in transactions.db and sends them to the server in batches. All database work
 * here locks the interned literal "SMS_TARIFF_DB_UPDATE_MUTEX", which ServerSettingsManager also
 * uses.
 */
public class TransactionLog {

    private DonateServiceUtils serviceUtils;
    private Context context;

    public TransactionLog(Context context) {
        this.context = context;
        serviceUtils = new DonateServiceUtils(context);
    }

    /**
     * Returns true only when the server answers with JSON whose "result" equals "ok" in any letter
     * case. A null text, a failed request or an unparseable answer gives false.
     */
    private boolean postLogToServer(String logText) {
        if (logText == null) {
            return false;
        }

        String host = serviceUtils.getServerHost(false);
        String url = host + "/transaction/clientlogs?";

        String imei = serviceUtils.getIMEI();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("imei", imei));
        String accounts = serviceUtils.getAccountNamesAsString("");
        params.add(new BasicNameValuePair("accounts", accounts));

        params.add(new BasicNameValuePair("log", logText));

        // Without a promotion id the log is still posted, just without that parameter.
        try {
            String promotion = serviceUtils.getPromotionId();
            params.add(new BasicNameValuePair("promotion", promotion));
        } catch (PurchaseConfigurationException ex) {
            Log.e("MONETIZATION", "TransactionLog.httpRequestForSendLog: " + ex.toString());
        }

        params.add(new BasicNameValuePair("vers", "20"));

        String responseText = null;
        try {
            responseText = serviceUtils.readPostHttpContent(url, params);
        } catch (PurchaseException ex) {
            Log.i("MONETIZATION", "TransactionLog.httpRequestForSendLog: " + ex.getMessage());
            return false;
        }
        if (responseText == null) {
            return false;
        }

        //разбираем ответ
        String result = "";
        try {
            JSONObject jObject = new JSONObject(responseText);
            result = jObject.getString("result");
        } catch (JSONException ex) {
            Log.e("MONETIZATION", "TransactionLog: httpRequestForSendLog get JSON object error: " + ex.toString());
        } catch (Exception ex) {
            Log.e("MONETIZATION", "TransactionLog: httpRequestForSendLog get JSON object error: " + ex.toString());
        }

        if (result.toLowerCase().equals("ok")) {
            return true;
        } else {
            Log.i("MONETIZATION", "TransactionLog httpRequestForSendLog received answer: " + result.toLowerCase());
            return false;
        }
    }

    /**
     * Can be called while the mutex is already held, since Java monitors are reentrant. A null
     * paymentMethod is stored as "undefined".
     */
    public static void add(Context context, PaymentMethod paymentMethod, String guid, String message, boolean isError) {
        Log.i("MONETIZATION", "Transaction log called with message: " + message);

        synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
            TransactionDatabaseHelper db = new TransactionDatabaseHelper(context);

            try {
                String pm = "undefined";
                if(paymentMethod != null)
                    pm = paymentMethod.toString();

                db.insertLog(pm, guid, message, isError);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Better to use {@link PaymentMethod} instead of string constants.
     */
    @Deprecated
    public static void add(Context context, String paymentMethod, String guid, String message, boolean isError) {
        Log.i("MONETIZATION", "Transaction log called with message: " + message);

        synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
            TransactionDatabaseHelper db = new TransactionDatabaseHelper(context);

            try {
                db.insertLog(paymentMethod, guid, message, isError);
            } finally {
                db.close();
            }
        }
    }

    public static void add(Context context, String message, boolean isError) {
        if(isError) {
            Log.e("MONETIZATION", "Transaction log called with message: " + message);
        } else {
            Log.i("MONETIZATION", "Transaction log called with message: " + message);
        }

        synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
            TransactionDatabaseHelper db = new TransactionDatabaseHelper(context);

            try {
                // Logs without a payment method are tagged "no", and the null guid is stored as an
                // empty string.
                db.insertLog("no", null, message, isError);
            } finally {
                db.close();
            }
        }
    }

    public void add(String paymentMethod, String guid, String message, boolean isError) {
        TransactionLog.add(context, paymentMethod, guid, message, isError);
    }

    /**
     * Sends all stored rows in one batch and deletes them only after the server answers "ok". On
     * any failure the rows stay and are sent again next time.
     */
    public void sendLogsToServer() {
        String compressedLogs = null;
        HashMap<Long, String> logsList = new HashMap<Long, String>();

        synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
            TransactionDatabaseHelper db = new TransactionDatabaseHelper(context);
            try {
                logsList = db.getUnreceivedLogs();
                if (logsList.size() == 0) {
                    return;
                }

                // подготовка к сжатию
                StringBuffer sb = new StringBuffer();
                // Iteration follows HashMap order, so lines are not in id order. Each row becomes
                // one line.
                for (Long idLog : logsList.keySet()) {
                    sb.append(logsList.get(idLog)).append("\n");
                }

                try {
                    byte[] strBytes = EncodingUtils.getBytes(sb.toString(), "UTF-8");
                    //сжимаем
                    ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                    GZIPOutputStream gZIPOS = new GZIPOutputStream(byteArrayOS);
                    gZIPOS.write(strBytes);
                    // finish() writes the gzip trailer before the bytes are taken. Reading the
                    // bytes earlier would give a truncated stream.
                    gZIPOS.finish();
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
                    // the data afterwards.
                    byteArrayOS.close();
                    byte[] compressedByteArray = byteArrayOS.toByteArray();
                    gZIPOS.close();

                    compressedLogs = new String(Base64.encode(compressedByteArray));

                } catch (IOException ex) {
                    Log.e("MONETIZATION", "TransactionLog sendLogsToServer(): " + ex.toString());
                }

                if (compressedLogs == null) {
                    return;
                }

            } finally {
                db.close();
            }
        }

        // The network call runs outside the lock, so logging from other threads is not blocked
        // while it waits.
        boolean result = false;
        if (compressedLogs != null)
            result = postLogToServer(compressedLogs);


        synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
            if (result) {
                TransactionDatabaseHelper db = new TransactionDatabaseHelper(context);
                try {
                    // Only ids from the earlier snapshot are deleted, so rows added during the
                    // upload stay for the next send.
                    for (Long idLog : logsList.keySet()) {
                        db.deleteLog(idLog);
                    }
                } finally {
                    db.close();
                }
            }
        }
    }
}
