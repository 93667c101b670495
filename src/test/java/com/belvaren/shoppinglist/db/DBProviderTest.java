/*
 * Tests the content provider directly: duplicate inserts into used_emails give back the existing
 * row, and a list exported to JSON leaves out items marked removed.
 */
package com.belvaren.shoppinglist.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.belvaren.shoppinglist.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBProviderTest {

    /** The share screen stores every address typed; one stored before is no error. */
    @Test
    public void insertingAKnownEmailGivesTheStoredRow() throws Exception {
        TestSupport.freshDatabases();
        // Registers the provider under its authority so the resolver's calls reach it.
        Robolectric.buildContentProvider(DBProvider.class).create(Authority.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("email", "ann@example.org");

        Uri first = resolver.insert(S.uri.used_emails, values);
        // A copy of the same values is inserted again; the duplicate must neither fail nor add a
        // row.
        resolver.insert(S.uri.used_emails, new ContentValues(values));
        values.put("email", "bob@example.org");
        resolver.insert(S.uri.used_emails, values);
        values.put("email", "ann@example.org");
        Uri again = resolver.insert(S.uri.used_emails, values);

        // Re-inserting the first address after another one still returns the URI of its first row,
        // and only two rows exist.
        assertEquals(first, again);
        Cursor c = resolver.query(S.uri.used_emails, null, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    /** A list is exported with the items still to buy, not those the user removed. */
    @Test
    public void exportedListLeavesOutRemovedItems() throws Exception {
        TestSupport.freshDatabases();
        Application app = RuntimeEnvironment.getApplication();
        long listId = DBAccessor.Logic.createDefaultList(app, true).getId();
        // One item with changed 1 and one with changed 2; only the changed 1 item may be exported.
        for (int changed = 1; changed <= 2; changed++) {
            ContentValues values = new ContentValues();
            values.put("name", "Item " + changed);
            values.put("list_id", listId);
            values.put("state", 0);
            values.put("changed", changed);
            app.getContentResolver().insert(S.uri.item, values);
        }
        // getListToJson returns a JSON object whose items array holds the exported items.
        JSONArray items = new JSONObject(DBAccessor.getListToJson(app, listId)).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("Item 1", items.getJSONObject(0).getString("name"));
    }
}
