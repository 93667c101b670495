/*
 * Tests two helpers in Utils against real Android types under Robolectric. The first is the cursor
 * getters, run on an in-memory SQLite table. The second is setSpanBetweenTokens, which deletes
 * token pairs from the text and spans what lay between them.
 */
package com.belvaren.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void gettersReadTheFirstRowOfAFreshCursorAndNothingOfAnEmptyOne() {
        // A null path creates an in-memory database, which disappears on close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table list(_id INTEGER PRIMARY KEY, name VARCHAR, sync_id INTEGER)");
        db.execSQL("insert into list values(3, 'Home', -3)");
        db.execSQL("insert into list values(4, 'Work', 9)");

        // The cursor has not been moved to a row, yet getLong and getString read the first row in
        // _id order, which is id 3 with -3 and Home.
        Cursor c = db.query("list", null, null, null, null, null, "_id");
        assertEquals(-3, Utils.DatabaseUtils.getLong(c, "sync_id"));
        assertEquals("Home", Utils.DatabaseUtils.getString(c, "name"));
        c.close();
        c = db.query("list", null, "sync_id = ?", new String[]{"5"}, null, null, null);
        // No row matches, so getLong gives 0 and getString gives null rather than throwing.
        assertEquals(0, Utils.DatabaseUtils.getLong(c, "_id"));
        assertNull(Utils.DatabaseUtils.getString(c, "name"));
        c.close();
        db.close();
    }

    /** The costs screen's day line: "{}" colours the day (first pair only), "[]" makes it bold. */
    @Test
    public void spansGoBetweenTokensAndTheTokensGo() {
        // With false, only the first {} pair is used. Trace: removing it turns the text into
        // []05,[] Tue {}x{} and colours 05, while the later {}x{} stays as literal text.
        CharSequence text = Utils.TextUtils.setSpanBetweenTokens("[]{}05,{}[] Tue {}x{}", "{}", false,
                new ForegroundColorSpan(Color.BLACK));
        // Removing the [] pair leaves 05, Tue {}x{}. The colour span moves with the text, so both
        // spans cover 0 to 3.
        text = Utils.TextUtils.setSpanBetweenTokens(text, "[]", true, new StyleSpan(Typeface.BOLD));

        assertEquals("05, Tue {}x{}", text.toString());
        Spanned spanned = (Spanned) text;
        ForegroundColorSpan colour = spanned.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        StyleSpan bold = spanned.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(0, spanned.getSpanStart(colour));
        assertEquals(3, spanned.getSpanEnd(colour));
        assertEquals(0, spanned.getSpanStart(bold));
        assertEquals(3, spanned.getSpanEnd(bold));

        // With true every pair is handled: the two XX pairs give 1 kg, 2 $ and exactly two spans.
        text = Utils.TextUtils.setSpanBetweenTokens("XX1XX kg, XX2XX $", "XX", true, new StyleSpan(Typeface.BOLD));
        assertEquals("1 kg, 2 $", text.toString());
        assertEquals(2, ((Spanned) text).getSpans(0, text.length(), Object.class).length);
    }
}
