/*
 * Feeds hand-written JSON answers into the list and cost sync callbacks and checks that parsing
 * fills the sync containers and the item and cost models. Each test subclasses a callback,
 * captures the typed entity from its onResult override into a one-element array, and then calls
 * the inherited onResult with an InputStream. The assertions read the captured entity right after
 * that call returns, so they depend on parsing and delivery finishing within the call.
 */
package com.belvaren.shoppinglist.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvaren.android.shoplist.CostInfo;
import com.belvaren.android.shoplist.PurchaseListItem;
import com.belvaren.shoppinglist.web.SyncCostsCallback;
import com.belvaren.shoppinglist.web.SyncListsCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Answers of the list server reach the model classes through the app's own Gson callbacks. */
public class SyncAnswerParsingTest {

    /**
     * Every single quote becomes a double quote, so the JSON can be written in Java strings
     * without escapes. As a result, a JSON text here cannot contain an apostrophe of its own.
     */
    private static InputStream json(String s) {
        return new ByteArrayInputStream(s.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listSyncAnswerFillsItems() {
        // An anonymous class can only capture effectively final locals, so the parsed entity is
        // passed out through the array element.
        final SyncServerDataContainer[] got = new SyncServerDataContainer[1];
        new SyncListsCallback() {
            @Override
            public void onResult(SyncServerDataContainer entity) {
                got[0] = entity;
            }

            // Errors are swallowed here, so a parse failure leaves got[0] null and the first
            // dereference below fails the test.
            @Override
            public void onError(Throwable thrown) {
            }
        }.onResult(json("{'errorCode':0,'remap':{'-3':101},'removedLists':[34],'changedLists':[{'id':101,"
                + "'name':'Groceries','sequence':2,'lang':'en','shares':1,'sent':true,'sender':'a@b.c','remap':{'-7':555},"
                + "'items':[{'id':555,'name':'Milk','comment':'cold','amount':2.5,'measure':'l','category':'Dairy',"
                + "'price':'1.20','marked':true},{'id':556,'name':'Bread','amount':1,'price':0,'marked':false}]}]}"));

        ListSyncInfo list = got[0].getChangedLists()[0];
        // The top-level remap maps the temporary local list id -3 to server id 101, and the keys
        // are read back as Long.
        assertEquals(101L, (long) got[0].getRemap().get(-3L));
        // Each changed list carries its own remap, here for the item with local id -7 that became
        // 555.
        assertEquals(555L, (long) list.getRemap().get(-7L));
        assertTrue(list.getNewListFlag());
        PurchaseListItem milk = list.getItems()[0];
        assertEquals(555L, milk.getId());
        assertEquals("Milk", milk.getName());
        assertEquals("cold", milk.getComment());
        // numbers arrive as text, as SyncController.fixedAmountOrSpent takes them
        assertEquals("2.5", milk.getAmount());
        // A price sent as the string '1.20' keeps its trailing zero, unlike the amount 2.5, which
        // was sent as a number.
        assertEquals("1.20", milk.getPrice());
        assertEquals("l", milk.getMeasure());
        assertEquals("Dairy", milk.getCategory());
        assertTrue(milk.isMarked());
        // The JSON number 1 comes back as the text "1", not "1.0".
        assertEquals("1", list.getItems()[1].getAmount());
        assertFalse(list.getItems()[1].isMarked());
    }

    @Test
    public void costsAnswerFillsCosts() {
        final SyncCostsServerContainer[] got = new SyncCostsServerContainer[1];
        new SyncCostsCallback() {
            @Override
            public void onResult(SyncCostsServerContainer entity) {
                got[0] = entity;
            }

            @Override
            public void onError(Throwable thrown) {
            }
        }.onResult(json("{'errorCode':0,'sequence':4,'remap':{'-12':900},'items':[{'id':900,'sum':12.5,"
                + "'comment':'lunch','category':'Food','date':1700000000,'lang':'en'}]}"));

        assertEquals(4L, got[0].getSequence());
        CostInfo cost = got[0].getItems()[0];
        assertEquals(900L, cost.getId());
        // The JSON field 'sum' fills getPrice. A zero tolerance works because 12.5 is exact in
        // binary floating point.
        assertEquals(12.5, cost.getPrice(), 0);
        assertEquals("lunch", cost.getComment());
        assertEquals("Food", cost.getCategory());
        // The date stays the raw long from the answer, with no unit conversion.
        assertEquals(1700000000L, cost.getDate());
        assertEquals("en", cost.getLang());
    }
}
