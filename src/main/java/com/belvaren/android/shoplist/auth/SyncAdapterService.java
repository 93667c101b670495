/*
 * Android service that hosts the SyncAdapter singleton and, on request, a content observer that
 * refreshes the big home-screen widget. Each start command first handles the REGISTER_OBSERVER or
 * UNREGISTER_OBSERVER action. Then, if no adapter is held, it checks the billing feature status
 * and, unless that is 1, registers the adapter's receivers and starts list and cost syncs.
 * onDestroy closes the adapter and removes the observer.
 */
package com.belvaren.android.shoplist.auth;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.belvaren.shoppinglist.appwidget.BigWidgetProvider;
import com.belvaren.shoppinglist.billing.BillingLogic;
import com.belvaren.shoppinglist.billing.FeatureBillingLogic;
import com.belvaren.shoppinglist.db.S;

//When synchronizing data with the server, configured app widget does not know
//about changes occurred in DB. DataProviderObserver is created here in order
//to notify widgets
public class SyncAdapterService extends Service {

    /**
     * Stays null when the billing status is 1, so every later start command checks billing again.
     */
    SyncAdapter syncAdapterInstance;

    public static final String REGISTER_OBSERVER = "register_observer";
    public static final String UNREGISTER_OBSERVER = "unregister_observer";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void startSynchronizer() {
        BillingLogic billingLogic = FeatureBillingLogic.createBillingLogic(this);
        String metainfo = billingLogic.getBillingInfo().getSyncMetainfo();
        if(billingLogic.getFeatureStatus(metainfo)!= 1) {
            // The application context is passed because the singleton keeps it for its whole
            // lifetime.
            syncAdapterInstance = SyncAdapter.getInstance(getApplicationContext());
            syncAdapterInstance.registerReceivers();
            syncAdapterInstance.callListSync();
            syncAdapterInstance.callCostSync();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (syncAdapterInstance != null) {
            syncAdapterInstance.close();
            syncAdapterInstance = null;
        }
        unregisterDatasetOberver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, so that case skips the observer actions and still falls through
        // to the synchronizer check.
        if (intent != null) {
            String action = intent.getAction();
            if (REGISTER_OBSERVER.equals(action)) {
                registerDatasetOberver();
            } else if (UNREGISTER_OBSERVER.equals(action)){
                unregisterDatasetOberver();
            }
        }
        if (syncAdapterInstance == null) {
            startSynchronizer();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private DataProviderObserver mObserver;

    /**
     * The null check prevents a second observer. One observer watches both the list and item URIs,
     * including their descendants.
     */
    private void registerDatasetOberver() {
        if (mObserver == null) {
            ContentResolver resolver = getContentResolver();
            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(this);
            ComponentName mComponentName = new ComponentName(this, BigWidgetProvider.class);
            mObserver = new DataProviderObserver(this, mAppWidgetManager, mComponentName, new Handler());
            resolver.registerContentObserver(S.uri.list, true, mObserver);
            resolver.registerContentObserver(S.uri.item, true, mObserver);
        }
    }

    /**
     * Clearing mObserver lets a later REGISTER_OBSERVER build and register a new one.
     */
    private void unregisterDatasetOberver(){
        if (mObserver!=null) {
            ContentResolver resolver = getContentResolver();
            resolver.unregisterContentObserver(mObserver);
            resolver.unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * On any change to a watched URI, sends an APPWIDGET_UPDATE broadcast to BigWidgetProvider
     * carrying every current widget id.
     */
    static class DataProviderObserver extends ContentObserver {

        private AppWidgetManager mAppWidgetManager;
        private ComponentName mComponentName;
        private Context mContext;

        DataProviderObserver(Context context, AppWidgetManager widgetManager, ComponentName componentName, Handler handler) {
            // The Handler passed to super decides which thread onChange runs on.
            super(handler);
            mAppWidgetManager = widgetManager;
            mComponentName = componentName;
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.setClass(mContext, BigWidgetProvider.class);

            int[] ids = mAppWidgetManager.getAppWidgetIds(mComponentName);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // Sets the intent's data to a URI built from the intent itself, extras included.
            updateIntent.setData(Uri.parse(updateIntent.toUri(Intent.URI_INTENT_SCHEME)));
            mContext.sendBroadcast(updateIntent);
        }
    }

}
