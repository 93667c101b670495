/*
 * Defines how to decide whether a paid feature may be used: callers can read a feature's status
 * code, or call checkPaidFeature to get either permission or a selling prompt.
 */
package com.belvaren.shoppinglist.billing;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * The Billing Logic.
 */
public interface BillingLogic {
    
    /**
     * These are the status codes returned by getFeatureStatus; FeatureBillingLogic allows any code
     * other than locked or warning.
     */
    public static final int FEATURE_AVAILABLE = 0;
    public static final int FEATURE_LOCKED = 1;
    public static final int FEATURE_WARNING = 2;
    public static final int FEATURE_TRIAL = 4;
    
    public static interface BillingCallback {
        void onApproved(long id);
    }
    
    boolean isUpdate();
    int getFeatureStatus(String feature);
    boolean checkPaidFeature(Fragment fragment, String feature, long id);
    boolean checkPaidFeature(FragmentManager fragmentManager, String feature, long id);
    BillingProductInfo getBillingInfo();
}
