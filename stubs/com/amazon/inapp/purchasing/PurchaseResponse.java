/*
 * Stand-in for the Amazon In-App Purchasing library v1 (com.amazon.inapp.purchasing), which can't
 * be had here. Only the members the payments SDK uses. The Amazon Appstore is not there: a
 * purchase request ends FAILED, nothing is bought.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {
    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        ALREADY_ENTITLED,
        INVALID_SKU,
        FAILED
    }

    private final String requestId;
    private final PurchaseRequestStatus status;

    /**
     * No user and no receipt: the Appstore is not there.
     */
    PurchaseResponse(String requestId, PurchaseRequestStatus status) {
        this.requestId = requestId;
        this.status = status;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return "";
    }

    public Receipt getReceipt() {
        return null;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }
}
