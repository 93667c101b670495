/*
 * Drives a home-screen widget that shows the unbought items of one shopping list, or a purchase
 * prompt while the widget feature's billing status is 1. The provider turns update requests and
 * its own click broadcasts (mark an item, scroll, switch list) into a start of WidgetService,
 * which runs the database queries on its worker thread and pushes the finished RemoteViews.
 * Per-widget state, the scroll offset and the chosen list id, lives in SharedPreferences keyed by
 * widget id; the provider writes it before asking for a render, and the service reads it. A
 * content observer is registered through SyncAdapterService while widgets exist and unregistered
 * when the last one is removed.
 */
package com.belvaren.shoppinglist.appwidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.belvaren.android.shoplist.auth.SyncAdapterService;
import com.belvaren.shoppinglist.billing.BillingLogic;
import com.belvaren.shoppinglist.billing.BillingProductInfo;
import com.belvaren.shoppinglist.billing.FeatureBillingLogic;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.db.DBConnection;
import com.belvaren.shoppinglist.db.S;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.ui.FeatureStoreActivity;
import com.belvaren.shoppinglist.ui.ShoppingListActivity;
import com.belvaren.shoppinglist.util.Configuration;
import com.belvaren.shoppinglist.util.PriceFormatter;
import com.belvaren.shoppinglist.util.ThemeUtils;

public class BigWidgetProvider extends AppWidgetProvider {
    /**
     * Actions of the broadcasts that the widget's own PendingIntents send back to this provider;
     * onReceive dispatches on them.
     */
    public static final String MARK_ACTION = "mark_item";
    public static final String CHANGE_ITEM_ACTION = "show_item";
    public static final String NEXT_LIST_ACTION = "show_next_list";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
    
    /**
     * Replaces the whole widget with the purchase layout, whose buy button opens
     * FeatureStoreActivity for the widget feature.
     */
    protected void begForMoney(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_needmoney_layout);
        
        Intent buy = new Intent (context, FeatureStoreActivity.class);
        
