/*
 * Shows the signed-in account and offers two actions: opening ChangePassActivity with the account
 * name, and logging out. Logout asks for confirmation, shows a progress dialog and runs a sync. On
 * success it calls performLogout; on failure it offers to log out anyway. performLogout removes
 * the account, clears user data, runs checkDefaultList and closes the screen.
 */
package com.belvaren.shoppinglist.ui.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.sync.SyncController;
import com.belvaren.shoppinglist.sync.SyncServerDataContainer;
import com.belvaren.shoppinglist.ui.LocalizedActivity;
import com.belvaren.shoppinglist.web.GenericRequestCallback;

public class ProfileActivity extends LocalizedActivity {

    /**
     * Intent extra key for the account name to display.
     */
    public static final String PARAM_USERNAME = "username";

    /**
     * Package-private; its text is both shown and forwarded to ChangePassActivity.
     */
    TextView userEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        userEmail = (TextView)findViewById(R.id.email);
        // The name comes only from the launching intent.
        userEmail.setText(getIntent().getStringExtra(PARAM_USERNAME));
        TextView changePassBtn = (TextView)findViewById(R.id.change_pass_btn);
        changePassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassBtnClicked();
            }
        });
        TextView logout_btn = (TextView)findViewById(R.id.logout_btn);
        logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutPressed();
            }
        });

    }

    /**
     * Managed-dialog factory: each id is built once on its first showDialog and reused, and ids
     * not handled here go to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if(id == R.id.dlg_auth_progress){
            ProgressDialog logoutProgress = new ProgressDialog(this);
            logoutProgress.setMessage(getText(R.string.hint_auth_logging_out));
            logoutProgress.setIndeterminate(true);
            dialog = logoutProgress;
        } else if(id == R.id.dlg_error_while_logout){
            AlertDialog.Builder logout = new AlertDialog.Builder(this);
            logout.setTitle(R.string.app_name);
            logout.setMessage(R.string.continue_logout_if_error);
            logout.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Shows progress again because onError dismissed it, and performLogout
                    // dismisses it before finishing.
                    showDialog(R.id.dlg_auth_progress);
                    performLogout();
                }
            });
            // Cancel leaves the account signed in and clears nothing.
            logout.setNegativeButton(android.R.string.cancel, null);
            logout.setCancelable(true);
            dialog = logout.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Reached only from the confirmation's OK. Success posts performLogout to the UI thread;
     * failure replaces the progress dialog with the choice dialog.
     */
    private void logoutBtnClicked() {
        showDialog(R.id.dlg_auth_progress);
        SyncController.performSync(this,new GenericRequestCallback<SyncServerDataContainer>() {
            @Override
            public void onSuccess(SyncServerDataContainer container) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The sync callback can arrive off the UI thread, so the logout that
                        // dismisses dialogs and finishes is posted to the UI thread.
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

    private void performLogout() {
        // Order: remove the account first, then clear user data, then call
        // DBAccessor.Logic.checkDefaultList.
        AccountManager.logout(ProfileActivity.this);
        DBAccessor.clearUserData(ProfileActivity.this, true);
        DBAccessor.Logic.checkDefaultList(ProfileActivity.this);
        // An exception from dismissDialog is printed and does not stop finish(), so the screen
        // still closes.
        try {
            dismissDialog(R.id.dlg_auth_progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();

    }

    private void changePassBtnClicked() {
        Intent intent = new Intent(this,ChangePassActivity.class);
        // Forwards the displayed text, so ChangePassActivity gets the same name this screen
        // received.
        intent.putExtra(ChangePassActivity.PARAM_USERNAME,userEmail.getText().toString());
        startActivity(intent);
    }

    // обработка нажатия на кнопку выхода из аккаунта
    private void logoutPressed() {
        // Shown directly, outside onCreateDialog, so it is not a managed dialog; OK starts the
        // sync-then-logout flow.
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
