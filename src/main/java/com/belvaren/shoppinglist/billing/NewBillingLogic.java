/*
 * Applies the trial schedule for new users, based on the shared "trial" timer. A feature that is
 * not yet available is in trial on days 0–7, in warning on days 8–15 and locked from day 16. An
 * available feature keeps status 0, which is FEATURE_AVAILABLE.
 */
package com.belvaren.shoppinglist.billing;

import android.content.Context;

import com.belvaren.android.shoplist.settings.Settings;

/**
 * The Billing Logic for new User.
 */
public class NewBillingLogic extends FeatureBillingLogic {

    private BillingTimer timer;
    
    public NewBillingLogic(Context context) {
        super(context);
        timer = new BillingTimer(context, "trial");
    }

    @Override
    public int getFeatureStatus(String feature) {
        int status = 0;
        if (!Settings.isFeatureAvailable(mContext, feature)) {
            int days = timer.getPassedDays();
            if (days >= 0 && days < 8) status = FeatureBillingLogic.FEATURE_TRIAL; else
            if (days >= 8 && days < 16) status = FeatureBillingLogic.FEATURE_WARNING; else
                status = FeatureBillingLogic.FEATURE_LOCKED;
        }
        return status;
    }

    @Override
    public boolean isUpdate() {
        return false;
    }

    @Override
    public int getDaysToLock() {
        // Day 8 gives 7 and day 15 gives 0; the clamp keeps the result at 0 once the feature is
        // locked.
        return Math.max(0, 15 - timer.getPassedDays());
    }

}
