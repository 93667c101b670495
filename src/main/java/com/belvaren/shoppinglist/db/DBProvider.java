/*
 * Exposes the app's SQLite tables and views through content URIs. A static UriMatcher maps each
 * path under the authority to an integer code, and query, insert, update and delete each switch on
 * that code. The switch picks the table through getTableName, fills in missing timestamps, and
 * chooses a projection map or GROUP BY column. Every call fetches the database helper again from
 * the shared DBConnection. Paths ending in SYNC write the same tables as their plain counterparts,
 * but insert and delete on them skip change notification, so observers of the plain URIs are not
 * woken by sync writes. applyBatch runs a list of operations inside one transaction.
 */
package com.belvaren.shoppinglist.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.belvaren.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class DBProvider extends ContentProvider{

    private static final String TAG = "DBProvider";
	private static final boolean DEBUG = false;

	public static final String DATABASE_NAME = "sl.db";
	public static final int DATABASE_VERSION = 13;
	
	/**
	 * Codes returned by sUriMatcher. They are only compared with each other, so the gaps in the
	 * numbering carry no meaning.
	 */
	private static final int ITEM_URI_CODE = 1;
	private static final int LIST_URI_CODE = 2;
	private static final int LIST_PRICE_URI_CODE = 3;
	private static final int CATALOGUE_URI_CODE = 4;
	private static final int CATALOGUE_CATEGORY_URI_CODE = 5;
	private static final int MEASURE_URI_CODE = 6;
	private static final int SPENT_URI_CODE = 10;
	private static final int MONTHLY_SPENT_URI_CODE = 11;
    private static final int SPENT_IN_MONTH_URI_CODE = 12;
    private static final int SPENT_IN_MONTH_BY_CATEGORY_URI_CODE = 13;
    private static final int SPENT_CATEGORY_URI_CODE = 15;
    private static final int CATALOGUE_SYNC_URI_CODE = 16;
    private static final int LIST_CHANGES_URI_CODE = 20;
    private static final int USED_EMAILS_URI_CODE = 21;

    /**
     * Codes for the SYNC variants. insert and delete skip notifyChange for these, but update still
     * notifies.
     */
    private static final int ITEM_SYNC_URI_CODE = 100;
    private static final int ITEM_SPENT_URI_CODE = 101;
	private static final int LIST_SYNC_URI_CODE = 200;
	private static final int SPENT_SYNC_URI_CODE = 300;

	/**
	 * Projection maps for the aggregate queries. SQLiteQueryBuilder replaces each requested column
	 * name with its mapped SQL expression, so callers should request only keys the map defines.
	 */
	private static HashMap<String, String> monthlySpentMap;
    private static HashMap<String, String> itemSpentMap;
	private static HashMap<String, String> spentInMonthMap;
    private static HashMap<String, String> spentInMonthByCategoryMap;
	
	private static final UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		String authority = Authority.AUTHORITY;
		sUriMatcher.addURI(authority, S.Path.item, ITEM_URI_CODE);
        sUriMatcher.addURI(authority, S.Path.itemSync, ITEM_SYNC_URI_CODE);
        sUriMatcher.addURI(authority, S.Path.itemSpent, ITEM_SPENT_URI_CODE);

        itemSpentMap = new HashMap<String, String>();
        itemSpentMap.put(S.Item._ID,
                S.Item._ID);
        // Each item row adds AMOUNT*SPENT when AMOUNT is above zero, otherwise SPENT alone.
        // Example: amount 3 and spent 2.5 adds 7.5, while amount 0 and spent 2.5 adds 2.5, so an
        // item with no quantity still counts once.
        itemSpentMap.put(S.Item.SPENT,
                "SUM( CASE WHEN " + S.Item.AMOUNT + ">0 THEN " +
                        "(" + S.Item.AMOUNT + "*" + S.Item.SPENT + ") ELSE " +
                        S.Item.SPENT + " END)" +
                        " as " + S.Item.SPENT);
		sUriMatcher.addURI(authority, S.Path.list, LIST_URI_CODE);
		sUriMatcher.addURI(authority, S.Path.listSync, LIST_SYNC_URI_CODE);
        sUriMatcher.addURI(authority, S.Path.listWithPrice, LIST_PRICE_URI_CODE);
        sUriMatcher.addURI(authority, S.Path.used_emails, USED_EMAILS_URI_CODE);
		sUriMatcher.addURI(authority, S.Path.catalogue, CATALOGUE_URI_CODE);
        sUriMatcher.addURI(authority, S.Path.catalogueSync, CATALOGUE_SYNC_URI_CODE);
        sUriMatcher.addURI(authority, S.Path.categories, CATALOGUE_CATEGORY_URI_CODE);
        sUriMatcher.addURI(authority, S.Path.measure, MEASURE_URI_CODE);
		sUriMatcher.addURI(authority, S.Path.spent, SPENT_URI_CODE);
        sUriMatcher.addURI(authority, S.Path.monthsSpent, MONTHLY_SPENT_URI_CODE);
        sUriMatcher.addURI(authority, S.Path.spentSync, SPENT_SYNC_URI_CODE);
        // Produces one row per calendar month: query groups by DATE_GROUP, and MONTH_SUM adds the
        // sums inside each group. The strftime columns read DATE as Unix seconds converted to
        // local time.
        monthlySpentMap = new HashMap<String, String>();
        monthlySpentMap.put(S.Spent._ID,
                S.Spent._ID);
        monthlySpentMap.put(S.Spent.DATE,
                S.Spent.DATE);
        monthlySpentMap.put(S.Spent.MONTH_SUM,
                "SUM(" + S.Spent.SUM + ") as " + S.Spent.MONTH_SUM);

        monthlySpentMap.put(S.Spent.YEAR_GROUP,
                "strftime('%Y', " + S.Spent.DATE +",'unixepoch', 'localtime') as " + S.Spent.YEAR_GROUP);
        monthlySpentMap.put(S.Spent.MONTH_GROUP,
                "strftime('%m', " + S.Spent.DATE + ",'unixepoch', 'localtime') as " + S.Spent.MONTH_GROUP);
        // '%Y%m' gives a fixed-width six-digit year-month key, so it groups each month separately
        // and sorts chronologically as text.
        monthlySpentMap.put(S.Spent.DATE_GROUP,
                "strftime('%Y%m', " + S.Spent.DATE + ",'unixepoch', 'localtime') as " + S.Spent.DATE_GROUP);

        sUriMatcher.addURI(authority, S.Path.spentCategories, SPENT_CATEGORY_URI_CODE);
        sUriMatcher.addURI(authority, S.Path.spentInMonth, SPENT_IN_MONTH_URI_CODE);

        // Prefixes every spent column with the table name and aliases it back to its plain name.
        // DATE_GROUP is also in COLUMNS_NAME but is not stored, so the put after the loop must
        // come last to overwrite that entry with the computed key.
        spentInMonthMap = new HashMap<String, String>();
        for(String column : S.Spent.COLUMNS_NAME)
            spentInMonthMap.put(column, "spent."+column+" as "+column);

        spentInMonthMap.put(S.Spent.DATE_GROUP,
                "strftime('%Y%m', " + S.Spent.DATE + ",'unixepoch', 'localtime') as " + S.Spent.DATE_GROUP);

        sUriMatcher.addURI(authority, S.Path.spentInMonthByCategory, SPENT_IN_MONTH_BY_CATEGORY_URI_CODE);

        // Used with GROUP BY category: SUM adds each category's amounts, while the other plain
        // columns take their value from one row of the group.
        spentInMonthByCategoryMap = new HashMap<String, String>();
        spentInMonthByCategoryMap.put(S.Spent.CATEGORY,
                "spent."+S.Spent.CATEGORY+" as "+S.Spent.CATEGORY);
        spentInMonthByCategoryMap.put(S.Spent._ID,
                "spent." + S.Spent._ID + " as " + S.Spent._ID);
        spentInMonthByCategoryMap.put(S.Spent.SUM,
                "SUM(spent."+S.Spent.SUM+") as "+S.Spent.SUM);
        spentInMonthByCategoryMap.put(S.Spent.COMMENT,
                "spent."+S.Spent.COMMENT+" as "+S.Spent.COMMENT);
        spentInMonthByCategoryMap.put(S.Spent.LANG,
                "spent." + S.Spent.LANG + " as " + S.Spent.LANG);
        spentInMonthByCategoryMap.put(S.Spent.DATE_GROUP,
                "strftime('%Y%m', "+S.Spent.DATE+",'unixepoch', 'localtime') as "+S.Spent.DATE_GROUP);

        sUriMatcher.addURI(authority, S.Path.listChanges, LIST_CHANGES_URI_CODE);
	}

    /**
     * Fetches the helper once at startup and discards it; every operation fetches it again through
     * getDBHelper. Returning true reports a successful load to the framework.
     */
    @Override
	public boolean onCreate() {
        getDBHelper();
		return true;
	}

    /**
     * Looks the helper up through DBConnection on each call instead of caching it in a field.
     */
    private DBHelper getDBHelper() {
        return DBConnection.getInstance(getContext()).getDbHelper();
    }

	/**
	 * Builds the query on the table chosen by getTableName. Depending on the code, it then sets a
	 * projection map, a GROUP BY column, or a different URI to watch for changes.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(getTableName(uri));
        String group = null;
		int url_code = sUriMatcher.match(uri);
		switch (url_code) {
        case ITEM_SPENT_URI_CODE:
            qb.setProjectionMap(itemSpentMap);
            break;
        case SPENT_IN_MONTH_URI_CODE:
            qb.setProjectionMap(spentInMonthMap);
            break;
		case MONTHLY_SPENT_URI_CODE:
			// The monthly cursor watches the plain spent URI. Inserts notify spent/<id>, a
			// descendant of that URI, so adding a cost refreshes the month totals.
			uri = S.uri.spent;
			qb.setProjectionMap(monthlySpentMap);
            group = S.Spent.DATE_GROUP;
			break;
        case SPENT_IN_MONTH_BY_CATEGORY_URI_CODE:
            qb.setProjectionMap(spentInMonthByCategoryMap);
            group = S.Spent.CATEGORY;
            break;
        case CATALOGUE_CATEGORY_URI_CODE:
            // Grouping by category returns one row per distinct catalogue category.
            group = S.Autocomplete.CATEGORY;
            break;
		case LIST_PRICE_URI_CODE:
			// The price view has no notifications of its own. Watching the list URI refreshes it
			// whenever list rows change.
			uri = S.uri.list;
			break;
        case LIST_CHANGES_URI_CODE:
            uri = S.uri.list;
            break;
		}

		SQLiteDatabase db = getDBHelper().getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, group,
				null, sortOrder);
        // Item-spent and list-changes cursors get no notification URI, so they are not refreshed
        // automatically.
        if (url_code!=ITEM_SPENT_URI_CODE && url_code!=LIST_CHANGES_URI_CODE)
		    c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;

		if (initialValues != null) {
			// Copies the caller's values, so the timestamps added below never alter the object
			// that was passed in.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		// One clock reading per call. TIMESTAMP stores milliseconds, while spent DATE stores
		// seconds (now / 1000) because the strftime expressions read it as 'unixepoch'. Example:
		// now = 5,250 ms stores DATE 5.
		Long now = System.currentTimeMillis();

		switch (sUriMatcher.match(uri)) {
		case ITEM_URI_CODE:
			if (values.containsKey(S.Item.TIMESTAMP) == false) {
				values.put(S.Item.TIMESTAMP, now);
			}
			return insert(uri, values, S.ITEM);
        case ITEM_SYNC_URI_CODE:
            if (values.containsKey(S.Item.TIMESTAMP) == false) {
                values.put(S.Item.TIMESTAMP, now);
            }
            return insertWithoutNotifying(uri, values, S.ITEM);

        case LIST_URI_CODE:
			if (values.containsKey(S.List.TIMESTAMP) == false) {
				values.put(S.List.TIMESTAMP, now);
			}
			return insert(uri, values, S.LIST);
        case USED_EMAILS_URI_CODE:
            // Requested with CONFLICT_IGNORE, so a clash on a unique email is not treated as a
            // constraint error.
            return insertWithOnConflict(uri, values, S.USED_EMAILS,
                    SQLiteDatabase.CONFLICT_IGNORE);
		case LIST_SYNC_URI_CODE:
			if (values.containsKey(S.List.TIMESTAMP) == false) {
				values.put(S.List.TIMESTAMP, now);
			}
			return insertWithoutNotifying(uri, values, S.LIST);
		case CATALOGUE_URI_CODE:
            // Catalogue inserts use CONFLICT_REPLACE, so a row that clashes on a unique constraint
            // replaces the existing one.
            return insertWithOnConflict(uri, values, S.CATALOGUE
                    , SQLiteDatabase.CONFLICT_REPLACE);
        case CATALOGUE_SYNC_URI_CODE:
            // Catalogue sync uses a plain insert: no replace rule, no default timestamp and no
            // notification.
            return insertWithoutNotifying(uri, values, S.CATALOGUE);
        case SPENT_URI_CODE:
			if (values.containsKey(S.Spent.DATE) == false) {
				values.put(S.Spent.DATE,
						now / 1000);
			}
			if (values.containsKey(S.Spent.TIMESTAMP) == false) {
				values.put(S.Spent.TIMESTAMP, now);
			}
			return insert(uri, values, S.SPENT);
		case SPENT_SYNC_URI_CODE:
			// Sync inserts keep a caller-supplied DATE as it is; only TIMESTAMP is defaulted.
			if (values.containsKey(S.Spent.TIMESTAMP) == false) {
				values.put(S.Spent.TIMESTAMP, now);
			}
			return insertWithoutNotifying(uri, values, S.SPENT);
		default:
			// Reached by every path without an insert case, such as measure, list/PRICE or the
			// spent aggregate URIs.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Shared by the plain insert paths. A row id above zero is appended to the URI, and observers
	 * of that URI are notified. Example: id 7 on the item URI returns and notifies item/7.
	 * db.insert returns -1 on failure, which leads to the SQLException.
	 */
	public Uri insert(Uri uri, ContentValues initialValues, String tableName) {
		SQLiteDatabase db = getDBHelper().getWritableDatabase();
		long rowId = db.insert(tableName, tableName, initialValues);
		if (rowId > 0) {
			Uri resultUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(resultUri, null);
			return resultUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

    /**
     * Same flow as the three-argument insert, but the row is written through Utils.DatabaseUtils
     * with the given conflict algorithm.
     */
    public Uri insertWithOnConflict(Uri uri, ContentValues initialValues, String tableName, int conflictAlgorithm) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long rowId = Utils.DatabaseUtils.insertWithOnConflict(db, tableName, tableName, initialValues, conflictAlgorithm);
        if (rowId > 0) {
            Uri resultUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(resultUri, null);
            return resultUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Used for the SYNC paths. It matches insert but sends no notifyChange, so sync writes leave
     * cursors untouched.
     */
    public Uri insertWithoutNotifying(Uri uri, ContentValues initialValues, String tableName) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        long rowId = db.insert(tableName, tableName, initialValues);
        if (rowId > 0) {
            return ContentUris.withAppendedId(uri, rowId);
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		String tableName = getTableName(uri);
		SQLiteDatabase db = getDBHelper().getWritableDatabase();

		int count = db.delete(tableName, where, whereArgs);

        int match = sUriMatcher.match(uri);
		// Notifies only when at least one row was removed and the path is not one of the four SYNC
		// codes.
		if (count > 0 && match!=ITEM_SYNC_URI_CODE && match!=LIST_SYNC_URI_CODE && match!=SPENT_SYNC_URI_CODE
				&& match!=CATALOGUE_SYNC_URI_CODE) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		// Unlike insert, update adds TIMESTAMP directly to the caller's ContentValues instead of a
		// copy.
		Long now = System.currentTimeMillis();

		String tableName = getTableName(uri);

		switch (sUriMatcher.match(uri)) {
		// Sync updates keep whatever timestamp the caller sends; only the plain item, list and
		// spent paths stamp the current time.
		case ITEM_SYNC_URI_CODE:
            break;
        case ITEM_URI_CODE:
			if (values.containsKey(S.Item.TIMESTAMP) == false) {
				values.put(S.Item.TIMESTAMP, now);
			}
			break;
		case LIST_URI_CODE:
			if (values.containsKey(S.List.TIMESTAMP) == false) {
				values.put(S.List.TIMESTAMP, now);
			}
			break;
		case LIST_SYNC_URI_CODE:
		    break;
	    case CATALOGUE_URI_CODE:
        case CATALOGUE_SYNC_URI_CODE:
        case USED_EMAILS_URI_CODE:
            break;
		case SPENT_URI_CODE:
			if (values.containsKey(S.Spent.TIMESTAMP) == false) {
				values.put(S.Spent.TIMESTAMP, now);
			}
			break;
		case SPENT_SYNC_URI_CODE:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = getDBHelper().getWritableDatabase();
        int count;
        // Only the plain catalogue path updates with CONFLICT_REPLACE; catalogue sync uses an
        // ordinary update.
        if (sUriMatcher.match(uri) == CATALOGUE_URI_CODE) {
            count = Utils.DatabaseUtils.updateWithOnConflict(db, tableName, values,
                    where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            count = db.update(tableName, values, where, whereArgs);
        }
		// Sent on every update, for SYNC paths too, and even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Each operation calls back into this provider's insert, update or delete on the same
		// database. An operation may read earlier entries of results as back-references. If any
		// operation throws, setTransactionSuccessful is skipped and endTransaction rolls back the
		// whole batch.
		SQLiteDatabase db = getDBHelper().getWritableDatabase();
		db.beginTransaction();
		try {

			final int numOperations = operations.size();

			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Several codes share a table; for example, all five spent codes read the spent table. An
	 * unmatched URI yields null.
	 */
	private String getTableName(Uri uri) {
		String retVal = null;
		switch (sUriMatcher.match(uri)) {
        case ITEM_SPENT_URI_CODE:
        case ITEM_SYNC_URI_CODE:
		case ITEM_URI_CODE:
			retVal = S.ITEM;
			break;
        case USED_EMAILS_URI_CODE:
            retVal = S.USED_EMAILS;
            break;
		case LIST_SYNC_URI_CODE:
		case LIST_URI_CODE:
			retVal = S.LIST;
			break;
		case LIST_PRICE_URI_CODE:
			// list/PRICE and list/CHANGES resolve to views. insert and update reject both codes,
			// so these views are only used for reading.
			retVal = S.LIST_WITH_PRICE_VIEW;
			break;
		case CATALOGUE_SYNC_URI_CODE:
		case CATALOGUE_CATEGORY_URI_CODE:
        case CATALOGUE_URI_CODE:
			retVal = S.CATALOGUE;
			break;
		case MEASURE_URI_CODE:
			retVal = S.MEASURE;
			break;
		case SPENT_SYNC_URI_CODE:
		case SPENT_URI_CODE:
		case MONTHLY_SPENT_URI_CODE:
        case SPENT_IN_MONTH_URI_CODE:
        case SPENT_IN_MONTH_BY_CATEGORY_URI_CODE:
			retVal = S.SPENT;
			break;
		case SPENT_CATEGORY_URI_CODE:
			retVal = S.SPENT_CATEGORIES;
			break;
        case LIST_CHANGES_URI_CODE:
            retVal = S.LIST_CHANGESET_VIEW;
            break;
		}
		return retVal;
	}

}
