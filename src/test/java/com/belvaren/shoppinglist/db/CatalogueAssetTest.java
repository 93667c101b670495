/*
 * Opens a new database with the app's own helper, name and version, and checks that rows from the
 * bundled catalogue asset are present for several languages.
 */
package com.belvaren.shoppinglist.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new database gets the measures, cost categories and catalogue of the bundled catalogue.db. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueAssetTest {

    /**
     * Returns the first column of every row as strings, in cursor order, and closes the cursor.
     */
    private static List<String> column(SQLiteDatabase db, String sql, String... args) {
        List<String> values = new ArrayList<String>();
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    @Test
    public void newDatabaseHoldsAssetRows() {
        Context context = RuntimeEnvironment.getApplication();
        DBHelper helper = new DBHelper(context, DBProvider.DATABASE_NAME, null, DBProvider.DATABASE_VERSION);
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            // Ordering by _id checks that the measures and the ru cost categories keep the order
            // they were inserted in.
            assertEquals("[pcs, kg, l, pack]", column(db, "select name from measure where lang = ? order by _id", "en").toString());
            assertEquals("[Продукты, Транспорт, Дом]",
                    column(db, "select name from spent_categories where lang = ? order by _id", "ru").toString());
            // distinct with origin 0 lists each asset category for lang cn once, sorted by
            // category.
            assertEquals("[乳制品, 日用品, 水果, 烘焙]",
                    column(db, "select distinct category from catalogue where lang = ? and origin = 0 order by category", "cn").toString());
            // No language filter here, so exactly one catalogue row across all languages is named
            // Milk.
            assertEquals("[Dairy]", column(db, "select category from catalogue where name = ?", "Milk").toString());
        } finally {
            helper.close();
        }
    }
}
