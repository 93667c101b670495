/*
 * Wraps the app's content-provider tables for lists, items, the product catalogue, measures,
 * categories, spendings and used emails in static query, insert, update and delete helpers, with a
 * few SQLiteDatabase variants for catalogue work. A row is soft-removed by setting changed to 2,
 * and most list, item and spending queries leave such rows out. Local edits set changed to 1, and
 * the sync-side writes set it to 3. Adding or editing an item goes through the catalogue: the
 * product is looked up by language and capitalized name, then created or moved to a new category.
 * Most writes go through update(), which shows a toast on the Activity's UI thread when SQLite
 * fails. The nested Logic class builds whole lists, such as default lists and lists parsed from an
 * SMS, on top of these helpers.
 */
package com.belvaren.shoppinglist.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.widget.Toast;

import com.belvaren.android.shoplist.Kernel;
import com.belvaren.android.shoplist.PurchaseListItem;
import com.belvaren.android.shoplist.SMSParser;
import com.belvaren.android.shoplist.ShopListItem;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.sync.SyncController;
import com.belvaren.shoppinglist.util.ThemeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so each call passes a Context, an Activity where cursors are managed, or
 * an open SQLiteDatabase for the catalogue variants. The class holds no state beyond the separator
 * constants.
 */
public class DBAccessor {

	/**
	 * These four separators shape the text from getListToSms. amountSeparator goes between a name
	 * and its amount, itemSeparator goes between items, and the two comment separators wrap a
	 * comment in parentheses.
	 */
	public static final String amountSeparator = " ";
	public static final String itemSeparator = "\n";
	public static final String commentLeftSeparator = "(";
	public static final String commentRightSeparator = ")";

	/**
	 * managedQuery ties the cursor to the activity's lifecycle, and the activity closes it. A
	 * caller that closes it early must call stopManagingCursor first. Lists soft-removed with
	 * changed = 2 are left out.
	 */
	public static Cursor getListWithPrice(Activity activity) {
		return activity.managedQuery(S.uri.listWithPrice,
				null, "changed != 2", null, "name ASC");
	}

	/**
	 * Loader form of getListWithPrice. The CursorLoader runs the query off the main thread and
	 * owns the resulting cursor.
	 */
	public static CursorLoader getListWithPriceLoader(Context context) {
		return new CursorLoader(context,
				S.uri.listWithPrice, null, "changed != 2", null, "name ASC");
	}

	/**
	 * Same as the loader above, but narrowed to the list whose _id equals listId.
	 */
	public static CursorLoader getListWithPriceLoader(Context context, long listId) {
		return new CursorLoader(context,
				S.uri.listWithPrice, null, "changed != 2 and _id=?", new String[]{Long.toString(listId)}, "name ASC");
	}

