/*
 * Drives the settings screen by invoking each preference's change listener, then checks the values
 * that the app's Settings and AccountManager read back. Sync has three trial cases. At the start
 * of the trial a change applies quietly and stops or starts SyncAdapterService. Ten days in, the
 * change applies with a warning. Twenty days in, it is refused and the dialog leads to the feature
 * store. Skin tests check that an open screen restarts in the new skin and that an unknown stored
 * skin reads back as the default. The wood skin is unlocked by walking the share, post and login
 * screens in order and feeding each activity result back by hand.
 */
package com.belvaren.shoppinglist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvaren.android.shoplist.auth.SyncAdapterService;
import com.belvaren.android.shoplist.settings.Currencies;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.billing.FeatureBillingLogic;
import com.belvaren.shoppinglist.lib.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** Settings, the sync checkbox's gate, the skins and the wood skin's wall post. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Robolectric's application context, used both for reading Settings and as the context for
     * AccountManager calls.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test starts from empty databases, so an account or trial date set by one test cannot
     * leak into another.
     */
    @Before
    public void fresh() throws Exception {
        TestSupport.freshDatabases();
    }

    /**
     * Builds the settings activity through the full create, start and resume sequence, so its
     * preferences and listeners are in place.
     */
    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** What the preference does with the user's choice. */
    private static boolean accepts(Preference pref, Object value) {
        // With no listener, any value counts as accepted. This matches what a preference does when
        // nobody vetoes the change.
        Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
        return listener == null || listener.onPreferenceChange(pref, value);
    }

    /**
     * Applies the value only if the listener accepts it, as a user's tap would. setValue persists
     * the value to the default shared preferences, which is where the asserts then read it through
     * Settings.
     */
    private static boolean choose(ListPreference pref, String value) {
        boolean accepted = accepts(pref, value);
        if (accepted) {
            pref.setValue(value);
        }
        return accepted;
    }

    /**
     * The checkbox counterpart of choose: the box changes and persists only when the listener
     * returns true.
     */
    private static boolean tick(CheckBoxPreference pref, boolean on) {
        boolean accepted = accepts(pref, on);
        if (accepted) {
            pref.setChecked(on);
        }
        return accepted;
    }

    /**
     * Preference keys are string resources, so the resource id is first resolved to the key text.
     */
    private static ListPreference list(SettingsActivity a, int key) {
        return (ListPreference) a.findPreference(a.getString(key));
    }

    private static CheckBoxPreference box(SettingsActivity a, int key) {
        return (CheckBoxPreference) a.findPreference(a.getString(key));
    }

    @Test
    public void choicesReachTheAppsSettings() {
        SettingsActivity a = open();
        // no account: nothing to sync
        assertFalse(box(a, R.string.pref_sync_is_on).isEnabled());
        ListPreference currency = list(a, R.string.pref_currency);
        // The returned true shows the listener accepted EUR, and the summary check below shows the
        // listener also copied the chosen entry into the summary.
        assertTrue(choose(currency, "EUR"));
        assertEquals(Currencies.EUR, Settings.getCurrency(app));
        assertEquals(currency.getEntry(), currency.getSummary());
        choose(list(a, R.string.pref_list_items_sorting), "last_on_top");
        assertEquals("last_on_top", Settings.getListItemsSort(app));
        // The list stores "24" as a string, while getPrimaryFontSize returns it as the int 24.
        choose(list(a, R.string.pref_item_font), "24");
        assertEquals(24, Settings.getPrimaryFontSize(app));
        choose(list(a, R.string.pref_lang), "ru");
        assertEquals("ru", Settings.getLanguage(app));

        // Unticking measures, comment and category and ticking price and always-on lets the two
        // asserts below cover all five boxes at once.
        tick(box(a, R.string.pref_measures_enabled), false);
        tick(box(a, R.string.pref_comment_enabled), false);
        tick(box(a, R.string.pref_price_enabled), true);
        tick(box(a, R.string.pref_category_enabled), false);
        tick(box(a, R.string.pref_allways_on), true);
        assertFalse(Settings.isMeasureDisplayed(app) || Settings.isCommentDisplayed(app) || Settings.isCategoryDisplayed(app));
        assertTrue(Settings.isPriceDisplayed(app) && Settings.isKeepScreenOn(app));
    }

    @Test
    public void syncFollowsTheCheckboxInTheTrial() {
        // An account with no trial date set counts as the start of the trial, so the box is
        // enabled and already checked.
        AccountManager.createAccount(app, "a@b.example", "token");
        SettingsActivity a = open();
        CheckBoxPreference sync = box(a, R.string.pref_sync_is_on);
        assertTrue(sync.isEnabled() && sync.isChecked());
        assertTrue(tick(sync, false));
        assertFalse(AccountManager.isSyncEnabled(app));
        // Unticking stops SyncAdapterService. The stopped and started queues are read separately,
        // so each assert sees only its own intent.
        assertEquals(SyncAdapterService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(tick(sync, true));
        assertTrue(AccountManager.isSyncEnabled(app));
        assertEquals(SyncAdapterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncChangeInTheWarningPeriodIsApplied() throws Exception {
        // Ten days into the trial the change still applies, but re-enabling sync also opens a
        // warning whose formatted text carries 5.
        TestSupport.trialStartedDaysAgo(10);
        AccountManager.createAccount(app, "a@b.example", "token");
        SettingsActivity a = open();
        CheckBoxPreference sync = box(a, R.string.pref_sync_is_on);
        assertTrue(tick(sync, false));
        assertFalse(AccountManager.isSyncEnabled(app));
        assertTrue(tick(sync, true));
        assertTrue(AccountManager.isSyncEnabled(app));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.warning_dialog_text, 5),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void lockedSyncIsRefusedAndOffersTheStore() throws Exception {
        // Twenty days in, the listener refuses to tick the box and sync stays off as it was set
        // here.
        TestSupport.trialStartedDaysAgo(20);
        AccountManager.createAccount(app, "a@b.example", "token");
        AccountManager.setSyncEnabled(app, false);
        SettingsActivity a = open();
        assertFalse(tick(box(a, R.string.pref_sync_is_on), true));
        assertFalse(AccountManager.isSyncEnabled(app));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.selling_dialog_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to the store. Idling the main looper runs the work the click
        // posted before the next started activity is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(FeatureStoreActivity.class.getName(), store.getComponent().getClassName());
        // The store is opened for one feature, whose id is the sync metainfo from the billing
        // logic.
        assertEquals(FeatureBillingLogic.createBillingLogic(app).getBillingInfo().getSyncMetainfo(),
                store.getStringExtra("feature"));
    }

    @Test
    public void chosenSkinRestartsTheScreenInIt() {
        // This help screen was open before the skin change and must restart itself when it next
        // resumes.
        ActivityController<HelpActivity> screen = Robolectric.buildActivity(HelpActivity.class).setup();
        SettingsActivity a = open();
        ListPreference skins = list(a, R.string.pref_bg);
        assertTrue(choose(skins, "theme_silk"));
        assertEquals(a.getString(R.string.skin_silk), skins.getSummary());

        // Pausing and resuming makes the screen notice the new skin, so it finishes and starts a
        // fresh HelpActivity.
        screen.pause().resume();
        assertTrue(screen.get().isFinishing());
        assertEquals(HelpActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        TypedValue color = new TypedValue();
        // A newly built screen resolves the theme attribute to the silk skin's color value.
        Robolectric.buildActivity(HelpActivity.class).setup().get().getTheme()
                .resolveAttribute(R.attr.marked_item_bg_color, color, true);
        assertEquals(0xffeed3df, color.data);

        // a skin that is no longer offered falls back to the default
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(a.getString(R.string.pref_bg), "theme_gone").commit();
        // Once a screen has started with the unknown stored value, getSkin reports the default
        // skin.
        Robolectric.buildActivity(HelpActivity.class).setup();
        assertEquals(a.getString(R.string.pref_bg_default), Settings.getSkin(app));
    }

    @Test
    public void wallPostUnlocksTheWoodSkin() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            SettingsActivity settings = open();
            // The wood skin is locked, so the choice is refused and the settings screen starts the
            // share screen instead.
            assertFalse(choose(list(settings, R.string.pref_bg), "theme_wood"));
            Intent share = shadowOf(settings).getNextStartedActivity();
            ShareToGetSkinActivity shareActivity = Robolectric.buildActivity(ShareToGetSkinActivity.class, share).setup().get();
            shareActivity.findViewById(R.id.facebook_btn).performClick();
            Intent post = shadowOf(shareActivity).getNextStartedActivity();
            final PostToGetWoodActivity postActivity = Robolectric.buildActivity(PostToGetWoodActivity.class, post).setup().get();
            postActivity.findViewById(R.id.send_post_btn).performClick();

            // A one-slot array lets the anonymous Callable hand the found WebView out to the test.
            final WebView[] web = new WebView[1];
            // The login page loads in a WebView inside the latest dialog, once the network flow
            // has begun.
            TestSupport.waitUntil("the login page", new Callable<Boolean>() {
                public Boolean call() {
                    web[0] = TestSupport.findInLatestDialog(WebView.class);
                    return web[0] != null && shadowOf(web[0]).getLastLoadedUrl() != null;
                }
            });
            // the login page ends on the network's completion address, as the browser would reach it
            shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], shadowOf(web[0]).getLastLoadedUrl());
            // Success shows in two places: the post screen finishes, and the wood skin is enabled
            // in Settings.
            TestSupport.waitUntil("the post", new Callable<Boolean>() {
                public Boolean call() {
                    return postActivity.isFinishing() && Settings.isWoodSkinEnabled(postActivity);
                }
            });
            // The server's gateway recorded the wall post with the network, the trimmed post text
            // and the website link.
            Map<String, String> wall = server.getGateway().getWallPosts().get(0);
            assertEquals("fb", wall.get("net"));
            assertEquals(settings.getString(R.string.post_to_get_wood_text).trim(), wall.get("message"));
            assertEquals(settings.getString(R.string.website_url), wall.get("link"));
            assertEquals(Activity.RESULT_OK, shadowOf(postActivity).getResultCode());
            assertTrue(Settings.isWoodSkinEnabled(app));
            assertEquals("theme_wood", Settings.getSkin(app));

            // Robolectric does not pass results between activities, so each result is delivered by
            // hand, from the innermost screen outward.
            shadowOf(shareActivity).receiveResult(post, Activity.RESULT_OK, null);
            // The share screen turns the post's RESULT_OK into its own POSTED code and finishes.
            assertEquals(ShareToGetSkinActivity.POSTED, shadowOf(shareActivity).getResultCode());
            assertTrue(shareActivity.isFinishing());
            shadowOf(settings).receiveResult(share, ShareToGetSkinActivity.POSTED, null);
            assertTrue(settings.isFinishing());
            // A fresh settings screen now accepts the wood skin.
            assertTrue(choose(list(open(), R.string.pref_bg), "theme_wood"));
        } finally {
            TestSupport.stopServer(server);
        }
    }
}