        buy.putExtra("feature", Configuration.getBillingInfo(context).getWidgetMetainfo());            
        // The intent's own URI becomes its data. Intents that differ only in extras would
        // otherwise match, and the system would share one PendingIntent between them.
        // FLAG_UPDATE_CURRENT refreshes the extras on reuse.
        buy.setData(Uri.parse(buy.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pIntent = PendingIntent.getActivity (context, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.buy, pIntent);
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        
    }
    
    /**
     * A status of 1 for the widget feature shows the purchase prompt; every other value starts
     * WidgetService for this widget id, which renders it asynchronously.
     */
    protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {        
        
        BillingLogic bl = FeatureBillingLogic.createBillingLogic(context);
        
        int status = bl.getFeatureStatus(bl.getBillingInfo().getWidgetMetainfo());
        if (status == 1) {
            begForMoney(context, appWidgetManager, appWidgetId);
            
        } else {        
        
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            context.startService(intent);
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the standard widget broadcasts still reach onUpdate, onEnabled and
        // onDeleted; the custom actions below are handled only here.
        super.onReceive(context, intent);
        
        // A missing id extra yields INVALID_APPWIDGET_ID, which updateWidget treats as a request
        // to refresh every instance.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);        
        if (MARK_ACTION.equals(intent.getAction())) {
            long itemId = intent.getLongExtra(BaseColumns._ID, 0);
            
            // An id of 0 means the extra was missing; nothing is marked, but the widget is still
            // refreshed.
            if (itemId != 0) {
                DBAccessor.markItem(context, itemId, 0);
            }
            
            updateWidget(context, appWidgetId);
        } else if (CHANGE_ITEM_ACTION.equals(intent.getAction())) {
            int pos = intent.getIntExtra("pos", 0);
            
            setStartPos(context, appWidgetId, pos);
            updateWidget(context, appWidgetId);
        } else if (NEXT_LIST_ACTION.equals(intent.getAction())) {
            long listId = intent.getLongExtra(BaseColumns._ID, 0);
            // A newly chosen list always starts at its first item, so the offset is reset before
            // the list id is stored.
            setStartPos(context, appWidgetId, 0);
            setListId(context, appWidgetId, listId);
            updateWidget(context, appWidgetId);
        }
    }

    private void updateWidget(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        } else {
            // Without a specific id, every instance of this provider is re-rendered through
            // onUpdate.
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, 
                    BigWidgetProvider.class)); 

            onUpdate(context, appWidgetManager, ids);
        }
        
    }
    
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Placing the first instance registers the observer.
        setContentObserver(context);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, 
                BigWidgetProvider.class)); 
       
        // When no instance of this provider remains, the observer is unregistered.
        if (ids.length == 0) {
            clearContentObserver(context);
        }
    }

    static void clearContentObserver(Context context) {
        Intent intent = new Intent(context, SyncAdapterService.class);
        intent.setAction("unregister_observer");
        context.startService(intent);
    }

    static void setContentObserver(Context context) {
        Intent intent = new Intent(context, SyncAdapterService.class);
        intent.setAction("register_observer");
        context.startService(intent);
    }
    
    /**
     * Each render request runs on the IntentService worker thread, one intent at a time, so the
     * database queries here stay off the main thread.
     */
    public static class WidgetService extends IntentService {
        public WidgetService() {
            super("Widget");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            PriceFormatter priceFormatter = new PriceFormatter(this, getString(R.string.price_format_regular));
            
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            
            int startWithItem = BigWidgetProvider.getStartPos(this, appWidgetId);
            
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget_big_layout);
            long listId = getListId(this, appWidgetId);
            
            // Get name and color            
            ContentResolver contentResolver = getContentResolver ();
            // Lists whose changed column is 2 are left out, here and in every item query below;
            // the rest are ordered by name, which also fixes the order the next-list button cycles
            // through.
            Cursor listCursor = contentResolver.query(S.uri.list, null, 
                    "changed != ? ", 
                    new String[] {Integer.toString(2)}, "name ASC");
            // With no lists at all, a default list is created and the query repeated.
            if (listCursor.getCount() == 0) {
                listCursor.close();
                // If first time run
                DBAccessor.Logic.createDefaultList(this, true);
                listCursor = contentResolver.query(S.uri.list, null, 
                        "changed != ? ", 
                        new String[] {Integer.toString(2)}, "name ASC");
            }
            long realListId = 0;
            int listColor = 0;
            // A stored list id of 0 takes the first list; otherwise the loop stops on the matching
            // row, leaving the cursor there for the next-list lookup.
            while (listCursor.moveToNext()) {
                long id = listCursor.getLong(listCursor.getColumnIndex(BaseColumns._ID));
                if (listId == 0 || listId == id) {
                    views.setTextViewText(R.id.list_name, listCursor.getString(listCursor.getColumnIndex("name")));
                    realListId = listCursor.getLong(listCursor.getColumnIndex(BaseColumns._ID));
                    listColor = listCursor.getInt(listCursor.getColumnIndex("color"));
                    break;                    
                } 
            }            
            // The stored list id matched no row, so the first list is shown instead.
            if (realListId == 0) {
                if (listCursor.moveToFirst()) {
                    views.setTextViewText(R.id.list_name, listCursor.getString(listCursor.getColumnIndex("name")));
                    realListId = listCursor.getLong(listCursor.getColumnIndex(BaseColumns._ID));
                    listColor = listCursor.getInt(listCursor.getColumnIndex("color"));
                } 
            }               
            // The next list is the row after the shown one, wrapping to the first: with lists 5, 7
            // and 9 in name order and 9 shown, it is 5. With a single list it equals the shown id,
            // and the button is hidden below.
            long nextListId = 0;
            if (listCursor.moveToNext()) {
                nextListId = listCursor.getLong(listCursor.getColumnIndex(BaseColumns._ID));                
            } else {
                if (listCursor.moveToFirst()) {
                    nextListId = listCursor.getLong(listCursor.getColumnIndex(BaseColumns._ID)); 
                }
            }
            
            listCursor.close();
            
            // Choose colors
            int[] colors = ThemeUtils.getListColors(this);
            int[] drawables = ThemeUtils.getListDrawableNoCurveIds(this);
            // Set colors            
            views.setTextColor(R.id.list_name, colors[listColor]);
            views.setInt(R.id.widget_actions, "setBackgroundColor",colors[listColor]);
            views.setInt(R.id.widget_top, "setBackgroundResource", drawables[listColor]);
            
            // Get Items
            StringBuilder where = new StringBuilder("list_id");
            where.append (" = ? AND ")
                .append("changed")
                .append (" != ? AND ")
                .append("state")
                .append (" = ?");                
            SQLiteDatabase db = DBConnection.getInstance(this).getDbHelper().getReadableDatabase();
            // Unbought items (state 0) of the shown list, starting at the saved scroll offset and
            // capped at 1000 rows.
            Cursor cursor = db.rawQuery("select * from item" + 
                    " where " + where + 
                    " LIMIT " + 1000 + 
                    " OFFSET " + startWithItem,                    
                    new String[] {Long.toString(realListId), Integer.toString(2), Integer.toString(0)});
            
            views.removeAllViews(R.id.widget_content);
            
            int cursorCount = cursor.getCount();
            // An offset past the end yields no rows, for instance offset 4 when only 3 unbought
            // items remain after marking; the offset is then reset to 0 and the items are fetched
            // again from the start.
            if (cursorCount == 0) {
                cursor.close();
                BigWidgetProvider.setStartPos(this, appWidgetId, 0);
                startWithItem = 0;
                cursor = db.rawQuery("select * from item" +   
                        " where " + where ,
                        new String[] {Long.toString(realListId), Integer.toString(2), Integer.toString(0)});
                cursorCount = cursor.getCount();
            }
            boolean allBought = false;
            // With still no unbought items, the all-bought row is shown only if the list has at
            // least one bought (state 1) item, so an empty list shows nothing.
            if (cursorCount == 0) {
                Cursor bought = db.rawQuery("select * from item" +   
                        " where " + where ,                        
                        new String[] {Long.toString(realListId), Integer.toString(2), Integer.toString(1)});
                
                if (bought.getCount() > 0) {
                    allBought = true;
                } else {
                    allBought = false;
                }
                bought.close();
            }
            while (cursor.moveToNext()) {
                String comment = cursor.getString(cursor.getColumnIndex("comment"));
                RemoteViews item;
                // Items with a comment use the layout that has a comment line.
                if (TextUtils.isEmpty(comment)) {
                    item = new RemoteViews(getPackageName(), R.layout.appwidget_item);
                } else {
                    item = new RemoteViews(getPackageName(), R.layout.appwidget_item_comment);
                    item.setTextViewText(R.id.comment, comment);
                }
                item.setTextViewText(R.id.name, cursor.getString(cursor.getColumnIndex("name")));
                
                double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
                // The amount and measure text is filled in only for a positive amount.
                if (amount > 0) {
                    item.setTextViewText(R.id.measure, 
                            priceFormatter.formatWithText(amount, cursor.getString(cursor.getColumnIndex("measure"))));
                }

                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                item.setOnClickPendingIntent(R.id.mark, createItemMarkListener(this, appWidgetId, id));
                
                views.addView(R.id.widget_content, item);
            }            
            cursor.close();
            
            if (allBought) {
                RemoteViews all = new RemoteViews(getPackageName(), R.layout.appwidget_all_bought);
                views.addView(R.id.widget_content, all);
            }
            
            // These three activity intents differ only in extras, so each gets its own data URI to
            // stay a separate PendingIntent under request code 0.
            Intent openList = new Intent(this, ShoppingListActivity.class);
            openList.putExtra("list_id", realListId);          
            openList.setData(Uri.parse(openList.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pIntent = PendingIntent.getActivity (this, 0, openList, PendingIntent.FLAG_UPDATE_CURRENT);            
            views.setOnClickPendingIntent(R.id.list_name, pIntent);
            
            Intent openToAddItem = new Intent(this, ShoppingListActivity.class);
            openToAddItem.putExtra("list_id", realListId);
            openToAddItem.putExtra("create_item", true);
            openToAddItem.setData(Uri.parse(openToAddItem.toUri(Intent.URI_INTENT_SCHEME)));
            pIntent = PendingIntent.getActivity (this, 0, openToAddItem, PendingIntent.FLAG_UPDATE_CURRENT);            
            views.setOnClickPendingIntent(R.id.new_item, pIntent);
            
            Intent openToAddList = new Intent(this, ShoppingListActivity.class);
            openToAddList.putExtra("create_list", true);
            openToAddList.setData(Uri.parse(openToAddList.toUri(Intent.URI_INTENT_SCHEME)));
            pIntent = PendingIntent.getActivity (this, 0, openToAddList, PendingIntent.FLAG_UPDATE_CURRENT);            
            views.setOnClickPendingIntent(R.id.new_list, pIntent);
            
            // Down button
            if (cursorCount > 5) {
                Intent intentForNextItem = new Intent(this, BigWidgetProvider.class);
                intentForNextItem.setAction(CHANGE_ITEM_ACTION);
                intentForNextItem.putExtra("pos", startWithItem + 1);
                intentForNextItem.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intentForNextItem.setData(Uri.parse(intentForNextItem.toUri(Intent.URI_INTENT_SCHEME)));                
                PendingIntent pNextItem = PendingIntent.getBroadcast(this, 0, intentForNextItem, PendingIntent.FLAG_UPDATE_CURRENT);            
                views.setOnClickPendingIntent(R.id.move_down, pNextItem);                
            }
            // Up button
            if (startWithItem > 0) {
                Intent intentForNextItem = new Intent(this, BigWidgetProvider.class);
                intentForNextItem.setAction(CHANGE_ITEM_ACTION);
                intentForNextItem.putExtra("pos", startWithItem - 1);
                intentForNextItem.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intentForNextItem.setData(Uri.parse(intentForNextItem.toUri(Intent.URI_INTENT_SCHEME)));                
                PendingIntent pNextItem = PendingIntent.getBroadcast(this, 0, intentForNextItem, PendingIntent.FLAG_UPDATE_CURRENT);            
                views.setOnClickPendingIntent(R.id.move_up, pNextItem);                
            }
                    
            FeatureBillingLogic bl = (FeatureBillingLogic) FeatureBillingLogic.createBillingLogic(this);
            BillingProductInfo info = bl.getBillingInfo();
            
            // The next-list button appears only when a different list exists and the lists
            // feature's billing status is not 1; otherwise it is removed from the layout.
            if (nextListId != realListId && nextListId > 0 && bl.getFeatureStatus(info.getListsMetainfo()) != 1) {
                Intent nextList = new Intent(this, BigWidgetProvider.class);
                nextList.setAction(NEXT_LIST_ACTION);
                nextList.putExtra(BaseColumns._ID, nextListId);
                nextList.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                nextList.setData(Uri.parse(nextList.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent pList = PendingIntent.getBroadcast(this, 0, nextList, PendingIntent.FLAG_UPDATE_CURRENT);            
                views.setOnClickPendingIntent(R.id.next_list, pList);
                views.setViewVisibility(R.id.next_list, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.next_list, View.GONE);
            }
            
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // The register action is sent after every render as well, not only from onEnabled.
            setContentObserver(this);
        }

        /**
         * The data URI carries the item id, so each row's mark button gets its own PendingIntent
         * rather than sharing one.
         */
        private PendingIntent createItemMarkListener(Context context, int appWidgetId, long itemId) {
            Intent active = new Intent(context, BigWidgetProvider.class);
            active.setAction(MARK_ACTION);
            active.putExtra(BaseColumns._ID, itemId);
            active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            active.setData(Uri.parse(active.toUri(Intent.URI_INTENT_SCHEME)));
            return PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
    }
    
    /**
     * Per-widget keys are the prefix plus the widget id, for example start_pos12 and list_id12 for
     * widget 12; an unset value reads as 0, meaning the top of the list and the first list by
     * name.
     */
    private final static String WIDGET_PREF = "widget_pref";
    private final static String START_POS = "start_pos";
    private final static String LIST_ID = "list_id";
    public static int getStartPos(Context context, long id) {
        SharedPreferences settings = context.getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE);
        return settings.getInt(START_POS + id, 0);
    }
    
    /**
     * commit writes synchronously, so a render requested right after this call reads the new
     * value.
     */
    public static void setStartPos(Context context, long id, int pos) {
        SharedPreferences settings = context.getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(START_POS + id, pos);
        editor.commit();
    }
    
    public static long getListId(Context context, long id) {
        SharedPreferences settings = context.getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE);
        return settings.getLong(LIST_ID + id, 0);
    }
    
    public static void setListId(Context context, long id, long listId) {
        SharedPreferences settings = context.getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(LIST_ID + id, listId);
        editor.commit();
    }
}
