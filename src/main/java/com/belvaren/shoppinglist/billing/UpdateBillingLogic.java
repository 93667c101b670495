/*
 * Applies a shorter trial schedule for updated users. A feature that is not available is in trial
 * on days 0–3, in warning on days 4–7 and locked from day 8; an available feature reports
 * FEATURE_AVAILABLE. It reads the same "trial" file as NewBillingLogic, so both measure from one
 * start time.
 */
package com.belvaren.shoppinglist.billing;

import android.content.Context;

import com.belvaren.android.shoplist.settings.Settings;

/**
 * The Billing Logic for updated Users.
 */
public class UpdateBillingLogic extends FeatureBillingLogic {

    private BillingTimer timer;
    
    public UpdateBillingLogic(Context context) {
        super(context);
        timer = new BillingTimer(context, "trial");
    }
    
    @Override
    public int getFeatureStatus(String feature) {
        // This initial value is always replaced by one of the branches below.
        int status = FeatureBillingLogic.FEATURE_TRIAL;
        if (!Settings.isFeatureAvailable(mContext, feature)) {
            int days = timer.getPassedDays();
            if (days >= 0 && days < 4) status = FeatureBillingLogic.FEATURE_TRIAL; else
            if (days >= 4 && days < 8) status = FeatureBillingLogic.FEATURE_WARNING; else
                status = FeatureBillingLogic.FEATURE_LOCKED;
        } else {
            status = FeatureBillingLogic.FEATURE_AVAILABLE;
        }
        return status;
    }

    @Override
    public boolean isUpdate() {
        return true;
    }

    @Override
    public int getDaysToLock() {
        // Day 4 gives 3 days to lock, day 7 gives 0, and later days stay at 0.
        return Math.max(0, 7 - timer.getPassedDays());
    }
    
}
