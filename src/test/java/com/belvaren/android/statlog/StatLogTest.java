package com.belvaren.android.statlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.belvaren.android.statlog.db.StatLogContentProvider;
import com.belvaren.android.statlog.db.StatLogDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatLogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeDb() {
        new StatLogDatabaseHelper(context).close();
        System.clearProperty("shoplist.statlog.url");
    }

    private int rows() {
        Cursor c = context.getContentResolver().query(StatLogContentProvider.Constants.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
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

    @Test
    public void pendingRowsAreSentAndRemoved() throws Exception {
        StandInServer server = new StandInServer();
        try {
            new StatLog(context).sendOnStart();
            System.setProperty("shoplist.statlog.url", "http://127.0.0.1:" + server.start(0) + "/statlog");
            new StatLog(context).sendOnCharge("tx-2");

            long end = System.currentTimeMillis() + 10000;
            while (rows() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(0, rows());
            assertEquals(1, server.getStatLogUploads().size());
            String upload = server.getStatLogUploads().get(0);
            assertTrue(upload, upload.contains("\"start\"") && upload.contains("\"tx-2\""));
        } finally {
            server.stop();
        }
    }
}
