/*
 * Keeps local shopping lists, their items and cost records in step with a server. performSync and
 * performCostsSync read local rows through the content provider and turn their `changed` states
 * into JSON change sets: 0 means added, 1 edited, 2 removed, and 3 in step with the server once
 * server data is applied. Each then sends the set through ShoppingHttpUtils. On a success result
 * the callback first deletes removed rows that never got a server id, then applies the server
 * answer in one SQLite transaction and notifies observers. The `syncTime` taken before gathering
 * separates rows edited while the request ran from rows the server answer replaces.
 * acceptCatalogueChanges separately replaces server-origin catalogue entries for one language.
 */
package com.belvaren.shoppinglist.sync;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belvaren.android.shoplist.CostInfo;
import com.belvaren.android.shoplist.PurchaseListItem;
import com.belvaren.android.shoplist.auth.SyncAdapter;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.LocaleUtils;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.db.Authority;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.db.DBConnection;
import com.belvaren.shoppinglist.db.DBHelper;
import com.belvaren.shoppinglist.db.S;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.util.ThemeUtils;
import com.belvaren.shoppinglist.web.CatalogueObject;
import com.belvaren.shoppinglist.web.GenericRequestCallback;
import com.belvaren.shoppinglist.web.ShoppingHttpUtils;
import com.belvaren.shoppinglist.web.SyncCatalogueEntity;
import com.belvaren.shoppinglist.web.SyncCostsCallback;
import com.belvaren.shoppinglist.web.SyncListsCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; the two public sync entry points are `static synchronized`, so they
 * share one class-level lock.
 */
public class SyncController
{
    private static final boolean DEBUG = false;

    /**
     * Server error code meaning the token is no longer accepted; both result handlers log out on
     * it and report DEPRECATED_TOKEN_ERROR_MESSAGE so callers can tell it apart from other
     * failures, which arrive as a Throwable without a message.
     */
    public static final int DEPRECATED_TOKEN_ERROR_ID = 130;
    public static final String DEPRECATED_TOKEN_ERROR_MESSAGE = "deprecated_token";
    private static final String TAG = "SyncController";

    /**
     * The class lock covers gathering the changes and starting the request; the result handler
     * runs under it only if ShoppingHttpUtils calls it before syncCosts returns.
     */
    public static synchronized void performCostsSync (final Context context,
                final GenericRequestCallback<SyncCostsServerContainer> callback)
    {
        // Taken before any row is read, so cost rows stamped at or after this moment were touched
        // while the request ran; acceptCostsChanges deletes only rows with `timestamp < syncTime`
        // and keeps those.
        final long syncTime = System.currentTimeMillis ();
        // Filled by getCostsChanges with comma-separated local `_id` values of costs removed
        // before they got a server id; they are deleted only after the server reports success.
        StringBuilder removalItemIds = new StringBuilder ();
        JSONObject changes = getCostsChanges (context, removalItemIds);

        SyncCostsCallback requestCallback = new SyncCostsCallback ()
        {
            @Override
            public void onResult (SyncCostsServerContainer result)
            {
                // Local-only removals are applied first through a content-provider batch, outside
                // the transaction that acceptCostsChanges opens afterwards.
                if (result.getErrorCode () == 0)
                {
                    removeDeletedCosts (context, removalItemIds);
                    acceptCostsChanges (context, result, syncTime);
                    callback.onSuccess (result);
                }
                else if (result.getErrorCode () == DEPRECATED_TOKEN_ERROR_ID)
                {
                    performLogout (context);
                    callback.onError (new Throwable (DEPRECATED_TOKEN_ERROR_MESSAGE));
                }
                else
                {
                    callback.onError (new Throwable ());
                }
            }

            @Override
            public void onError (Throwable exception)
            {
                callback.onError (exception);
            }
        };

        // Sends the token, the costs sequence last accepted from the server and the change set;
        // the answer comes back through requestCallback.
        ShoppingHttpUtils.syncCosts (
                    context,
                    AccountManager.getToken (context),
                    Settings.getCostsSequence (context),
                    changes,
                    requestCallback);
    }

    public static synchronized void performSync (final Context context,
                final GenericRequestCallback<SyncServerDataContainer> callback)
    {
        // Same cutoff role as in performCostsSync: list and item rows stamped at or after it are
        // treated as edited during the sync and keep their local state.
        final long syncTime = System.currentTimeMillis ();

        StringBuilder removalListIds = new StringBuilder ();
        StringBuilder removalItemIds = new StringBuilder ();
        // Collects the server ids (the list `id` values built by putListInfo) of lists whose items
        // changed locally; acceptChanges uses them to tell a sequence step caused by this device
        // from one caused elsewhere.
        final Set<Long> changedLists = new HashSet<> ();
        JSONObject changes = getChanges (context, syncTime, removalListIds, removalItemIds, changedLists);

        SyncListsCallback requestCallback = new SyncListsCallback ()
        {
            @Override
            public void onError (final Throwable exception)
            {
                callback.onError (exception);
            }

            @Override
            public void onResult (SyncServerDataContainer result)
            {
                if (result.getErrorCode () == 0)
                {
                    // Order matters: local-only removed lists and items are deleted before
                    // acceptChanges opens its transaction and marks older rows as synced.
                    removeDeleted (context, removalListIds, removalItemIds);
                    acceptChanges (context, result, syncTime, changedLists);

                    callback.onSuccess (result);
                }
                else
                {
                    if (result.getErrorCode () == DEPRECATED_TOKEN_ERROR_ID)
                    {
                        performLogout (context);
                        callback.onError (new Throwable (DEPRECATED_TOKEN_ERROR_MESSAGE));
                    }
                    else
                    {
                        callback.onError (new Throwable ());
                    }
                }
            }
        };

        ShoppingHttpUtils.syncLists (
                    context,
                    AccountManager.getToken (context),
                    changes,
                    requestCallback);
    }

