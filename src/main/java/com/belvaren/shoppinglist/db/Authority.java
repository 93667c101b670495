/*
 * Holds one shared public string constant, AUTHORITY, for other code to reference.
 */
package com.belvaren.shoppinglist.db;

public class Authority {
    public static final String AUTHORITY ="com.belvaren.android.shoplist";
}
