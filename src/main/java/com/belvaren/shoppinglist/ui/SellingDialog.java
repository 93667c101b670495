/*
 * Asks the user whether to buy a feature, as a retained DialogFragment. Its arguments carry a
 * feature meta-info string, a day count and a component id. showSellingDialog removes any earlier
 * dialog under the same tag and shows a new one. onCreate unpacks the arguments, and
 * onCreateDialog picks the message from the day count. OK opens FeatureStoreActivity for the
 * feature. No or a cancel closes the dialog and, when the day count is positive, reports the
 * component id as approved to the activity or else to the target fragment.
 */
package com.belvaren.shoppinglist.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belvaren.shoppinglist.billing.BillingLogic;
import com.belvaren.shoppinglist.lib.R;

public class SellingDialog extends DialogFragment {

    public static final String FEATURE_META_INFO = "feature_meta_info";
    public static final String LOCK = "lock";
    public static final String COMPONENT = "component";
    private String feature;
    private int daysToLock;
    private long componentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        this.feature = getArguments().getString(FEATURE_META_INFO);
        this.daysToLock = getArguments().getInt(LOCK);
        this.componentId = getArguments().getLong(COMPONENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message;
        // A positive count chooses the warning text formatted with one day less, e.g. daysToLock 5
        // shows 4. Zero or a negative count chooses the plain selling text.
        if (daysToLock > 0) {
            message = getString(R.string.warning_dialog_text, daysToLock - 1);
        } else {
            message = getString(R.string.selling_dialog_text);
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.selling_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.selling_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onOkClicked();
                    }
                })
                .setNegativeButton(R.string.selling_dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onCancelClicked();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onCancelClicked();
                    }
                }).create();
        return dialog;
    }

    private void onCancelClicked() {
        dismiss();
        // With zero or fewer days no callback runs at all. The activity is checked first, and the
        // target fragment is used only when the activity does not implement BillingCallback.
        if (daysToLock > 0) {
            Activity activity = getActivity();
            if (activity instanceof BillingLogic.BillingCallback) {
                ((BillingLogic.BillingCallback) activity).onApproved(componentId);
            } else {
                Fragment fragment = getTargetFragment();
                if (fragment instanceof BillingLogic.BillingCallback)
                    ((BillingLogic.BillingCallback) fragment).onApproved(componentId);
            }
        }
    }



    private void onOkClicked() {
        dismiss();
        Intent featureStore = new Intent(getActivity(), FeatureStoreActivity.class);
        // The meta-info string goes under the "feature" extra, the same key SettingsActivity uses
        // when it opens the store.
        featureStore.putExtra("feature", feature);
        startActivity(featureStore);
    }

    public static void showSellingDialog(FragmentManager manager, Fragment fragment, String feature, long id, int daysToLock) {

        FragmentTransaction ft = manager.beginTransaction();
        // Removing an earlier dialog with the same tag in the same transaction keeps a repeated
        // call from stacking a second dialog. addToBackStack lets back navigation reverse the
        // transaction.
        Fragment prev = manager.findFragmentByTag("selling_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

// Create and show the dialog.
        DialogFragment newFragment = new SellingDialog();
        Bundle args = new Bundle();
        args.putString(FEATURE_META_INFO, feature);
        args.putInt(LOCK, daysToLock);
        args.putLong(COMPONENT, id);
        newFragment.setArguments(args);
        // With a null fragment no target is set, so onCancelClicked can only reach the activity.
        if (fragment != null) {
            newFragment.setTargetFragment(fragment, 0);
        }
        newFragment.show(ft, "selling_dialog");

    }
}