    /**
     * Logs the account out and shows the notification about the outdated token; called only for
     * error code DEPRECATED_TOKEN_ERROR_ID.
     */
    private static void performLogout(Context context)
    {
        AccountManager.logout (context);
        SyncAdapter.showOldTokenNotification (context);
    }

    /**
     * Walks every cost row, newest `costdate` first, and sorts each one by its `changed` value
     * into delete, insert or update arrays. Rows with `changed` 3 or any other value are skipped.
     * Empty arrays are left out, so with no changes the result is `{}`. On an exception the trace
     * is printed and the object is returned as built so far; the arrays are attached only after
     * the loop, so it may carry none of them.
     */
    private static JSONObject getCostsChanges (Context context, StringBuilder removalItemIds)
    {
        JSONObject changes = new JSONObject();
        JSONArray delete = new JSONArray ();
        JSONArray insert = new JSONArray ();
        JSONArray update = new JSONArray ();

        Cursor c = context.getContentResolver ().query (S.uri.spent, null, null, null,
                "costdate DESC" );

        try
        {
            if (c.moveToFirst ())
            {
                do
                {
                    int itemChanged = Utils.DatabaseUtils.getInt (c, "changed");
                    long cost_id = Utils.DatabaseUtils.getLong (c, "sync_id");
                    long item_id = Utils.DatabaseUtils.getLong (c, "_id");

                    // changed: 0 = added, 1 = edited, 2 = removed locally
                    switch (itemChanged)
                    {
                        case 0:
                            insert.put (getCostInfo (c));
                            break;
                        case 1:
                            // An edited cost with a `sync_id` of 0 or less was never accepted by
                            // the server, so it goes out as an insert. For example, `changed` 1
                            // with `sync_id` 0 lands in `insert`, while `sync_id` 17 lands in
                            // `update`.
                            if (cost_id>0)
                            {
                                update.put (getCostInfo (c));
                            }
                            else
                            {
                                insert.put (getCostInfo (c));
                            }
                            break;
                        case 2:
                            if (cost_id>0)
                            {
                                // A deletion needs only the server id, so the bare number is put,
                                // not a full cost object.
                                delete.put (cost_id);
                            }
                            else
                            {
                                // never reached the server, so it is only deleted locally
                                if (removalItemIds.length ()>0) removalItemIds.append (", ");
                                removalItemIds.append (item_id);
                            }
                            break;
                    }
                }
                while (c.moveToNext ());
            }

            if (delete.length ()>0)
            {
                changes.put ("delete", delete);
            }
            if (insert.length ()>0)
            {
                changes.put ("insert", insert);
            }
            if (update.length ()>0)
            {
                changes.put ("update", update);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }
        finally
        {
            c.close ();
        }

        return changes;
    }

    /**
     * Builds `{"removedLists":[...], "lists":[...]}` from listChanges rows ordered by
     * `listtimestamp`. There is one row per list item. It relies on rows of one list following
     * each other: `lastID` holds the current list, and the first row of the next list closes the
     * previous list object. `removalListIds` and `removalItemIds` receive local ids to delete
     * after success, and `changedListsIds` receives server ids of lists with item changes.
     */
    private static JSONObject getChanges (Context context, long sync_time, StringBuilder removalListIds, StringBuilder removalItemIds, Set<Long> changedListsIds)
    {
        JSONObject changes = new JSONObject();
        JSONObject list = null;
        JSONArray removedLists = new JSONArray();
        JSONArray changedLists = new JSONArray();
        JSONArray delete = null;
        JSONArray insert = null;
        JSONArray update = null;

        Cursor c = context.getContentResolver ().query (S.uri.listChanges, null, null, null,
                    "listtimestamp");

        try
        {
            long lastID = 0;

            // one row per list item, rows of the same list follow each other
            while (c.moveToNext ())
            {
                long listId = Utils.DatabaseUtils.getLong (c, "list_id");
                int listChanged = Utils.DatabaseUtils.getInt (c, "listchanged");

                // A removed list is handled once, on its first row, and its item rows are not
                // looked at. A list known to the server is reported by its server id; otherwise
                // its local id is queued for deletion after success.
                if (listChanged==2)
                {
                    if (listId != lastID)
                    {
                        long listSyncId = Utils.DatabaseUtils.getLong (c, "listsync_id");
                        if (listSyncId>0)
                        {
                            removedLists.put (listSyncId);
                        }
                        else
                        {
                            if (removalListIds.length ()>0) removalListIds.append (", ");
                            removalListIds.append (Utils.DatabaseUtils.getLong (c, "list_id"));
                        }
                    }
                }
                else
                {
                    // The first row of a new list flushes the previous list object, if any, and
                    // starts fresh arrays.
                    if (listId != lastID)
                    {
                        if (list != null && list.length ()>0)
                        {
                            if (delete.length ()>0)
                            {
                                list.put ("delete", delete);
                            }
                            if (insert.length ()>0)
                            {
                                list.put ("insert", insert);
                            }
                            if (update.length ()>0)
                            {
                                list.put ("update", update);
                            }

                            // A list is sent when it has item changes or a positive server id. A
                            // server-known list therefore always goes out, carrying at least its
                            // id and sequence, while a new list with `id` 0 and no items is left
                            // out.
                            if (delete.length () != 0 || insert.length () != 0 || update.length () != 0
                                        || list.optLong ("id")>0)
                            {
                                changedLists.put (list);
                            }
                        }
                        list = new JSONObject ();
                        delete = new JSONArray ();
                        insert = new JSONArray ();
                        update = new JSONArray ();

                        putListInfo (list, c, listChanged);
                    }

                    // A row with `item_id` 0 carries no item; only the list header is built from
                    // it.
                    long itemId = Utils.DatabaseUtils.getLong (c, "item_id");

                    // Passes the list's server id, which is 0 or negative for lists not yet on the
                    // server, so `changedListsIds` holds server ids, not local ones.
                    if (itemId!=0 && putItemInfo (context, itemId, delete, update, insert, c, changedListsIds, list.getLong ("id")))
                    {
                        if (removalItemIds.length ()>0) removalItemIds.append (", ");
                        removalItemIds.append (itemId);
                    }
                }

                if (listId != lastID) lastID = listId;
            }

            // Same flush as inside the loop, for the last list, which no following row closes.
            if (list != null && list.length ()>0)
            {
                if (delete.length ()>0)
                {
                    list.put ("delete", delete);
                }
                if (insert.length ()>0)
                {
                    list.put ("insert", insert);
                }
                if (update.length ()>0)
                {
                    list.put ("update", update);
                }

                if (delete.length()!=0 || insert.length()!=0 || update.length()!=0
                            || list.optLong("id")>0)
                {
                    changedLists.put (list);
                }
            }

            c.close ();

            if (removedLists.length ()>0)
            {
                changes.put ("removedLists", removedLists);
            }
            // `lists` is always present, even when empty, unless an exception occurred;
            // `removedLists` appears only when non-empty.
            changes.put ("lists", changedLists);
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }

        return changes;
    }

    // returns true when the item was removed before it ever reached the server
    private static boolean putItemInfo (Context context, long itemID, JSONArray delete, JSONArray update, JSONArray insert, Cursor c, Set<Long> changedListsIds, long listId) throws JSONException
    {
        // An item is put into one array by its `changed` value, and the list's server id is
        // recorded for every case except a local-only removal. For example, `itemchanged` 2 with
        // `itemsync_id` 0 returns true and the caller queues the local item id. A value of 3 adds
        // nothing and returns false.
        int itemChanged = Utils.DatabaseUtils.getInt (c, "itemchanged");
        long item_sync_id = Utils.DatabaseUtils.getLong (c, "itemsync_id");

        switch (itemChanged)
        {
            case 0:
                changedListsIds.add (listId);
                insert.put (getItemInfo (c));
                break;
            case 1:
                changedListsIds.add (listId);
                if (item_sync_id>0)
                {
                    update.put (getItemInfo (c));
                }
                else
                {
                    insert.put (getItemInfo (c));
                }
                break;
            case 2:
                if (item_sync_id>0)
                {
                    delete.put (item_sync_id);
                    changedListsIds.add (listId);
                }
                else
                {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Maps the joined item columns to the server's JSON keys. `price` comes from `itemspent`, and
     * `marked` is true only when `itemstate` equals 1.
     */
    public static JSONObject getItemInfo (Cursor c) throws JSONException
    {
        JSONObject item = new JSONObject();
        item.put ("id", Utils.DatabaseUtils.getLong (c, "itemsync_id"));
        item.put ("name", Utils.DatabaseUtils.getString (c, "itemname"));
        item.put ("comment", Utils.DatabaseUtils.getString (c, "itemcomment"));
        item.put ("amount", Utils.DatabaseUtils.getDouble (c, "itemamount"));
        item.put ("measure", Utils.DatabaseUtils.getString (c, "itemmeasure"));
        item.put ("category", Utils.DatabaseUtils.getString (c, "itemcategory"));
        item.put ("price", Utils.DatabaseUtils.getDouble (c, "itemspent"));
        item.put ("marked", Utils.DatabaseUtils.getInt (c, "itemstate")
                    == 1);

        return item;
    }

    /**
     * Maps a spent row to the server's cost JSON; `date` is the raw long from `costdate`, and
     * `sum` is a double.
     */
    public static JSONObject getCostInfo (Cursor c) throws JSONException
    {
        JSONObject item = new JSONObject();
        item.put ("id", Utils.DatabaseUtils.getLong (c, "sync_id"));
        item.put ("comment", Utils.DatabaseUtils.getString (c, "comment"));
        item.put ("sum", Utils.DatabaseUtils.getDouble (c, "sum"));
        item.put ("category", Utils.DatabaseUtils.getString (c, "category"));
        item.put ("date", Utils.DatabaseUtils.getLong (c, "costdate"));
        item.put ("lang", Utils.DatabaseUtils.getString (c, "lang"));
        return item;
    }

    /**
     * The name is sent for added or edited lists and for any list with a negative sync id. An
     * unchanged server list (`changed` 3) sends only `id` and `sequence`. Removed lists never
     * reach this method.
     */
    private static void putListInfo (JSONObject list, Cursor c, int listChanged) throws JSONException
    {
        long sync_id = Utils.DatabaseUtils.getLong (c, "listsync_id");
        if (sync_id<0 || listChanged == 1
                    || listChanged == 0)
        {
            list.put ("name", Utils.DatabaseUtils.getString (c, "listname"));
        }
        list.put ("id", sync_id);
        list.put ("sequence", Utils.DatabaseUtils.getInt (c, "listsequence"));
    }

    /**
     * Positional statement used by acceptCatalogueChanges; its bind values are name, category,
     * origin and lang, in that order.
     */
    static String catalogueSql = "insert or replace into catalogue(name,category,origin,lang) values(?,?,?,?);";

    /**
     * Runs only when the server's costs sequence is ahead of the stored one; otherwise nothing is
     * touched, not even the stored sequence. In one transaction it applies id remaps, drops every
     * cost row stamped before `syncTime` and inserts the server's costs. Rows edited during the
     * request survive and are not duplicated.
     */
    private static void acceptCostsChanges(Context context, SyncCostsServerContainer data, long syncTime)
    {
        if (Settings.getCostsSequence (context)<data.getSequence ())
        {
            SQLiteDatabase db = null;
            DBHelper helper = DBConnection.getInstance (context).getDbHelper ();

            try
            {
                db = helper.getWritableDatabase ();
                db.beginTransaction ();

                // Each remap key is an old sync id and its value the new one; rows that survive
                // the following delete keep the new id.
                if (data.getRemap ()!=null)
                {
                    for (long syncIdKey : data.getRemap ().keySet ())
                    {
                        String sql = "update spent set sync_id = "+
                                    data.getRemap ().get (syncIdKey)
                                    +" where sync_id="+syncIdKey;
                        db.execSQL (sql);
                    }
                }

                // The server's item list stands in for all cost rows stamped before the sync
                // started. Only rows stamped at or after `syncTime`, meaning edited while the
                // request ran, remain.
                db.delete ("spent", "timestamp < "+syncTime, null);

                if (data.getItems() != null && data.getItems().length>0)
                {
                    // Read after the delete, so it holds the sync ids of the surviving rows whose
                    // `changed` is not 2. Server costs with those ids are not inserted a second
                    // time.
                    Set<Long> ids = getCostsSyncIds (db);

                    for (CostInfo item : data.getItems ())
                    {
                        long itemSyncId = item.getId ();

                        if (!isElementRemoved (itemSyncId, null))
                        {
                            // Server costs with a price of 0 or less are never stored.
                            if (item.getPrice ()>0 && !ids.contains (itemSyncId))
                            {
                                ContentValues cv = new ContentValues ();
                                prepareCostChanges (context, db, item, cv);
                                db.insert ("spent", "sum", cv);
                            }
                        }
                    }
                }

                db.setTransactionSuccessful ();
            }
            finally
            {
                if (db != null)
                {
                    db.endTransaction ();
                }
            }

            // Reached only if the transaction block did not throw, so a failed apply leaves the
            // old sequence and the next sync asks again from there.
            Settings.setCostsSequence (context, data.getSequence ());

            context.getContentResolver ().notifyChange (S.uri.spent, null);
        }
    }

    /**
     * Applies the list sync answer in one transaction. In order it applies list id remaps,
     * server-side removals, purges of locally removed lists and the mark of older rows as synced,
     * then merges each changed list. After commit it notifies list observers and shows a
     * notification when a list changed elsewhere or arrived new.
     */
    private static void acceptChanges (Context context, SyncServerDataContainer data,
                final long syncTime, Set<Long> changedListId)
    {
        SyncResults syncResults = new SyncResults ();
        SQLiteDatabase db = null;
        DBHelper helper = DBConnection.getInstance (context).getDbHelper ();

        try
        {
            db = helper.getWritableDatabase ();
            db.beginTransaction ();

            if (data.getRemap ()!=null)
            {
                // Remaps old list sync ids to new ones and updates `changedListId` the same way,
                // so later `contains` checks use the new ids. For example, a list sent with id -5
                // and remapped to 42 turns the entry -5 into 42.
                for (long syncIdKey : data.getRemap ().keySet ())
                {
                    String sql = "update list set sync_id = "+
                                data.getRemap ().get (syncIdKey)
                                +" where sync_id="+syncIdKey;
                    db.execSQL (sql);

                    changedListId.remove (syncIdKey);
                    changedListId.add (data.getRemap ().get (syncIdKey));
                }
            }

            if (data.getRemoved () != null)
            {
                // Turns the server ids of removed lists into local `_id` values; their items are
                // deleted before the list rows.
                String listIds = getRemovalListIds (db, data.getRemoved ());

                if (!TextUtils.isEmpty (listIds))
                {
                    db.delete ("item", "list_id in ("+listIds+")", null);
                    db.delete ("list", "_id in (" + listIds + ") ", null);
                }
            }

            // Locally removed lists stamped before the sync were reported in `removedLists`, so
            // their rows can go now.
            db.delete ("list", "changed = 2 and timestamp < " + syncTime, null);

            // everything older than this sync is now in step with the server
            db.execSQL("update list set changed=3 where timestamp < "+syncTime);

            if (data.getChangedLists () != null)
            {
                for (ListSyncInfo item : data.getChangedLists ())
                {
                    // `Arrays.binarySearch` gives a reliable answer only when the server's removed
                    // array is sorted ascending.
                    if (!isElementRemoved (item.getId(), data.getRemoved ()))
                    {
                        boolean listChanged = acceptListChanges (context, db, item, syncTime,
                                    changedListId.contains (item.getId ()));

                        // A list changed elsewhere is reported as changed; otherwise a list the
                        // server flags as new is reported as new. A list can land in at most one
                        // of the two.
                        if (listChanged)
                        {
                            syncResults.addChangedList (item);
                        }
                        else if (item.getNewListFlag ())
                        {
                            syncResults.addNewList (item);
                        }
                    }
                }
            }

            db.setTransactionSuccessful ();
        }
        finally
        {
            if (db != null)
            {
                db.endTransaction ();
            }
        }

        // Sent after the transaction has ended, even when nothing changed.
        context.getContentResolver ().notifyChange (S.uri.list, null);

        if (syncResults.hasChanges ())
        {
            SyncAdapter.showNotification (context, syncResults);
        }
    }

    private static boolean isElementRemoved (long element, long[] removed)
    {
        return removed != null && Arrays.binarySearch(removed, element) >= 0;
    }

    /**
     * A null or empty language falls back to the app language from Settings.
     */
    private static String checkLanguage (Context context, String str)
    {
        return TextUtils.isEmpty (str) ? Settings.getLanguage (context) : str;
    }

    // returns true when the server copy carries changes made elsewhere
    private static boolean acceptListChanges (Context context, SQLiteDatabase db, ListSyncInfo item,
                long syncTime, boolean localListChanged)
    {
        boolean listChanged = false;
        // Looks up the local list by its server id; when one exists, its `_id`, its `sequence` and
        // its language (with fallback) are kept for the merge.
        Cursor c = db.query ("list"
                    , S.List.COLUMNS_SYNC, "sync_id="+item.getId (), null, null, null, null);
        ContentValues cvList;

        cvList = null;

        if (c.getCount ()>0)
        {
            cvList = new ContentValues ();
            cvList.put ("_id", Utils.DatabaseUtils.getLong (c, "_id"));
            cvList.put ("sequence",
                        Utils.DatabaseUtils.getInt (c, "sequence"));
            cvList.put ("lang",
                        checkLanguage (context, Utils.DatabaseUtils.getString (c, "lang")));
        }
        c.close ();

        @SuppressWarnings("rawtypes")
        class SyncIdComparator implements Comparator {
            @Override
            public int compare(Object item1, Object item2)
            {
                long syncId1 = ((PurchaseListItem)item1).getId ();
                long syncId2 = ((PurchaseListItem)item2).getId ();
                return syncId1 > syncId2 ? 1 : (syncId1 < syncId2 ? -1 : 0);
            }
        }

        long listID;
        if (cvList != null)
        {
            listID = cvList.getAsLong ("_id").longValue ();
            item.setLocalId (listID);

            // The server sequence minus the local one; only a positive difference replaces the
            // local list's name, sharing info and items.
            int sequenceDif = item.getSequence () - cvList.getAsInteger(
                        "sequence").intValue();
            if (sequenceDif>0)
            {
                ContentValues listValue = new ContentValues();
                if (!TextUtils.isEmpty (item.getName ()))
                {
                    listValue.put("name", item.getName ());
                }
                else
                {
                    listValue.put("name", getDefaultName (context));
                }
                listValue.put("sequence", item.getSequence ());
                listValue.put("shared", item.getShares ());
                listValue.put("sender", item.getSender ());
                listValue.put("changed", 3);
                // Only rows stamped before `syncTime` are overwritten and marked synced; a row
                // edited during the request keeps its local values.
                db.update ("list", listValue,
                            "_id = " + listID + " and timestamp < " + syncTime, null);

                // rows edited during the sync keep their local changes but take the new sequence
                db.execSQL("update list set sequence = "+item.getSequence ()
                            +" where _id = "+listID
                            +" and timestamp >= "+ syncTime);

                // Drops the list's items stamped before the sync; the server items are then
                // inserted. Items edited during the request remain, and acceptItemChanges skips
                // server items whose sync ids they carry.
                db.delete ("item",
                            "list_id = "+listID+" and timestamp < "+syncTime, null);

                if (item.getItems () != null
                            && item.getItems().length>0)
                {
                    // Uses the stored list language, which already went through checkLanguage when
                    // read above.
                    String defaultMeasure = getDefaultMeasure(db, cvList.getAsString("lang"));

                    Arrays.sort(item.getItems (), new SyncIdComparator ());

                    acceptItemChanges (context, db, listID, item, defaultMeasure,
                            cvList.getAsString("lang"), syncTime);
                }

                // One step ahead counts as a change made elsewhere only if this device did not
                // change the list's items. For example, a local sequence of 7 and a server
                // sequence of 8 with local item changes gives false, while a server sequence of 9
                // gives true either way.
                if ((!localListChanged && sequenceDif==1) || sequenceDif>1)
                {
                    listChanged = true;
                }
            }
        }
        else
        {
            // A list unknown locally is inserted as a synced row with the next theme color and the
            // current time. It never counts as changed here, so the caller may report it only
            // through its new-list flag.
            ContentValues listValue = new ContentValues();
            listValue.put("name", !TextUtils.isEmpty (item.getName ()) ? item.getName () : getDefaultName (context));
            listValue.put("color", ThemeUtils.getNextListColor (context));
            listValue.put("sequence", item.getSequence ());
            listValue.put("sync_id", item.getId ());
            listValue.put("lang", checkLanguage (context, item.getLang ()));
            listValue.put("timestamp", System.currentTimeMillis ());
            listValue.put("changed", 3);
            listValue.put("shared", item.getShares ());
            listValue.put("sender", item.getSender ());

            listID = db.insert("list", "name", listValue);
            item.setLocalId (listID);

            if (item.getItems () != null && item.getItems().length>0)
            {
                String defaultMeasure = getDefaultMeasure(db, checkLanguage (context, item.getLang ()));

                Arrays.sort (item.getItems (), new SyncIdComparator ());

                // This overload inserts every server item without a duplicate check, since the
                // list was just created.
                acceptItemChanges (context, db, listID, item.getItems (), defaultMeasure, checkLanguage (context, item.getLang ()));
            }
        }

        return listChanged;
    }

    /**
     * Fills `cv` for a server cost that is not yet stored. The price is formatted with two
     * decimals in the English locale so the separator is a dot, then limited to 8 integer digits;
     * for example, 1234.5 becomes "1234.50". The category is the language's default spent category
     * unless the server category maps to one found in the database.
     */
    private static void prepareCostChanges (Context context, SQLiteDatabase db, CostInfo item, ContentValues cv)
    {
        String lang;
        if (TextUtils.isEmpty (item.getLang ()))
        {
            lang = Settings.getLanguage (context);
        }
        else
        {
            lang = item.getLang ();
        }

        cv.put ("comment", trimLen (item.getComment (),
                    200));
        cv.put ("sum", fixedAmountOrSpent (String.format (Locale.ENGLISH,
                    "%.2f", item.getPrice ()), 8, 2));

        String cat = DBAccessor.getDefaultSpentCategory (context, lang);

        if (!TextUtils.isEmpty(item.getCategory ()))
        {
            String categoryFromDB = DBAccessor.getCategoryFromDB (context, item.getCategory (), lang);
            cat = categoryFromDB==null ? cat : categoryFromDB;
        }

        cv.put ("category", cat);
        cv.put ("changed", 3);
        cv.put ("sync_id", item.getId ());
        cv.put ("costdate", item.getDate ());
        cv.put ("lang", lang);
        cv.put ("timestamp", System.currentTimeMillis ());
    }

    /**
     * Builds the default list name from a date in the Settings language. The date pattern is one
     * of two string resources, chosen by isLeftWrittenCurrency. For an Activity context, the
     * locale is checked first.
     */
    public static String getDefaultName (Context context)
    {
        if (context instanceof Activity)
        {
            LocaleUtils.checkLocale ((Activity) context, false);
        }

        return context.getString (R.string.default_sl_name,
                    Utils.TextUtils.isLeftWrittenCurrency (context)
                    ? (new SimpleDateFormat(context.getString(R.string.default_english_sl_name_date),
                                new Locale (Settings.getLanguage (context)))).format (new Date ())
                    : (new SimpleDateFormat(context.getString(R.string.default_sl_name_date),
                                new Locale (Settings.getLanguage (context)))).format (new Date ()));
    }

    /**
     * Returns the `name` of a measure row for the lowercased language, taken from rows ordered by
     * `_id`, or null when none exists; `language` must not be null.
     */
    private static String getDefaultMeasure (SQLiteDatabase db, String language)
    {
        Cursor measures = db.query("measure", null, "lang=?",
                    new String[]{language.toLowerCase ()}, null, null, "_id asc");
        String defaultMeasure = null;

        if (measures.getCount ()>0)
        {
            defaultMeasure = Utils.DatabaseUtils.getString (measures, "name");
        }

        measures.close ();

        return defaultMeasure;
    }

    /**
     * Merges server items into an existing list. It first applies the server's item id remap, then
     * inserts each server item whose sync id is not among the list's local items that are not
     * marked removed.
     */
    private static void acceptItemChanges (Context context, SQLiteDatabase db, long listID,
                ListSyncInfo item, String defaultMeasure, String lang, long syncTime)
    {
        PurchaseListItem[] listItems = item.getItems ();
        if (item.getRemap ()!=null)
        {
            for (long syncIdKey : item.getRemap ().keySet ())
            {
                String sql = "update item set sync_id = "+
                            item.getRemap ().get (syncIdKey)
                            +" where sync_id="+syncIdKey;
                db.execSQL (sql);
            }
        }

        Set<Long> ids = getListItemsSyncId (db, listID);
        ContentValues cv;

        // The items arrive sorted by sync id from acceptListChanges, so inserts happen in that
        // order.
        for (int j = 0; j< listItems.length; j++)
        {
            cv = new ContentValues ();
            PurchaseListItem tempItem = listItems[j];

            if (!ids.contains (tempItem.getId ()))
            {
                prepareItem (context, db, cv, tempItem, defaultMeasure, listID, lang);
                db.insert ("item", "name", cv);
            }
        }
    }

    /**
     * Cuts `comment` to its first `maxlength` characters; null or empty values are returned
     * unchanged. For example, a 250-character comment with a limit of 200 keeps characters 0 to
     * 199.
     */
    private static String trimLen (String comment, int maxlength)
    {
        return !TextUtils.isEmpty (comment) && comment.length ()>=maxlength
                ? comment.substring (0, maxlength) : comment;
    }

    // keeps at most integerpart digits before and fractionpart digits after the separator
    public static String fixedAmountOrSpent (String val, int integerpart, int fractionpart)
    {
        if (!TextUtils.isEmpty (val))
        {
            boolean contains = false;
            int pos = -1;
            char ch;

            // Stops at the first '.' or ','. Any other non-digit returns "0.0", so "-3" and "1e5"
            // both become "0.0".
            for (int i = 0; i < val.length (); i++)
            {
                ch=val.charAt (i);

                if ('0'>ch || ch>'9')
                {
                    if (ch=='.' || ch==',')
                    {
                        contains = true;
                        pos = i;
                        break;
                    }
                    else
                    {
                        return "0.0";
                    }
                }
            }

            String frac;
            String integer;
            String result;

            if (contains)
            {
                // The fraction is truncated, not rounded: ("12.345", 6, 2) gives "12.34".
                if ((val.substring (pos+1).length ()>fractionpart))
                {
                    frac = val.substring (pos+1, (pos+1+fractionpart));
                }
                else
                {
                    frac = val.substring (pos+1);
                }
                if (val.substring (0, pos).length ()>integerpart)
                {
                    // Keeps the last `integerpart` digits before the separator: ("1234567.5", 6,
                    // 2) gives "234567.5".
                    integer = val.substring ((pos-integerpart), pos);
                }
                else
                {
                    integer = val.substring (0, pos);
                }
            }
            else
            {
                frac = "0";
                if (val.length ()>integerpart)
                {
                    // With no separator, only the last `integerpart` digits are returned and
                    // `frac` is not used: ("12345678", 6, 2) gives "345678".
                    integer = val.substring (val.length () - integerpart);
                }
                else
                {
                    integer = val;
                }
            }

            result = integer;
            // The separator found in the input is kept as is, so "3,5" stays "3,5".
            result += (pos==-1 ? "" : ""+val.charAt (pos)+frac);

            return result;
        }

        return "0.0";
    }

    /**
     * Fills `cv` for one server item in the given list. The name is trimmed to 100 characters then
     * capitalized, and amount and price are limited to 6 integer and 2 fraction digits. An empty
     * measure falls back to `defaultMeasure`, which may be null. The item gets the category value
     * returned by DBAccessor.getOrCreateCatalogueItem for its name, which need not match the
     * server's category.
     */
    private static void prepareItem (Context context, SQLiteDatabase db, ContentValues cv,
                PurchaseListItem tempItem, String defaultMeasure, long listID, String lang)
    {
        String catalogueItem;
        String category;

        cv.put ("name", Utils.TextUtils.capitalize (trimLen (tempItem.getName (), 100)));
        cv.put ("comment", trimLen (tempItem.getComment (), 200));
        cv.put ("amount",
                    fixedAmountOrSpent (tempItem.getAmount (), 6, 2));

        cv.put ("spent",
                    fixedAmountOrSpent (tempItem.getPrice (), 6, 2));
        if (!TextUtils.isEmpty(tempItem.getMeasure ()))
        {
            cv.put ("measure", tempItem.getMeasure ());
        }
        else
        {
            cv.put ("measure", defaultMeasure);
        }
        cv.put ("state", tempItem.isMarked ()
                    ? 1
                    : 0);

        category = tempItem.getCategory ();

        if (!TextUtils.isEmpty (tempItem.getCategory ()))
        {
            // do nothing
        }
        else
        {
            category = DBAccessor.getDefaultCategory (context, db, lang);
        }

        catalogueItem = DBAccessor.getOrCreateCatalogueItem (db, tempItem.getName(), category,
                    true, lang).getAsString ("category");

        cv.put ("category", catalogueItem);
        cv.put ("changed", 3);
        cv.put ("sync_id", tempItem.getId ());
        cv.put ("list_id", listID);
        cv.put ("timestamp", System.currentTimeMillis ());
    }

    /**
     * Used for lists just created locally, where no existing item needs skipping.
     */
    private static void acceptItemChanges (Context context, SQLiteDatabase db, long listID, PurchaseListItem[] items,
                String defaultMeasure, String lang)
    {
        for (int j=0;j<items.length;j++)
        {
            ContentValues cv = new ContentValues ();
            PurchaseListItem tempItem = items[j];

            prepareItem (context, db, cv, tempItem, defaultMeasure, listID, lang);

            db.insert("item", "name", cv);
        }
    }

    // maps server sync ids of removed lists to local list ids
    private static String getRemovalListIds (SQLiteDatabase db, long[] removed)
    {
        StringBuilder str = new StringBuilder();
        Cursor listsToDelete;

        for(int i = 0; i< removed.length; i++)
        {
            str.append(removed[i]);
            if(i< removed.length-1) str.append(", ");
        }

        // Matches the server ids against `list.sync_id`; the returned string joins the local `_id`
        // values with ", " for use in an IN clause.
        listsToDelete = db.query("list", S.List.COLUMNS_ID,
                    "sync_id  in ("+str+") ", null, null, null, null);

        long[] listIds = new long[removed.length];

        for (int i=0;listsToDelete.moveToNext ();i++)
        {
            listIds[i] = Utils.DatabaseUtils.getLong (listsToDelete, "_id");
        }

        listsToDelete.close ();

        str = new StringBuilder ();

        for(int i = 0; i< listIds.length; i++)
        {
            str.append(listIds[i]);
            if(i< listIds.length-1) str.append(", ");
        }

        return str.toString ();
    }

    /**
     * Each of these builders returns one delete on a sync URI whose selection splices a
     * comma-separated id list into an IN clause. The lists come from getChanges or getCostsChanges
     * as plain numbers.
     */
    private static ContentProviderOperation getListItemsDeleteOperations (String listId)
    {
        ContentProviderOperation.Builder op = ContentProviderOperation
                    .newDelete (S.uri.itemSync);
        op.withSelection("list_id in ("+listId+")", null);
        return op.build ();
    }

    private static ContentProviderOperation getItemsDeleteOperations (String ids)
    {
        ContentProviderOperation.Builder op = ContentProviderOperation
                    .newDelete (S.uri.itemSync);
        op.withSelection("_id in ("+ids+")", null);
        return op.build ();
    }

    private static ContentProviderOperation getCostsDeleteOperations (String ids)
    {
        ContentProviderOperation.Builder op = ContentProviderOperation
                    .newDelete (S.uri.spentSync);
        op.withSelection("_id in ("+ids+")", null);
        return op.build ();
    }

    private static ContentProviderOperation getListDeleteOperations (String listId)
    {
        ContentProviderOperation.Builder op = ContentProviderOperation
                    .newDelete (S.uri.listSync);
        op.withSelection("_id in ("+listId+")", null);
        return op.build ();
    }

    /**
     * Returns the sync ids of the list's items whose `changed` is not 2. Items never sent to the
     * server add their own sync id too, and as a set the ordering has no effect.
     */
    private static Set<Long> getListItemsSyncId (SQLiteDatabase db, long listId)
    {
        String where = "list_id = ? AND changed != ?";
        String whereArgs[] = new String[]{Long.toString (listId),
            Integer.toString (2)};
        String orderBy = "state ASC, timestamp DESC";

        Cursor c = db.query ("item", null, where, whereArgs,
                    null, null, orderBy);
        Set<Long> ids = new HashSet<> ();

        while (c.moveToNext ())
        {
            long item_sync_id = Utils.DatabaseUtils.getLong (c, "sync_id");
            ids.add (item_sync_id);
        }

        c.close ();

        return ids;
    }

    /**
     * Same as getListItemsSyncId, but for all cost rows; a null cursor yields an empty set.
     */
    private static Set<Long> getCostsSyncIds (SQLiteDatabase db)
    {
        String where = "changed != ?";
        String whereArgs[] = new String[]{Integer.toString (2)};
        String orderBy = "timestamp DESC";

        Cursor c = db.query ("spent", null, where, whereArgs,
                    null, null, orderBy);

        Set<Long> ids = new HashSet<> ();

        if (c!=null)
        {
            while (c.moveToNext ())
            {
                long item_sync_id = Utils.DatabaseUtils.getLong (c,
                            "sync_id");
                ids.add (item_sync_id);
            }

            c.close ();
        }

        return ids;
    }

    /**
     * Stores the catalogue version for the language first, even when no items arrive. When items
     * are present, all origin-0 rows for that language are replaced by the server entries in one
     * transaction; rows with any other origin are left as they are.
     */
    public static void acceptCatalogueChanges(Context context, SyncCatalogueEntity serverData)
    {
        CatalogueObject[] items = serverData.getItems ();
        String lang = serverData.getLang ();

        Settings.setCatalogueVersion (context, serverData.getVersion (), lang);

        if (items!=null && items.length>0)
        {
            DBHelper helper = DBConnection.getInstance (context).getDbHelper ();
            SQLiteDatabase db = null;

            try
            {
                db = helper.getWritableDatabase();
                db.beginTransaction ();

                // origin 0: entries that came with the server catalogue
                db.delete("catalogue", "origin = ? and lang = ?", new String[]
                            {Integer.toString (0), lang});

                for( int i = 0; i < items.length; i++)
                {
                    db.execSQL(catalogueSql,
                                new Object[]{items[i].getName (), items[i].getCategory (),
                                    0, lang});
                }

                db.setTransactionSuccessful();

            }
            finally
            {
                if(db!=null) db.endTransaction();
            }

            context.getContentResolver ().notifyChange (S.uri.catalogue, null);
        }
    }

    private static void removeDeleted (Context context, StringBuilder removalListIds, StringBuilder removalItemIds)
    {
        // Builds one batch: items of local-only removed lists, then those lists, then individually
        // removed items. A failure is only printed, and the rows stay in place.
        ArrayList<ContentProviderOperation> ops = new ArrayList<> ();

        if (removalListIds.length ()>0)
        {
            String listIds = removalListIds.toString ();
            ops.add (getListItemsDeleteOperations (listIds));
            ops.add (getListDeleteOperations (listIds));
        }

        if (removalItemIds.length ()>0)
        {
            ops.add (getItemsDeleteOperations (removalItemIds.toString ()));
        }

        if (ops.size ()>0)
        {
            try
            {
                context.getContentResolver ().applyBatch(Authority.AUTHORITY, ops);
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
    }

    private static void removeDeletedCosts (Context context, StringBuilder removalItemIds)
    {
        // Deletes the cost rows removed before they reached the server, in a single batch; a
        // failure is only printed.
        ArrayList<ContentProviderOperation> ops = new ArrayList<> ();

        if (removalItemIds.length ()>0)
        {
            ops.add (getCostsDeleteOperations (removalItemIds.toString ()));
        }

        if (ops.size ()>0)
        {
            try
            {
                context.getContentResolver ().applyBatch(Authority.AUTHORITY, ops);
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
    }
}
