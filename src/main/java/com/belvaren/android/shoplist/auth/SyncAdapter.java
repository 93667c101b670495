/*
 * Schedules and runs background synchronization of lists, costs and the catalogue, with one
 * broadcast receiver driving it. Three Handler runnables fire after a delay and, if account sync
 * is enabled, the battery is not low and a network is present, send the matching action broadcast.
 * The receiver turns that broadcast into performSync, performCostsSync or syncCatalogue. When a
 * sync finishes, it picks its next delay from an interval table through listsIndex or costsIndex,
 * and the delay grows while background results come back empty. The "missed" flags and
 * isCatalogUpdated record pending work, so a connectivity or battery broadcast can start that work
 * once conditions allow.
 */
package com.belvaren.android.shoplist.auth;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.billing.BillingLogic;
import com.belvaren.shoppinglist.billing.FeatureBillingLogic;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.sync.ListSyncInfo;
import com.belvaren.shoppinglist.sync.SyncController;
import com.belvaren.shoppinglist.sync.SyncCostsServerContainer;
import com.belvaren.shoppinglist.sync.SyncResults;
import com.belvaren.shoppinglist.sync.SyncServerDataContainer;
import com.belvaren.shoppinglist.ui.auth.LoginActivity;
import com.belvaren.shoppinglist.web.GenericRequestCallback;
import com.belvaren.shoppinglist.web.ShoppingHttpUtils;
import com.belvaren.shoppinglist.web.SyncCatalogueCallback;
import com.belvaren.shoppinglist.web.SyncCatalogueEntity;

import java.util.List;

public class SyncAdapter {
    /**
     * These action strings are sent as broadcasts by the runnables and the status handlers, and
     * are also added to the filter in registerReceivers, so each send comes back through
     * broadcastReceiver.
     */
    public static final String SYNC_LISTS = "sync_lists";
    public static final String SYNC_COSTS = "sync_costs";
    public static final String SYNC_CATALOGUE = "sync_catalogue";

    // sync intervals for lists, in minutes
    private static final double[] syncIntervals_min = new double[]{0.5, 1,
                                                        3,
                                                        5,
                                                        7,
                                                        10,
                                                        20,
                                                        30};
    // sync intervals for costs, in minutes
    private static final int[] costsIntervals_min = new int[]{1,
                                                    3,
                                                    5,
                                                    7,
                                                    10,
                                                    20,
                                                    30,
                                                    60};

    //sync catalogue interval in hours
    private static final int catalogueInterval_hours = 24;

    // if battery capacity (%) is at most MIN_BATTERY_CAPACITY - no sync will be done
    private static final int MIN_BATTERY_CAPACITY = 10;

    private static final String TAG = "SyncAdapter";
    private static final boolean DEBUG = false;
    private Context mContext;

    /**
     * Lazily created by getInstance and kept for the life of the process; the service and the
     * receiver both reach the same object through it.
     */
    private static SyncAdapter instance = null;
    /**
     * Blocks an overlapping list sync. It is set before the request starts and cleared only in the
     * request callbacks.
     */
    private boolean mSyncInProgress;
    private boolean mCostsSyncInProgress;
    /**
     * listsIndex selects the next list delay from syncIntervals_min, from 0 (0.5 min) up to 7 (30
     * min). costsIndex selects from costsIntervals_min, from 0 (1 min) up to 7 (60 min).
     */
    private int listsIndex = 0;
    private int costsIndex = 0;

    /**
     * The missed flags start true, so the first connectivity or battery broadcast under good
     * conditions starts both syncs. A firing timer sets them true and a starting sync sets them
     * false. isCatalogUpdated becomes true only after a catalogue reply with error code 0.
     */
    private boolean updateListsMissed = true, updateCostsMissed = true, isCatalogUpdated;
    /**
     * Only onInternetStatusChanged and onBatteryStatusChanged write these. Until a connectivity
     * broadcast reports a network, hasInternet stays false and every runnable does nothing.
     */
    private boolean hasInternet, lowBattery;

    /**
     * Created with no Looper argument in the constructor, so they post to the thread that first
     * called getInstance, and that thread must have a Looper.
     */
    private Handler syncListsHandler, syncCostsHandler, catalogueHandler;
    /**
     * Static flag for whether the progress notification was actually posted; it is separate from
     * mSyncInProgress because the notification is skipped when the app is not in the foreground.
     */
    private static boolean syncInProgress;
    /**
     * Fixed notification ids: posting again with the same id replaces that kind of notification,
     * and cancel removes it.
     */
    private static final int SYNC_PROGRESS_ID = 14598059;
    private static final int OLD_TOKEN_ID = 14598060;
    private static final int NEW_LIST_ID = 14598058;

