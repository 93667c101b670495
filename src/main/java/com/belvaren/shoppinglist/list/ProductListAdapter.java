/*
 * Binds item rows from a cursor to reusable ProductDataListItem views. Theme drawables, font size,
 * currency sign and price format are also kept as fields from construction, while the category
 * setting is read on every bind. bindView fills in the name, comment, quantity and price, and
 * styles marked rows differently. It then steps the cursor back one row to decide whether the row
 * gets a divider, a marked-section delimiter or a category header. setCategoryColor sets the color
 * of those headers.
 */
package com.belvaren.shoppinglist.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.util.ThemeUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ProductListAdapter extends CursorAdapter {

    private Drawable backgroundDrawable;
    private Drawable backgroundDrawableMarked;
    private Drawable markedSectionDrawable;
    private Drawable listDivider;
    private Drawable listDividerMarked;
    private int nameTextSize;
    private String priceFormat;
    private String currencySign;
    private String lang;
    
    // settings read once in the constructor
    private boolean priceShown;
    private boolean commentShown;
    private boolean measureShown;
    /**
     * Black until setCategoryColor is called; it is applied on each bind, so a change reaches rows
     * bound afterwards.
     */
    private int categoryColor = Color.BLACK;
    private Fragment fragment;

    public ProductListAdapter(Fragment fragment, Cursor c, String lang) {
        super(fragment.getActivity(), c);
        this.fragment = fragment;
        this.lang = lang;
        currencySign = Settings.getCurrencySign(fragment.getActivity());

        Context context = fragment.getActivity();
        nameTextSize = Settings.getPrimaryFontSize(context);
        backgroundDrawable = ThemeUtils.getDrawable(context, R.attr.item_bg_color);
        backgroundDrawableMarked = ThemeUtils.getDrawable(context, R.attr.marked_item_bg_color);
        listDivider = context.getResources().getDrawable(R.drawable.inset_separator_line);
        listDividerMarked = context.getResources().getDrawable(ThemeUtils.getDrawableRes(context, R.attr.marked_divider));
        markedSectionDrawable = context.getResources().getDrawable(ThemeUtils.getDrawableRes(context, R.attr.list_separator));
        priceFormat = context.getString(R.string.price_format);

        priceShown = Settings.isPriceDisplayed(context);
        commentShown = Settings.isCommentDisplayed(context);
        measureShown = Settings.isMeasureDisplayed(context);
    }

    /**
     * Only the marked-section drawable is set here; everything that depends on the row is set in
     * bindView, because views are reused for other rows.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ProductDataListItem v = new ProductDataListItem(fragment, lang);
        v.setMarkedDelimiterDrawable(markedSectionDrawable);
        return v;
    }

    @Override
	public void bindView(View view, Context context, Cursor cursor) {
		String categoryName;		
		boolean isFirst;
		boolean isMarked;
		boolean isMarkedLast;
		boolean isShowDivider;
		boolean isShowCategories;		

		ProductDataListItem item = (ProductDataListItem) view;
		// The item keeps the cursor and its position so that its gestures can find this row again
		// later.
		item.setCursor(cursor);
		item.setName(Utils.DatabaseUtils.getString(cursor, "name"));

		NumberFormat formatter = new DecimalFormat("#0.00");

		if (commentShown) {
			item.setComment(Utils.DatabaseUtils.getString(cursor, "comment"));
		} else {
			item.setComment(null);
		}
		item.setQuantity(
				Utils.DatabaseUtils.getDouble(cursor, "amount"), 
				Utils.DatabaseUtils.getString(cursor, "measure")
				);

		if (priceShown) {
			double itemPrice = Utils.DatabaseUtils.getDouble(cursor, "spent");
			if (Utils.TextUtils.isLeftWrittenCurrency(fragment.getActivity())) {
				// A price of zero or less shows nothing. For example, 3.5 becomes 3.50, placed on
				// the side of the currency sign that isLeftWrittenCurrency picks.
				item.setStyledPrice(itemPrice > 0 ? String.format(priceFormat,
						currencySign, formatter.format(itemPrice))
						: null);
			} else {
				item.setStyledPrice(itemPrice > 0 ? String.format(priceFormat,
						formatter.format(itemPrice), currencySign) : null);
			}
		}

		item.setMeasureEnabled(measureShown);

		isFirst = cursor.getPosition() == 0;
		isMarked = Utils.DatabaseUtils.getInt(cursor, "state") == 1;
		item.setNameMarked(isMarked);
		// The first row never gets a divider above it.
		isShowDivider = !isFirst;
		item.setNameTextSize(nameTextSize);
		int primaryColor, secondaryColor;

		// Marked item handling
		if (isMarked) {
			item.setBackgroundDrawable(backgroundDrawableMarked);
			primaryColor = ThemeUtils.getColor(context, R.attr.marked_item_text_color);
			secondaryColor = primaryColor;
			item.setDividerDrawable(listDividerMarked);
		}
		else {
			item.setBackgroundDrawable(backgroundDrawable);
			// Unmarked rows use fixed black text rather than a theme color.
			primaryColor = Color.BLACK;
			secondaryColor = Color.BLACK;
			item.setDividerDrawable(listDivider);
		}
		

		item.setPrimaryTextColor(primaryColor);
		item.setSecondaryTextColor(secondaryColor);
		categoryName = getCategoryName(cursor);
		// The cursor moves to the previous row and stays there, so the category read further down
		// belongs to that row. On the first row moveToPrevious returns false, so isMarkedLast is
		// false.
		isMarkedLast = cursor.moveToPrevious()
				&& Utils.DatabaseUtils.getInt(cursor, "state") == 1;

		// Only the first marked row after an unmarked one gets the delimiter, in place of its
		// divider. For example, states 0,0,1,1 put it on the third row only.
		if (isMarked && !isMarkedLast && !isFirst) {
			isShowDivider = false;
			item.setMarkedDelimiterEnabled(true);
		} 
		else {
			item.setMarkedDelimiterEnabled(false);
		}

		// Read from Settings on each bind, so a change shows without building a new adapter.
		isShowCategories = Settings.isCategoryDisplayed(context);
		item.setDividerEnabled(isShowDivider);
		item.setCategoryTextColor(categoryColor);

		// Category handling
		if (!isShowCategories || isMarked) {
			item.setCategory(null);
		} else {
			String prevCategoryName = getCategoryName(cursor);
			// For example, categories Dairy, Dairy, Fruit show headers on the first and third
			// rows. TextUtils.equals treats two nulls as equal, and a null category shows no
			// header.
			boolean isShow = isFirst || !TextUtils.equals(prevCategoryName, categoryName);
			item.setCategory(isShow && categoryName != null ? categoryName
					.toUpperCase() : null);
		}
	}

    private String getCategoryName(Cursor cursor) {
        return Utils.DatabaseUtils.getString(cursor, "category");
    }
    
    /**
     * Only stores the color; views that are already bound keep their color until they are bound
     * again.
     */
    public void setCategoryColor(int color) {

    	categoryColor = color;
    	
    }
}
