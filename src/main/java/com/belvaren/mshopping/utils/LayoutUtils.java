/*
 * Inflates a layout resource through the Context's LayoutInflater system service.
 */
package com.belvaren.mshopping.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutUtils {

    public static View loadLayout(Context context, int layoutId) {
        return loadLayout(context, null, layoutId);
    }

    /**
     * With a non-null parent, inflate attaches the new view and returns the parent; with null it
     * returns the unattached inflated root.
     */
    public static View loadLayout(Context context, ViewGroup parent, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, parent);
    }

}