    public void callListSync(){
        performSync(mContext);
    }

    public void callCostSync(){
        performCostsSync(mContext);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Only the context from
     * the first call is stored; later contexts are ignored.
     */
    public static synchronized SyncAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new SyncAdapter(context);
        }
        return instance;
    }

    /**
     * A single receiver handles all five actions: the three sync requests plus the system
     * connectivity and battery broadcasts.
     */
    public void registerReceivers() {
        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction(SYNC_CATALOGUE);
        syncFilter.addAction(SYNC_LISTS);
        syncFilter.addAction(SYNC_COSTS);
        syncFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        syncFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(broadcastReceiver, syncFilter);
    }

    /**
     * Removes the receiver and every pending delayed runnable, so no further timed broadcasts are
     * sent from this instance.
     */
    public void close(){
        unregisterReceivers();
        syncListsHandler.removeCallbacks(syncListsRunnable);
        syncCostsHandler.removeCallbacks(syncCostsRunnable);
        catalogueHandler.removeCallbacks(catalogueRunnable);
    }

    public void unregisterReceivers() {
        // Unregistering a receiver that is not registered throws. Catching it lets close run even
        // if registerReceivers never ran or already ran its counterpart.
        try {
            mContext.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SyncAdapter(Context context) {
        mContext = context;
        listsIndex = 0;
        costsIndex = 0;
        syncListsHandler = new Handler();
        syncCostsHandler = new Handler();
        catalogueHandler = new Handler();
    }

    /**
     * updateCostsMissed is set before the checks, so if the battery is low or there is no network,
     * the next connectivity or battery change sends SYNC_COSTS instead.
     */
    private Runnable syncCostsRunnable = new Runnable() {
        @Override
        public void run() {
            // has internet?
            // battery level
            updateCostsMissed = true;
            if (AccountManager.isAccountSyncEnabled(mContext) && !lowBattery && hasInternet){
                mContext.sendBroadcast(new Intent(SYNC_COSTS));
            }
        }
    };

    /**
     * Same pattern as the costs runnable: a blocked run leaves updateListsMissed true for the
     * status handlers to act on later.
     */
    private Runnable syncListsRunnable = new Runnable() {
        @Override
        public void run() {
            // has internet?
            // battery level
            updateListsMissed = true;
            if (AccountManager.isAccountSyncEnabled(mContext)&& !lowBattery && hasInternet){
                mContext.sendBroadcast(new Intent(SYNC_LISTS));
            }
        }
    };

    /**
     * Clearing isCatalogUpdated is what lets syncCatalogue pass its guard again. If conditions
     * block the broadcast here, the status handlers send it later.
     */
    private Runnable catalogueRunnable = new Runnable() {
        @Override
        public void run() {
            // has internet?
            // battery level
            isCatalogUpdated = false;
            if (AccountManager.isAccountSyncEnabled(mContext) && !lowBattery && hasInternet){
                mContext.sendBroadcast(new Intent(SYNC_CATALOGUE));
            }
        }
    };

    /**
     * Each reset drops the pending runnable, so a timer cannot fire while its sync is already
     * running. The next delay is posted only after the result arrives.
     */
    private void resetSyncListsTimer(){
        syncListsHandler.removeCallbacks(syncListsRunnable);
    }

    private void resetSyncCostsTimer(){
        syncCostsHandler.removeCallbacks(syncCostsRunnable);
    }

    private void resetCatalogueTimer(){
        catalogueHandler.removeCallbacks(catalogueRunnable);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Runs on the main thread. The catalogue language is read from Settings at the moment
            // the broadcast is received.
            if (SYNC_LISTS.equals(action)) {
                callListSync();
            } else if (SYNC_COSTS.equals(action)) {
                callCostSync();
            } else if (SYNC_CATALOGUE.equals(action)) {
                syncCatalogue(context, Settings.getLanguage(context));
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                onInternetStatusChanged(context);
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)){
                onBatteryStatusChanged(context, intent);
            }
        }
    };

    public static String getToken(Context context){
        return AccountManager.getToken(context);
    }

    /**
     * Synchronized, and checks mSyncInProgress, so at most one list request is outstanding. Calls
     * while one runs are dropped, not queued.
     */
    private synchronized void performSync(final Context context) {
        if (AccountManager.isAccountSyncEnabled(context)
                && !mSyncInProgress) {
            // Shows the notification only when the app is in the foreground; see
            // showSyncInProgressNotification.
            showSyncInProgressNotification(context);
            mSyncInProgress = true;
            //update has been performed, reset flag

            updateListsMissed = false;
            resetSyncListsTimer();
            SyncController.performSync(context, new GenericRequestCallback<SyncServerDataContainer>() {
                @Override
                public void onSuccess(SyncServerDataContainer result) {
                    // The interval changes only on error code 0. Example in the background with
                    // empty results: index 0→1→2… gives 0.5, 1, 3 … min and then stays at 30. Data
                    // received moves it to 1 (1 min). Foreground always uses 0 (30 s).
                    if (result.getErrorCode() == 0){
                        if (!isApplicationRunning(context)) {
                            if (result.isEmptyResult(result)) {
                                if (listsIndex < syncIntervals_min.length - 1)
                                    listsIndex++;
                            } else {
                                listsIndex = 1;
                            }
                        } else {
                            listsIndex = 0;
                        }
                    }
                    // Runs for every success, including a non-zero error code, so the in-progress
                    // flag is cleared and a next sync is still scheduled.
                    onResult();
                }

                @Override
                public void onError(Throwable th){
                    Log.d(TAG, "th.message = " + th.getMessage());
                    // A "deprecated_token" error clears the state without scheduling anything.
                    // updateListsMissed is already false, so only an explicit SYNC_LISTS broadcast
                    // or a callListSync call starts list sync again.
                    if(!"deprecated_token".equals(th.getMessage())) {
                        onResult();
                    }else{
                        mSyncInProgress = false;
                        cancelSyncInProgressNotification(context);
                    }
                }

                // If the billing feature status for the sync metainfo is 1, the hosting service is
                // stopped instead of scheduling the next sync. Any other value keeps the timer
                // going.
                private void onResult(){
                    mSyncInProgress = false;
                    cancelSyncInProgressNotification(context);
                    BillingLogic billingLogic = FeatureBillingLogic.createBillingLogic(context);
                    String metainfo = billingLogic.getBillingInfo().getSyncMetainfo();
                    if(billingLogic.getFeatureStatus(metainfo)!= 1) {
                        scheduleNextSyncLists(context);
                    } else {
                        // Stopping the service runs SyncAdapterService.onDestroy, which calls
                        // close on this adapter.
                        context.stopService(new Intent(context, SyncAdapterService.class));
                    }
                }
            });
        }
    }

    /**
     * Same guard and flag pattern as performSync, but with no progress notification.
     */
    private synchronized void performCostsSync(final Context context){
        if (AccountManager.isAccountSyncEnabled(context)
                && !mCostsSyncInProgress) {
            mCostsSyncInProgress = true;

            //update has been performed, reset flag
            updateCostsMissed = false;
            resetSyncCostsTimer();
            SyncController.performCostsSync(context, new GenericRequestCallback<SyncCostsServerContainer>() {
                @Override
                public void onSuccess(SyncCostsServerContainer result) {
                    // Unlike the list path, there is no error-code check here. Data received in
                    // the background resets to index 0 (1 min), not 1.
                    if (!isApplicationRunning(context)) {
                        if (result.isEmptyResult(result)) {
                            if (costsIndex < costsIntervals_min.length - 1)
                                costsIndex++;
                        } else {
                            costsIndex = 0;
                        }
                    } else {
                        costsIndex = 0;
                    }
                    onResult();
                }

                @Override
                public void onError(Throwable th){
                    Log.d(TAG, "th.message = " + th.getMessage());
                    // A deprecated token only clears the flag. No next costs sync is scheduled,
                    // and updateCostsMissed stays false.
                    if(!"deprecated_token".equals(th.getMessage())) {
                        onResult();
                    }else{
                        mCostsSyncInProgress = false;
                    }
                }

                private void onResult(){
                    mCostsSyncInProgress = false;
                    scheduleNextSyncCosts(context);
                }
            });
        }
    }

    /**
     * Does nothing while isCatalogUpdated is true, so repeated SYNC_CATALOGUE broadcasts between
     * daily runs are ignored.
     */
    public void syncCatalogue(final Context context, final String lang) {
        if (!isCatalogUpdated) {
            resetCatalogueTimer();
            ShoppingHttpUtils.syncCatalogue(context,
                    Settings.getCatalogueVersion(context, lang),
                    new SyncCatalogueCallback() {

                        // After an error, nothing is rescheduled. isCatalogUpdated stays false, so
                        // the next connectivity or battery change under good conditions sends
                        // SYNC_CATALOGUE again.
                        @Override
                        public void onError(Throwable th) {
                            th.printStackTrace();
                            isCatalogUpdated = false;
                        }

                        @Override
                        public void onResult(SyncCatalogueEntity result) {
                            // A reply with a non-zero error code neither marks the catalogue
                            // updated nor posts the 24-hour timer.
                            if (result.getErrorCode() == 0) {
                                isCatalogUpdated = true;
                                onSyncCatalogueResponse(context, result, lang);
                            }
                        }
                    }
            );
        }
    }

    private void onSyncCatalogueResponse(Context context, SyncCatalogueEntity catalogue, String lang) {
        // Changes are applied only when the server version is greater than the one stored for this
        // language. The daily timer is posted either way.
        if (Settings.getCatalogueVersion(context, lang) < catalogue.getVersion()) {
            SyncController.acceptCatalogueChanges(context, catalogue);
        }
        // 24 h * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
        catalogueHandler.postDelayed(catalogueRunnable, catalogueInterval_hours * 60 * 60 * 1000);
    }

    /**
     * Example: index 0 gives (int)(0.5 * 60000) = 30000 ms, and index 7 gives 1,800,000 ms. If
     * account sync is disabled, nothing is posted.
     */
    private void scheduleNextSyncLists(Context context) {
        if (AccountManager.isAccountSyncEnabled(context)) {
            syncListsHandler.postDelayed(syncListsRunnable, (int) (syncIntervals_min[listsIndex] * 60000));
        }
    }

    private void scheduleNextSyncCosts(Context context){
        if (AccountManager.isAccountSyncEnabled(context)) {
            // Example: costsIndex 7 gives 60 * 60000 = 3,600,000 ms.
            syncCostsHandler.postDelayed(syncCostsRunnable, costsIntervals_min[costsIndex] * 60000);
        }
    }

    private void onInternetStatusChanged(Context context){
        ConnectivityManager connManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // Any non-null active network counts as internet; its connected state is not checked.
        hasInternet = activeNetwork != null;
        // Missed work is restarted by broadcast, so it goes through the receiver and the usual
        // in-progress guards.
        if (!lowBattery && hasInternet && AccountManager.isAccountSyncEnabled(context)) {
            if (updateListsMissed) {
                context.sendBroadcast(new Intent(SYNC_LISTS));
            }
            if (updateCostsMissed) {
                context.sendBroadcast(new Intent(SYNC_COSTS));
            }
            if (!isCatalogUpdated) {
                context.sendBroadcast(new Intent(SYNC_CATALOGUE));
            }
        }
    }

    private void onBatteryStatusChanged(Context context, Intent batteryIntent){
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 9 and scale 100 give 9%, which is low. Level 50 and scale 200 give 25%.
        // If both extras are missing, -1 / -1 gives 100, which is not low.
        int batteryCapacity = (int)(100.0 * level / scale);

        // The threshold is inclusive, so exactly 10% already blocks syncing.
        lowBattery =  batteryCapacity <= MIN_BATTERY_CAPACITY;
        if (!lowBattery && hasInternet && AccountManager.isAccountSyncEnabled(context)) {
            if(updateListsMissed){
                context.sendBroadcast(new Intent(SYNC_LISTS));
            }
            if(updateCostsMissed){
                context.sendBroadcast(new Intent(SYNC_COSTS));
            }
            if(!isCatalogUpdated){
                context.sendBroadcast(new Intent(SYNC_CATALOGUE));
            }
        }
    }

    /**
     * True only if a process named after this package reports foreground importance. With several
     * matches, one is enough.
     */
    public static boolean isApplicationRunning(Context context) {
        ActivityManager actvityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager.getRunningAppProcesses();
        boolean isRunning = false;
        for (int i = 0; i < procInfos.size(); i++)
        {
            if (procInfos.get(i).processName.equals(context.getPackageName())
                    && procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                isRunning = true;
            }
        }
        return isRunning;
    }

    /**
     * Builds a summary from the changed and new list counts; null data leaves the text empty. Only
     * the single-list cases attach a list_id. With zero changed and zero added, the final branch
     * runs with both counts 0.
     */
    public static void showNotification(Context context, SyncResults data){
        Intent notificationIntent = new Intent("com.belvaren.shoppinglist.LIST_OPENER");
        StringBuilder text = new StringBuilder();
        if(data != null){
            int changed = data.getChangedLists().size();
            int added = data.getNewLists().size();

            if(changed == 1 && added == 0){
                ListSyncInfo list = data.getChangedLists().get(0);
                text.append(context.getString(R.string.changed_list_received, list.getName()));
                notificationIntent.putExtra("list_id", list.getLocalId());
            }else if(changed == 0 && added == 1){
                ListSyncInfo list = data.getNewLists().get(0);
                if(TextUtils.isEmpty(list.getSender())) {
                    text.append(context.getString(R.string.new_list_received, list.getName()));
                } else {
                    text.append(context.getString(R.string.new_list_sender_received, list.getName(), list.getSender()));
                }
                notificationIntent.putExtra("list_id", list.getLocalId());
            }else if(changed > 0 && added == 0){
                text.append(context.getString(R.string.n_changed_list_received, changed));
            }else if(changed == 0 && added > 0){
                text.append(context.getString(R.string.n_new_list_received, added));
            }else{
                text.append(context.getString(R.string.new_changed_list_received, added, changed));
            }
        }

        // In the foreground, the text goes out as a "sync" broadcast limited to this package
        // instead of a notification, and the list_id extra is not used.
        if(isApplicationRunning(context)) {
            System.out.println("send broadcast");
            try {
                Intent i = new Intent("sync");
                i.setPackage(context.getPackageName());
                i.putExtra("text", text.toString());
                context.sendBroadcast(i);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.icon, context.getString(R.string.update_found), System.currentTimeMillis());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // tapping opens the list from the latest result.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = contentIntent;
            notification.setLatestEventInfo(context.getApplicationContext(), context.getString(R.string.app_name), text.toString(), contentIntent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL; // clear notification after click

            notification.defaults |= Notification.DEFAULT_SOUND;
            // The fixed id means a newer result replaces the earlier notification instead of
            // adding a second one.
            mNotificationManager.notify(NEW_LIST_ID, notification);
        }
    }

    /**
     * Posts nothing when the app is not in the foreground, and syncInProgress then stays false so
     * the matching cancel does nothing.
     */
    public static void showSyncInProgressNotification(Context context){
        if(isApplicationRunning(context)) {
            syncInProgress = true;
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

            int icon = android.R.drawable.stat_notify_sync;
            CharSequence tickerText = null;
            long when = 0;

            Notification notification = new Notification(icon, tickerText, when);

            CharSequence contentTitle = context.getString(R.string.app_name);
            CharSequence contentText = context.getString(R.string.syncronization_in_progress);
            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            notification.when = System.currentTimeMillis();
            // FLAG_ONGOING_EVENT keeps the notification from being swiped away; it stays until
            // cancelSyncInProgressNotification runs.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

            mNotificationManager.notify(SYNC_PROGRESS_ID, notification);
        }
    }

    /**
     * Cancels only a notification that showSyncInProgressNotification actually posted, then clears
     * the flag.
     */
    public static void cancelSyncInProgressNotification(Context context){
        if(syncInProgress) {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
            mNotificationManager.cancel(SYNC_PROGRESS_ID);
            syncInProgress = false;
        }
    }

    /**
     * Tapping opens LoginActivity in a new task with the stored user name passed as the "username"
     * extra.
     */
    public static void showOldTokenNotification(Context context){
        String notificatioStr = context.getString(R.string.token_is_deprecated);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon, notificatioStr, System.currentTimeMillis());
        Intent notificationIntent = new Intent(context, LoginActivity.class);
        notificationIntent.putExtra("username", AccountManager.getUserName(context));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;
        notification.setLatestEventInfo(context.getApplicationContext(), context.getString(R.string.app_name), notificatioStr, contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL; // clear notification after click
        notification.defaults |= Notification.DEFAULT_SOUND;
        mNotificationManager.notify(OLD_TOKEN_ID, notification);
    }

}
