/*
 * Tests SMSParser.parseSms on a Robolectric activity, with the databases reset before and after
 * each test. The parse helper flattens the returned items into name|amount|measure|comment;
 * strings, so each case checks every field in one assertion. The helper also requires every item's
 * category to be Dairy.
 */
package com.belvaren.android.shoplist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.db.DBAccessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The text form of a list that SMS import and shared text rest on. */
@RunWith(RobolectricTestRunner.class)
public class SMSParserTest {

    private static final String HEADER = "Buy: ";

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabases();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The next test class may not reset DBConnection itself. */
    @After
    public void tearDown() throws Exception {
        TestSupport.freshDatabases();
    }

    /** name|amount|measure|comment of each item. */
    private String parse(String body) {
        // A null from parseSms is passed on as null, which the empty-body and null-body cases rely
        // on.
        PurchaseListItem[] items = SMSParser.parseSms(activity, HEADER, body, "en");
        if (items == null) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        for (PurchaseListItem item : items) {
            assertEquals("Dairy", item.getCategory());
            s.append(item.getName()).append('|').append(item.getAmount()).append('|')
                    .append(item.getMeasure()).append('|').append(item.getComment()).append(';');
        }
        return s.toString();
    }

    @Test
    public void headerIsCutWhereItStands() {
        // Text before the header is dropped, and a body without the header is parsed whole.
        assertEquals("milk|null|null|null;bread|null|null|null;", parse("Hello! Buy: milk, bread"));
        assertEquals("milk|null|null|null;", parse("milk"));
    }

    @Test
    public void linesGiveNameAmountMeasureAndComment() {
        // With this catalogue entry present, the expected item keeps 0.5 l inside its name and has
        // no amount or measure.
        DBAccessor.getOrCreateCatalogueItem(activity, "Cola 0.5 l", "Drinks", true, "en");
        // Newlines, semicolons and commas all separate items, and the trailing colon is dropped
        // from Eggs.
        assertEquals("milk|2|l|cold;sugar|2|kg|;bread|null|null|white fresh;Eggs|null|null|null;cola 0.5 l|null|null|null;",
                parse("Buy: milk 2 l cold\nsugar 2kg; bread white fresh, Eggs:, cola 0.5 l"));
        // Text in parentheses becomes the comment. Names followed by an amount keep a trailing
        // space ("tea "), while "green tea", which has no amount, does not.
        assertEquals("flour|1.5|kg|fine;tea |2|kg|green;green tea|null|null|big;",
                parse("flour 1.5 kg (fine)\ntea 2kg (green)\ngreen tea (big)"));
        assertEquals("milk |1.5|null|fresh;", parse("milk 1.5 (fresh)"));
        // no separator: each word is an item
        assertEquals("milk|null|null|null;bread|null|null|null;", parse("Buy: milk bread"));
        // A body holding only the header and separators yields null, not an empty result.
        assertNull(parse("Buy: ,;"));
        assertNull(parse(null));
    }
}
