/*
 * Calls ShoplistAuthenticator directly against the server that TestSupport.startServer runs, after
 * signing up one user. Passwords travel in the options Bundle under KEY_PASSWORD. A bundle without
 * a password makes confirmCredentials answer with an intent for LoginActivity instead of a boolean
 * result. The server is stopped in finally, so a failed assertion does not leave it running for
 * later tests.
 */
package com.belvaren.android.shoplist.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.ui.auth.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The Android account calls: add an account (an empty answer), confirm a password or get a token with the list server. */
@RunWith(RobolectricTestRunner.class)
public class ShoplistAuthenticatorTest {

    @Test
    public void addAccountAnswersEmptyAndConfirmCredentialsAsksTheServer() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            ShoplistAuthenticator authenticator = new ShoplistAuthenticator(RuntimeEnvironment.getApplication());
            // addAccount answers with an empty bundle even when every other argument is null.
            assertTrue(authenticator.addAccount(null, ShoplistAuthenticator.ACCOUNT_TYPE, null, null, null).isEmpty());

            TestSupport.signUp("ann@example.org");
            Account account = new Account("ann@example.org", ShoplistAuthenticator.ACCOUNT_TYPE);
            assertTrue(confirm(authenticator, account, "secret").getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
            Bundle wrong = confirm(authenticator, account, "wrong");
            // A wrong password still puts the boolean key in the answer, set to false; it neither
            // leaves the key out nor throws.
            assertTrue(wrong.containsKey(AccountManager.KEY_BOOLEAN_RESULT));
            assertFalse(wrong.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
            Bundle options = new Bundle();
            options.putString(AccountManager.KEY_PASSWORD, "secret");
            // getAuthToken reads the password from the same options key and answers with the
            // account name and a non-empty token.
            Bundle token = authenticator.getAuthToken(null, account, ShoplistAuthenticator.TOKEN_TYPE, options);
            assertEquals("ann@example.org", token.getString(AccountManager.KEY_ACCOUNT_NAME));
            assertFalse(token.getString(AccountManager.KEY_AUTHTOKEN).isEmpty());

            // An empty options bundle gives confirmCredentials no password to check, so the answer
            // carries an intent whose component is LoginActivity.
            Bundle noPassword = authenticator.confirmCredentials(null, account, new Bundle());
            assertEquals(LoginActivity.class.getName(),
                    ((Intent) noPassword.getParcelable(AccountManager.KEY_INTENT)).getComponent().getClassName());
        } finally {
            TestSupport.stopServer(server);
        }
    }

    /**
     * Builds an options bundle holding only the password and passes a null response to
     * confirmCredentials.
     */
    private static Bundle confirm(ShoplistAuthenticator authenticator, Account account, String password) throws Exception {
        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_PASSWORD, password);
        return authenticator.confirmCredentials(null, account, options);
    }
}
