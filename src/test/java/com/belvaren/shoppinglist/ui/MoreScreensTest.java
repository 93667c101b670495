/*
 * Robolectric smoke tests that build the account, skin, help, banner and store screens, the push
 * and EULA dialogs and the expired-login notification. They check the texts and fields each screen
 * fills in, the intents its buttons start and the settings it writes. Where one screen opens
 * another, the started intent is captured with shadowOf(...).getNextStartedActivity() and used to
 * build the next screen, so extras such as the email are checked across the hop. Only the banner
 * test runs a StandInServer, and it stops the server in finally.
 */
package com.belvaren.shoppinglist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belvaren.android.shoplist.auth.SyncAdapter;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.ui.auth.ChangePassActivity;
import com.belvaren.shoppinglist.ui.auth.LoginActivity;
import com.belvaren.shoppinglist.ui.auth.ProfileActivity;
import com.belvaren.shoppinglist.ui.auth.RecoverPassActivity;
import com.belvaren.shoppinglist.ui.auth.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** The account, help, store, skin and message screens open with the views their code looks up. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    @Test
    public void accountScreensOpen() {
        // The USERNAME extra pre-fills the email field, and the forgot-password button passes it
        // on to RecoverPassActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.USERNAME, "a@b.example")).setup().get();
        assertEquals("a@b.example", ((EditText) login.findViewById(R.id.email)).getText().toString());
        login.findViewById(R.id.forgot_pass_btn).performClick();
        Intent recover = shadowOf(login).getNextStartedActivity();
        assertEquals(RecoverPassActivity.class.getName(), recover.getComponent().getClassName());
        RecoverPassActivity recoverPass = Robolectric.buildActivity(RecoverPassActivity.class, recover).setup().get();
        assertEquals("a@b.example", ((EditText) recoverPass.findViewById(R.id.email)).getText().toString());

        Intent user = new Intent().putExtra(ProfileActivity.PARAM_USERNAME, "a@b.example");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, user).setup().get();
        assertEquals("a@b.example", ((TextView) profile.findViewById(R.id.email)).getText().toString());
        // Saving with an empty old password puts the hint_auth_empty_password error on the
        // old_pass field. getError returns a CharSequence, so String.valueOf turns a missing error
        // into "null" and the assert fails.
        ChangePassActivity change = Robolectric.buildActivity(ChangePassActivity.class, user).setup().get();
        change.findViewById(R.id.save_btn).performClick();
        assertEquals(change.getString(R.string.hint_auth_empty_password),
                String.valueOf(((EditText) change.findViewById(R.id.old_pass)).getError()));
    }

    @Test
    public void registerRefusesDifferentPasswords() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String header = ((TextView) activity.findViewById(R.id.header)).getText().toString();
        // The header must mention the website string and hold no '<', so no markup is left in the
        // shown text.
        assertTrue(header, header.contains(activity.getString(R.string.website)) && header.indexOf('<') < 0);
        ((EditText) activity.findViewById(R.id.email)).setText("a@b.example");
        ((EditText) activity.findViewById(R.id.enter_pass)).setText("one");
        EditText repeat = (EditText) activity.findViewById(R.id.repeat_pass);
        repeat.setText("two");
        // Different passwords put hint_auth_different_passwords on the repeat field and empty that
        // field.
        activity.findViewById(R.id.register_btn).performClick();
        assertEquals(activity.getString(R.string.hint_auth_different_passwords), String.valueOf(repeat.getError()));
        assertEquals("", repeat.getText().toString());
    }

    @Test
    public void woodSkinScreensOpen() {
        ShareToGetSkinActivity share = Robolectric.buildActivity(ShareToGetSkinActivity.class).setup().get();
        String text = ((TextView) share.findViewById(R.id.inactivated_wood_text)).getText().toString();
        // The text must hold no square brackets.
        assertTrue(text, text.indexOf('[') < 0 && text.indexOf(']') < 0);
        share.findViewById(R.id.twitter_btn).performClick();
        Intent post = shadowOf(share).getNextStartedActivity();
        // The Twitter button's intent opens the post screen titled "Twitter" with the default post
        // text and a send button that has a listener.
        PostToGetWoodActivity activity = Robolectric.buildActivity(PostToGetWoodActivity.class, post).setup().get();
        assertEquals("Twitter", ((TextView) activity.findViewById(R.id.social_web_title)).getText().toString());
        assertEquals(activity.getString(R.string.post_to_get_wood_text),
                ((EditText) activity.findViewById(R.id.post_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.send_post_btn).hasOnClickListeners());
    }

    @Test
    public void helpOpens() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // help_edit must hold no '*'. help_text_sve must contain the website string and no '$' or
        // 'V'.
        assertEquals(-1, ((TextView) activity.findViewById(R.id.help_edit)).getText().toString().indexOf('*'));
        String text = ((TextView) activity.findViewById(R.id.help_text_sve)).getText().toString();
        assertTrue(text, text.contains(activity.getString(R.string.website)) && text.indexOf('$') < 0 && text.indexOf('V') < 0);
        assertTrue(((TextView) activity.findViewById(R.id.users_title)).getText().length() > 0);
        assertTrue(((TextView) activity.findViewById(R.id.hl_text_vov2)).getText().length() > 0);
        // Opening help also clears the first-start flag.
        assertFalse(Settings.isFirstStart(activity));
    }

    @Test
    public void bannerLeadsToTheStore() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            BannerActivity banner = Robolectric.buildActivity(BannerActivity.class).setup().get();
            // The remaining time shown on the banner must contain at least one digit.
            assertTrue(((TextView) banner.findViewById(R.id.banner_time)).getText().toString().matches(".*\\d.*"));
            banner.findViewById(R.id.buy_full).performClick();
            Intent store = shadowOf(banner).getNextStartedActivity();
            FeatureStoreActivity activity = Robolectric.buildActivity(FeatureStoreActivity.class, store).setup().get();
            ViewGroup features = (ViewGroup) activity.findViewById(R.id.featuresContainer);
            // The store built from the banner's intent lists four features, and the fourth is the
            // full version.
            assertEquals(4, features.getChildCount());
            View full = features.getChildAt(3);
            assertEquals(activity.getString(R.string.full_version),
                    ((TextView) full.findViewById(R.id.featureName)).getText().toString());
            // Its description starts expanded, and tapping the arrow hides it.
            assertEquals(View.VISIBLE, full.findViewById(R.id.descriptionFull).getVisibility());
            full.findViewById(R.id.arrowdown).performClick();
            assertEquals(View.GONE, full.findViewById(R.id.descriptionFull).getVisibility());
        } finally {
            TestSupport.stopServer(server);
        }
    }

    @Test
    public void pushMessageShowsAndCloses() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PushFragment push = PushFragment.newInstance(activity, "<p>News</p>");
        push.show(activity.getSupportFragmentManager(), "dialog");
        activity.getSupportFragmentManager().executePendingTransactions();
        // The HTML message is shown in a WebView.
        assertTrue(push.getView().findViewById(R.id.ad_content_view) instanceof WebView);
        push.getView().findViewById(R.id.btnClose).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // After close, the fragment may have no dialog left or a hidden one, and both count as
        // closed.
        assertTrue(push.getDialog() == null || !push.getDialog().isShowing());
    }

    @Test
    public void eulaShowsTheTextOfThisBuildAndRecordsTheAnswer() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The message is expected to be exactly the eula_text_gm string.
        AlertDialog dialog = showEula(activity);
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.eula_text_gm), message.getText().toString());
        // Accepting records the answer in Settings and leaves the activity running.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Settings.isEulaAccepted(activity));
        assertFalse(activity.isFinishing());

        // A second showing is declined, which finishes the host activity.
        showEula(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    private static AlertDialog showEula(FragmentActivity activity) {
        // Executing pending transactions makes the dialog exist before
        // ShadowDialog.getLatestDialog() looks it up.
        EulaFragment.newInstance().show(activity.getSupportFragmentManager(), "eula_dialog");
        activity.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void expiredLoginNotificationOpensLogin() {
        Context app = RuntimeEnvironment.getApplication();
        SyncAdapter.showOldTokenNotification(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification and expects its ticker text, icon and a content
        // intent that opens LoginActivity.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.token_is_deprecated), String.valueOf(notification.tickerText));
        assertEquals(R.drawable.icon, notification.icon);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
