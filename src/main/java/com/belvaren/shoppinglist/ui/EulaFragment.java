/*
 * Shows the license agreement as a dialog whose text depends on the is_gm boolean resource.
 * Accepting records acceptance in Settings and simply dismisses; declining or cancelling finishes
 * the host activity.
 */
package com.belvaren.shoppinglist.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.lib.R;

public class EulaFragment extends DialogFragment {
	boolean showGm;

	public static EulaFragment newInstance() {
		EulaFragment frag = new EulaFragment();
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate because onCreateDialog, which picks the message text, runs after it.
		showGm = getActivity().getResources().getBoolean(R.bool.is_gm);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((TextView) getDialog().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		// DialogFragment puts its own cancel listener on the dialog after onCreateDialog,
		// replacing the builder's one, so the finishing listener is set again here.
		getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				getActivity().finish();
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.eula_title)
				.setMessage(showGm ? R.string.eula_text_gm : R.string.eula_text_zp)
				.setNegativeButton(R.string.decline,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().finish();
							}
						}).setCancelable(true)
				.setPositiveButton(R.string.accept,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only records acceptance; the dialog dismisses itself and the
								// activity keeps running.
								Settings.setEulaAccepted(getActivity());
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						getActivity().finish();
					}
				}).create();
		return dialog;
	}
	
}
