/*
 * Runs the main shopping-list screen. It links the list fragment from the layout to a headless
 * menu fragment and starts account sync and statistics. On first creation it also reads the launch
 * extras, runs a background init task and settles purchases that were charged but never confirmed.
 * The init task picks the list to show, or builds one from shared text, on the UI thread and then
 * opens help, the licence dialog or a banner. Purchases, whether reported live or recovered at
 * start, unlock features in Settings and refresh the big widget. The menu fragment builds the
 * options menu from billing and list state, gates paid actions and resumes an approved action by
 * its numeric id.
 */
package com.belvaren.shoppinglist.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.belvaren.android.shoplist.Kernel;
import com.belvaren.android.shoplist.PurchaseListItem;
import com.belvaren.android.shoplist.SMSParser;
import com.belvaren.android.shoplist.ShopListItem;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.shoplist.statistics.IFreePushController;
import com.belvaren.android.shoplist.statistics.PushNotificationEntity;
import com.belvaren.android.statlog.StatLog;
import com.belvaren.android.utils.LocaleUtils;
import com.belvaren.android.utils.Utils;
import com.belvaren.android.utils.data.JsonTask;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationInitializer;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.TransactionInfo;
import com.belvaren.shoppinglist.appwidget.BigWidgetProvider;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.billing.BillingLogic;
import com.belvaren.shoppinglist.billing.BillingProductInfo;
import com.belvaren.shoppinglist.billing.FeatureBillingLogic;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.dialogs.ShareListFragment;
import com.belvaren.shoppinglist.dialogs.ShareOptionsDialogFragment;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.ui.auth.ProfileActivity;
import com.belvaren.shoppinglist.ui.auth.RegisterActivity;
import com.belvaren.shoppinglist.util.Configuration;

import java.util.List;

public class ShoppingListActivity extends LocalizedActivity {
    public static final String NOTIFICATION_STRING = "notification_string";
    public static final String ACTION_LIST_OPENER = "com.belvaren.shoppinglist.LIST_OPENER";
    static final String TAG = "ShoppingListActivity";
    /**
     * Kept so onDestroy can cancel it; it stays null when the activity is recreated from saved
     * state, because the task is started only on first creation.
     */
    private InitTask task;
    /**
     * Boolean launch extra. When true, a new list is created in onCreate and the init task shows
     * the last open list instead of the default list it found.
     */
    public static final String CREATE_LIST = "create_list";
    public static final String NEW_LISTS = "new_lists";
    public static final String CREATE_ITEM = "create_item";
    /**
     * Long launch extra; only a positive value is saved as the last open list, and 0 means the
     * extra is absent.
     */
    public static final String LIST_ID = "list_id";

