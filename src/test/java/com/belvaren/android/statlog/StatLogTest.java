/*
 * Tests StatLog's pending rows, read back through StatLogContentProvider's URI. Without a server
 * URL, the start and charge events stay as rows in call order. With the server running, a later
 * send uploads every pending row in one request and deletes them. The databases are reset after
 * each test, so rows do not leak into the next one.
 */
package com.belvaren.android.statlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.belvaren.android.statlog.db.StatLogContentProvider;
import com.belvaren.shoppinglist.TestSupport;

import java.util.concurrent.Callable;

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
    public void closeDb() throws Exception {
        TestSupport.freshDatabases();
    }

    /**
     * Row count of the provider's whole table; it serves as the poll condition for the upload.
     */
    private int rows() {
        Cursor c = context.getContentResolver().query(StatLogContentProvider.Constants.CONTENT_URI, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void startAndChargeAreKeptWhileNoServerIsSet() {
        // Clearing the property leaves StatLog without a server URL, so both sends below stay as
        // rows.
        System.clearProperty("shoplist.statlog.url");
        new StatLog(context).sendOnStart();
        new StatLog(context).sendOnCharge("tx-1");

        Cursor c = context.getContentResolver().query(StatLogContentProvider.Constants.CONTENT_URI, null, null, null, null);
        try {
            assertEquals(2, c.getCount());
            // Rows come back in insertion order: start first, then charge, with its transaction id
            // in the description column.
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
        // Logged before the server starts, so this row can only go out with the later charge.
        new StatLog(context).sendOnStart();
        StandInServer server = TestSupport.startServer();
        try {
            new StatLog(context).sendOnCharge("tx-2");

            TestSupport.waitUntil("the upload", new Callable<Boolean>() {
                public Boolean call() {
                    return rows() == 0;
                }
            });
            assertEquals(0, rows());
            // Exactly one upload carries both the earlier start row and the new charge.
            assertEquals(1, server.getStatLogUploads().size());
            String upload = server.getStatLogUploads().get(0);
            assertTrue(upload, upload.contains("\"start\"") && upload.contains("\"tx-2\""));
        } finally {
            TestSupport.stopServer(server);
        }
    }
}
