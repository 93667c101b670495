package com.belvaren.shoppinglist.sync;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.belvaren.android.shoplist.PurchaseListItem;
import com.belvaren.android.shoplist.ShopListItem;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.db.DBConnection;
import com.belvaren.shoppinglist.db.DBProvider;
import com.belvaren.shoppinglist.web.ShoppingHttpUtils;
import com.belvaren.shoppinglist.web.SignUpInCallback;
import com.belvaren.shoppinglist.web.SignUpInEntity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        Robolectric.buildContentProvider(DBProvider.class).create("com.belvaren.android.shoplist");
    }

    @Override
    protected void after() {
        TestSupport.stopServer(server);
    }

    String signUp(String user) throws InterruptedException {
        final String[] token = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        ShoppingHttpUtils.registration(context, user, "secret", new SignUpInCallback() {
            @Override
            public void onResult(SignUpInEntity entity) {
                token[0] = entity.getToken();
                done.countDown();
            }

            @Override
            public void onError(Throwable thrown) {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return token[0];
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
