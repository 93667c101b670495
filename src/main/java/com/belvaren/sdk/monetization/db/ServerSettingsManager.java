package com.belvaren.sdk.monetization.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import org.json.JSONObject;

/**
 * Reads and writes name/value rows in server_settings. Every database access holds the monitor of
 * the literal "SMS_TARIFF_DB_UPDATE_MUTEX". String literals are interned, so this is the same lock
 * that TransactionLog takes.
 */
public class ServerSettingsManager {

    public final static String URL_SETTINGS = "/api1/update/get_promotion_settings?";

    Context context;

    public ServerSettingsManager(Context context) {
        this.context = context;
    }

    public Boolean getBooleanSetting(String name, Boolean defaultValue) {
        // The default is used only when no row exists. Matching is case-sensitive: "1" and "true"
        // give true, and any other stored text, including "TRUE", gives false.
        String rowValue = getSetting(name, null);
        if (rowValue != null) {
            return "1".equals(rowValue) || "true".equals(rowValue);
        } else {
            return defaultValue;
        }
    }

    public String getSetting(String name, String defaultValue) {
        synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
            DonateDatabaseHelper db = new DonateDatabaseHelper(context);
            try {
                Cursor cursor = db.getDb().rawQuery("SELECT value FROM server_settings WHERE name=?", new String[]{name});
                try {
                    // insertOrUpdateSettingUnsafe keeps rows unique per name. If duplicates
                    // existed, the first row found would win.
                    if (cursor.getCount() == 0) {
                        return defaultValue;
                    }
                    cursor.moveToFirst();
                    return cursor.getString(cursor.getColumnIndex("value"));
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } finally {
                db.close();
            }

        }
    }

    public void insertOrUpdateSetting(String name, String value) {
        synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
            DonateDatabaseHelper db = new DonateDatabaseHelper(context);
            try {
                insertOrUpdateSettingUnsafe(db, name, value);
            } finally {
                db.close();
            }
        }
    }

    /**
     * The caller must hold the mutex and own db. Deleting first keeps one row per name. value must
     * not be null, because bindString rejects null.
     */
    public void insertOrUpdateSettingUnsafe(DonateDatabaseHelper db, String name, String value) {
        String updateSql = "DELETE FROM server_settings WHERE name=?";
        db.getDb().execSQL(updateSql, new Object[]{name});

        SQLiteStatement statement = db.getDb().compileStatement("INSERT INTO server_settings(name, value) values (?,?)");
        try {
            statement.bindString(1, name);
            statement.bindString(2, value);
            statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    public boolean isLegalOptionEnabled() {
        return getBooleanSetting("legal_option", false);
    }

    /**
     * This stores "1" or "0", while the server update stores "true" or "false". getBooleanSetting
     * reads both forms.
     */
    public void setBooleanSetting(String settingName, boolean value) {
        insertOrUpdateSetting(settingName, value ? "1" : "0");
    }


    public void deleteAllSettings() {
        synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
            DonateDatabaseHelper db = new DonateDatabaseHelper(context);
            try {
                db.deleteAllServerSettings();
            } finally {
                db.close();
            }
        }
    }

    /**
     * The fetch runs outside the lock, so the HTTP call never blocks other database users. The
     * lock is taken only to rewrite the table.
     */
    public void updateSettingsFromServer() {
        DonateServiceUtils serviceUtils = new DonateServiceUtils(context);
        String dataEntryName = "server_setting";
        if (!serviceUtils.isTimeToRetrieveDataFromServer(dataEntryName)) {
            return;
        }

        String url = null;
        try {
            url = serviceUtils.getServerHost() + URL_SETTINGS + "ver=" + Monetization.MONETIZATION_VERSION;
            String promoId = serviceUtils.getPromotionId();
            url += "&promotion=" + promoId;
            String imei = serviceUtils.getIMEI();
            url += "&imei=" + imei;
        } catch (PurchaseConfigurationException e) {
            Log.w("MONETIZATION", "updateSettingsFromServer: unable to get promotion id", e);
            return;
        }

        String result = null;
        try {
            result = serviceUtils.readHttpContent(url);
        } catch (PurchaseException e) {
            Log.e("MONETIZATION", "updateSettingsFromServer, unable to receive http result", e);
            return;
        }

        synchronized ("SMS_TARIFF_DB_UPDATE_MUTEX") {
            DonateDatabaseHelper db = new DonateDatabaseHelper(context);
            try {
                try {
                    final JSONObject jObject = new JSONObject(result);

                    // This runs once the answer parses, before the successful flag is checked. An
                    // unsuccessful answer therefore still leaves no legal_option, and
                    // isLegalOptionEnabled() then returns false. Local flags in the table stay.
                    db.getDb().execSQL("DELETE FROM server_settings WHERE name=?", new Object[]{"legal_option"});

                    // A missing key throws JSONException, and a non-boolean value throws
                    // ClassCastException. Both land in the catch below, after legal_option was
                    // cleared.
                    Boolean successful = (Boolean) jObject.get("successful");
                    if (successful != null && successful) {
                        Boolean legalOption = (Boolean) jObject.get("legal_option");
                        if (legalOption == null) {
                            legalOption = false;
                        }
                        insertOrUpdateSettingUnsafe(db, "legal_option", legalOption ? "true" : "false");

                        // Only a successful answer is reported to serviceUtils as retrieved.
                        serviceUtils.dataWasRetrievedFromServer(dataEntryName);
                    } else {
                        Log.w("MONETIZATION", "invalid answer for url: " + url + ", answer: " + result);
                        TransactionLog.add(context, "invalid answer for url: " + url + ", answer: " + result, true);
                    }

                } catch (Exception jex) {
                    Log.e("MONETIZATION", "ServerSettingsManager, updateSettingsFromServer", jex);
                    // TransactionLog.add takes the same monitor already held here. Java monitors
                    // are reentrant, so this call does not block.
                    TransactionLog.add(context, "ServerSettingsManager, updateSettingsFromServer: " + jex.toString(), true);
                }
            } finally {
                db.close();
            }
        }
    }

}
