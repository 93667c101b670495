/*
 * Runs a one-time startup check of the monetization setup and keeps the results in static flags
 * that other classes read. selfDiagnostic looks for an Amazon purchasing class through the given
 * class loader. It also checks that the host app holds the Wi-Fi state permission. It logs each
 * problem to TransactionLog and writes a summary line to the Android log. Code that reads
 * isAmazonLibraryIncluded before selfDiagnostic runs gets the default true.
 */
package com.belvaren.sdk.monetization;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belvaren.sdk.monetization.db.TransactionLog;

public class SelfDiagnostician {
    /**
     * Set at the end of selfDiagnostic whether the checks passed or failed, so every later call
     * does nothing for the life of the process.
     */
    static boolean selfDiagnosticCalled = false;
    /**
     * Starts true and is only ever cleared here, so once a check fails the flag stays false.
     */
    static boolean amazonLibraryIncluded = true;

    /**
     * Passing false loads the class without initializing it. Any Exception thrown during lookup
     * counts as the library being absent.
     */
    private static boolean checkAmazonLibrary(Context context, ClassLoader classLoader) {
        try {
            Class.forName("com.amazon.inapp.purchasing.PurchaseRequest", false, classLoader);
        } catch (Exception e) {
            TransactionLog.add(context, "Configuration error: AMAZON library is not included (reason: class com.amazon.inapp.purchasing.PurchaseRequest is not found)", true);
            amazonLibraryIncluded = false;
        }
        return amazonLibraryIncluded;
    }

    public static boolean isAmazonLibraryIncluded() {
        return amazonLibraryIncluded;
    }

    public static boolean isSelfDiagnosticCalled() {
        return selfDiagnosticCalled;
    }

    public static void selfDiagnostic(Context context, ClassLoader classLoader) {
        if (!selfDiagnosticCalled) {
            Log.i("MONETIZATION", "Self diagnostic started");

            boolean ok;

            // Both checks always run, even when the first one fails, so every configuration error
            // is logged in one pass.
            ok = checkAmazonLibrary(context, classLoader);

            // true if we manage to check permissions
            boolean paypalSelfCheckSuccess = true;

            if (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                TransactionLog.add(context, "Configuration error: PayPal library required android.permission.ACCESS_WIFI_STATE permission for devices without cell module", true);
                paypalSelfCheckSuccess = false;
            }

            // ok ends up false if either the Amazon check or the permission check failed.
            ok = paypalSelfCheckSuccess && ok;

            if (ok) {
                Log.i("MONETIZATION", "Self diagnostic finished successful");
            } else {
                Log.e("MONETIZATION", "Self diagnostic finished with failure");
            }

            selfDiagnosticCalled = true;
        }
    }
}