    /**
     * Shows the "text" extra of each "sync" broadcast as a short toast. It is registered in
     * onCreate and unregistered in onDestroy, so it lives exactly as long as the activity.
     */
    private BroadcastReceiver listChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, intent.getStringExtra("text"), Toast.LENGTH_SHORT).show();

        }
    };
    /**
     * Looked up by id in onCreate and used by nearly every step that shows a list, reads editing
     * state or reaches the view, so the layout must contain it.
     */
    ShoppingListFragment fragment;


    /**
     * Acts only on MONEY_CHARGED; other states fall through the switch with no effect. The
     * metaInfo string is the product key: it is marked available in Settings, and the widget is
     * refreshed only when it equals the widget or the full product key.
     */
    private PurchaseListener purchaseListener = new PurchaseListener() {
        @Override
        public void onPurchaseEventReceive(PaymentMethod paymentMethod, PaymentState code,
                                           String transactionId, String metaInfo) {
            switch (code) {
                case MONEY_CHARGED: {
                    Settings.setFeatureAvailable(ShoppingListActivity.this, metaInfo, true);
                    BillingProductInfo billingInfo = Configuration.getBillingInfo(ShoppingListActivity.this);
                    if (billingInfo.getWidgetMetainfo().equals(metaInfo) ||
                            billingInfo.getFullMetainfo().equals(metaInfo)) {
                        notifyWidgets();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Created only on first creation and inside a try, so it can be null; onDestroy checks for
     * that before unregistering the listener.
     */
    Monetization monetization;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoppinglist);

        FragmentManager fm = getSupportFragmentManager();
        fragment = (ShoppingListFragment) fm.findFragmentById(R.id.fragment_list);
        // Must run after fragment is assigned, because the menu fragment is handed this list
        // fragment to act on.
        createMenuFragment();

        AccountManager.startSyncServiceIfEnabled(this);
        sendBroadcast(new Intent("sync_catalogue"));


        // Any Throwable from the initializer is printed and swallowed, so the screen still opens
        // when monetization cannot start.
        try {
            new MonetizationInitializer(getApplicationContext());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Launch extras, start statistics, the init task and purchase recovery run only on first
        // creation; after a configuration change the restored fragments keep their state and all
        // of this is skipped.
        if (savedInstanceState == null) {
            new StatLog(getApplicationContext()).sendOnStart();
            boolean createList = getIntent().getBooleanExtra(CREATE_LIST, false);
            if (createList) {
                // Relies on createMenuFragment having already queued the menu fragment, which
                // createList then looks up by tag.
                MenuFragment.createList(fragment);
            }
            // For example, list_id 42 is saved as the last open list. The init task shows it only
            // when checkDefaultList returns null or create_list is also set.
            long listId = getIntent().getLongExtra(LIST_ID, 0);
            if (listId > 0) {
                Settings.saveLastOpenListId(this, listId);
            }
            if (getIntent().getBooleanExtra(CREATE_ITEM, false)) {
                fragment.setRequestFocus();
                // Focus is requested on the list fragment and the keyboard is forced visible, with
                // the window panned rather than resized.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
            task = new InitTask();
            task.execute();
            try {
                // Passing the listener here registers it for live purchase events; onDestroy
                // removes it.
                monetization = new Monetization(purchaseListener, getApplicationContext());
                // Each recovered transaction follows the same rule as the listener's MONEY_CHARGED
                // branch. The feature is unlocked before the transaction is confirmed by id, and
                // any throw stops the rest of the loop and is caught below.
                List<TransactionInfo> transactions = monetization.getLostMoneyCharged();
                if (!transactions.isEmpty()) {
                    BillingProductInfo billingInfo = Configuration.getBillingInfo(this);
                    for (TransactionInfo transaction : transactions) {
                        Settings.setFeatureAvailable(this, transaction.getMetaInfo(), true);
                        monetization.confirmTransaction(transaction.getTransactionId());
                        if (billingInfo.getWidgetMetainfo().equals(transaction.getMetaInfo()) ||
                                billingInfo.getFullMetainfo().equals(transaction.getMetaInfo())) {
                            notifyWidgets();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }


        }

        // Registered on every creation, matching the unconditional unregister in onDestroy.
        registerReceiver(listChange, new IntentFilter("sync"));

    }

    /**
     * Sends an explicit update broadcast to BigWidgetProvider carrying the ids of all its placed
     * instances; the array is empty when none are placed.
     */
    private void notifyWidgets() {
        Intent widgetUpdate = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdate.setClass(this, BigWidgetProvider.class);
        int[] ids = AppWidgetManager.getInstance(this).
                getAppWidgetIds(new ComponentName(this, BigWidgetProvider.class));
        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        widgetUpdate.setData(Uri.parse(widgetUpdate.toUri(Intent.URI_INTENT_SCHEME)));
        sendBroadcast(widgetUpdate);
    }


    /**
     * onPreExecute starts statistics on the UI thread and records the "main" page. doInBackground
     * does the database check and the push request off the UI thread. Its one progress value
     * carries the default-list result back to the UI thread, and onPostExecute opens the follow-up
     * screens.
     */
    private class InitTask extends AsyncTask<Void, ShopListItem, Void> {
        @Override
        protected void onPreExecute() {
            Kernel.getInstance().getStatisticsSender().start(ShoppingListActivity.this);
            Kernel.getInstance().getStatisticsSender().openPage("main");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The published value is checkDefaultList's result, which may be null;
            // onProgressUpdate receives it on the UI thread.
            publishProgress(DBAccessor.Logic.checkDefaultList(ShoppingListActivity.this));
            checkPushNotifications(ShoppingListActivity.this);
            return null;
        }


        @Override
        protected void onProgressUpdate(ShopListItem... values) {
            // Shared text takes precedence: for an ACTION_SEND intent the default-list result is
            // ignored and a list is built from the text. Empty or missing text leaves the list id
            // unset.
            if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(text)) {
                    acceptListShare(text);
                }
            } else {
                ShopListItem result = values[0];
                // For example, a launch with create_list true shows the last open list even when
                // checkDefaultList returned a list.
                if (result == null || getIntent().getBooleanExtra(CREATE_LIST, false)) {
                    fragment.setListId(Settings.getLastOpenListId(ShoppingListActivity.this));
                } else {
                    fragment.setListId(result.getId());
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Help is opened before the licence or banner step, and both run only after the
            // background work has finished.
            showFaqDialogIfNeeded();
            showEULA();
        }
    }


    /**
     * Parses the shared text with the localized "buy" word plus a space as the prefix and the
     * fixed language code "ru". It records the parse in statistics, stores the items as a new list
     * and shows that list.
     */
    private void acceptListShare(String text) {

        String lang = "ru";

        PurchaseListItem[] items = SMSParser.parseSms(this, getString(R.string.buy) + " ", text, lang);
        Kernel.getInstance().getStatistics().shopListStatistics.parseSMS();
        ShopListItem inserted = insertList(this, items);

        fragment.setListId(inserted.getId());

    }

    /**
     * Creates a default list, takes the first measure for that list's language as the fallback,
     * then stores each parsed item under the new list. Items with no measure get the fallback;
     * others get whatever the database lookup returns for their text.
     */
    private ShopListItem insertList(Activity activity, PurchaseListItem[] items) {
        ShopListItem list = DBAccessor.Logic.createDefaultList(activity, true);
        final Cursor c = DBAccessor.getMeasureCursor(activity, list.getLang());
        String defaultMeasure;
        // Assumes the measure cursor has at least one row: the first row's "name" column becomes
        // the default measure, and the cursor is closed straight away.
        c.moveToFirst();
        defaultMeasure = Utils.DatabaseUtils.getString(c, "name");
        c.close();
        if (items != null) {
            // Walks the array from the end. For [milk, bread], bread is added before milk. A null
            // array yields an empty list, and null entries are skipped.
            for (int i = items.length - 1; i >= 0; i--) {
                PurchaseListItem item = items[i];
                if (item != null) {
                    item.setListId(list.getId());
                    String measure = defaultMeasure;
                    if (!TextUtils.isEmpty(item.getMeasure())) {
                        measure = DBAccessor.getMeasureFromDB(activity, item.getMeasure(), list.getLang());
                    }
                    item.setMeasure(measure);
                    DBAccessor.addNewItem(activity, item, list.getLang());
                }
            }
        }
        return list;
    }


    /**
     * Lists and costs are synced only when account sync is on. Called from onResume, so they
     * resync each time the screen comes back to the front.
     */
    private void callAccountSync() {
        if (AccountManager.isAccountSyncEnabled(this)) {
            sendBroadcast(new Intent("sync_lists"));
            sendBroadcast(new Intent("sync_costs"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callAccountSync();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the background work, and AsyncTask does not call
        // onPostExecute for a cancelled task.
        if (task != null) {
            task.cancel(true);
        }
        if (monetization != null) {
            monetization.unregisterListener(purchaseListener);
        }
        // Pairs with the unconditional registration in onCreate; skipping it would leak the
        // receiver.
        unregisterReceiver(listChange);
        super.onDestroy();
        // isFinishing is false during a configuration change, so the statistics sender is stopped
        // only when the activity is leaving for good.
        if (isFinishing()) {
            Kernel.getInstance().getStatisticsSender().stop(this);
        }
    }

    /**
     * Asks for a push message with no location, so the country and city sent are null.
     */
    private void checkPushNotifications(Context context) {
        checkPushNotifications(context, null);
    }

    private void checkPushNotifications(Context context, Address address) {
        String country = null, city = null;
        if (address != null) {
            country = address.getCountryName();
            city = address.getLocality();
        }
        // The request carries the language from Settings. Errors are ignored, and a dialog opens
        // only when the returned content is non-empty.
        IFreePushController.getNotification(context, country, city,
                Settings.getLanguage(context),
                new JsonTask<PushNotificationEntity>(context, new PushNotificationEntity()) {
                    @Override
                    public void onError(String message, Throwable th) {
                    }

                    @Override
                    public void onResult(PushNotificationEntity result) {
                        if (!TextUtils.isEmpty(result.getContent())) {
                            showPushDialog(result.getContent());
                        }
                    }
                });

    }


    /**
     * Removes any fragment tagged "dialog" before showing the push fragment with the HTML content.
     * The transaction is added to the back stack, so Back pops it.
     */
    private void showPushDialog(String html) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        PushFragment.newInstance(this, html).show(ft, "dialog");
    }


    /**
     * Uses two exclusive branches: the licence dialog while it is not accepted, otherwise the
     * possible banner, so both never appear in one call.
     */
    protected void showEULA() {
        if (!Settings.isEulaAccepted(this)) {
            LocaleUtils.checkLocale(this, false);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("eula_dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // Create and show the dialog.
            EulaFragment newFragment = EulaFragment.newInstance();
            newFragment.show(ft, "eula_dialog");
        } else {
            FeatureBillingLogic billingLogic = (FeatureBillingLogic) FeatureBillingLogic.createBillingLogic
                    (this);
            BillingProductInfo product = billingLogic.getBillingInfo();
            // A status of 0 for any one of the four products sets alreadyBought. The banner is
            // considered only when none is 0 and getDaysToLock is positive.
            boolean alreadyBought = billingLogic.getFeatureStatus(product.getFullMetainfo()) == 0
                    || billingLogic.getFeatureStatus(product.getListsMetainfo()) == 0
                    || billingLogic.getFeatureStatus(product.getSyncMetainfo()) == 0
                    || billingLogic.getFeatureStatus(product.getWidgetMetainfo()) == 0;
            if (!alreadyBought && billingLogic.getDaysToLock() > 0) {
                // The counter is read and increased each time this branch runs, and the banner
                // opens on even values. For example, a returned 4 shows it and 5 does not, so it
                // appears on about every second launch.
                final int launchCount = Settings.getAndIncreaseLaunchCount(this);
                if (launchCount % 2 == 0) {
                    showBanner();
                }
            }
        }
    }

    private void showBanner() {
        startActivity(new Intent(this, BannerActivity.class));
    }


    protected void showFaqDialogIfNeeded() {
        if (Settings.isFirstStart(this)) {
            startActivity(new Intent(this, HelpActivity.class));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The keep-screen-on setting is reapplied on every start, so a change made in settings
        // takes effect on return. The fragment's view must already exist here.
        fragment.getView().setKeepScreenOn(Settings.isKeepScreenOn(this));
    }

    /**
     * Adds the menu fragment without a container, so it only contributes the options menu. An
     * existing one is reused by tag after recreation, but it is always re-linked, because the list
     * fragment is a new instance. commit is asynchronous, which is why createList runs pending
     * transactions first.
     */
    protected void createMenuFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Check to see if we have retained the menu fragment.
        Fragment menuFragment = fm.findFragmentByTag("menuFragment");

        if (menuFragment == null) {
            menuFragment = new MenuFragment();
            ft.add(menuFragment, "menuFragment");
        }

        ((MenuFragment) menuFragment).setListFragment(fragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, then closes an open share fragment, and only then falls
        // through to the default behaviour.
        if (fragment.isEditing()) {
            fragment.clearEditing();
        } else if (getSupportFragmentManager().findFragmentByTag(ShareListFragment.TAG) != null) {
            fragment.removeSendListFragment();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Holds the options menu for the list fragment. It implements the billing callback, so a paid
     * action approved later resumes in onApproved.
     */
    public static class MenuFragment extends Fragment implements BillingLogic.BillingCallback {


        private ShoppingListFragment listFragment;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        public void setListFragment(ShoppingListFragment listFragment) {
            this.listFragment = listFragment;
        }

        public MenuFragment() {
        }

        /**
         * Menu item ids. Create, import, share and account also serve as the component ids passed
         * to checkPaidFeature and matched in onApproved.
         */
        public static final int MENU_CREATE_LIST = 1, MENU_COSTS = 2, MENU_IMPORT = 3,
                MENU_SHARE = 4, MENU_ACCOUNT = 5, MENU_DELETE_ALL_MARKED = 6,
                MENU_UNMARK_ALL = 7, MENU_CATEGORY_VIEW = 8, MENU_LIST_VIEW = 9,
                MENU_OPTION = 10, MENU_FAQ = 11, MENU_ALL = 12, MENU_FEATURE_STORE = 13;

        /**
         * Request codes for startActivityForResult, matched in onActivityResult.
         */
        public static final int GET_OPTIONS = 100, GET_SMS = 101, SELECT_LIST = 20;

        public static final int WOOD_SKIN_CHOSEN = 110;

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            LocaleUtils.checkLocale(getActivity(), false);
            // The menu is cleared and rebuilt each time it is prepared, so it reflects current
            // purchases, marks and view mode.
            menu.clear();
            FeatureBillingLogic billingLogic = (FeatureBillingLogic) FeatureBillingLogic.createBillingLogic
                    (getActivity());
            BillingProductInfo product = billingLogic.getBillingInfo();
            // Unlike the banner rule, the store item is hidden only when the full product is owned
            // or all three of lists, sync and widget are owned. For example, owning only sync
            // still shows the store.
            boolean alreadyBought = billingLogic.getFeatureStatus(product.getFullMetainfo()) == 0
                    || (billingLogic.getFeatureStatus(product.getListsMetainfo()) == 0
                    && billingLogic.getFeatureStatus(product.getSyncMetainfo()) == 0
                    && billingLogic.getFeatureStatus(product.getWidgetMetainfo()) == 0);
            if (!alreadyBought) {
                menu.add(0, MENU_FEATURE_STORE, 0, R.string.featurestore).setIcon(R.drawable.ic_store);
            }
            menu.add(0, MENU_CREATE_LIST, 0, R.string.add_shop_list).setIcon(R.drawable.menu_new);
            menu.add(0, MENU_ALL, 0, R.string.menu_all_lists)
                    .setIcon(R.drawable.all_lists);
            menu.add(0, MENU_ACCOUNT, 0, R.string.synchronization)
                    .setIcon(R.drawable.menu_account);
            menu.add(0, MENU_COSTS, 0, R.string.costs).setIcon(R.drawable.budget);
            // Delete and unmark are offered only when the current list has marked items.
            if (hasMarked()) {
                menu.add(0, MENU_DELETE_ALL_MARKED, 0, R.string.delete_all_marked_menu)
                        .setIcon(android.R.drawable.ic_menu_delete);
                menu.add(0, MENU_UNMARK_ALL, 0, R.string.unmark_all_menu)
                        .setIcon(R.drawable.restore);
            }
            // Offers the toggle to the opposite of the current view mode.
            if (Settings.isCategoryDisplayed(getActivity())) {
                menu.add(0, MENU_LIST_VIEW, 0, R.string.list_view_menu)
                        .setIcon(R.drawable.list);
            } else {
                menu.add(0, MENU_CATEGORY_VIEW, 0, R.string.category_view_menu)
                        .setIcon(R.drawable.by_cat);
            }
            menu.add(0, MENU_IMPORT, 0, R.string.import_menu).setIcon(R.drawable.menu_import);
            menu.add(0, MENU_SHARE, 0, R.string.send_list_menu);
            menu.add(0, MENU_OPTION, 0, R.string.settings).setIcon(
                    android.R.drawable.ic_menu_preferences);
            super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Edit mode is cleared before any item is handled.
            listFragment.clearEditing();
            boolean isHandled = false;
            // Items that open another screen or create a list close the share fragment first.
            // Share, delete, unmark, the view toggles and the store leave it open.
            switch (item.getItemId()) {


                case MENU_CREATE_LIST:
                case MENU_COSTS:
                case MENU_IMPORT:
                case MENU_OPTION:
                case MENU_ALL:
                case MENU_ACCOUNT:

                    clearSendFragment();
                    break;
            }
            BillingLogic billingLogic = FeatureBillingLogic.createBillingLogic(getActivity());
            // Import, share and account are all gated by the sync product key. The item id is
            // passed as the component id so an approval can be resumed.
            final String metainfo = billingLogic.getBillingInfo().getSyncMetainfo();
            switch (item.getItemId()) {


                case MENU_CREATE_LIST: {
                    createList(listFragment);
                    isHandled = true;
                    break;
                }


                case MENU_COSTS: {
                    Intent i = new Intent(getActivity(), CostsActivity.class);
                    startActivity(i);
                    Kernel.getInstance().getStatistics().shoppingStatistics.openCosts();
                    isHandled = true;
                    break;
                }

                case MENU_OPTION: {
                    Intent i = new Intent(getActivity(), SettingsActivity.class);
                    startActivityForResult(i, GET_OPTIONS);
                    isHandled = true;
                    break;

                }

                case MENU_IMPORT: {
                    // When checkPaidFeature returns false the screen is not opened here, but the
                    // item still counts as handled.
                    if (billingLogic.checkPaidFeature(this, metainfo, item.getItemId())) {
                        openSMSImportScreen();
                    }
                    isHandled = true;
                    break;

                }

                case MENU_SHARE: {
                    if (billingLogic.checkPaidFeature(this, metainfo, item.getItemId())) {
                        shareList();
                    }
                    isHandled = true;
                    break;
                }

                case MENU_ACCOUNT: {

                    if (billingLogic.checkPaidFeature(this, metainfo, item.getItemId())) {
                        openAccount();
                    }
                    isHandled = true;
                    break;

                }

                case MENU_DELETE_ALL_MARKED: {
                    showDeleteConfirm();
                    isHandled = true;
                    break;
                }

                case MENU_UNMARK_ALL: {
                    markAll(false);
                    isHandled = true;
                    break;
                }

                case MENU_CATEGORY_VIEW: {
                    Settings.setCategoryDisplayed(getActivity(), true);
                    listFragment.updateUI();
                    isHandled = true;
                    break;
                }

                case MENU_LIST_VIEW: {
                    Settings.setCategoryDisplayed(getActivity(), false);
                    listFragment.updateUI();
                    isHandled = true;
                    break;
                }

                case MENU_ALL: {
                    // The chosen list comes back through onActivityResult with SELECT_LIST.
                    startActivityForResult(new Intent(getActivity(), ListPreviewActivity.class), SELECT_LIST);
                    isHandled = true;
                    break;
                }

                case MENU_FEATURE_STORE: {
                    startActivity(new Intent(getActivity(), FeatureStoreActivity.class));
                    isHandled = true;
                    break;
                }


            }
            // Ids not matched above go to the default handling.
            if (!isHandled) {
                return super.onOptionsItemSelected(item);
            }
            return true;
        }


        /**
         * The chosen message returns under GET_SMS, and the import is counted in statistics.
         */
        private void openSMSImportScreen() {
            startActivityForResult(new Intent(getActivity(), InboxActivity.class), GET_SMS);
            Kernel.getInstance().getStatistics().shoppingStatistics.importFromSMS();
        }

        private void showDeleteConfirm() {
            // Deletion runs only on OK; the cancel button has no listener and just closes the
            // dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_delete_all_marked_title)
                    .setMessage(getString(R.string.dialog_delete_all_marked))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteAllMarked();
                                }
                            }).setNegativeButton(android.R.string.cancel, null)
                    .show();
        }


        void clearSendFragment() {
            if (getFragmentManager().findFragmentByTag(ShareListFragment.TAG) != null) {
                listFragment.removeSendListFragment();
            }
        }

        private void openAccount() {
            // A signed-in user goes to the profile screen with the username extra; otherwise the
            // registration screen opens.
            if (AccountManager.isUserAuthenticated(getActivity())) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("username", AccountManager.getUserName(getActivity()));
                startActivity(intent);
            } else {
                startActivity(new Intent(getActivity(), RegisterActivity.class));
            }
        }


        private boolean hasMarked() {
            // Counts marked items in the current list, where the true argument selects marked
            // ones.
            return DBAccessor.getItemsCount(getActivity(), listFragment.getCurrentListId(), true) > 0;
        }

        private boolean hasNonMarked() {
            return DBAccessor.getItemsCount(getActivity(), listFragment.getCurrentListId(), false) > 0;
        }

        private void shareList() {
            // Sharing needs at least one item, or a toast is shown. Any fragment tagged "dialog"
            // is removed first, with failures printed, and the share dialog gets the list fragment
            // as its target.
            if (DBAccessor.getItemsCount(getActivity(), listFragment.getCurrentListId()) > 0) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("dialog");
                if (prev != null) {
                    try {
                        ft.remove(prev);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ft.addToBackStack(null);
                // Create and show the dialog.
                DialogFragment newFragment = ShareOptionsDialogFragment.newInstance(listFragment.getCurrentListId(), listFragment.getCurrentListSyncId());
                newFragment.setTargetFragment(listFragment, 0);
                newFragment.show(ft, "dialog");
            } else {
                Toast.makeText(getActivity(), R.string.cannot_send_empty, Toast.LENGTH_SHORT).show();
            }
        }


        private void markAll(boolean mark) {
            // The statistics call receives the inverse flag, so unmark-all, where mark is false,
            // records true.
            DBAccessor.markList(getActivity(), listFragment.getCurrentListId(), mark);
            Kernel.getInstance().getStatistics().shoppingStatistics.markAll(!mark);
        }

        private void deleteAllMarked() {
            DBAccessor.removeAllMarked(getActivity(), listFragment.getCurrentListId());
            // The total is refreshed after removal, so it no longer counts the deleted items.
            listFragment.updateTotalPrice();
        }

        /**
         * Static so the activity can call it during onCreate. It reaches the menu fragment through
         * the list fragment's fragment manager rather than through an instance.
         */
        public static void createList(ShoppingListFragment listFragment) {
            BillingLogic billingLogic = FeatureBillingLogic.createBillingLogic(listFragment.getActivity());
            final String metainfo = billingLogic.getBillingInfo().getListsMetainfo();
            // The literal 1 is the component id that the menu fragment's onApproved maps back to
            // insertList, so it must stay equal to MENU_CREATE_LIST.
            FragmentManager fm = listFragment.getFragmentManager();
            // Runs the just-committed transaction from createMenuFragment, so the tag lookup below
            // finds the menu fragment instead of null.
            fm.executePendingTransactions();
            if (billingLogic.checkPaidFeature(fm.findFragmentByTag("menuFragment"), metainfo, 1)) {
                insertList(listFragment);
            }
        }


        public static void insertList(ShoppingListFragment listFragment) {
            // Creates a new default list and shows it at once by its id.
            listFragment.setListId(DBAccessor.Logic.createDefaultList(listFragment.getActivity(), true).getId());
        }


        private void applySettings() {

            listFragment.updateSettings();
        }

        /**
         * Reads the message body, name and phone from the result extras. The list title falls back
         * to the phone when the name is empty.
         */
        private void onListAdd(Intent data) {
            Bundle res = data.getExtras();
            String smsList = res.getString("ibody");
            String titleListFromSms = res.getString("iname");
            String phone = res.getString("iphone");
            if (TextUtils.isEmpty(titleListFromSms)) {
                titleListFromSms = phone;
            }
            ShopListItem inserted = DBAccessor.Logic.insertFromSMS(getActivity(), titleListFromSms, smsList);
            listFragment.setListId(inserted.getId());
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Settings are reapplied for any result code, even a cancel. SMS import and list
            // selection need RESULT_OK, and a missing listId extra gives 0.
            if (requestCode == GET_OPTIONS) {
                applySettings();
            } else if (requestCode == GET_SMS && resultCode == Activity.RESULT_OK) {
                onListAdd(data);
            } else if (requestCode == SELECT_LIST && resultCode == Activity.RESULT_OK) {
                onSelectList(data.getLongExtra("listId", 0));
            }
        }

        private void onSelectList(long id) {
            listFragment.setListId(id);
        }


        /**
         * Resumes an approved paid action. The id is cast to int and matched against the create,
         * import, share and account ids; other ids are ignored.
         */
        @Override
        public void onApproved(long componentId) {
            switch ((int) componentId) {

                case 1:
                    insertList(listFragment);
                    break;

                case 3:
                    openSMSImportScreen();
                    break;

                case 4:
                    shareList();
                    break;

                case 5:
                    openAccount();
                    break;

            }
        }

    }

}
