/*
 * Stand-in for the Amazon In-App Purchasing library v1 (com.amazon.inapp.purchasing), which can't
 * be had here. The payments SDK only looks this class up to see that the library is included.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseRequest {
}
