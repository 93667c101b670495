/*
 * Declares paired product identifiers and metainfo strings for five purchasable items: lists,
 * sync, widget, full and full promo.
 */
package com.belvaren.shoppinglist.billing;

/**
 * The Product Info.
 */
public interface BillingProductInfo {
    String getListsId();
    String getListsMetainfo();
    String getSyncId();
    String getSyncMetainfo();
    String getWidgetId();
    String getWidgetMetainfo();
    String getFullId();
    String getFullMetainfo();
    String getFullPromoId();
    String getFullPromoMetainfo();
}
