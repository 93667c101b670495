/*
 * Builds an in-memory database at the current version and adds version-5 tables holding one list,
 * one cell, one measure, one category and one cost. It then runs migrateFromV5 and checks that the
 * list, its item and the cost land in the current list, item and spent tables.
 */
package com.belvaren.shoppinglist.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBMigrateHelperTest {

    /** The catalogue check reads a fresh count cursor without moving it: the getter must. */
    @Test
    public void v5ListsItemsAndCostsAreCarriedOver() {
        // A null name makes SQLiteOpenHelper open an in-memory database, so nothing is left on
        // disk.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), null, null, DBProvider.DATABASE_VERSION).getWritableDatabase();
        // Gives the catalogue at least one row; insert or ignore keeps a clash with an asset row
        // from failing.
        db.execSQL("insert or ignore into catalogue(name, category, origin, lang) values('Milk', 'Dairy', 0, 'ru')");
        db.execSQL("create table lists(_id INTEGER PRIMARY KEY, name VARCHAR, modified INTEGER)");
        db.execSQL("create table items(_id INTEGER PRIMARY KEY)");
        db.execSQL("create table measures(_id INTEGER PRIMARY KEY, name VARCHAR)");
        db.execSQL("create table categories(_id INTEGER PRIMARY KEY, name VARCHAR)");
        db.execSQL("create table cells(list_id INTEGER, item_id INTEGER, measure_id INTEGER, category_id INTEGER,"
                + " name VARCHAR, modified INTEGER, comments VARCHAR, amount VARCHAR, state INTEGER, spent REAL)");
        db.execSQL("create table cost_categories(_id INTEGER PRIMARY KEY, name VARCHAR)");
        db.execSQL("create table costs(_id INTEGER PRIMARY KEY, sum REAL, category_id INTEGER, costdate INTEGER)");
        db.execSQL("insert into lists values(7, 'Home', 1000)");
        db.execSQL("insert into items values(1)");
        db.execSQL("insert into measures values(1, 'l')");
        db.execSQL("insert into categories values(1, 'Dairy')");
        // The cell ties list 7, item 1, measure 1 and category 1 together; after migration the
        // item's measure is the name l looked up from measure 1, and spent 1.5 is kept.
        db.execSQL("insert into cells values(7, 1, 1, 1, 'Milk', 2000, null, '2', 0, 1.5)");
        db.execSQL("insert into cost_categories values(1, 'Food')");
        // The cost's category_id 1 must come out as the category name Food in spent.
        db.execSQL("insert into costs values(1, 12.5, 1, 1700000000)");

        DBMigrateHelper.migrateFromV5(db);

        Cursor c = db.rawQuery("select list.name, item.name, item.measure, item.spent from item"
                + " join list on item.list_id = list._id", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Home", c.getString(0));
        assertEquals("Milk", c.getString(1));
        assertEquals("l", c.getString(2));
        assertEquals(1.5, c.getDouble(3), 0.001);
        c.close();
        c = db.rawQuery("select sum, category from spent", null);
        c.moveToFirst();
        assertEquals(12.5, c.getDouble(0), 0.001);
        assertEquals("Food", c.getString(1));
        c.close();
        db.close();
    }
}
