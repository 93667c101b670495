package com.belvaren.shoppinglist.sync;

import android.content.Context;
import android.database.Cursor;

import com.belvaren.android.shoplist.PurchaseListItem;
import com.belvaren.android.shoplist.ShopListItem;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.db.Authority;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.db.DBConnection;
import com.belvaren.shoppinglist.db.DBProvider;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** A fresh database and the stand-in list server on a free loopback port for each test. */
class SyncServerRule extends ExternalResource {
    StandInServer server;
    Context context;

    @Override
    protected void before() throws Exception {
        server = TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        TestSupport.freshDatabases();
        Robolectric.buildContentProvider(DBProvider.class).create(Authority.AUTHORITY);
    }

    @Override
    protected void after() {
        TestSupport.stopServer(server);
    }

    String signUp(String user) throws Exception {
        return TestSupport.signUp(user).getToken();
    }

    /** A list with one item, added the way the list screen adds them; returns the list's _id. */
    long addList(String name, String itemName) throws InterruptedException {
        ShopListItem list = new ShopListItem();
        list.setName(name);
        list.setLang("en");
        long listId = DBAccessor.insertList(context, list).getId();
        PurchaseListItem item = new PurchaseListItem();
        item.setListId(listId);
        item.setName(itemName);
        item.setAmount("2");
        DBAccessor.addNewItem(context, item, "en");
        // rows stamped in the millisecond a sync starts count as edited while it runs
        Thread.sleep(5);
        return listId;
    }

    /** The first row of a query on a table of the app's database. */
    Cursor row(String table, String selection) {
        Cursor c = DBConnection.getInstance(context).getDbHelper().getReadableDatabase()
                .query(table, null, selection, null, null, null, null);
        c.moveToFirst();
        return c;
    }
}
