/*
 * Serves as the shared base for both billing policies: it holds the context and the product info
 * from Configuration, chooses the concrete policy, and turns a feature status into either
 * permission or a selling dialog. Subclasses supply getFeatureStatus and getDaysToLock.
 * checkPaidFeature reads the status; for a locked feature it shows the dialog with 0 days, for a
 * warning it shows it with getDaysToLock() + 1, and it returns true only for other statuses.
 */
package com.belvaren.shoppinglist.billing;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.ui.SellingDialog;
import com.belvaren.shoppinglist.util.Configuration;

/**
 * The Billing Logic for paid features.
 */
public abstract class FeatureBillingLogic implements BillingLogic {

    protected Context mContext;
    protected BillingProductInfo mProductInfo;
    
    /**
     * This private constructor means every instance is built through the Context constructor and
     * so has product info.
     */
    @SuppressWarnings("unused")
    private FeatureBillingLogic() {}
    
    public FeatureBillingLogic(Context context) {
        mContext = context;
        mProductInfo = Configuration.getBillingInfo(context);
    }
    
    @Override
    public BillingProductInfo getBillingInfo() {
        return mProductInfo;
    }


    private static boolean isUpdate(Context context) {
        return Settings.isUpdateToTrial(context);
    }
    
    public static BillingLogic createBillingLogic(Context context) {
        // Users flagged by Settings.isUpdateToTrial get the shorter UpdateBillingLogic schedule;
        // all others get NewBillingLogic.
        return isUpdate(context) ? new UpdateBillingLogic(context) : new NewBillingLogic(context);
    }
    
    @Override
    public boolean checkPaidFeature(Fragment fragment, String feature, long featureToBuy) {
        return checkPaidFeature(fragment.getFragmentManager(), fragment, feature, featureToBuy);
    }
    
    private boolean checkPaidFeature(FragmentManager fragmentManager, Fragment fragment, String feature, long featureToBuy) {
        boolean allowed = false;
        int status = getFeatureStatus(feature);
        switch (status) {
        // This case covers FEATURE_AVAILABLE and FEATURE_TRIAL, so a feature in trial is allowed
        // without any dialog.
        default:
            allowed = true;
            break;
            
        case FEATURE_LOCKED:
            SellingDialog.showSellingDialog(fragmentManager, fragment, feature, featureToBuy, 0);
            break;
            
        case FEATURE_WARNING:
            // The dialog gets one more than the remaining days: NewBillingLogic on day 15 has 0
            // days to lock, so the dialog receives 1.
            SellingDialog.showSellingDialog(fragmentManager, fragment, feature, featureToBuy, getDaysToLock() + 1);
            break;
        }
        
        return allowed;
    }
    
    @Override
    public boolean checkPaidFeature(FragmentManager fragmentManager, String feature, long featureToBuy) {
        // This path passes no fragment to the dialog, only the manager.
        return checkPaidFeature(fragmentManager, null, feature, featureToBuy);
    }
    
    public abstract int getDaysToLock();
}
