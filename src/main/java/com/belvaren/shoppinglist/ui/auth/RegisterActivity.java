/*
 * Sign-up screen that collects an email and a password typed twice, checks them locally, then
 * registers through ShoppingHttpUtils.registration on an AsyncTask. On success it stores the
 * account through AccountManager, starts the sync service and finishes. Server error codes map to
 * a duplicate-email dialog or to an error on the email field. The enter button opens LoginActivity
 * instead, and a RESULT_OK from it also finishes this screen. finishWithTicket is the exit that
 * reports success, so the caller sees RESULT_OK whichever way the user finished.
 */
package com.belvaren.shoppinglist.ui.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.ui.LocalizedActivity;
import com.belvaren.shoppinglist.web.ShoppingHttpUtils;
import com.belvaren.shoppinglist.web.SignUpInCallback;
import com.belvaren.shoppinglist.web.SignUpInEntity;

/**
 * Activity which implements Sign up UI
 */
public class RegisterActivity extends LocalizedActivity implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Server error code that onRegistered maps to the duplicate-email dialog rather than to an
     * email field error.
     */
    private static final int ACCOUNT_EXISTS_ERROR = 120;
    private EditText emailView, passwordView, passwordRepeatView;
    private TextView headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        emailView = (EditText) findViewById(R.id.email);
        passwordView = (EditText) findViewById(R.id.enter_pass);
        passwordRepeatView = (EditText) findViewById(R.id.repeat_pass);
        headerView = (TextView) findViewById(R.id.header);
        String website = getString(R.string.website);
        // The website name is formatted into the localized HTML text and rendered with
        // Html.fromHtml; tapping the header opens website_url in a browser.
        headerView.setText(Html.fromHtml(String.format(getString(R.string.you_will_be_able_to_sync), website)));
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.Navigation.openBrowser(view.getContext(), getString(R.string.website_url));
            }
        });
        TextView registerButton = (TextView) findViewById(R.id.register_btn);
        // Both buttons share this activity's onClick(View), which tells them apart by view id.
        registerButton.setOnClickListener(this);
        TextView authButton = (TextView) findViewById(R.id.enter_btn);
        authButton.setOnClickListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids not handled here fall through to the superclass.
        Dialog dialog;
        if (id == R.id.dlg_auth_progress) {
            ProgressDialog ps = new ProgressDialog(this);
            dialog = ps;
            ps.setMessage(getText(R.string.hint_auth_creating_account));
            ps.setIndeterminate(true);
        } else if (id == R.id.dlg_auth_account_exists) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.app_name);
            alert.setMessage(R.string.hint_auth_duplicating_email);
            alert.setPositiveButton(android.R.string.ok, null);
            alert.setCancelable(true);
            dialog = alert.create();
        } else if (id == R.id.dlg_auth_send_profile) {
            ProgressDialog sendProgress = new ProgressDialog(this);
            sendProgress.setMessage(getText(R.string.hint_auth_sending_profile));
            sendProgress.setIndeterminate(true);
            dialog = sendProgress;
        } else if (id == R.id.dlg_auth_success) {
            AlertDialog.Builder success = new AlertDialog.Builder(this);
            success.setTitle(R.string.app_name);
            // Cancelling with back and pressing OK both end in finishWithTicket, through onCancel
            // and onClick(DialogInterface).
            success.setOnCancelListener(this);
            success.setMessage(R.string.hint_registration_success);
            success.setNegativeButton(android.R.string.ok, this);
            success.setCancelable(true);
            dialog = success.create();
        } else if (id == R.id.dlg_error) {
            AlertDialog.Builder error = new AlertDialog.Builder(this);
            error.setTitle(R.string.app_name);
            error.setMessage(R.string.hint_error);
            error.setPositiveButton(android.R.string.ok, null);
            error.setCancelable(true);
            dialog = error.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Implementation for DialogInterface.OnCancelListener
     */
    public void onCancel(DialogInterface dialog) {
        finishWithTicket();
    }

    /**
     * Implementation for DialogInterface.OnClickListener
     */
    public void onClick(DialogInterface dialog, int which) {
        finishWithTicket();
    }

    /**
     * Checks the fields in reverse screen order. When several fail, each still gets its error, but
     * the last requestFocus lands on the topmost bad field, email first.
     */
    private boolean isFilledCorrectly() {
        boolean result = true;
        String emailString = emailView.getText().toString();
        String passwordString = passwordView.getText().toString();
        String passwordRepeatString = passwordRepeatView.getText().toString();

        boolean emailFilled = emailString.matches(".+@.+\\..+");
        // ".+" only needs one character, so a single space counts as filled.
        boolean passwordFilled = passwordString.matches(".+");
        boolean passwordRepeatFilled = passwordRepeatString.matches(".+");

        if (!passwordRepeatFilled) {
            passwordRepeatView.setError(getString(R.string.hint_auth_empty_password));
            passwordRepeatView.requestFocus();
            result = false;
        }
        if (!passwordFilled) {
            passwordView.setError(getString(R.string.hint_auth_empty_password));
            passwordView.requestFocus();
            result = false;
        }
        if (!emailFilled) {
            emailView.setError(getString(R.string.hint_auth_wrong_email));
            emailView.requestFocus();
            result = false;
        }
        // Compared only once all three fields are filled. On a mismatch such as "abc" and "abd",
        // both password fields are marked and cleared, and focus returns to the first one.
        if (result && !passwordString.equals(passwordRepeatString)) {
            passwordRepeatView.setError(getString(R.string.hint_auth_different_passwords));
            passwordView.setError(getString(R.string.hint_auth_different_passwords));
            passwordRepeatView.setText(null);
            passwordView.setText(null);
            passwordView.requestFocus();
            result = false;
        }
        return result;
    }

    public void onClick(final View view) {
        if (view.getId() == R.id.enter_btn) {
            // Switches to login instead of sign-up; its result arrives in onActivityResult.
            startLoginActivityForResult();
        } else if (view.getId() == R.id.register_btn) {
            // The network request starts only after local validation passes.
            if (isFilledCorrectly())
                startSignUpTask();
        } else if (view.getId() == RESULT_OK) {
            finishWithTicket();
        }
    }

    private void startLoginActivityForResult() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Prefills login with the account name stored by AccountManager.
        intent.putExtra("username", AccountManager.getUserName(this));
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // logged in: this screen is done too
        if (resultCode == RESULT_OK) {
            finishWithTicket();
        }
    }

    private void startSignUpTask() {
        new SignUpTask().execute();
    }

    /**
     * Sets RESULT_OK and closes the activity.
     */
    protected void finishWithTicket() {
        final Intent intent = new Intent();
        // The intent carries no extras, so callers learn of success only through RESULT_OK.
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Runs one registration: onPreExecute and the posted callbacks run on the main thread, and
     * doInBackground runs on a worker thread.
     */
    private class SignUpTask extends AsyncTask<Void, Void, Void> {
        private String userEmail, userPass;

        private String mError, mTicket;

        @Override
        protected void onPreExecute() {
            showDialog(R.id.dlg_auth_progress);
            // The field values are read here on the main thread, before doInBackground, and kept
            // so the account is created under the same email that was sent.
            userEmail = emailView.getText().toString();
            userPass = passwordView.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ShoppingHttpUtils.registration(RegisterActivity.this, userEmail, userPass, new SignUpInCallback() {
                    @Override
                    public void onError(final Throwable e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(R.id.dlg_auth_progress);
                                showDialog(R.id.dlg_error);
                            }
                        });
                    }

                    @Override
                    public void onResult(final SignUpInEntity result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(R.id.dlg_auth_progress);
                                onRegistered(result);
                            }
                        });
                    }
                });

            } catch (Exception ex) {
                // Only an exception thrown by the registration call itself lands here; failures
                // reported through onError show the error dialog instead.
                mError = ex.getMessage();
            }
            return null;
        }

        private void onRegistered(SignUpInEntity result) {
            // Error code 0 with a token creates the account, starts sync and finishes. Code 0
            // without a token shows the duplicate-email dialog only if mError holds a message, and
            // otherwise shows nothing.
            if (result.getErrorCode() == 0) {
                mTicket = result.getToken();
                if (mTicket != null) {
                    Toast.makeText(getApplicationContext(), R.string.hint_auth_success, Toast.LENGTH_LONG).show();
                    AccountManager.createAccount(RegisterActivity.this, userEmail, mTicket);
                    AccountManager.startSyncService(RegisterActivity.this);
                    finishWithTicket();
                } else if (mError != null) {
                    showDialog(R.id.dlg_auth_account_exists);
                }
            } else {
                // 120 shows the duplicate-email dialog; any other nonzero code is reported as a
                // bad email on the email field.
                if (result.getErrorCode() == ACCOUNT_EXISTS_ERROR) {
                    showDialog(R.id.dlg_auth_account_exists);
                } else {
                    emailView.setError(getString(R.string.hint_auth_wrong_email));
                    emailView.requestFocus();
                }
            }
        }
    }

}
