/*
 * Signs a user in with email and password. onCreate prefills the email from the intent and sends
 * the sign-in, register and forgot-password buttons to onClick. Sign-in runs isFilledCorrectly and
 * then starts LoginTask. LoginTask copies the fields on the UI thread and sends the authorization
 * request. Its callbacks post back to the UI thread to dismiss the progress dialog and then either
 * show an error or, in onAuthorized, create the account, start the sync service and finish with
 * RESULT_OK.
 */
package com.belvaren.shoppinglist.ui.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.ui.LocalizedActivity;
import com.belvaren.shoppinglist.web.ShoppingHttpUtils;
import com.belvaren.shoppinglist.web.SignUpInCallback;
import com.belvaren.shoppinglist.web.SignUpInEntity;

public class LoginActivity extends LocalizedActivity implements View.OnClickListener {

    private EditText emailView;
    private EditText passwordView;

    /**
     * Intent extra key for an email to prefill. It has the same value as the literal key used when
     * onClick starts RecoverPassActivity.
     */
    public static final String USERNAME = "username";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        emailView = (EditText) findViewById(R.id.email);
        passwordView = (EditText) findViewById(R.id.enter_pass);
        emailView.setText(getIntent().getStringExtra(USERNAME));

        TextView registerButton = (TextView) findViewById(R.id.register_btn);
        registerButton.setOnClickListener(this);
        TextView authButton = (TextView) findViewById(R.id.enter_btn);
        authButton.setOnClickListener(this);
        TextView recoverPassButton = (TextView) findViewById(R.id.forgot_pass_btn);
        recoverPassButton.setOnClickListener(this);

    }


    /**
     * Managed-dialog factory: each id is built on its first showDialog and reused after that, and
     * unknown ids go to the superclass.
     */
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        if (id == R.id.dlg_auth_progress) {
            // индикатор загрузки при авторизации
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getText(R.string.hint_auth_logging_in));
            progress.setIndeterminate(true);
        } else if (id == R.id.dlg_auth_unauthorized) {
            // всплывающее сообщение при ошибке авторизации
            AlertDialog.Builder unauthorized =  new AlertDialog.Builder(this);
            unauthorized.setTitle(R.string.app_name);
            unauthorized.setMessage(R.string.hint_auth_unauthorized);
            unauthorized.setPositiveButton(android.R.string.ok, null);
            unauthorized.setCancelable(true);
            dialog = unauthorized.create();
        } else if (id == R.id.dlg_auth_success) {
            // всплывающее сообщение после успешной авторизации
            AlertDialog.Builder success = new AlertDialog.Builder(this);
            success.setTitle(R.string.app_name);
            success.setMessage(R.string.hint_auth_success);
            // Has no button; because it is cancelable, back dismisses it.
            success.setCancelable(true);
            dialog = success.create();
        } else if (id == R.id.dlg_error) {
            // всплывающее сообщение при ошибке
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
     * Returns true only when the email fits the pattern and the password has text. The password is
     * checked before the email, so when both fail the later requestFocus leaves the cursor in the
     * email field.
     */
    private boolean isFilledCorrectly() {
        // заполнены ли поля авторизации корректно
        boolean result = true;
        String emailString = emailView.getText().toString();
        String passwordString = passwordView.getText().toString();

        boolean emailFilled = emailString.matches(".+@.+\\..+");
        boolean passwordFilled = passwordString.matches(".+");

        if(!passwordFilled) {
            passwordView.setError(getString(R.string.hint_auth_empty_password));
            passwordView.requestFocus();
            result = false;
        }
        if (!emailFilled) {
            emailView.setError(getString(R.string.hint_auth_wrong_email));
            emailView.requestFocus();
            result = false;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.enter_btn) {
            if(isFilledCorrectly()) {
                // Creates a new task on each click, because an AsyncTask instance can execute only
                // once.
                new LoginTask().execute();
            }
        } else if (v.getId() == R.id.register_btn) {
            startActivity(new Intent(this,RegisterActivity.class));
        } else if(v.getId() == R.id.forgot_pass_btn) {
            Intent intent = new Intent(this,RecoverPassActivity.class);
            // Passes the typed email as it stands, even when empty or invalid, to prefill the
            // recovery screen.
            intent.putExtra("username",emailView.getText().toString());
            startActivity(intent);
        }
    }

/**
 *
 * Представляет собой асинхронный таск для авторизации.
 *
 */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        /**
         * Token from a successful answer; it is set only in onAuthorized.
         */
        private String mTicket;
        private String userEmail;
        private String password;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is shown and the view
            // text is copied here. The background step then uses only these copies.
            showDialog(R.id.dlg_auth_progress);
            userEmail = emailView.getText().toString();
            password = passwordView.getText().toString();
        }

        @Override
        protected Void doInBackground(Void ... unusedParams) {
            try {
                // The callbacks can fire off the UI thread, so each one posts its dialog work
                // through runOnUiThread.
                ShoppingHttpUtils.authorization(LoginActivity.this, userEmail, password, new SignUpInCallback() {
                    @Override
                    public void onError(Throwable throwable) {

                        throwable.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception from the dialog calls is printed and goes no
                                // further.
                                try {
                                    dismissDialog(R.id.dlg_auth_progress);
                                    showDialog(R.id.dlg_error);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onResult(final SignUpInEntity result) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(R.id.dlg_auth_progress);
                                // Error code 0 means the credentials were accepted; any other
                                // value shows dlg_auth_unauthorized.
                                if (result.getErrorCode() == 0){
                                    onAuthorized(result);
                                } else {
                                    // показ диалогового окна с сообщением об ошибке
                                    showDialog(R.id.dlg_auth_unauthorized);
                                }
                            }
                        });
                    }
                });

            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread from onResult. Success also needs a non-null token. The account is
         * created with the email copied in onPreExecute, and the sync service is started only
         * after that.
         */
        private void onAuthorized(SignUpInEntity result) {
            // авторизация прошла успешно - создаем аккаунт и запускаем синхронизацию
            mTicket = result.getToken();
            if (mTicket != null) {
                Toast.makeText(getApplicationContext(), R.string.hint_auth_success, Toast.LENGTH_LONG).show();
                AccountManager.createAccount(LoginActivity.this, userEmail, mTicket);
                AccountManager.startSyncService(LoginActivity.this);
                finishWithTicket();
            } else {
                // токен не получен - показ диалогового окна с сообщением об ошибке
                showDialog(R.id.dlg_auth_unauthorized);
            }
        }
    }

    /**
     * Returns RESULT_OK with an empty intent, so the caller learns only that sign-in succeeded;
     * the token is not put in the result.
     */
    protected void finishWithTicket() {
        final Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

}
