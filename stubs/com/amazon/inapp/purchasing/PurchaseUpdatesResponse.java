/*
 * Stand-in for the Amazon In-App Purchasing library v1 (com.amazon.inapp.purchasing), which can't
 * be had here. Only the members the payments SDK uses. The Amazon Appstore is not there: a
 * purchase request ends FAILED, nothing is bought. The library alone makes these objects; the stand-in
 * never does.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public abstract class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL,
        FAILED
    }

    public abstract String getRequestId();
    public abstract String getUserId();
    public abstract PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus();
    public abstract Set<Receipt> getReceipts();
    public abstract Set<String> getRevokedSkus();
    public abstract Offset getOffset();
    public abstract boolean isMore();
}
