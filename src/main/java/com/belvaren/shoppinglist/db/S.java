/*
 * Defines the provider's contract: content URIs built from the authority plus path strings, the
 * column names of each table, sort orders, column arrays, and the table and view names. DBProvider
 * registers these same Path strings with its UriMatcher, and the uri class appends them to one
 * root, so each Uri matches exactly one registered path. Classes extending SyncColumns share the
 * sync id, change flag and timestamp columns, plus _ID from BaseColumns.
 */
package com.belvaren.shoppinglist.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class S {

    public static final String LANG_RU = "ru";

    /**
     * Each Uri is the root plus the Path constant of the same name. Keep the two in step:
     * DBProvider's insert and update reject a path its matcher does not know.
     */
    public static final class uri {
        private static final Uri root = Uri
                .parse("content://" + Authority.AUTHORITY + "/");

        public static final Uri categories = Uri.withAppendedPath(root,
                Path.categories);
        public static final Uri item = Uri.withAppendedPath(root,
                Path.item);
        public static final Uri itemSync = Uri.withAppendedPath(root,
                Path.itemSync);
        public static final Uri itemSpent = Uri.withAppendedPath(root,
                Path.itemSpent);
        public static final Uri list = Uri.withAppendedPath(root, Path.list);
        public static final Uri used_emails = Uri.withAppendedPath(root, Path.used_emails);
        public static final Uri listSync = Uri.withAppendedPath(root, Path.listSync);
        public static final Uri listWithPrice = Uri.withAppendedPath(root,
                Path.listWithPrice);
        public static final Uri catalogue = Uri.withAppendedPath(root,
                Path.catalogue);
        public static final Uri catalogueSync = Uri.withAppendedPath(root,
                Path.catalogueSync);
        public static final Uri measure = Uri.withAppendedPath(root,
                Path.measure);
        public static final Uri spent = Uri.withAppendedPath(root,
                Path.spent);
        public static final Uri spentCategories = Uri.withAppendedPath(root,
                Path.spentCategories);
        public static final Uri spentSync = Uri.withAppendedPath(root, Path.spentSync);
        public static final Uri monthsSpent = Uri.withAppendedPath(root,
                Path.monthsSpent);
        public static final Uri spentInMonth = Uri.withAppendedPath(root,
                Path.spentInMonth);
        public static final Uri spentInMonthByCategory = Uri.withAppendedPath(root, Path.spentInMonthByCategory);
        public static final Uri listChanges = Uri.withAppendedPath(root, Path.listChanges);
    }

    /**
     * A suffix such as SYNC, SPENT, PRICE or MONTHS selects a different match code over the same
     * base table, except that list/PRICE and list/CHANGES map to views.
     */
    public static final class Path {
        public static final String item = "item";
        public static final String itemSync = "item/SYNC";
        public static final String itemSpent = "item/SPENT";
        public static final String list = "list";
        public static final String used_emails = "used_emails";
        public static final String listSync = "list/SYNC";
        public static final String listWithPrice = "list/PRICE";
        public static final String catalogue = "catalogue";
        public static final String categories = "catalogue/CATEGORIES";
        public static final String catalogueSync = "catalogue/SYNC";
        public static final String measure = "measure";
        public static final String spent = "spent";
        public static final String spentSync = "spent/SYNC";
        public static final String monthsSpent = "spent/MONTHS";
        public static final String spentCategories = "spent_categories";
        public static final String spentInMonth = "spent/MONTH";
        public static final String spentInMonthByCategory = "spent/MONTH/CATEGORIES";
        public static final String listChanges = "list/CHANGES";
    }

    /**
     * Columns shared by the synchronised tables. CHANGE_NEW through CHANGE_SYNC are four distinct
     * int codes declared next to CHANGED.
     */
    public static class SyncColumns implements BaseColumns {
        public static final String SYNC_ID = "sync_id";
        public static final String CHANGED = "changed";
        /**
         * DBProvider fills this with System.currentTimeMillis() when a plain insert or update
         * omits it.
         */
        public static final String TIMESTAMP = "timestamp";

        public static final int CHANGE_NEW = 0;
        public static final int CHANGE_MOD = 1;
        public static final int CHANGE_DEL = 2;
        public static final int CHANGE_SYNC = 3;
    }

    public static final class Item extends SyncColumns {
        public static final String LIST_ID = "list_id";
        public static final String NAME = "name";
        public static final String COMMENT = "comment";
        public static final String AMOUNT = "amount";
        public static final String STATE = "state";
        public static final String CATEGORY = "category";
        public static final String MEASURE = "measure";
        /**
         * DBProvider's itemSpent map multiplies this by AMOUNT when AMOUNT is above zero and uses
         * it alone otherwise.
         */
        public static final String SPENT = "spent";

        /**
         * Newest first, ordered by the millisecond timestamp.
         */
        public static final String DEFAULT_SORT_ORDER = S.Item.TIMESTAMP
                + " DESC";

        /**
         * Twelve names in a fixed order, so cursor positions follow this array when it is passed
         * as a projection.
         */
        public static final String[] COLUMNS_NAME = new String[] {_ID, NAME, COMMENT, AMOUNT,
                STATE, SPENT, TIMESTAMP, LIST_ID, MEASURE, CATEGORY, CHANGED, SYNC_ID};

        public static final String[] COLUMNS_ID = new String[] {_ID};

        /**
         * The two values declared for STATE.
         */
        public static final int WANT_TO_BUY_STATE = 0;
        public static final int PURCHAZED_STATE = 1;
    }

    public static final class List extends SyncColumns {
        public static final String NAME = "name";
        public static final String COLOR = "color";
        public static final String SEQUENCE = "sequence";
        public static final String LANG = "lang";
        public static final String SHARED = "shared";
        public static final String SENDER = "sender";
        public static final String SPENT = "list_spent";

        public static final String DEFAULT_SORT_ORDER = S.List.NAME + " ASC";

        public static final String[] COLUMNS_NAME = new String[] {_ID, NAME, COLOR, TIMESTAMP,
                SYNC_ID, SEQUENCE, CHANGED, LANG, SHARED, SENDER};

        /**
         * Unlike Item, List's id projection also carries SYNC_ID.
         */
        public static final String[] COLUMNS_ID = new String[] {_ID, SYNC_ID};

        public static final String[] COLUMNS_SYNC = new String[] {_ID, SEQUENCE, LANG};

    }

    public static final class UsedEmails implements BaseColumns {
        public static final String EMAIL = "email";

        public static final String DEFAULT_SORT_ORDER = EMAIL + " ASC";

        public static final String[] COLUMNS_NAME = new String[] {_ID,
                EMAIL};
    }

    /**
     * Column names for the catalogue table. DBProvider groups the catalogue/CATEGORIES query by
     * CATEGORY.
     */
    public static final class Autocomplete implements BaseColumns {
        public static final int ORIGIN_OTHER = -1;
        public static final int ORIGIN_PREFILLED = 0;
        public static final int ORIGIN_USER_ENTERED = 1;

        public static final String NAME = "name";
        public static final String CATEGORY = "category";
        public static final String ORIGIN = "origin";
        public static final String DEFAULT_SORT_ORDER = NAME + " ASC";
        /**
         * Qualified with the table name, giving catalogue._id ASC. CATALOGUE is declared further
         * down in S, which compiles because it is a constant of another class.
         */
        public static final String CATEGORY_SORT_ORDER = CATALOGUE + "."
                + _ID + " ASC";
        public static final String LANG = "lang";

        public static final String[] COLUMNS_NAME = new String[] {_ID, NAME,
            CATEGORY, ORIGIN};
    }

    public static final class Measure implements BaseColumns {
        public static final String NAME = "name";
        public static final String LANG = "lang";

        public static final String DEFAULT_SORT_ORDER = NAME + " ASC";

        public static final String[] COLUMNS_NAME = new String[] {_ID, NAME};
    }

    public static final class Spent extends SyncColumns{
        public static final String CATEGORY = "category";
        /**
         * Stored as Unix seconds: DBProvider's default is now / 1000, and its strftime expressions
         * read it with 'unixepoch'.
         */
        public static final String DATE = "costdate";
        public static final String SUM = "sum";
        public static final String COMMENT = "comment";
        public static final String LANG = "lang";

        /**
         * This name and the three below are aliases computed by DBProvider's projection maps, not
         * stored columns.
         */
        public static final String MONTH_SUM = "month_sum";

        public static final String YEAR_GROUP = "cost_year";
        public static final String MONTH_GROUP = "cost_month";
        public static final String DATE_GROUP = "dategroup";

        /**
         * Sorts by the six-digit year-month key, newest first; the fixed width makes text order
         * match chronological order.
         */
        public static final String MONTHS_SORT_ORDER = DATE_GROUP
                + " DESC";

        public static final String DAYS_SORT_ORDER = DATE
                + " DESC";

        /**
         * Includes DATE_GROUP, which is not stored; spentInMonthMap maps it to the strftime
         * expression.
         */
        public static final String[] COLUMNS_NAME = new String[] { _ID, DATE,
                CATEGORY, SUM, DATE_GROUP, LANG, CHANGED, COMMENT, SYNC_ID, TIMESTAMP};

        /**
         * Exactly the six keys of DBProvider's monthlySpentMap, so it can be passed as the
         * projection for the monthly query.
         */
        public static final String[] MONTH_COLUMNS_NAME = new String[] { _ID, DATE,
                YEAR_GROUP, MONTH_GROUP, DATE_GROUP, MONTH_SUM };
    }

    public static final class SpentCategories implements BaseColumns {
        public static final String NAME = "name";
        public static final String LANG = "lang";

        public static final String[] COLUMNS_NAME = new String[] {_ID, NAME};
    }

    /**
     * Table names returned by DBProvider.getTableName and passed to the database calls.
     */
    public static final String ITEM = "item";
    public static final String USED_EMAILS = "used_emails";
    public static final String LIST = "list";
    public static final String CATALOGUE = "catalogue";
    public static final String MEASURE = "measure";
    public static final String SPENT = "spent";
    public static final String SPENT_CATEGORIES = "spent_categories";

    /**
     * View names that DBProvider uses for the list/PRICE and list/CHANGES paths.
     */
    public static final String LIST_WITH_PRICE_VIEW = "list_with_price";
    public static final String LIST_CHANGESET_VIEW = "list_changes";

}
