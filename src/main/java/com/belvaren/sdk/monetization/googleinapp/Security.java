package com.belvaren.sdk.monetization.googleinapp;

import android.util.Log;

import com.belvaren.sdk.monetization.BillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * Nonces of the billing requests and the check of the purchase data the market sends back.
 */
public class Security {
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final HashSet<Long> knownNonces = new HashSet<Long>();

    public static long generateNonce() {
        long nonce = RANDOM.nextLong();
        synchronized (knownNonces) {
            knownNonces.add(nonce);
        }
        return nonce;
    }

    public static void removeNonce(long nonce) {
        synchronized (knownNonces) {
            knownNonces.remove(nonce);
        }
    }

    public static boolean isNonceKnown(long nonce) {
        synchronized (knownNonces) {
            return knownNonces.contains(nonce);
        }
    }

    /**
     * Returns the orders of the signed data, or null when the data cannot be trusted. The SDK
     * holds no public key of the market, so a signature can't be verified and only the test
     * market of BillingService.testMode is trusted.
     */
    public static JSONArray verifyPurchase(String signedData, String signature) {
        if (signedData == null) {
            Log.e("MONETIZATION", "Security.verifyPurchase: data is null");
            return null;
        }
        if (!BillingService.testMode) {
            Log.w("MONETIZATION", "Security.verifyPurchase: signature not verified, purchase ignored");
            return null;
        }
        try {
            JSONObject jObject = new JSONObject(signedData);
            long nonce = jObject.optLong("nonce");
            if (!isNonceKnown(nonce)) {
                Log.w("MONETIZATION", "Security.verifyPurchase: nonce not found: " + nonce);
                return null;
            }
            removeNonce(nonce);
            return jObject.optJSONArray("orders") != null ? jObject.getJSONArray("orders") : new JSONArray();
        } catch (JSONException e) {
            Log.e("MONETIZATION", "Security.verifyPurchase: " + e);
            return null;
        }
    }
}