	/**
	 * Counts the lists that are not soft-removed. A null cursor yields 0, so checkDefaultList
	 * treats a failed query like an empty table.
	 */
	public static int getListCount(Context context) {
		Cursor cursor = context.getContentResolver().query(S.uri.list, S.List.COLUMNS_NAME,
				"changed != 2", null, "name ASC");
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Returns null for a null list or an empty name. On success, the new row id is parsed from the
	 * second path segment of the returned URI and set on the same object that was passed in. For
	 * example, a URI ending in /list/17 gives id 17. New lists start with changed = 0.
	 */
	public static ShopListItem insertList(Context context, ShopListItem list) {
		if (list == null || TextUtils.isEmpty(list.getName())) {
			list = null;
		} else {
			ContentValues values = new ContentValues();
			values.put("name", list.getName());
			values.put("color", list.getColor());
			values.put("changed", 0);
			values.put("lang", list.getLang());
			Uri listUri = context.getContentResolver().insert(S.uri.list, values);
			long listId = Long.parseLong(listUri.getPathSegments().get(1));
			list.setId(listId);
		}
		return list;
	}

	/**
	 * Stores the address in lower case, which matches getUsedEmailsCursor because it lower-cases
	 * its prefix before the case-sensitive GLOB. Null or empty input writes nothing.
	 */
	public static void insertUsedEmail(Context context, String email) {
		if (!TextUtils.isEmpty(email)) {
			ContentValues values = new ContentValues();
			values.put("email", email.toLowerCase());
			context.getContentResolver().insert(S.uri.used_emails, values);
		}
	}

	/**
	 * changed is set to 1 only when the caller passes a nonzero value; with 0 the row keeps its
	 * current changed value. Exceptions are printed and swallowed, so the caller gets no signal of
	 * failure.
	 */
	public static void updateList(Context context, long id, String name, int color, int changed) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("color", color);
		if (changed != 0) {
			values.put("changed", 1);
		}
		try {
			update(context, S.uri.list, values, "_id = ?",
					new String[]{Long.toString(id)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Soft-removes a list by setting changed to 2 instead of deleting the row. Its items are not
	 * touched, so item queries by list_id still return them unless they are removed separately.
	 */
	public static void setRemovedList(Context context, long listId, int changed) {
		ContentValues values = new ContentValues();
		values.put("changed", 2);
		update(context, S.uri.list, values, "_id = ?",
				new String[]{Long.toString(listId)});
	}

	/**
	 * Hard-deletes the list's items by list_id first, then deletes the list row itself.
	 */
	public static void removeList(Context context, long listId) {
		context.getContentResolver().delete(S.uri.item,
				"list_id = ?",
				new String[]{Long.toString(listId)});
		context.getContentResolver().delete(S.uri.list, "_ID = ?",
				new String[]{Long.toString(listId)});
	}

	/**
	 * A null selection matches every row, so all lists are soft-removed in one update.
	 */
	public static void setRemovedAllLists(Context context) {
		ContentValues values = new ContentValues();
		values.put("changed", 2);
		update(context, S.uri.list, values, null, null);
	}

	/**
	 * Catalogue rows are matched on the lower-cased language code.
	 */
	public static Cursor getAutocompleteList(Activity activity, String lang) {
		return activity.managedQuery(S.uri.catalogue, null,
				"lang = ?", new String[]{lang.toLowerCase()},
				"name ASC");
	}

	public static Cursor getUsedEmailsList(Activity activity) {
		return activity.managedQuery(S.uri.used_emails, null,
				null, null, "email ASC");
	}

	/**
	 * Selects catalogue rows of origin 0 or -1, ordered by catalogue._id, so the first row is the
	 * entry with the lowest id. getOrCreateCatalogueItem uses that first row's category as its
	 * fallback. The cursor is unmanaged, so the caller must close it.
	 */
	public static Cursor getCategoryCursor(Context context, String lang) {
		return context.getContentResolver().query(S.uri.categories, null,
				"lang = ? and (origin = ? or origin =?)",
				new String[]{lang.toLowerCase(), "0", "-1"}, "catalogue._id ASC");
	}

	/**
	 * Managed variant of the query above; the activity owns the cursor's lifecycle.
	 */
	public static Cursor getCategoryCursor(Activity activity, String lang) {
		return activity.managedQuery(S.uri.categories, null,
				"lang = ? and (origin = ? or origin =?)",
				new String[]{lang.toLowerCase(), "0", "-1"}, "catalogue._id ASC");
	}

	/**
	 * No sort order is given, so row order depends on the provider. Logic.insertList takes the
	 * first row as the default measure.
	 */
	public static Cursor getMeasureCursor(Activity activity, String lang) {
		return activity.managedQuery(S.uri.measure,
				null, "lang= ?",
				new String[]{lang.toLowerCase()}, null);
	}

	/**
	 * Matches the measure with GLOB, which is case-sensitive and treats *, ? and [ inside the
	 * measure as wildcards. Returns the stored name, or null when no row matches; Logic.insertList
	 * then falls back to its default measure.
	 */
	public static String getMeasureFromDB(Context context, String measure, String lang) {
		String retVal = null;
		Cursor cursor = context.getContentResolver().query(S.uri.measure, null,
				"lang=? AND name GLOB ?", new String[]{lang, measure}, null);
		if (cursor.getCount() > 0) {
			retVal = Utils.DatabaseUtils.getString(cursor, "name");
		}
		cursor.close();
		return retVal;
	}

	/**
	 * Returns the name from the first spending-category row for the language, or null when the
	 * language has none. With no sort order, which row comes first is up to the provider.
	 */
	public static String getDefaultSpentCategory(Context context, String lang) {
		String retVal = null;
		Cursor cursor = context.getContentResolver().query(S.uri.spentCategories,
				null, "lang= ?",
				new String[]{lang.toLowerCase()}, null);
		if (cursor.getCount() > 0) {
			retVal = Utils.DatabaseUtils.getString(cursor, "name");
		}
		cursor.close();
		return retVal;
	}

	/**
	 * Checks a spending category with a case-sensitive GLOB within one language. Returns the
	 * stored name, or null if no row matches.
	 */
	public static String getCategoryFromDB(Context context, String category, String lang) {
		String retVal = null;
		Cursor cursor = context.getContentResolver().query(S.uri.spentCategories, null,
				"lang=? AND name GLOB ?", new String[]{lang, category}, null);
		if (cursor.getCount() > 0) {
			retVal = Utils.DatabaseUtils.getString(cursor, "name");
		}
		cursor.close();
		return retVal;
	}

	/**
	 * Managed cursor over a list's visible items, grouped by category in the sort built by
	 * getListItemsSortOrder.
	 */
	public static Cursor getItemsByCategoryCursor(Activity activity, long listId) {
		String selection = "list_id = ? AND changed != ?";
		String[] selectionArgs = new String[]{Long.toString(listId),
				Integer.toString(2)};
		String sortOrder = getListItemsSortOrder(activity, true);
		return activity.managedQuery(S.uri.item, null,
				selection, selectionArgs, sortOrder);
	}

	/**
	 * Builds the ORDER BY clause. Unmarked items (state 0) always come before marked ones.
	 * Category comes next when grouping is asked for, then the user's sort setting. Any setting
	 * other than the two named values means newest first. For example, first_on_top with
	 * byCategories true gives state ASC, category ASC, timestamp ASC.
	 */
	private static String getListItemsSortOrder(Context context, boolean byCategories) {
		String orderBy = "state ASC, ";
		String orderInSettings = Settings.getListItemsSort(context);
		if ("lexicographical".equals(orderInSettings)) {
			orderBy += (byCategories ? "category ASC, " : "")
					+ "name" + " ASC";
		} else if ("first_on_top".equals(orderInSettings)) {
			orderBy += (byCategories ? "category ASC, " : "")
					+ "timestamp" + " ASC";
		} else { // latest on top
			orderBy += (byCategories ? "category ASC, " : "")
					+ "timestamp" + " DESC";
		}
		return orderBy;
	}

	/**
	 * Managed cursor over the list's visible items, both marked and unmarked, with no category
	 * grouping.
	 */
	public static Cursor getItemsCursor(Activity activity, long listId) {
		String selection = "list_id = ? AND changed != ?";
		String[] selectionArgs = new String[]{Long.toString(listId),
				Integer.toString(2)};
		String sortOrder = getListItemsSortOrder(activity, false);
		return activity.managedQuery(S.uri.item, null,
				selection, selectionArgs, sortOrder);
	}

	/**
	 * Projects only _id because getItemsCount needs just the row count. isMarked true selects
	 * state 1, and false selects state 0.
	 */
	public static Cursor getItemsCursor(Activity activity, long listId, boolean isMarked) {
		long state = isMarked ? 1L : 0L;
		String sortOrder = getListItemsSortOrder(activity, false);
		String selection = "list_id = ? AND state = ? AND changed != ?";
		String[] selectionArgs = new String[]{Long.toString(listId), Long.toString(state),
				Integer.toString(2)};
		return activity.managedQuery(S.uri.item, new String[]{"_id"},
				selection, selectionArgs, sortOrder);
	}

	/**
	 * Catalogue autocomplete for one language. The trimmed constraint is passed through
	 * Utils.TextUtils.capitalize and suffixed with * to form a GLOB prefix pattern. For example,
	 * input "mil " becomes the capitalized form of mil followed by *. Names that are NULL are
	 * excluded.
	 */
	public static Cursor getAutocompleteCursor(Activity activity, String lang, CharSequence constraint) {
		StringBuilder buffer;
		buffer = new StringBuilder();
		buffer.append("lang");
		buffer.append(" = ? AND ");
		buffer.append("name");
		buffer.append(" IS NOT NULL AND ");
		buffer.append("name");
		buffer.append(" GLOB ?");

		String nameGlob;
		if (TextUtils.isEmpty(constraint)) {
			nameGlob = "";
		} else {
			nameGlob = constraint.toString().trim();
		}

		String[] args = new String[]{lang.toLowerCase(),
				Utils.TextUtils.capitalize(nameGlob) + "*"};

		return activity.managedQuery(S.uri.catalogue, null,
				buffer == null ? null : buffer.toString(), args,
				"name ASC");
	}

	/**
	 * Prefix match on stored addresses. The constraint is trimmed and lower-cased so it matches
	 * the lower-cased form written by insertUsedEmail; for example, " Info" becomes the pattern
	 * info*.
	 */
	public static Cursor getUsedEmailsCursor(Activity activity, CharSequence constraint) {
		StringBuilder buffer;
		buffer = new StringBuilder();
		buffer.append("email IS NOT NULL AND ");
		buffer.append("email");
		buffer.append(" GLOB ?");

		String nameGlob;
		if (TextUtils.isEmpty(constraint)) {
			nameGlob = "";
		} else {
			nameGlob = constraint.toString().toLowerCase().trim();
		}

		String[] args = new String[]{nameGlob.toLowerCase() + "*"};

		return activity.managedQuery(S.uri.used_emails, null,
				buffer == null ? null : buffer.toString(), args,
				"email ASC");
	}

	/**
	 * Returns how many visible items of the list are in the requested marked state, or -1 when the
	 * query gives no cursor. stopManagingCursor is called before close so the activity does not
	 * later requery or close a cursor already closed here.
	 */
	public static int getItemsCount(Activity activity, long listId, boolean isMarked) {
		int retVal = -1;
		Cursor cursor = getItemsCursor(activity, listId, isMarked);
		if (cursor != null) {
			retVal = cursor.getCount();
			activity.stopManagingCursor(cursor);
			cursor.close();
		}
		return retVal;
	}

	/**
	 * Same count over all visible items of the list regardless of state; -1 again means a null
	 * cursor.
	 */
	public static int getItemsCount(Activity activity, long listId) {
		int retVal = -1;
		Cursor cursor = getItemsCursor(activity, listId);
		if (cursor != null) {
			retVal = cursor.getCount();
			activity.stopManagingCursor(cursor);
			cursor.close();
		}
		return retVal;
	}

	/**
	 * Reads the spent column from the itemSpent query over the list's visible items. Returns 0
	 * when the query yields no rows.
	 */
	public static double getTotalSpent(Context context, long listId) {
		double result = 0;
		Cursor cursor = context.getContentResolver().query(S.uri.itemSpent,
				null, "list_id=? and changed!=2",
				new String[]{Long.toString(listId)}, null);
		if (cursor.getCount() > 0) {
			result = Utils.DatabaseUtils.getDouble(cursor, "spent");
		}
		cursor.close();
		return result;
	}

	/**
	 * Stores the price string as given. updateItem adds changed = 1 and skips ids of 0 or less.
	 */
	public static void updateItemSpent(Context context, long id, String spent) {
		ContentValues values = new ContentValues();
		values.put("spent", spent);
		values.put("changed", 1);
		updateItem(context, id, values);
	}

	/**
	 * Adds an item only when it has a positive list id and a non-empty name. The name is
	 * capitalized in place on data, then the catalogue entry is found or created. The item takes
	 * the catalogue's category, not the one passed in: if the catalogue already files Milk under
	 * Dairy and data says Drinks, the item is stored under Dairy. When no catalogue entry results,
	 * nothing is inserted.
	 */
	public static void addNewItem(Context context, PurchaseListItem data, String lang) {
		if (data != null && data.getListId() > 0
				&& !TextUtils.isEmpty(data.getName())) {
			data.setName(Utils.TextUtils.capitalize(data.getName()));
			ContentValues contentValues = getOrCreateCatalogueItem(context, data.getName(),
					data.getCategory(), true, lang);
			if (contentValues != null) {
				data.setCategory(contentValues
						.getAsString("category"));
				insertItem(context, data);
			}
		}
	}

	/**
	 * Hard delete by _id, unlike setRemovedItem, which only flags the row.
	 */
	public static void removeItem(Context context, long itemId) {
		context.getContentResolver().delete(S.uri.item,
				"_id=?", new String[]{Long.toString(itemId)});
	}

	/**
	 * Flags the item as removed with changed = 2, so queries filtering on changed != 2 hide it.
	 */
	public static void setRemovedItem(Context context, long itemId, int changed) {
		ContentValues values = new ContentValues();
		values.put("changed", 2);
		update(context, S.uri.item, values,
				"_id=?",
				new String[]{Long.toString(itemId)});
	}

	/**
	 * Writes a new unmarked item (state 0) with changed = 0. An empty amount is stored as SQL
	 * NULL, and comment is set only when it is non-empty. The category is stored as given;
	 * addNewItem is the path that aligns it with the catalogue first.
	 */
	public static void insertItem(Context context, PurchaseListItem data) {
		if (data == null || TextUtils.isEmpty(data.getName())) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", data.getName());
		values.put("list_id", data.getListId());
		values.put("spent", data.getPrice());
		values.put("category", data.getCategory());
		values.put("measure", data.getMeasure());
		values.put("state", 0);
		values.put("changed", 0);
		values.put("amount",
				TextUtils.isEmpty(data.getAmount()) ? null : data.getAmount());
		if (!TextUtils.isEmpty(data.getComment())) {
			values.put("comment", data.getComment());
		}
		context.getContentResolver().insert(S.uri.item, values);
	}

	/**
	 * Edits an item and keeps the catalogue in step. Measure and category are overwritten only
	 * when they are non-empty. When a category is given and the product is missing from the
	 * catalogue, it is created with that category. When the product is filed under a different
	 * category, it is moved, and so is every visible item with the same name.
	 */
	public static void updateItem(Context context, PurchaseListItem data, String lang) {
		if (data == null || TextUtils.isEmpty(data.getName())) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", data.getName());
		values.put("comment", data.getComment());
		values.put("amount",
				TextUtils.isEmpty(data.getAmount()) ? null : data.getAmount());
		values.put("spent", data.getPrice());
		if (!TextUtils.isEmpty(data.getMeasure())) {
			values.put("measure", data.getMeasure());
		}
		if (!TextUtils.isEmpty(data.getCategory())) {
			values.put("category", data.getCategory());
			ContentValues contentValues = checkCatalogueForProduct(context,
					data.getName(), lang);
			if (contentValues == null) {
				insertCatalogueItem(context, data.getName(),
						data.getCategory(), true, lang);
			} else {
				// Only a real category change touches the catalogue and the other items; an equal
				// category skips both writes.
				if (!data.getCategory().equals(contentValues.getAsString(
						"category"))) {
					contentValues.put("category",
							data.getCategory());
					// The _id inside contentValues comes from checkCatalogueForProduct, so this
					// update targets the row that was found and rewrites its fields with the new
					// category.
					updateCatalogue(context, contentValues
									.getAsInteger("_id"), contentValues
					);
					changeItemsCategory(context, data.getName(), data.getCategory());
				}
			}
		}
		// Runs after the catalogue work. updateItem adds changed = 1 and does nothing when the id
		// is not positive.
		updateItem(context, data.getId(), values);
	}

	/**
	 * Recategorizes every non-removed item whose name matches the capitalized product name, in all
	 * lists, because there is no list_id filter. The changed flag is not set on these rows.
	 */
	private static void changeItemsCategory(Context context, String productName, String category) {

		String selection = "name GLOB ? AND changed != ?";
		String[] selectionArgs = new String[]{Utils.TextUtils.capitalize(productName),
				Integer.toString(2)};
		ContentValues values = new ContentValues();
		values.put("category", category);
		update(context, S.uri.item, values,
				selection, selectionArgs);
	}

	private static void updateCatalogue(Context context, long id, ContentValues values) {
		update(context, S.uri.catalogue, values,
				"_id=?", new String[]{Long.toString(id)});
	}

	/**
	 * Shared path for item edits. It puts changed = 1 into the caller's ContentValues, which
	 * modifies that map, and does nothing for ids of 0 or less.
	 */
	public static void updateItem(Context context, long itemId, ContentValues values) {
		if (itemId > 0) {
			values.put("changed", 1);
			update(context, S.uri.item, values,
					"_id=?",
					new String[]{Long.toString(itemId)});
		}
	}

	/**
	 * Toggles the state: a current state of 1 becomes 0, and any other value becomes 1.
	 */
	public static void markItem(Context context, long itemId, int state) {
		long newState = state == 1 ? 0 : 1;
		ContentValues values = new ContentValues();
		values.put("state", newState);
		updateItem(context, itemId, values);
	}

	/**
	 * Sets every visible item of the list to marked or unmarked in a single update and flags each
	 * one as changed.
	 */
	public static void markList(Context context, long listId, boolean isMarked) {
		ContentValues values = new ContentValues();
		values.put("state",
				isMarked ? 1 : 0);
		values.put("changed", 1);

		update(context, S.uri.item, values,
				"list_id = ? AND changed != 2",
				new String[]{Long.toString(listId)});
	}

	/**
	 * Soft-removes all marked items of the list. Rows that were already removed also match the
	 * selection, but they only get changed = 2 again.
	 */
	public static void removeAllMarked(Context context, long listId) {
		ContentValues values = new ContentValues();
		values.put("changed", 2);
		update(context, S.uri.item, values,
				"list_id = ? AND state = 1",
				new String[]{Long.toString(listId)});
	}

	/**
	 * Finds a product by lower-cased language and capitalized name, reading only the first match.
	 * The result holds name, category, origin and _id, and updateCatalogue later needs that _id.
	 * Returns null for an empty name or when nothing matches.
	 */
	public static ContentValues checkCatalogueForProduct(Context context,
														 String productName, String lang) {
		ContentValues values = null;
		if (!TextUtils.isEmpty(productName)) {
			String selection = "lang=? AND name GLOB ?";
			String[] selectionArgs = new String[]{lang.toLowerCase(),
					Utils.TextUtils.capitalize(productName)};
			Cursor cursor = context.getContentResolver().query(S.uri.catalogue, null, selection, selectionArgs,
					null);
			if (cursor.moveToFirst()) {
				values = new ContentValues(4);
				values.put("name",
						Utils.DatabaseUtils.getString(cursor, "name"));
				values.put("category",
						Utils.DatabaseUtils.getString(cursor, "category"));
				values.put("origin",
						Utils.DatabaseUtils.getInt(cursor, "origin"));
				values.put("_id",
						Utils.DatabaseUtils.getInt(cursor, "_id"));
			}
			cursor.close();
		}
		return values;
	}

	/**
	 * Searches every language, unlike checkCatalogueForProduct, and trims the name before
	 * capitalizing it.
	 */
	public static boolean isInCatalogue(Context context, String productName) {
		boolean isInCat = false;
		if (!TextUtils.isEmpty(productName)) {
			String selection = "name GLOB ?";
			String[] selectionArgs = new String[]{Utils.TextUtils.capitalize(productName.trim())};
			Cursor cursor = context.getContentResolver().query(S.uri.catalogue, null, selection, selectionArgs,
					null);
			isInCat = cursor.getCount() > 0;
			cursor.close();
		}
		return isInCat;
	}

	/**
	 * When the product is missing and no category is supplied, the category of the first
	 * getCategoryCursor row (lowest catalogue._id among origins 0 and -1) is used. If that yields
	 * nothing, null is returned and no row is inserted. isFromUser becomes origin 1 or 0 on the
	 * new row.
	 */
	public static ContentValues getOrCreateCatalogueItem(Context context, String productName,
														 String category, boolean isFromUser,
														 String lang) {//return the product's catalogue values, adding it when missing, or null if it can't be added
		ContentValues values = null;
		if (!TextUtils.isEmpty(productName)) {
			values = checkCatalogueForProduct(context, productName, lang);
			if (values == null) {
				if (TextUtils.isEmpty(category)) {
					Cursor cursor = getCategoryCursor(context, lang);
					if (cursor.moveToFirst()) {
						category = Utils.DatabaseUtils.getString(cursor, "category");
					}
					cursor.close();
				}
				if (!TextUtils.isEmpty(category)) {
					values = insertCatalogueItem(context, productName, category, isFromUser, lang);
				}
			}
		}
		return values;
	}


	/**
	 * Variant that works on an open SQLiteDatabase directly. Unlike the Context variant, it has no
	 * category fallback, so the category is inserted exactly as given.
	 */
	public static ContentValues getOrCreateCatalogueItem(SQLiteDatabase db,
														 String productName,
														 String category, boolean isFromUser,
														 String lang) {//insert new product and return content of product in catalogue or null if can't be added
		ContentValues values = null;
		if (!TextUtils.isEmpty(productName)) {
			values = checkCatalogueForProduct(db, productName, lang);
			if (values == null) {
				values = insertCatalogueItem(db, productName, category, isFromUser, lang);
			}
		}
		return values;
	}


	/**
	 * Same lookup on the raw catalogue table, but grouped by category. A product filed under
	 * several categories yields one row per category, and only the first row is read.
	 */
	public static ContentValues checkCatalogueForProduct(SQLiteDatabase db, String productName,
														 String lang) {
		ContentValues values = null;
		if (!TextUtils.isEmpty(productName)) {
			String selection = "lang=? AND name GLOB ?";
			String[] selectionArgs = new String[]{lang.toLowerCase(),
					Utils.TextUtils.capitalize(productName)};
			Cursor cursor = db.query("catalogue", null, selection, selectionArgs,
					"category", null, null);
			if (cursor.moveToFirst()) {
				values = new ContentValues(3);
				values.put("name",
						Utils.DatabaseUtils.getString(cursor, "name"));
				values.put("category",
						Utils.DatabaseUtils.getString(cursor, "category"));
				values.put("origin",
						Utils.DatabaseUtils.getInt(cursor, "origin"));
				values.put("_id",
						Utils.DatabaseUtils.getInt(cursor, "_id"));
			}
			cursor.close();
		}
		return values;
	}

	/**
	 * Uses INSERT OR REPLACE, so a row that clashes with a uniqueness constraint on the table
	 * replaces the old row instead of raising an error. Any exception is printed and makes the
	 * result null. On success the values are returned without an _id.
	 */
	public static ContentValues insertCatalogueItem(SQLiteDatabase db,
													String productName,
													String category, boolean isFromUser,
													String lang) {
		ContentValues values = new ContentValues(4);
		values.put("name", productName);
		values.put("category", category);
		values.put("lang", lang);
		values.put("origin", isFromUser ? 1 : 0);
		String insertSQL = "insert or replace into catalogue(name,category,origin,lang) values(?,?,?,?);";
		Object[] objects = new Object[]{
				values.getAsString("name"),
				values.getAsString("category"),
				values.getAsInteger("origin"),
				values.getAsString("lang")
		};
		boolean wasInserted = false;
		try {
			db.execSQL(insertSQL, objects);
			wasInserted = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!wasInserted) {
			values = null;
		}
		return values;
	}

	/**
	 * Inserts through the provider and takes the new id from the second path segment of the
	 * returned URI; for example, /catalogue/42 gives 42. An id of 0 or below makes the result
	 * null. The returned values carry no _id.
	 */
	public static ContentValues insertCatalogueItem(Context context,
													String productName,
													String category, boolean isFromUser,
													String lang) {
		ContentValues values = new ContentValues(4);
		values.put("name", productName);
		values.put("category", category);
		values.put("lang", lang);
		values.put("origin", isFromUser ? 1 : 0);
		Uri insertUri = context.getContentResolver().insert(S.uri.catalogue,
				values);
		long entryId = Long.parseLong(insertUri.getPathSegments().get(1));
		if (entryId <= 0) {
			values = null;
		}
		return values;
	}

	/**
	 * Spending grouped by month, newest dategroup first, with removed rows left out.
	 */
	public static Cursor getMonthlySpentCursor(Activity activity) {

		return activity.managedQuery(S.uri.monthsSpent,
				S.Spent.MONTH_COLUMNS_NAME, "changed != 2", null,
				"dategroup DESC");
	}

	/**
	 * Spendings of one dategroup, latest costdate first.
	 */
	public static Cursor getSpentByMonth(Activity activity, String month) {
		return activity.managedQuery(S.uri.spentInMonth,
				S.Spent.COLUMNS_NAME,
				"dategroup = ? AND changed != 2",
				new String[]{month},
				"costdate DESC");
	}

	/**
	 * Unmanaged cursor, unlike its neighbours, so the caller must close it.
	 */
	public static Cursor getSpentByMonthAndCategory(Activity activity, String month) {
		return activity.getContentResolver().query(S.uri.spentInMonthByCategory,
				new String[]{"_id",
						"category",
						"sum",
						"comment",
						"dategroup",
						"lang"},
				"dategroup = ? AND changed != 2",
				new String[]{month},
				"costdate DESC");
	}

	public static Cursor getSpentCategoryCursor(Activity activity, String lang) {
		return activity.managedQuery(S.uri.spentCategories,
				null, "lang=?", new String[]{lang}, null);
	}

	/**
	 * New spendings start with changed = 0, and sum is stored as the given string.
	 */
	public static void addSpentSum(Context context, String sum, String category, String comment, String lang) {
		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("sum", sum);
		values.put("comment", comment);
		values.put("lang", lang);
		values.put("changed", 0);
		context.getContentResolver().insert(S.uri.spent, values);
	}

	/**
	 * The selection skips rows already removed, so an edit cannot bring them back.
	 */
	public static void updateSpentSum(Context context, long costId, String category,
									  String sum, String comment) {
		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("sum", sum);
		values.put("comment", comment);
		values.put("changed", 1);
		update(context, S.uri.spent, values,
				"_id = ? AND changed != 2",
				new String[]{Long.toString(costId)});
	}

	public static void removeSpentSum(Context context, long spentId) {
		ContentValues values = new ContentValues();
		values.put("changed", 2);
		update(context, S.uri.spent, values,
				"_id = ?",
				new String[]{Long.toString(spentId)});
	}

	/**
	 * A null selection soft-removes every spending row.
	 */
	public static void removeAllSpents(Context context) {
		ContentValues values = new ContentValues();
		values.put("changed", 2);
		update(context, S.uri.spent, values,
				null, null);
	}

	/**
	 * Derives each row's month from costdate, read as Unix seconds in local time, with
	 * strftime('%Y%m'). The month argument must therefore be a four-digit year followed by a
	 * two-digit month, and the category must match exactly.
	 */
	public static void removeSpentByMonthAndCategory(Context context, String month, String category) {
		ContentValues values = new ContentValues();
		values.put("changed", 2);
		String selection = "strftime('%Y%m', costdate,'unixepoch', 'localtime') = ? AND category = ?";
		update(context, S.uri.spent, values, selection,
				new String[]{month, category});
	}

	/**
	 * Central update used by most writes here. A SQLiteException is caught and shown as a short
	 * toast posted to the UI thread, and that path casts the context to Activity. Other exception
	 * types propagate to the caller.
	 */
	public static void update(final Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		try {
			context.getContentResolver().update(uri,
					values,
					selection,
					selectionArgs);
		} catch (SQLiteException e) {
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.sql_error_while_update, Toast.LENGTH_SHORT).show();
				}
			});

		}
	}

