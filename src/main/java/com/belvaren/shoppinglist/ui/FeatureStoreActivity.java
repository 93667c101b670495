/*
 * Hosts FeatureStoreFragment in a content frame, giving it the launching intent's extras as its
 * arguments.
 */
package com.belvaren.shoppinglist.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.util.FragmentUtils;

public class FeatureStoreActivity extends LocalizedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_content);
		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment, and adding again would stack a second one.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			Fragment frag = new FeatureStoreFragment();
			frag.setArguments(FragmentUtils.intentToFragmentArguments(getIntent()));
			transaction.add(R.id.fragment_content, frag);
			transaction.commit();
		}
	}
}
