/*
 * Moves data from older schemas into the current tables during DBHelper.onUpgrade. For the oldest
 * layouts it walks each old list and inserts a new list row. It copies that list's cells as items
 * under the new id, adds unseen item name/category pairs to the catalogue, copies costs into
 * spent, and finally drops the old tables and index. The v10 step adds newer columns to spent and
 * assigns sync ids. The v11 step merges spending categories from a separate read-only seed
 * database and skips name/lang pairs already present. Rows built from old data get changed 0 and
 * lang ru.
 */
package com.belvaren.shoppinglist.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.util.ThemeUtils;

public class DBMigrateHelper {
    public static final boolean DEBUG = false;
    public static String TAG = "DBMigrateHelper";

    /**
     * Copies one old list's cells into item rows under newId. The inner joins keep only cells
     * whose item, measure and category rows all exist. oldListId is appended as a number, so the
     * query needs no bound arguments.
     */
    private static void insertItemsForList5(SQLiteDatabase db, long oldListId, long newId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select amount, state, Cells.name as cellname, Cells.modified as timest, spent,Cells.comments as cellcomment, Measures.name as measure,Categories.name as category from cells");
        sql.append(" join items on cells.item_id=items._id");
        sql.append(" join measures on measures._id=cells.measure_id");
        sql.append(" join categories on categories._id=cells.category_id");
        sql.append(" where ").append("cells.list_id = ").append(oldListId);
        Cursor c = db.rawQuery(sql.toString(), null);

        ContentValues values = new ContentValues();
        while (c.moveToNext()) {
            values.put("name", Utils.DatabaseUtils.getString(c, "cellname"));
            values.put("comment", Utils.DatabaseUtils.getString(c, "cellcomment"));
            String amount = Utils.DatabaseUtils.getString(c, "amount");
            // An empty amount becomes NULL rather than '', so the amount>0 test in list_with_price
            // sees NULL and totals spent alone.
            if (TextUtils.isEmpty(amount)) amount=null;
            values.put("amount", amount);
            values.put("state", Utils.DatabaseUtils.getString(c, "state"));
            values.put("list_id", newId);
            values.put("measure", Utils.DatabaseUtils.getString(c, "measure"));
            values.put("spent", Utils.DatabaseUtils.getString(c, "spent"));
            values.put("category", Utils.DatabaseUtils.getString(c, "category"));
            values.put("timestamp", Utils.DatabaseUtils.getLong(c, "timest"));
            // changed 0 keeps the item counted in list_with_price, which skips only NULL and 2.
            values.put("changed", 0);
            db.insert("item", "name", values);
            // Runs after each insert, so the catalogue learns every copied name/category pair.
            checkCatalogue5(db, values.getAsString("name"), values.getAsString("category"));
        }
        c.close();
    }

    /**
     * Same copy as insertItemsForList5, but the query reads no spent column, so item.spent stays
     * NULL.
     */
    private static void insertItemsForList4(SQLiteDatabase db, long oldListId, long newId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select amount, state, Cells.name as cellname, Cells.modified as timest, Cells.comments as cellcomment, Measures.name as measure,Categories.name as category from cells");
        sql.append(" join items on cells.item_id=items._id");
        sql.append(" join measures on measures._id=cells.measure_id");
        sql.append(" join categories on categories._id=cells.category_id");
        sql.append(" where ").append("cells.list_id = ").append(oldListId);
        Cursor c = db.rawQuery(sql.toString(), null);

        ContentValues values = new ContentValues();
        while (c.moveToNext()) {
            values.put("name", Utils.DatabaseUtils.getString(c, "cellname"));
            values.put("comment", Utils.DatabaseUtils.getString(c, "cellcomment"));
            String amount = Utils.DatabaseUtils.getString(c, "amount");
            if (TextUtils.isEmpty(amount)) amount=null;
            values.put("amount", amount);
            values.put("state", Utils.DatabaseUtils.getString(c, "state"));
            values.put("list_id", newId);
            values.put("measure", Utils.DatabaseUtils.getString(c, "measure"));
            values.put("category", Utils.DatabaseUtils.getString(c, "category"));
            values.put("timestamp", Utils.DatabaseUtils.getLong(c, "timest"));
            values.put("changed", 0);
            db.insert("item", "name", values);
            checkCatalogue5(db, values.getAsString("name"), values.getAsString("category"));
        }
        c.close();
    }

