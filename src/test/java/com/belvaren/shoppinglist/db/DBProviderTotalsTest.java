/*
 * Checks sums the content provider computes and one schema upgrade. Items and costs are inserted
 * through the resolver and read back through the total and grouping URIs, with sums chosen so a
 * wrongly counted row changes the result. The last test builds a version-10 file with a plain
 * SQLiteOpenHelper and reopens it with DBHelper to run the upgrade.
 */
package com.belvaren.shoppinglist.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvaren.shoppinglist.TestSupport;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's computed URIs: list totals, costs by month and category; the upgrade from version 10. */
@RunWith(RobolectricTestRunner.class)
public class DBProviderTotalsTest {

    @Test
    public void listTotalCountsAmountTimesPriceAndSkipsRemovedItems() throws Exception {
        TestSupport.freshDatabases();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues list = new ContentValues();
        list.put("name", "Home");
        list.put("changed", 0);
        // The list id is the trailing number of the URI the insert returns.
        long listId = ContentUris.parseId(resolver.insert(S.uri.list, list));
        addItem(resolver, listId, "3", 2.5, 0);
        addItem(resolver, listId, null, 4, 1);
        // Worked total: 3 × 2.5 = 7.5, plus 4 for the item with no amount, counted once; the
        // changed 2 item at 100 is left out, giving 11.5.
        addItem(resolver, listId, "2", 100, 2);

        assertEquals(11.5, DBAccessor.getTotalSpent(RuntimeEnvironment.getApplication(), listId), 0.001);
        // The listWithPrice URI must give the same total in its SPENT column as getTotalSpent.
        Cursor c = resolver.query(S.uri.listWithPrice, null, "_id=?", new String[] {Long.toString(listId)}, null);
        c.moveToFirst();
        assertEquals(11.5, c.getDouble(c.getColumnIndex(S.List.SPENT)), 0.001);
        c.close();
    }

    @Test
    public void costsGroupByMonthAndByCategory() throws Exception {
        TestSupport.freshDatabases();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        addCost(resolver, 2024, Calendar.JANUARY, 10, "Food");
        addCost(resolver, 2024, Calendar.JANUARY, 5, "Food");
        addCost(resolver, 2024, Calendar.JANUARY, 2, "Home");
        addCost(resolver, 2024, Calendar.FEBRUARY, 7, "Food");

        // Grouped by month, newest first: the later month sums to 7 and the earlier to 10 + 5 + 2
        // = 17.
        Cursor c = resolver.query(S.uri.monthsSpent, S.Spent.MONTH_COLUMNS_NAME, "changed != 2", null, "dategroup DESC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("202402", c.getString(c.getColumnIndex(S.Spent.DATE_GROUP)));
        assertEquals(7, c.getDouble(c.getColumnIndex(S.Spent.MONTH_SUM)), 0.001);
        c.moveToNext();
        assertEquals(17, c.getDouble(c.getColumnIndex(S.Spent.MONTH_SUM)), 0.001);
        c.close();

        // Within the earlier month the two Food costs merge to 15 and Home stays apart, so there
        // are two rows, Food first by name.
        c = resolver.query(S.uri.spentInMonthByCategory, new String[] {"_id", "category", "sum", "dategroup"},
                "dategroup = ? AND changed != 2", new String[] {"202401"}, "category");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Food", c.getString(1));
        assertEquals(15, c.getDouble(2), 0.001);
        c.close();
    }

    /** Version 10 had costs without sync columns: they are added and the rows get local sync ids. */
    @Test
    public void upgradeFromVersion10KeepsCostsAndGivesThemSyncIds() {
        // A plain helper at version 10 creates the old spent table, without sync_id or changed,
        // holding one cost.
        SQLiteOpenHelper old = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "old.db", null, 10) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table spent(_id INTEGER PRIMARY KEY AUTOINCREMENT, costdate INTEGER, sum MONEY,"
                        + " category VARCHAR, lang VARCHAR)");
                db.execSQL("insert into spent(costdate, sum, category, lang) values(1700000000, 12.5, 'Food', 'ru')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening and closing writes the file at version 10, so the DBHelper below finds an older
        // version and upgrades it.
        old.getWritableDatabase().close();

        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), "old.db", null, DBProvider.DATABASE_VERSION).getWritableDatabase();
        Cursor c = db.rawQuery("select _id, sync_id, changed, sum from spent", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Each upgraded row gets sync_id equal to minus its _id (_id 1 gives -1), with changed 0
        // and the sum kept.
        assertEquals(-c.getLong(0), c.getLong(1));
        assertEquals(0, c.getInt(2));
        assertEquals(12.5, c.getDouble(3), 0.001);
        c.close();
        db.close();
    }

    /**
     * The name is built from the price so each item differs; amount may be null.
     */
    private static void addItem(ContentResolver resolver, long listId, String amount, double price, int changed) {
        ContentValues item = new ContentValues();
        item.put("list_id", listId);
        item.put("name", "Item" + price);
        item.put("amount", amount);
        item.put("spent", price);
        item.put("state", 0);
        item.put("changed", changed);
        resolver.insert(S.uri.item, item);
    }

    private static void addCost(ContentResolver resolver, int year, int month, double sum, String category) {
        Calendar day = Calendar.getInstance();
        // clear() zeroes every field, so the time is exactly noon on the 15th, well inside the
        // month; costdate is stored in seconds.
        day.clear();
        day.set(year, month, 15, 12, 0);
        ContentValues cost = new ContentValues();
        cost.put("costdate", day.getTimeInMillis() / 1000);
        cost.put("sum", sum);
        cost.put("category", category);
        cost.put("lang", "en");
        cost.put("changed", 0);
        resolver.insert(S.uri.spent, cost);
    }
}
