/*
 * Creates and upgrades the app's SQLite schema: seven tables, three insert triggers and two views
 * over list and item. On first creation the tables are built and then seeded with catalogue,
 * measure and spending-category rows. Those rows are read from a database copied out of the
 * bundled catalogue.db asset and opened read-only. Upgrades branch on the old schema version and
 * run DBMigrateHelper steps that move older data into the current tables. When a step throws, or
 * the version has no case, the code drops everything and rebuilds it. recreateTables ends by
 * calling onCreate, so a rebuild also reseeds the tables.
 */
package com.belvaren.shoppinglist.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper {
    private Context context;
    private static final boolean DEBUG = false;
    /**
     * In SQLite, MONEY gets numeric affinity and VARCHAR text affinity, so amount, spent and sum
     * values that parse as numbers are stored as numbers.
     */
    private static final String INT_KEY = "INTEGER PRIMARY KEY AUTOINCREMENT";
    private static final String VC = "VARCHAR";
    private static final String MO = "MONEY";
    private static final String RE = "REAL";
    private static final String INT = "INTEGER";
    /**
     * Used both as the asset name and as the file name of the copy in the app's databases
     * directory.
     */
    private static String DB_NAME = "catalogue.db";

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema must exist before seeding, because prefillTables inserts into catalogue,
        // measure and spent_categories.
        createTablesFromSQL(db);
        prefillTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs on every upgrade path before the version switch, including the version 12 no-op.
        Settings.setUpdateToTrial(context);
        // Apart from 3 sharing 4's steps, each case ends in break, so only the steps listed under
        // the old version run.
        switch (oldVersion) {
            case 3:
            case 4:
                // onCreate builds and seeds the new tables beside the old ones, so the migration
                // can read old tables and write new ones in the same database.
                onCreate(db);
                try {
                    DBMigrateHelper.migrateFromV4(context, db);
                } catch (Exception e) {
                    // A failure part-way discards the half-migrated data: recreateTables drops the
                    // new tables and views and rebuilds them, holding only seed rows.
                    recreateTables(db);
                }
                break;
            case 5:
                onCreate(db);
                try {
                    DBMigrateHelper.migrateFromV5( db);
                } catch (Exception e) {
                    recreateTables(db);
                }
                break;
            case 10:
                // Only the schema is created here, with no seeding; the spending categories come
                // from the v11 merge below.
                createTablesFromSQL(db);
                try {
                    DBMigrateHelper.migrateFromV10(db);
                } catch (Exception e) {
                    recreateTables(db);
                }
                try{
                    // Errors are swallowed here, and migrateFromV11 also catches its own, so a
                    // failed category merge leaves the rest of the upgrade in place.
                    DBMigrateHelper.migrateFromV11(db, copyDataBase());
                }catch (Exception e){}
                break;
            case 11:
                try{
                    DBMigrateHelper.migrateFromV11(db, copyDataBase());
                }catch (Exception e){}
                break;
            case 12:
                //nothing to do
                break;
            default:
                // Any unlisted version, such as 1, 2 or 6 to 9, loses its existing rows because
                // everything is dropped and rebuilt.
                recreateTables(db);
                break;
        }
    }

    /**
     * Copies the catalogue.db asset into the databases directory, truncating any earlier copy, and
     * returns the copy's path. The path is returned even when an IOException cut the copy short,
     * so callers may get a missing or partial file; both callers open it inside a try block.
     */
    private String copyDataBase() {
//Get the database packed in assets directory
        InputStream myInput = null;
        OutputStream myOutput = null;
        String outFileName = context.getDatabasePath(DB_NAME).getPath();
        //Open your database as input stream
        try {
            myInput = context.getAssets().open(DB_NAME);

//Open the empty database as output stream
            myOutput = new FileOutputStream(outFileName);
//transfer bytes from inuput file to output
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; a zero-length read would end
            // it too.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            Log.i("DBH", "db copied");

//Close your streams
            myOutput.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.IO.closeStream(myInput);
            Utils.IO.closeStream(myOutput);
        }
        return outFileName;
    }

    /**
     * Copies seed rows from the read-only database into the new one, in source _id order.
     * Catalogue rows use INSERT OR IGNORE, so a name already present skips instead of failing,
     * because name is UNIQUE. Measure and spent_categories rows are inserted as they are, with no
     * duplicate check.
     */
    private void prefillTables(SQLiteDatabase from, SQLiteDatabase to) {
        Cursor c = from.query("catalogue", null, null, null, null, null, "_id");
        StringBuilder sql = new StringBuilder();

        sql.append("insert or ignore into catalogue(name,category,origin,lang) values(?,?,?,?);");
        // The args array and each ContentValues are reused across rows, and every key is
        // overwritten per row, so no value carries over.
        Object[] args = new Object[4];
        while (c.moveToNext()) {
            args[0] = Utils.DatabaseUtils.getString(c, "name");
            args[1] = Utils.DatabaseUtils.getString(c, "category");
            args[2] = Utils.DatabaseUtils.getInt(c, "origin");
            args[3] = Utils.DatabaseUtils.getString(c, "lang");
            to.execSQL(sql.toString(), args);
        }
        c.close();

        c = from.query("measure", null, null, null, null, null, "_id");
        ContentValues values = new ContentValues();
        while (c.moveToNext()) {
            values.put("name", Utils.DatabaseUtils.getString(c, "name"));
            values.put("lang", Utils.DatabaseUtils.getString(c, "lang"));
            to.insert("measure", "name", values);
        }
        c.close();

        values = new ContentValues();
        c = from.query("spent_categories", null, null, null, null, null, "_id");
        while (c.moveToNext()) {
            values.put("name", Utils.DatabaseUtils.getString(c, "name"));
            values.put("lang", Utils.DatabaseUtils.getString(c, "lang"));
            to.insert("spent_categories", "name", values);
        }
        c.close();
    }

    /**
     * Seeding is best effort: if copying or opening the asset database fails, the error is printed
     * and the seed tables stay empty. The read-only database is closed in every case.
     */
    private void prefillTables(SQLiteDatabase db) {//open local db
        SQLiteDatabase staticDB = null;

        try {
            staticDB = SQLiteDatabase.openDatabase(copyDataBase(), null, SQLiteDatabase.OPEN_READONLY);
            if (staticDB != null)
                 prefillTables(staticDB, db);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (staticDB != null) staticDB.close();
        }
    }

    /**
     * Declares each table as column name/type pairs, then the insert triggers, then the two views
     * that read list and item.
     */
    private void createTablesFromSQL(SQLiteDatabase db) {
        Utils.DatabaseUtils.createTable(db, "list",
                "_id", INT_KEY,
                "name", VC,
                "timestamp", INT,
                "color", INT,
                "sequence", INT,
                "sync_id", INT,
                "changed", INT,
                "lang", VC,
                "shared", INT + " default 0",
                "sender", VC);

        // item.list_id holds a list._id with no declared foreign key; both views join on it.
        Utils.DatabaseUtils.createTable(db, "item",
                "_id", INT_KEY,
                "name", VC,
                "comment", VC,
                "amount", MO,
                "spent", MO,
                "state", INT,
                "list_id", INT,
                "timestamp", INT,
                "measure", VC,
                "category", VC,
                "sync_id", INT,
                "changed", INT);

        // The UNIQUE name is why prefillTables can use INSERT OR IGNORE, and why checkCatalogue5's
        // insert is rejected for a name stored under another category.
        Utils.DatabaseUtils.createTable(db, "catalogue",
                "_id", INT_KEY,
                "name", VC+" UNIQUE",
                "category", VC,
                "origin", INT,
                "lang", VC);

        Utils.DatabaseUtils.createTable(db, "measure",
                "_id", INT_KEY,
                "name", VC,
                "lang", VC);

        Utils.DatabaseUtils.createTable(db, "spent",
                "_id", INT_KEY,
                "sync_id", INT,
                "timestamp", INT,
                "costdate", INT,
                "sum", MO,
                "category", VC,
                "comment", VC,
                "lang", VC,
                "changed", INT);

        Utils.DatabaseUtils.createTable(db, "spent_categories",
                "_id", INT_KEY,
                "name", VC,
                "lang", VC);

        Utils.DatabaseUtils.createTable(db, "used_emails",
                "_id", INT_KEY,
                "email", VC+" UNIQUE");

        // Triggers come after their tables because each trigger body updates its own table.
        createListTrigger(db);
        createItemTrigger(db);
        createCostTrigger(db);

        // One row per item, with list columns prefixed list and item columns prefixed item.
        // Because of the LEFT OUTER join, a list with no items still appears once, with null item
        // columns.
        Utils.DatabaseUtils.createView(db, "list_changes",
                Utils.DatabaseUtils.join("LEFT OUTER", "list", "item", "list._id", "item.list_id"), null,
                /*columns*/
                "list._id AS list_id",
                "list.name AS listname",
                "list.color AS listcolor",
                "list.timestamp AS listtimestamp",
                "list.sync_id AS listsync_id",
                "list.sequence AS listsequence",
                "list.changed AS listchanged",
                "item._id AS item_id",
                "item.name AS itemname",
                "item.comment AS itemcomment",
                "item.amount AS itemamount",
                "item.state AS itemstate",
                "item.spent AS itemspent",
                "item.timestamp AS itemtimestamp",
                "item.list_id AS itemlist_id",
                "item.measure AS itemmeasure",
                "item.category AS itemcategory",
                "item.changed AS itemchanged",
                "item.sync_id AS itemsync_id");

        // total spent per list, skipping deleted items (changed == 2)
        String sum = "SUM(CASE WHEN item.changed is not null and item.changed!=2 THEN (CASE WHEN amount>0 THEN (amount*spent) ELSE spent END) else 0 end) as list_spent";
        // Grouped on list._id, this view gives each list row plus list_spent. Example: items
        // (amount 3, spent 2.5, changed 0) and (amount NULL, spent 4, changed 1) give 3*2.5 + 4 =
        // 11.5. An item with changed NULL or 2 adds 0. A list with no items totals 0, because its
        // single joined row has changed NULL.
        Utils.DatabaseUtils.createView(db, "list_with_price",
                Utils.DatabaseUtils.join("LEFT OUTER", "list", "item", "list._id", "item.list_id"), "list._id",
                "list._id AS _id",
                "list.name AS name",
                "list.color AS color",
                "list.timestamp AS timestamp",
                "list.sync_id AS sync_id",
                "list.sequence AS sequence",
                "list.changed AS changed",
                "list.lang AS lang",
                "list.shared AS shared",
                "list.sender AS sender",
                sum);

    }

    /**
     * After each insert, a row whose sync_id was left NULL gets the negative of its own _id; for
     * example, a new row with _id 7 gets sync_id -7. A row inserted with an explicit sync_id keeps
     * it. Matching on rowid works because the INTEGER PRIMARY KEY _id is the rowid. IF NOT EXISTS
     * lets the version 10 upgrade call this on an existing database.
     */
    private void createSyncTrigger(SQLiteDatabase db, String table, String triggerName) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TRIGGER IF NOT EXISTS ").append(triggerName);
        sql.append(" AFTER INSERT ON ").append(table);
        sql.append(" BEGIN ");
        sql.append(" UPDATE ").append(table);
        sql.append(" SET ").append("sync_id").append("=-").append("_id");
        sql.append(" WHERE ").append("rowid = new.rowid AND ").append("sync_id").append(" is null;");
        sql.append(" END; ");

        db.execSQL(sql.toString());
    }

    private void createItemTrigger(SQLiteDatabase db) {
        createSyncTrigger(db, "item", "item_insert");
    }

    private void createListTrigger(SQLiteDatabase db) {
        createSyncTrigger(db, "list", "list_insert");
    }

    private void createCostTrigger(SQLiteDatabase db) {
        createSyncTrigger(db, "spent", "cost_insert");
    }

    /**
     * Drops the six data tables and both views, then rebuilds through onCreate. used_emails is not
     * dropped and keeps its rows. SQLite drops a table's triggers along with the table, so
     * cost_insert goes with spent even though only two triggers are dropped by name.
     */
    private void recreateTables(SQLiteDatabase db) {

        Utils.DatabaseUtils.dropTable(db, "list");

        Utils.DatabaseUtils.dropTable(db, "item");

        Utils.DatabaseUtils.dropTable(db, "catalogue");

        Utils.DatabaseUtils.dropTable(db, "measure");

        Utils.DatabaseUtils.dropTable(db, "spent");

        Utils.DatabaseUtils.dropTable(db, "spent_categories");

        Utils.DatabaseUtils.dropView(db, "list_changes");
        Utils.DatabaseUtils.dropView(db, "list_with_price");

        Utils.DatabaseUtils.dropTrigger(db, "item_insert");
        Utils.DatabaseUtils.dropTrigger(db, "list_insert");
        onCreate(db);
    }

}