    /**
     * Adds the pair to the catalogue only if no row matches both fields. GLOB is case-sensitive
     * and treats *, ? and [ in the values as wildcards; for example, a name of Tea* would match an
     * existing Tea bags. A NULL name or category never matches, so it always leads to an insert.
     */
    private static void checkCatalogue5(SQLiteDatabase db, String name, String category) {
        Cursor catalogue = db.rawQuery("select count(*) as _count from "
                + "catalogue" + " where " + "name" + " GLOB ? and " + "category" + " GLOB ?", new String[]{name, category});
        // count(*) always returns one row; the getCount check only guards an empty cursor.
        if (catalogue.getCount() == 0 ||
                Utils.DatabaseUtils.getInt(catalogue, "_count") == 0) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("category", category);
            values.put("origin", 1);
            values.put("lang", "ru");
            // Suppose Milk/Dairy exists and an item is Milk/Drinks: no row matches, but the UNIQUE
            // name rejects the insert. SQLiteDatabase.insert returns -1 rather than throwing, so
            // the migration continues.
            db.insert("catalogue", "name", values);
        }
        catalogue.close();
    }

    /**
     * Copies every old list, then that list's items; one ContentValues is reused and every key is
     * overwritten each row.
     */
    private static void insertLists5(SQLiteDatabase db) {
        Cursor lists = db.rawQuery("select * from lists", null);
        ContentValues listValues = new ContentValues();
        while (lists.moveToNext()) {
            listValues.put("name", Utils.DatabaseUtils.getString(lists, "name"));
            // Keeps the old colour when the old lists table has a color column; otherwise stores
            // 0.
            if (Utils.DatabaseUtils.hasColumn(lists, "color")) {
                listValues.put("color", Utils.DatabaseUtils.getInt(lists, "color"));
            } else {
                listValues.put("color", 0);//TODO generate color
            }
            listValues.put("timestamp", Utils.DatabaseUtils.getLong(lists, "modified"));
            listValues.put("changed", 0);
            listValues.put("lang", "ru");
            // The returned row id, or -1 if the insert failed, becomes list_id for this list's
            // items.
            long newId = db.insert("list", "name", listValues);
            //insert items
            long listId = Utils.DatabaseUtils.getLong(lists, "_id");
            insertItemsForList5(db, listId, newId);
        }
        lists.close();
    }

    /**
     * Same as insertLists5, except colour comes from ThemeUtils.getNextListColor, called once per
     * list.
     */
    private static void insertLists4(Context context, SQLiteDatabase db) {
        Cursor lists = db.rawQuery("select * from lists", null);
        ContentValues listValues = new ContentValues();
        while (lists.moveToNext()) {
            listValues.put("name", Utils.DatabaseUtils.getString(lists, "name"));
            listValues.put("color", ThemeUtils.getNextListColor(context));
            listValues.put("timestamp", Utils.DatabaseUtils.getLong(lists, "modified"));
            listValues.put("changed", 0);
            listValues.put("lang", "ru");
            long newId = db.insert("list", "name", listValues);
            //insert items
            long listId = Utils.DatabaseUtils.getLong(lists, "_id");
            insertItemsForList4(db, listId, newId);
        }
        lists.close();
    }

    /**
     * The inner join skips costs whose category_id matches no cost_categories row. sync_id is
     * never set here, so the cost_insert trigger, created by onCreate before this migration runs,
     * gives each row sync_id -_id.
     */
    private static void insertSpent(SQLiteDatabase db) {
        Cursor costs = db.rawQuery("select costs.*, cost_categories.name as cat from costs join cost_categories on " +
                "cost_categories._id= costs.category_id", null);
        ContentValues costValues = new ContentValues();
        while (costs.moveToNext()) {
            costValues.put("sum", Utils.DatabaseUtils.getFloat(costs, "sum"));
            costValues.put("category", Utils.DatabaseUtils.getString(costs, "cat"));
            costValues.put("costdate", Utils.DatabaseUtils.getLong(costs, "costdate"));
            costValues.put("lang", "ru");
            costValues.put("timestamp", 0);
            costValues.put("comment", (String) null);
            costValues.put("changed", 0);
            db.insert("spent", "category", costValues);
        }
        costs.close();
    }

    /**
     * Must run last, after every read from the old tables is done.
     */
    private static void dropOldEntities(SQLiteDatabase db) {
        //DROP indices
        db.execSQL("DROP INDEX IF EXISTS ItemNameIdx");
        //old tables
        Utils.DatabaseUtils.dropTable(db, "categories");
        Utils.DatabaseUtils.dropTable(db, "items");
        Utils.DatabaseUtils.dropTable(db, "lists");
        Utils.DatabaseUtils.dropTable(db, "cells");
        Utils.DatabaseUtils.dropTable(db, "measures");
        Utils.DatabaseUtils.dropTable(db, "cost_categories");
        Utils.DatabaseUtils.dropTable(db, "costs");
    }

    /**
     * Order matters: lists with their items, then costs, are read before dropOldEntities removes
     * the source tables. Any exception propagates to onUpgrade, which then rebuilds the schema.
     */
    public static void migrateFromV4(Context context, SQLiteDatabase db) {
        insertLists4(context, db);

        insertSpent(db);

        dropOldEntities(db);
    }

    public static void migrateFromV5(SQLiteDatabase db) {
        insertLists5(db);

        insertSpent(db);

        dropOldEntities(db);
    }

    /**
     * Brings a version-10 spent table up to the current columns.
     */
    public static void migrateFromV10(SQLiteDatabase db) {
        Utils.DatabaseUtils.addTableColumns(db, "spent", "sync_id", "INTEGER");
        Utils.DatabaseUtils.addTableColumns(db, "spent", "timestamp", "INTEGER DEFAULT 0");
        Utils.DatabaseUtils.addTableColumns(db, "spent", "comment", " VARCHAR");
        Utils.DatabaseUtils.addTableColumns(db, "spent", "changed", "INTEGER DEFAULT 0");

        // There is no WHERE clause, so every existing row gets the same value the insert trigger
        // gives new rows; for example, _id 12 gets sync_id -12.
        db.execSQL("UPDATE " + "spent" + " SET "+ "sync_id" +"=-"+"_id");
    }

    /**
     * For each seed category, inserts it into db only if no row there matches both name and lang
     * by GLOB. For example, seed Food/en is skipped when db already has Food/en, and inserted
     * otherwise.
     */
    private static void migrateFromV11(SQLiteDatabase db, SQLiteDatabase prefilled) {
        Cursor c = prefilled.query("spent_categories", null, null, null, null, null, null);
        // On an empty seed table, isAfterLast is already true, so the loop body never runs.
        c.moveToFirst();
        ContentValues cv = new ContentValues();
        while (!c.isAfterLast()) {
            String category = Utils.DatabaseUtils.getString(c, "name");
            String lang = Utils.DatabaseUtils.getString(c, "lang");

            Cursor cursor = db.query("spent_categories", null, "name" + " GLOB ? AND " + "lang" + " GLOB ?", new String[]{category, lang}, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            if (count == 0) {
                cv.put("name", category);
                cv.put("lang", lang);
                db.insert("spent_categories", "name", cv);
            }
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Opens the seed file read-only and merges its categories. Errors, including a missing file,
     * are printed and swallowed, and the seed database is closed afterwards.
     */
    public static void migrateFromV11(SQLiteDatabase db, String localFileName) {//open local db
        SQLiteDatabase staticDB = null;

        try {
            staticDB = SQLiteDatabase.openDatabase(localFileName, null, SQLiteDatabase.OPEN_READONLY);
            if (staticDB != null)
                migrateFromV11(db, staticDB);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (staticDB != null) staticDB.close();
        }
    }
}
