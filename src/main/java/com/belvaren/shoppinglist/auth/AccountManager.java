/*
 * Keeps the signed-in account and the sync switch in one private preferences file, and starts or
 * stops the sync service based on them. A user counts as authenticated only when a non-empty token
 * is stored. createAccount writes the user name and token, and logout removes the token and then
 * stops the service. Sync is on for the account only when the stored flag (true by default) and
 * authentication both hold, and startSyncServiceIfEnabled checks exactly that before starting the
 * service.
 */
package com.belvaren.shoppinglist.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belvaren.android.shoplist.auth.SyncAdapterService;
import com.belvaren.android.utils.Utils;

public class AccountManager {

    private static final String TOKEN = "token";
    private static final String SYNC_ENABLED = "syncEnabled";
    private static final String USERNAME = "userName";

    /**
     * Name of the SharedPreferences file that holds all three keys above.
     */
    private static final String propertyFile = "com.belvaren.shoppinglist.account";

    public static boolean isUserAuthenticated(Context context) {
        return !TextUtils.isEmpty(getToken(context));
    }

    public static boolean isSyncEnabled(Context context) {
        // An unset flag reads as true, so sync starts out switched on until setSyncEnabled stores
        // false.
        return Utils.PreferencesUtils.getBooleanProperty(propertyFile, context, SYNC_ENABLED, true);
    }

    public static boolean isAccountSyncEnabled(Context context) {
        return isSyncEnabled(context) && isUserAuthenticated(context);
    }

    public static void setSyncEnabled(Context context, boolean enabled) {
        Utils.PreferencesUtils.setBooleanProperty(propertyFile, context, SYNC_ENABLED, enabled);
    }

    public static String getUserName(Context context) {
        return Utils.PreferencesUtils.getStringProperty(propertyFile, context, USERNAME);
    }

    public static String getToken(Context context) {
        return Utils.PreferencesUtils.getStringProperty(propertyFile, context, TOKEN);
    }

    public static void logout(Context context) {
        Utils.PreferencesUtils.setProperties(propertyFile, context, new Utils.PreferencesUtils.PreferencesCallback() {
            @Override
            public void save(SharedPreferences.Editor editor) {
                // Only the token key is removed here, so the stored user name stays in the file.
                editor.remove(TOKEN);
            }

            @Override
            public void load(SharedPreferences pref) {

            }
        });
        // The service is stopped after the token removal is handed to the preferences helper.
        controlSyncService(context, false);
    }

    public static void createAccount(Context context, String account, String token) {
        SharedPreferences pref = context.getSharedPreferences(propertyFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(USERNAME, account);
        editor.putString(TOKEN, token);
        // commit writes synchronously, so getToken sees the new token as soon as this returns; no
        // sync service is started here.
        editor.commit();
    }

    public static void startSyncServiceIfEnabled(Context context) {
        if (isAccountSyncEnabled(context)) {
            controlSyncService(context, true);
        }
    }

    public static void startSyncService(Context context) {
        // Unlike startSyncServiceIfEnabled, this starts the service without checking the sync flag
        // or the token.
        controlSyncService(context, true);
    }

    public static void controlSyncService(Context context, boolean start) {
        // The explicit intent names the service class; stopService on a service that is not
        // running has no effect.
        Intent intent = new Intent(context, SyncAdapterService.class);
        if (start) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }
}
