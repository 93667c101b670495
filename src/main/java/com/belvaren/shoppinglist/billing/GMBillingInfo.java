/*
 * Returns fixed product identifiers and metainfo keys for one store setup. The identifiers use the
 * "en" segment, while the metainfo strings are identical to those in SLBillingInfo.
 */
package com.belvaren.shoppinglist.billing;

/**
 * The Product Info.
 */
public class GMBillingInfo implements BillingProductInfo {

    @Override
    public String getListsId() {
        return "shoppinglist.en.lists_templates";
    }

    @Override
    public String getListsMetainfo() {
        return "feature_unlimited_lists";
    }

    @Override
    public String getSyncId() {
        return "shoppinglist.en.sync_share";
    }

    @Override
    public String getSyncMetainfo() {
        return "feature_synchronization";
    }

    @Override
    public String getWidgetId() {
        return "shoppinglist.en.widget";
    }

    @Override
    public String getWidgetMetainfo() {
        return "feature_widget";
    }

    @Override
    public String getFullId() {
        return "shoppinglist.en.full";
    }

    @Override
    public String getFullMetainfo() {
        return "feature_full";
    }

    @Override
    public String getFullPromoId() {
        // Of these identifiers, only the full promo one has the extra v2 segment.
        return "shoppinglist.en.v2.full_promo";
    }

    @Override
    public String getFullPromoMetainfo() {
        return "feature_full_promo";
    }
    
}
