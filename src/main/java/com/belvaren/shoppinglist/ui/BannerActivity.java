/*
 * Shows how many days remain before locking, with two buttons that open the feature store. One
 * button preselects the full package and the other opens the store plainly. onCreate reads the day
 * count from the billing logic, fills both labels and wires the buttons.
 */
package com.belvaren.shoppinglist.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvaren.shoppinglist.billing.FeatureBillingLogic;
import com.belvaren.shoppinglist.db.DBConnection;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.util.Configuration;

public class BannerActivity extends LocalizedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banner);
        // The return value is discarded, so the call runs only for what it sets up on the shared
        // connection before billing logic is created.
        DBConnection.getInstance(this).getDbHelper();
		// The cast expects createBillingLogic to return a FeatureBillingLogic here; any other type
		// throws ClassCastException.
		FeatureBillingLogic billingLogic = (FeatureBillingLogic) FeatureBillingLogic.createBillingLogic(this);
        int daysToLock = billingLogic.getDaysToLock();
        ((TextView) findViewById(R.id.banner_time)).setText(getString(R.string.free_n_days, daysToLock));
        ((TextView) findViewById(R.id.banner_time2)).setText(getString(R.string.in_n_days, daysToLock));
		findViewById(R.id.buy_full).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BannerActivity.this, FeatureStoreActivity.class);
				// The full package's metainfo goes in the feature extra, which
				// FeatureStoreActivity copies into its fragment's arguments.
				intent.putExtra("feature", Configuration.getBillingInfo(BannerActivity.this).getFullMetainfo());
				startActivity(intent);
			}
		});
		findViewById(R.id.buy_features).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BannerActivity.this, FeatureStoreActivity.class);
				startActivity(intent);
			}
		});
	}
}
