/*
 * Stand-in for the Amazon In-App Purchasing library v1 (com.amazon.inapp.purchasing), which can't
 * be had here. Only the members the payments SDK uses. The Amazon Appstore is not there: a
 * purchase request ends FAILED, nothing is bought.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
