/*
 * Lets a signed-in user change the account password or log out. The save button checks the three
 * password fields with isFilledCorrectly, sends the change request, and reports the answer through
 * managed dialogs. The logout button asks for confirmation, runs a sync, and calls performLogout
 * only after the sync succeeds or the user agrees to go on despite an error. Network callbacks
 * post their dialog work back through runOnUiThread. Each progress dialog is shown before a
 * request and dismissed in every callback branch, so every id passed to showDialog must be built
 * in onCreateDialog.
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

import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.sync.SyncController;
import com.belvaren.shoppinglist.sync.SyncServerDataContainer;
import com.belvaren.shoppinglist.ui.LocalizedActivity;
import com.belvaren.shoppinglist.web.BaseAnswerCallback;
import com.belvaren.shoppinglist.web.BaseAnswerEntity;
import com.belvaren.shoppinglist.web.GenericRequestCallback;
import com.belvaren.shoppinglist.web.ShoppingHttpUtils;

public class ChangePassActivity extends LocalizedActivity {

    /**
     * Intent extra key for the account name shown in the email field; ProfileActivity fills it
     * when it starts this screen.
     */
    public static final String PARAM_USERNAME = "username";

    /**
     * Shows the account name; saveBtnClicked reads this view's text as the user identifier for the
     * request.
     */
    private TextView userEmail;
    private EditText newPassView;
    private EditText passRepeatView;
    private EditText oldPassView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_pass);

        userEmail = (TextView)findViewById(R.id.email);
        // The account name comes only from the launching intent.
        userEmail.setText(getIntent().getStringExtra(PARAM_USERNAME));
        oldPassView = (EditText) findViewById(R.id.old_pass);
        newPassView = (EditText) findViewById(R.id.enter_new_pass);
        passRepeatView = (EditText) findViewById(R.id.repeat_pass);

        TextView logout_btn = (TextView)findViewById(R.id.logout_btn);
        logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout goes through a confirmation dialog first; the sync and the clearing of
                // data start only after OK.
                confirmLogout();
            }
        });
        TextView saveBtn = (TextView)findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBtnClicked();
            }
        });
    }

    /**
     * Logs out only when the sync succeeds. On failure it replaces the progress dialog with
     * dlg_error_while_logout, where the user can log out anyway or cancel and stay signed in.
     */
    private void logoutBtnClicked() {
        showDialog(R.id.dlg_auth_progress);
        SyncController.performSync(this,new GenericRequestCallback<SyncServerDataContainer>() {
            @Override
            public void onSuccess(SyncServerDataContainer container) {
                // The sync callback can arrive off the UI thread, so the logout, which touches
                // dialogs and finishes the activity, is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        performLogout();
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissDialog(R.id.dlg_auth_progress);
                        showDialog(R.id.dlg_error_while_logout);
                    }
                });
            }
        });
    }

    /**
     * Removes the account, clears user data, then calls DBAccessor.Logic.checkDefaultList, and
     * only then dismisses the progress dialog and closes the screen. Both callers show
     * dlg_auth_progress first, because dismissDialog expects a dialog that was shown through
     * showDialog.
     */
    private void performLogout() {
        AccountManager.logout(ChangePassActivity.this);
        DBAccessor.clearUserData(ChangePassActivity.this, true);
        DBAccessor.Logic.checkDefaultList(ChangePassActivity.this);
        dismissDialog(R.id.dlg_auth_progress);
        finish();
    }

    /**
     * Managed-dialog factory: Android calls it the first time showDialog is used with an id and
     * reuses that dialog for later calls with the same id. Ids not handled here go to the
     * superclass.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == R.id.dlg_recovery_sending) {
            // индикатор отправки запроса на смену пароля
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getText(R.string.hint_recovery_sending));
            progress.setIndeterminate(true);
        } else if (id == R.id.dlg_change_pass_ok) {
            // всплывающее сообщение после успешной смены пароля
            AlertDialog.Builder success = new AlertDialog.Builder(this);
            success.setTitle(R.string.app_name);
            success.setMessage(R.string.hint_change_pass_ok);
            success.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Closes the screen once the user confirms success. Cancelling with back only
                    // hides the dialog and leaves the screen open.
                    finish();
                }
            });
            success.setCancelable(true);
            dialog = success.create();
        } else if (id == R.id.dlg_change_pass_failed) {
            // всплывающее сообщение при ошибке смены пароля
            AlertDialog.Builder failed =  new AlertDialog.Builder(this);
            failed.setTitle(R.string.app_name);
            failed.setMessage(R.string.hint_change_pass_failed);
            // A null listener just dismisses the dialog and keeps the fields as typed, so the user
            // can try again.
            failed.setPositiveButton(android.R.string.ok, null);
            failed.setCancelable(true);
            dialog = failed.create();
        } else if (id == R.id.dlg_error) {
            // всплывающее сообщение при ошибке
            AlertDialog.Builder error = new AlertDialog.Builder(this);
            error.setTitle(R.string.app_name);
            error.setMessage(R.string.hint_error);
            error.setPositiveButton(android.R.string.ok, null);
            error.setCancelable(true);
            dialog = error.create();
        } else if(id == R.id.dlg_auth_progress){
            // индикатор загрузки при выходе
            ProgressDialog logoutProgress = new ProgressDialog(this);
            logoutProgress.setMessage(getText(R.string.hint_auth_logging_out));
            logoutProgress.setIndeterminate(true);
            dialog = logoutProgress;
        } else if(id == R.id.dlg_error_while_logout){
            // выводим сообщение об ошибке синхронизации и предлагаем продолжить выход
            AlertDialog.Builder logout = new AlertDialog.Builder(this);
            logout.setTitle(R.string.app_name);
            logout.setMessage(R.string.continue_logout_if_error);
            // OK logs out even though the sync failed. The progress dialog is shown again because
            // onError dismissed it, and performLogout dismisses it at the end.
            logout.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showDialog(R.id.dlg_auth_progress);
                    performLogout();
                }
            });
            // Cancel keeps the account signed in, and nothing is cleared.
            logout.setNegativeButton(android.R.string.cancel, null);
            logout.setCancelable(true);
            dialog = logout.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Returns true only when all three fields have text and the new password equals its repeat.
     * Fields are checked from the bottom up and each failure requests focus, so the last request
     * wins. For example, with the old password filled and the other two empty, focus ends in the
     * new-password field.
     */
    private boolean isFilledCorrectly() {
        // заполнены ли поля корректно

        boolean result = true;
        String newPassString = newPassView.getText().toString();
        String passRepeatString = passRepeatView.getText().toString();


        // matches needs the whole text to fit, so ".+" rejects an empty field. Because "."
        // excludes line terminators, any text that contains a line break also fails.
        boolean oldPassFilled = oldPassView.getText().toString().matches(".+");
        boolean passwordFilled = newPassView.getText().toString().matches(".+");
        boolean passwordRepeatFilled = passRepeatView.getText().toString().matches(".+");

        if(!passwordRepeatFilled) {
            passRepeatView.setError(getString(R.string.hint_auth_empty_password));
            passRepeatView.requestFocus();
            result = false;
        }
        if (!passwordFilled) {
            newPassView.setError(getString(R.string.hint_auth_empty_password));
            newPassView.requestFocus();
            result = false;
        }

        if (!oldPassFilled) {
            oldPassView.setError(getString(R.string.hint_auth_empty_password));
            oldPassView.requestFocus();
            result = false;
        }

        // Runs only when every field has text, so an empty field never also gets a mismatch error.
        // On a mismatch such as "abc1" against "abc2", both new fields get the error and are
        // cleared, focus moves to the new password, and the old password is kept.
        if(result && !newPassString.equals(passRepeatString)) {
            passRepeatView.setError(getString(R.string.hint_auth_different_passwords));
            newPassView.setError(getString(R.string.hint_auth_different_passwords));
            passRepeatView.setText(null);
            newPassView.setText(null);
            newPassView.requestFocus();
            result = false;
        }
        return result;
    }

    /**
     * Does nothing more when validation fails, because isFilledCorrectly has already set the field
     * errors. Otherwise it sends the account name, old password and new password, and
     * dlg_recovery_sending stays up until a callback dismisses it.
     */
    private void saveBtnClicked() {
        if(isFilledCorrectly()) {
            showDialog(R.id.dlg_recovery_sending);
            ShoppingHttpUtils.changePassword(this,userEmail.getText().toString(),oldPassView.getText().toString(),newPassView.getText().toString(),new BaseAnswerCallback() {
                @Override
                public void onError(Throwable throwable) {
                    throwable.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(R.id.dlg_recovery_sending);
                            // A failure in sending shows the generic dlg_error rather than the
                            // dialog for a rejected change.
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
                            // An error code of 0 counts as success; any other code shows
                            // dlg_change_pass_failed.
                            if (result.getErrorCode() == 0){
                                showDialog(R.id.dlg_change_pass_ok);
                            } else {
                                // показ диалогового окна с сообщением об ошибке
                                showDialog(R.id.dlg_change_pass_failed);
                            }
                        }
                    });
                }
            });
        }
    }

    // подтверждение выхода из аккаунта
    private void confirmLogout() {
        // Built and shown directly rather than through showDialog, so it is outside
        // onCreateDialog's managed set.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.continue_logout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutBtnClicked();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