	/**
	 * Serializes a list's unmarked, visible items, newest first, together with the list's name and
	 * color, into a JSON string. Returns null when either query gives no cursor. An exception
	 * while building is printed, and the JSON built so far is still returned.
	 */
	public static String getListToJson(Context context, long listId) {
		JSONObject listJson = new JSONObject();
		JSONArray itemsArray = new JSONArray();
		long isInList = 0L;

		String selection = "list_id = ? AND state = ? AND changed != ?";
		String[] selectionArgs = new String[]{Long.toString(listId), Long.toString(isInList), Integer.toString(2)};
		Cursor cursor = context.getContentResolver().query(S.uri.item, null, selection, selectionArgs, "timestamp DESC");
		if (cursor == null) {
			return null;
		}
		try {
			while (cursor.moveToNext()) {
				JSONObject jsonItem = new JSONObject();
				jsonItem.put("name", Utils.DatabaseUtils.getString(cursor, "name"));
				jsonItem.put("comment", Utils.DatabaseUtils.getString(cursor, "comment"));
				jsonItem.put("amount", Utils.DatabaseUtils.getFloat(cursor, "amount"));
				jsonItem.put("measure", Utils.DatabaseUtils.getString(cursor, "measure"));
				jsonItem.put("category", Utils.DatabaseUtils.getString(cursor, "category"));
				jsonItem.put("price", Utils.DatabaseUtils.getFloat(cursor, "spent"));
				// Only state 0 rows are selected, so marked comes out false for each exported
				// item.
				jsonItem.put("marked", Utils.DatabaseUtils.getInt(cursor, "state") == 1);
				itemsArray.put(jsonItem);
			}
			listJson.put("items", itemsArray);
			Cursor listCursor = context.getContentResolver().query(S.uri.list, S.List.COLUMNS_NAME, "_id =? ",
					new String[]{Long.toString(listId)}, null);
			if (listCursor == null) {
				return null;
			}
			listJson.put("name", Utils.DatabaseUtils.getString(listCursor, "name"));
			listJson.put("color", Utils.DatabaseUtils.getInt(listCursor, "color"));
			listCursor.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
		cursor.close();
		return listJson.toString();

	}

	/**
	 * The title is appended as given, and each unmarked visible item with a name follows, newest
	 * first. itemSeparator goes only between items, never after the title. A zero amount is left
	 * out. The measure is appended directly after the amount, only when there is an amount and the
	 * measure setting allows it. For example, Milk with amount 2.0, measure l and comment fresh
	 * gives Milk 2l (fresh).
	 */
	public static String getListToSms(Context context, String title, long listId, boolean useCommentInSMS) {
		StringBuffer sms = new StringBuffer(title);
		long isInList = 0L;

		String selection = "list_id = ? AND state = ? AND changed <> ?";
		String[] selectionArgs = new String[]{Long.toString(listId), Long.toString(isInList),
				Integer.toString(2)};
		Cursor cursor = context.getContentResolver().query(S.uri.item, null, selection, selectionArgs,
				"timestamp DESC");
		if (cursor == null) {
			return null;
		}
		boolean isFirst = true;
		while (cursor.moveToNext()) {
			String name = Utils.DatabaseUtils.getString(cursor, "name");
			double amount = Utils.DatabaseUtils.getDouble(cursor, "amount");
			String comment = Utils.DatabaseUtils.getString(cursor, "comment");
			String measure = Utils.DatabaseUtils.getString(cursor, "measure");
			if (!TextUtils.isEmpty(name)) {
				if (!isFirst) {
					sms.append(itemSeparator);
				}
				isFirst = false;
				sms.append(name);
				if (amount != 0) {
					sms.append(amountSeparator);
					// Casting to int tells whole amounts from fractional ones: 2.0 prints as 2,
					// and 1.5 prints as 1.5.
					sms.append(((int) amount) == amount ? Integer.toString((int) amount) : Double.toString(amount));
					if (!TextUtils.isEmpty(measure) && Settings.isMeasureDisplayed(context)) {
						sms.append(measure);
					}
				}
				if (!TextUtils.isEmpty(comment) && useCommentInSMS) {
					sms.append(" ");
					sms.append(commentLeftSeparator);
					sms.append(comment);
					sms.append(commentRightSeparator);
				}
			}
		}
		cursor.close();
		return sms.toString();
	}

	/**
	 * Maps a sync id to the local list _id, read from the cursor through Utils.DatabaseUtils.
	 */
	public static long getListIdBySyncId(Context context, long syncId) {
		Cursor cursor = context.getContentResolver().query(S.uri.list, S.List.COLUMNS_ID,
				"sync_id =? ",
				new String[]{Long.toString(syncId)}, null);
		long id = Utils.DatabaseUtils.getLong(cursor, "_id");
		cursor.close();
		return id;
	}

	public static long getListSyncIdById(Context context, long id) {
		Cursor cursor = context.getContentResolver().query(S.uri.list, S.List.COLUMNS_ID,
				"_id =? ",
				new String[]{Long.toString(id)}, null);
		long syncId = Utils.DatabaseUtils.getLong(cursor, "sync_id");
		cursor.close();
		return syncId;
	}

	/**
	 * Returns _id, sequence and lang for the list with this sync id, or null when no list has it.
	 */
	public static ContentValues getListBySyncId(Context context, long syncId) {
		Cursor cursor = context.getContentResolver().query(S.uri.list, S.List.COLUMNS_SYNC,
				"sync_id =? ",
				new String[]{Long.toString(syncId)}, null);
		ContentValues values = null;
		if (cursor.getCount() > 0) {
			values = new ContentValues();
			values.put("_id",
					Utils.DatabaseUtils.getLong(cursor, "_id"));
			values.put("sequence",
					Utils.DatabaseUtils.getInt(cursor, "sequence"));
			values.put("lang",
					Utils.DatabaseUtils.getString(cursor, "lang"));
		}
		cursor.close();
		return values;
	}

	/**
	 * Resolves the local id, then hard-deletes the list and its items through removeList.
	 */
	public static void removeListBySyncId(Context context, long syncId) {
		removeList(context, getListIdBySyncId(context, syncId));
	}

	/**
	 * Resolves several sync ids to local ids in one query, then hard-deletes the items and the
	 * lists. The longs are joined with commas straight into IN clauses; for example, sync ids 5
	 * and 9 give sync_id in (5, 9). The id array has one slot per sync id, and slots with no
	 * matching list stay 0.
	 */
	public static void removeListBySyncId(Context context, long[] syncIdsArray) {
		StringBuilder syncIds = new StringBuilder();
		for (int i = 0; i < syncIdsArray.length; i++) {
			syncIds.append(syncIdsArray[i]);
			if (i < syncIdsArray.length - 1) {
				syncIds.append(", ");
			}

		}
		Cursor cursor = context.getContentResolver().query(S.uri.list, S.List.COLUMNS_ID,
				"sync_id  in (" + syncIds + ") ",
				null, null);
		long[] idsArray = new long[syncIdsArray.length];
		int i = 0;
		while (cursor.moveToNext()) {
			idsArray[i++] = Utils.DatabaseUtils.getLong(cursor, "_id");
		}
		cursor.close();

		StringBuilder ids = new StringBuilder();
		for (i = 0; i < idsArray.length; i++) {
			ids.append(idsArray[i]);
			if (i < idsArray.length - 1) {
				ids.append(", ");
			}
		}

		context.getContentResolver().delete(S.uri.item,
				"list_id in (" + ids + ")"
				, null);
		context.getContentResolver().delete(S.uri.list, "_ID in (" + ids + ")", null);
	}

	/**
	 * Deletes the items of the list found by sync id and keeps the list row.
	 */
	public static void removeListItemsBySyncId(Context context, long listSyncId) {
		String[] selectionArgs = new String[]{Long.toString(getListIdBySyncId(context, listSyncId))};
		context.getContentResolver().delete(S.uri.item,
				"list_id = ?",
				selectionArgs);
	}

	public static void removeListItems(Context context, long listId) {
		String[] selectionArgs = new String[]{Long.toString(listId)};
		context.getContentResolver().delete(S.uri.item,
				"list_id = ?",
				selectionArgs);
	}

	/**
	 * Rewrites a list's sync id and sets changed to 3, the value used by the sync-side writes
	 * here, as opposed to 1 for local edits.
	 */
	public static void updateListSyncId(Context context, long syncId, long newSyncId) {
		ContentValues values = new ContentValues();
		values.put("sync_id", newSyncId);
		values.put("changed", 3);
		update(context, S.uri.list, values, "sync_id = ?", new String[]{Long.toString(syncId)});
	}

	/**
	 * Returns the alphabetically first measure name for the language, or null when the language
	 * has none.
	 */
	public static String getDefaultMeasure(Context context, String lang) {
		String measure = null;
		Cursor cursor = context.getContentResolver().query(S.uri.measure, null,
				"lang=?", new String[]{lang.toLowerCase()},
				"name ASC");
		if (cursor.getCount() > 0) {
			measure = Utils.DatabaseUtils.getString(cursor, "name");
		}
		cursor.close();
		return measure;
	}

	/**
	 * The default category is the catalogue row of origin -1 for the language, read with the query
	 * grouped by category and ordered by _id. If no such row exists, the first entry of the
	 * categories_name resource is capitalized, inserted as an origin -1 row with no product name,
	 * and returned.
	 */
	public static String getDefaultCategory(Context context, SQLiteDatabase db, String lang) {
		String category;
		Cursor cursor = db.query("catalogue", null,
				"lang = ? and origin = ? ",
				new String[]{lang.toLowerCase(), "-1"},
				"category", null, "catalogue._id ASC");
		if (cursor.moveToFirst()) {
			category = Utils.DatabaseUtils.getString(cursor, "category");
		} else {
			String[] categories = context.getResources().getStringArray(R.array.categories_name);
			ContentValues values = new ContentValues();
			category = Utils.TextUtils.capitalize(categories[0]);
			values.put("category", category);
			values.put("origin", -1);
			values.put("lang", lang);
			db.insert("catalogue", "name", values);
		}
		cursor.close();
		return category;
	}

	/**
	 * Creates a list received from sync, with changed = 3 and its sync id and sequence. Returns
	 * the local id parsed from the second path segment of the inserted URI.
	 */
	public static long insertListSync(Context context, long syncId, int sequence, String name, int color) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("changed", 3);
		values.put("sequence", sequence);
		values.put("sync_id", syncId);
		values.put("color", color);
		Uri listUri = context.getContentResolver().insert(S.uri.list, values);
		return Long.parseLong(listUri.getPathSegments().get(1));
	}

