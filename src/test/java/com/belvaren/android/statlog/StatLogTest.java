package com.belvaren.android.statlog;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.belvaren.android.statlog.db.StatLogContentProvider;
import com.belvaren.android.statlog.db.StatLogDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatLogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeDb() {
        new StatLogDatabaseHelper(context).close();
    }

    @Test
    public void startAndChargeAreKeptWhileNoServerIsSet() {
        System.clearProperty("shoplist.statlog.url");
        new StatLog(context).sendOnStart();
        new StatLog(context).sendOnCharge("tx-1");

        Cursor c = context.getContentResolver().query(StatLogContentProvider.Constants.CONTENT_URI, null, null, null, null);
        try {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("start", c.getString(c.getColumnIndex("type")));
            c.moveToNext();
            assertEquals("charge", c.getString(c.getColumnIndex("type")));
            assertEquals("tx-1", c.getString(c.getColumnIndex("description")));
        } finally {
            c.close();
        }
    }
}
