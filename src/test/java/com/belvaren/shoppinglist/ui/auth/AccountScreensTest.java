/*
 * Drives the account activities under Robolectric against a server that TestSupport starts for
 * each test, over freshly reset databases, and checks both what the screens show and what
 * AccountManager and the list provider hold afterwards. Each test types into EditText fields and
 * clicks a button. It then waits either for an AlertDialog with a given message or for the
 * activity to finish, instead of asserting right after the click. The dialog helpers confirm such
 * a dialog by clicking its positive button, and listNames reads list names straight from the
 * provider. signUp and signIn reach the server directly through TestSupport, so a test can prepare
 * an account or check a password without going through the screens.
 */
package com.belvaren.shoppinglist.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.belvaren.android.shoplist.PurchaseListItem;
import com.belvaren.android.shoplist.ShopListItem;
import com.belvaren.android.shoplist.auth.SyncAdapterService;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.db.S;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.sync.SyncController;
import com.belvaren.shoppinglist.sync.SyncServerDataContainer;
import com.belvaren.shoppinglist.web.GenericRequestCallback;
import com.belvaren.shoppinglist.web.SignUpInEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** Register, log in, recover and change the password, log out: the account screens against the list server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * One address for every account in this class: the signUp and signIn helpers always use it,
     * and tests type it or pass it as the username extra.
     */
    private static final String EMAIL = "ann@example.org";

    /**
     * Started in setUp and stopped in tearDown; the recovery test reads from it the mail it kept
     * for an address.
     */
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The databases are reset before the server starts, so no list left by an earlier test is
        // counted by listNames.
        TestSupport.freshDatabases();
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // JUnit runs this after each test, whether it passed or failed.
        TestSupport.stopServer(server);
    }

    @Test
    public void registerStoresTheAccountAndRefusesBadEmailAndExistingAccount() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // This address has no @, so the click must stop at validation: the email field carries the
        // wrong-email error and the activity stays open.
        EditText email = type(activity, R.id.email, "ann.example.org");
        type(activity, R.id.enter_pass, "secret");
        type(activity, R.id.repeat_pass, "secret");
        activity.findViewById(R.id.register_btn).performClick();
        assertEquals(activity.getString(R.string.hint_auth_wrong_email), String.valueOf(email.getError()));
        assertFalse(activity.isFinishing());

        // Only the email is corrected; the passwords typed before are still in their fields, and
        // this time the server accepts the registration.
        email.setText(EMAIL);
        activity.findViewById(R.id.register_btn).performClick();
        waitFinishing(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(EMAIL, AccountManager.getUserName(app));
        assertTrue(AccountManager.isUserAuthenticated(app));
        // A successful registration also starts SyncAdapterService; Robolectric's
        // getNextStartedService returns the next started service not yet taken.
        assertEquals(SyncAdapterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Same address with another password: the server, not local validation, must refuse it
        // with the duplicate-email dialog.
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(again, R.id.email, EMAIL);
        type(again, R.id.enter_pass, "other");
        type(again, R.id.repeat_pass, "other");
        again.findViewById(R.id.register_btn).performClick();
        waitForDialog(again, R.string.hint_auth_duplicating_email);
    }

    @Test
    public void loginRefusesAWrongPasswordThenStoresTheToken() throws Exception {
        signUp();
        // The test never types the address here; it reaches the screen only through the USERNAME
        // extra.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.USERNAME, EMAIL)).setup().get();
        type(activity, R.id.enter_pass, "wrong");
        activity.findViewById(R.id.enter_btn).performClick();
        // A wrong password leaves the activity open with the unauthorized dialog, and no account
        // is stored as authenticated.
        waitForDialog(activity, R.string.hint_auth_unauthorized);
        assertFalse(AccountManager.isUserAuthenticated(app));

        // The same activity is reused for the retry; replacing the password text is enough.
        type(activity, R.id.enter_pass, "secret");
        activity.findViewById(R.id.enter_btn).performClick();
        waitFinishing(activity);
        assertEquals(EMAIL, AccountManager.getUserName(app));
        assertTrue(AccountManager.isUserAuthenticated(app));
    }

    @Test
    public void loginFromTheRegisterScreenClosesItOnSuccess() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The enter button starts LoginActivity for a result. The test does not run the login but
        // feeds RESULT_OK back through receiveResult, and the register screen must then finish as
        // well.
        register.findViewById(R.id.enter_btn).performClick();
        Intent login = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(register).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertTrue(register.isFinishing());
    }

    @Test
    public void recoverSendsANewPasswordOnlyForAKnownAccount() throws Exception {
        signUp();
        RecoverPassActivity activity = Robolectric.buildActivity(RecoverPassActivity.class,
                new Intent().putExtra(RecoverPassActivity.USERNAME, "bob@example.org")).setup().get();
        activity.findViewById(R.id.send_btn).performClick();
        waitForDialog(activity, R.string.hint_recovery_failed);

        // Typing the registered address over the one from the extra makes the second request
        // succeed.
        type(activity, R.id.email, EMAIL);
        activity.findViewById(R.id.send_btn).performClick();
        waitForDialog(activity, R.string.hint_recovery_ok);
        String mail = server.getListServer().getMail(EMAIL);
        assertTrue(mail, mail.startsWith("Your new password: "));
        // Cutting the fixed prefix leaves only the new password; error code 0 from signIn counts
        // as success in this class.
        assertEquals(0, signIn(mail.substring("Your new password: ".length())).getErrorCode());
    }

    @Test
    public void profileChangesThePasswordWithTheRightOldOne() throws Exception {
        signUp();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra(ProfileActivity.PARAM_USERNAME, EMAIL)).setup().get();
        // The intent the profile started is taken as is to build ChangePassActivity, so the new
        // activity gets whatever extras the profile put on it.
        profile.findViewById(R.id.change_pass_btn).performClick();
        ChangePassActivity activity = Robolectric.buildActivity(ChangePassActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        type(activity, R.id.old_pass, "wrong");
        type(activity, R.id.enter_new_pass, "fresh");
        type(activity, R.id.repeat_pass, "fresh");
        // A wrong old password must be refused with the failure dialog; the new-password fields
        // keep their text for the retry.
        activity.findViewById(R.id.save_btn).performClick();
        waitForDialog(activity, R.string.hint_change_pass_failed);

        type(activity, R.id.old_pass, "secret");
        activity.findViewById(R.id.save_btn).performClick();
        waitForDialog(activity, R.string.hint_change_pass_ok);
        // OK on the success dialog closes the screen; afterwards the new password signs in and the
        // old one does not.
        clickOk();
        assertTrue(activity.isFinishing());
        assertEquals(0, signIn("fresh").getErrorCode());
        assertTrue(signIn("secret").getErrorCode() != 0);
    }

    @Test
    public void logoutSyncsFirstThenClearsTheUsersLists() throws Exception {
        // Logout needs a stored account with a token the server knows, so the sign-up token is
        // saved before any list is made.
        AccountManager.createAccount(app, EMAIL, signUp().getToken());
        ShopListItem list = new ShopListItem();
        list.setName("Groceries");
        // One list with one item gives logout something to send to the server and something to
        // remove locally.
        list = DBAccessor.Logic.createDefaultList(app, list, false);
        PurchaseListItem item = new PurchaseListItem();
        item.setListId(list.getId());
        item.setName("milk");
        DBAccessor.addNewItem(app, item, Settings.getLanguage(app));

        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra(ProfileActivity.PARAM_USERNAME, EMAIL)).setup().get();
        activity.findViewById(R.id.logout_btn).performClick();
        // The test confirms the continue_logout question and then waits for the profile to finish,
        // not for another dialog.
        confirm(activity, R.string.continue_logout);
        waitFinishing(activity);
        assertFalse(AccountManager.isUserAuthenticated(app));
        List<String> names = listNames();
        // Exactly one list is left after logout, and it is not Groceries; listNames counts only
        // rows whose changed column is not 2.
        assertEquals(1, names.size());
        assertFalse(names.contains("Groceries"));

        // the list reached the server before the wipe: logged in again, it comes back
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.USERNAME, EMAIL)).setup().get();
        type(login, R.id.enter_pass, "secret");
        login.findViewById(R.id.enter_btn).performClick();
        waitFinishing(login);
        // A one-element array lets the anonymous callback set a flag that the waiting Callable
        // reads; onError leaves it unset.
        final boolean[] synced = new boolean[1];
        SyncController.performSync(app, new GenericRequestCallback<SyncServerDataContainer>() {
            @Override
            public void onSuccess(SyncServerDataContainer container) {
                synced[0] = true;
            }

            @Override
            public void onError(Throwable e) {
            }
        });
        TestSupport.waitUntil("sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return synced[0];
            }
        });
        // Groceries was gone locally, so only the sync after the new login can have brought it
        // back.
        assertTrue(listNames().contains("Groceries"));
    }

    /** After a failed sync the change-password screen asks to log out anyway, as the profile does. */
    @Test
    public void changePassLogoutAfterFailedSyncOffersToContinue() throws Exception {
        // The server never issued this token, so the sync started by logout fails and the screen
        // asks whether to continue instead of finishing.
        AccountManager.createAccount(app, EMAIL, "unknown-token");
        ChangePassActivity activity = Robolectric.buildActivity(ChangePassActivity.class,
                new Intent().putExtra(ChangePassActivity.PARAM_USERNAME, EMAIL)).setup().get();
        activity.findViewById(R.id.logout_btn).performClick();
        confirm(activity, R.string.continue_logout);
        waitForDialog(activity, R.string.continue_logout_if_error);
        clickOk();
        assertTrue(activity.isFinishing());
        // Agreeing still logs out: one list is left, as in the successful logout above.
        assertEquals(1, listNames().size());
    }

    /**
     * Sets the text of the EditText with that id and returns it, so the caller can check its error
     * afterwards.
     */
    private static EditText type(Activity activity, int id, String text) {
        EditText view = (EditText) activity.findViewById(id);
        view.setText(text);
        return view;
    }

    /**
     * Waits for the dialog with that message, then presses its OK button.
     */
    private static void confirm(Activity activity, int message) throws Exception {
        waitForDialog(activity, message);
        clickOk();
    }

    /**
     * The latest dialog must be an AlertDialog. After the click, the main looper runs its queued
     * tasks, so effects such as finishing are visible to the next assert.
     */
    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until the latest dialog is a showing AlertDialog whose message equals the string
     * resource; that message text also names the wait for TestSupport.waitUntil.
     */
    private static void waitForDialog(final Activity activity, final int message) throws Exception {
        TestSupport.waitUntil(activity.getString(message), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog && dialog.isShowing()
                        && activity.getString(message).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        });
    }

    /**
     * Polls isFinishing through TestSupport.waitUntil, for screens that close only after the
     * server answers.
     */
    private static void waitFinishing(final Activity activity) throws Exception {
        TestSupport.waitUntil("finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private List<String> listNames() {
        List<String> names = new ArrayList<String>();
        // Only the name column, for rows whose changed column is not 2, in the order the provider
        // returns them; the cursor is closed before returning.
        Cursor c = app.getContentResolver().query(S.uri.list, new String[] {"name"}, "changed != 2", null, null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    private SignUpInEntity signUp() throws Exception {
        // Goes to the server through TestSupport, not through a screen; the returned entity
        // carries the token that the logout test stores.
        return TestSupport.signUp(EMAIL);
    }

    private SignUpInEntity signIn(String password) throws Exception {
        // Used to check which password the server accepts: error code 0 is taken as success.
        return TestSupport.signIn(EMAIL, password);
    }
}
