/*
 * Lets a user ask for a password reset by email. onCreate prefills the email field from the
 * USERNAME extra and wires the send button. A tap checks the address and, if it passes, shows a
 * progress dialog and calls ShoppingHttpUtils.restorePassword. The callback dismisses that dialog
 * and shows an error, failure or success dialog, each built by onCreateDialog under its resource
 * id.
 */
package com.belvaren.shoppinglist.ui.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.ui.LocalizedActivity;
import com.belvaren.shoppinglist.web.BaseAnswerCallback;
import com.belvaren.shoppinglist.web.BaseAnswerEntity;
import com.belvaren.shoppinglist.web.ShoppingHttpUtils;

public class RecoverPassActivity extends LocalizedActivity {

    /**
     * Intent extra key whose string value prefills the email field; when the extra is missing,
     * getStringExtra yields null.
     */
    public static final String USERNAME = "username";
    private EditText emailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        emailView = (EditText) findViewById(R.id.email);
        emailView.setText(getIntent().getStringExtra(USERNAME));
        TextView sendButton = (TextView) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPassRecoverBtnClicked();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Starts as null, so any id not handled below returns null; each branch builds the dialog
        // for one id that onPassRecoverBtnClicked shows.
        AlertDialog dialog = null;
        if (id == R.id.dlg_recovery_sending) {
            ProgressDialog ps = new ProgressDialog(this);
            dialog = ps;
            ps.setMessage(getText(R.string.hint_recovery_sending));
            ps.setIndeterminate(true);
        } else if (id == R.id.dlg_recovery_ok) {
            AlertDialog.Builder success = new AlertDialog.Builder(this);
            success.setTitle(R.string.app_name);
            success.setMessage(R.string.hint_recovery_ok);
            success.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Success ends the flow: OK closes this screen the same way as the back key.
                    onBackPressed();
                }
            });
            success.setCancelable(true);
            dialog = success.create();

        } else if (id == R.id.dlg_recovery_failed) {
            AlertDialog.Builder failed = new AlertDialog.Builder(this);
            failed.setTitle(R.string.app_name);
            failed.setMessage(R.string.hint_recovery_failed);
            // No listener, so OK only dismisses the dialog and the user can edit the address and
            // retry.
            failed.setPositiveButton(android.R.string.ok, null);
            failed.setCancelable(true);
            dialog = failed.create();

        } else if (id == R.id.dlg_error) {
            AlertDialog.Builder error = new AlertDialog.Builder(this);
            error.setTitle(R.string.app_name);
            error.setMessage(R.string.hint_error);
            error.setPositiveButton(android.R.string.ok, null);
            error.setCancelable(true);
            dialog = error.create();

        }
        return dialog;
    }

    private void onPassRecoverBtnClicked() {
        String emailString = emailView.getText().toString();

        boolean emailFilled = emailString.matches(".+@.+\\..+");

        if (!emailFilled) {
            emailView.setError(getString(R.string.hint_auth_wrong_email));
            emailView.requestFocus();

        } else {
            // Shown before the request so that either callback below can dismiss it by the same
            // id.
            showDialog(R.id.dlg_recovery_sending);
            ShoppingHttpUtils.restorePassword(this, emailString, new BaseAnswerCallback() {
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    // Dialog calls are posted through runOnUiThread so they run on the main
                    // thread, whichever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(R.id.dlg_recovery_sending);
                            showDialog(R.id.dlg_error);
                        }
                    });
                }

                @Override
                public void onResult(final BaseAnswerEntity result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(R.id.dlg_recovery_sending);
                            // Error code 0 counts as success; any other code shows the failure
                            // dialog, while the generic error dialog is left for thrown errors.
                            if (result.getErrorCode() == 0) {
                                showDialog(R.id.dlg_recovery_ok);
                            } else {
                                showDialog(R.id.dlg_recovery_failed);
                            }
                        }
                    });

                }
            });
        }
    }
}
