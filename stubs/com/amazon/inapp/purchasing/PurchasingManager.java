/*
 * Stand-in for the Amazon In-App Purchasing library v1 (com.amazon.inapp.purchasing), which can't
 * be had here. Only the members the payments SDK uses. The Amazon Appstore is not there: a
 * purchase request ends FAILED, nothing is bought.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager {
    private static BasePurchasingObserver observer;

    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = UUID.randomUUID().toString();
        final BasePurchasingObserver o = observer;
        if (o != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    o.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED));
                }
            });
        }
        return requestId;
    }

    public static String initiateGetUserIdRequest() {
        return UUID.randomUUID().toString();
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        return UUID.randomUUID().toString();
    }
}
