/*
 * Stand-in for the Amazon In-App Purchasing library v1 (com.amazon.inapp.purchasing), which can't
 * be had here. Only the members the payments SDK uses. The Amazon Appstore is not there: a
 * purchase request ends FAILED, nothing is bought. The library alone makes these objects; the stand-in
 * never does.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public abstract class ItemDataResponse {
    public enum ItemDataRequestStatus {
        SUCCESSFUL,
        SUCCESSFUL_WITH_UNAVAILABLE_SKUS
    }

    public abstract String getRequestId();
    public abstract ItemDataRequestStatus getItemDataRequestStatus();
    public abstract Set<String> getUnavailableSkus();
    public abstract Map<String, Item> getItemData();
}