	/**
	 * Updates the list matched by sync_id, not by local _id, and sets changed to 3.
	 */
	public static void updateListSync(Context context, long syncId, int sequence, String name, int color) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("color", color);
		values.put("changed", 3);
		values.put("sequence", sequence);
		update(context, S.uri.list, values, "sync_id = ?", new String[]{Long.toString(syncId)});
	}

	public static void updateItemSyncId(Context context, long syncId, long newSyncId) {
		ContentValues values = new ContentValues();
		values.put("sync_id", newSyncId);
		values.put("changed", 3);
		update(context, S.uri.item, values, "sync_id = ?", new String[]{Long.toString(syncId)});
	}

	/**
	 * Sync-side item edit, matched by sync_id. Unlike updateItem, it stores the amount as given
	 * even when empty and writes state from the item's marked flag. Catalogue handling mirrors
	 * updateItem, and changed ends up as 3.
	 */
	public static void updateItemSync(Context context, PurchaseListItem item, String lang) {
		ContentValues values = new ContentValues();//database content values
		values.put("name", item.getName());
		values.put("comment", item.getComment());
		values.put("amount", item.getAmount());
		values.put("spent", item.getPrice());
		if (!TextUtils.isEmpty(item.getMeasure())) {
			values.put("measure", item.getMeasure());
		}
		values.put("state", item.isMarked() ? 1 : 0);
		if (!TextUtils.isEmpty(item.getCategory())) {
			values.put("category", item.getCategory());
			ContentValues contentValues = checkCatalogueForProduct(context, item.getName(), lang);
			if (contentValues == null) {
				insertCatalogueItem(context, item.getName(), item.getCategory(), true, lang);
			} else if (!item.getCategory().equals(contentValues.getAsString("category"))) {
				contentValues.put("category", item.getCategory());
				updateCatalogue(context, contentValues.getAsInteger("_id"), contentValues);
				changeItemsCategory(context, item.getName(), item.getCategory());
			}
		}
		values.put("changed", 3);
		update(context, S.uri.item, values, "sync_id=?",
				new String[]{Long.toString(item.getSyncId())});
	}

	/**
	 * Inserts an item received from sync, taking its category from the catalogue and creating the
	 * entry if needed. If no catalogue entry results, the item is not inserted.
	 */
	public static void insertItemSync(Context context, PurchaseListItem item, String lang) {
		ContentValues values = new ContentValues();//database content values
		values.put("name", item.getName());
		values.put("comment", item.getComment());
		values.put("amount", item.getAmount());
		values.put("spent", item.getPrice());
		if (!TextUtils.isEmpty(item.getMeasure())) {
			values.put("measure", item.getMeasure());
		}
		values.put("state", item.isMarked() ? 1 : 0);
		ContentValues contentValues =  getOrCreateCatalogueItem(context, item.getName(),
				item.getCategory(), true, lang);
		if (contentValues != null) {
			values.put("category", contentValues.getAsString("category"));
			values.put("changed", 3);
			values.put("sync_id", item.getSyncId());
			values.put("list_id", item.getListId());
			context.getContentResolver().insert(S.uri.item, values);
		}
	}

	/**
	 * Hard-deletes all lists, items and used emails. Spendings and the costs sequence are reset
	 * only when switchUsers is true.
	 */
	public static void clearUserData(Context context, boolean switchUsers) {
		context.getContentResolver().delete(S.uri.list, null, null);
		context.getContentResolver().delete(S.uri.item, null, null);
		context.getContentResolver().delete(S.uri.used_emails, null, null);
		if (switchUsers) {
			// spendings are kept unless another user logs in
			context.getContentResolver().delete(S.uri.spent, null, null);
			Settings.setCostsSequence(context, 0L);
		}
	}

	/**
	 * Higher-level flows built on the accessor: creating a list with defaults and filling it with
	 * parsed items.
	 */
	public static class Logic {
		/**
		 * Names the new list with SyncController.getDefaultName before delegating.
		 */
		public static ShopListItem createDefaultList(Context context, boolean withColor) {
			ShopListItem newList = new ShopListItem();
			newList.setName(SyncController.getDefaultName(context));
			return createDefaultList(context, newList, withColor);
		}

		/**
		 * Sets the color when asked and the language when it is missing, counts a list creation in
		 * statistics, then inserts. The statistics call comes before the insert, so it counts even
		 * when insertion fails. On an insert exception, a toast is posted on the UI thread with
		 * the context cast to Activity, and a fresh ShopListItem is returned. insertList itself
		 * returns null for an empty name.
		 */
		public static ShopListItem createDefaultList(final Context context, ShopListItem newList, boolean withColor) {
			if (withColor) {
				newList.setColor(ThemeUtils.getNextListColor(context));
			}

			if(TextUtils.isEmpty(newList.getLang())) {
				newList.setLang(Settings.getLanguage(context));
			}
			Kernel.getInstance().getStatistics().shopListStatistics.createList();
			try {
				newList = DBAccessor.insertList(context, newList);
			} catch (Exception e) {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.sql_error_while_insertlist, Toast.LENGTH_SHORT).show();
					}
				});

				newList = new ShopListItem();
			}
			return newList;
		}

		/**
		 * Creates an uncolored default list only when no visible list exists; otherwise it returns
		 * null.
		 */
		public static ShopListItem checkDefaultList(Context context) {
			if (getListCount(context) == 0) {
				return createDefaultList(context, false);
			}
			return null;
		}

		/**
		 * Creates a colored list, reads the first measure for its language as the default, then
		 * adds each non-null item from the last to the first. An item's measure is kept only when
		 * getMeasureFromDB finds it; otherwise the default is used. Each item goes through
		 * addNewItem, so its name is capitalized and it takes its catalogue category.
		 */
		public static ShopListItem insertList(Activity context, ShopListItem newList, PurchaseListItem[] array) {
			newList = createDefaultList(context, newList, true);
			if (newList.getLang() != null) {

				/*
				 * insert every parsed element into database
				 */
				String measureToInsert;
				Cursor measureCursor = getMeasureCursor(context, newList.getLang());
				measureCursor.moveToFirst();
				String defaultMeasureName = Utils.DatabaseUtils.getString(measureCursor, "name");
				// stopManagingCursor before close keeps the activity from touching this closed
				// cursor later.
				context.stopManagingCursor(measureCursor);
				measureCursor.close();
				if (array != null) {
					for (int i = array.length - 1; i >= 0; i--) {
						PurchaseListItem item = array[i];
						if (item != null) {
							item.setListId(newList.getId());
							if (!TextUtils.isEmpty(item.getMeasure())) {
								measureToInsert = getMeasureFromDB(context, item.getMeasure(), newList.getLang());
								if (measureToInsert == null) {
									measureToInsert = defaultMeasureName;
								}
							} else {
								measureToInsert = defaultMeasureName;
							}
							item.setMeasure(measureToInsert);
							addNewItem(context, item, newList.getLang());
						}
					}
				}
			}
			return newList;
		}

		/**
		 * Parses the message with the localized buy word plus a trailing space and records the
		 * parse in statistics. The new list is named from the import_from_sms string formatted
		 * with the title. The context is cast to Activity for insertList.
		 */
		public static ShopListItem insertFromSMS(Context context, String title, String messageBody) {
			//parse SMS
			String lang = Settings.getLanguage(context);
			String buyWord = context.getString(R.string.buy) + " ";
			PurchaseListItem[] array = SMSParser.parseSms(context, buyWord, messageBody, lang);
			Kernel.getInstance().getStatistics().shopListStatistics.parseSMS();
			ShopListItem newList = new ShopListItem();
			newList.setName(context.getString(R.string.import_from_sms, title));
			newList.setLang(lang);
			return insertList((Activity) context, newList, array);
		}
	}
}
