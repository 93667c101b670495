/*
 * Reads list colour and header drawable resources and resolves theme attributes for a Context.
 * Each array getter opens a TypedArray, copies every entry with a fixed fallback, and recycles it
 * before returning, so callers get plain arrays. getNextListColor cycles a colour index stored
 * through Settings, and the index-based getters can then look that index up.
 */
package com.belvaren.shoppinglist.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.lib.R;

public class ThemeUtils {

	public static int getListColorCount(Context ctx) {
		return ctx.getResources().getInteger(R.integer.color_size);
	}
	
	/**
	 * Advances the stored index modulo color_size and saves it back: with 5 colours and a previous
	 * index of 4, it returns 0. Every call changes the stored state, so calling it twice skips a
	 * colour.
	 */
	public static int getNextListColor(Context ctx) {
		int index = Settings.getPrevColorIndex(ctx);
		int colorCount = ctx.getResources().getInteger(R.integer.color_size);
		index = (index+1)%colorCount;
		Settings.setPrevColorIndex(ctx, index);
		
		return index;
	}
	
	public static int[] getListColors(Context ctx) {
		TypedArray arr = ctx.getResources().obtainTypedArray(R.array.list_colors);
		
		int[] colors = new int[arr.length()];
		// Entries that are not colours fall back to list_blue.
		int defaultColor = ctx.getResources().getColor(R.color.list_blue);
		for(int i=0;i<colors.length;i++) {
			colors[i] = arr.getColor(i, defaultColor);
		}
		// Recycle only after every entry is read, because the TypedArray must not be used
		// afterwards.
		arr.recycle();
		
		return colors;
	}

	public static int[] getListDrawableNoCurveIds(Context ctx) {
		TypedArray arr = ctx.getResources().obtainTypedArray(R.array.list_headers_nocurve);
		
		int[] res = new int[arr.length()];
		// Entries without a resource id fall back to page_top_nocurve.
		int defaultRes =  R.drawable.page_top_nocurve;
		for(int i=0; i<res.length; i++) {
			res[i] = arr.getResourceId(i, defaultRes);
		}
		arr.recycle();
		
		return res;
	}

	public static int[] getListDrawableIds(Context ctx) {
		TypedArray arr = ctx.getResources().obtainTypedArray(R.array.list_headers);
		
		int[] res = new int[arr.length()];
		int defaultRes =  R.drawable.page_top;
		for(int i=0; i<res.length; i++) {
			res[i] = arr.getResourceId(i, defaultRes);
		}
		arr.recycle();
		
		return res;
	}
	
	/**
	 * Reads the same array as getListDrawableIds, but loads a Drawable for every entry on each
	 * call.
	 */
	public static Drawable[] getListDrawables(Context ctx) {
		TypedArray arr = ctx.getResources().obtainTypedArray(R.array.list_headers);
		
		Drawable[] res = new Drawable[arr.length()];
		int defaultRes =  R.drawable.page_top;
		for(int i=0; i<res.length; i++) {
			res[i] = ctx.getResources().getDrawable(arr.getResourceId(i, defaultRes));
		}
		arr.recycle();
		
		return res;
	}
	
	public static Drawable[] getPreviewDrawables(Context ctx) {
		TypedArray arr = ctx.getResources().obtainTypedArray(R.array.preview_headers);
		
		Drawable[] res = new Drawable[arr.length()];
		int defaultRes =  R.drawable.preview_list_top;
		for(int i=0; i<res.length; i++) {
			res[i] = ctx.getResources().getDrawable(arr.getResourceId(i, defaultRes));
		}
		arr.recycle();
		
		return res;
	}
	
	/**
	 * Gives the ids of the preview_headers entries instead of loaded drawables.
	 */
	public static int[] getPreviewDrawablesRes(Context ctx) {
		TypedArray arr = ctx.getResources().obtainTypedArray(R.array.preview_headers);
		
		int[] res = new int[arr.length()];
		int defaultRes =  R.drawable.preview_list_top;
		for(int i=0; i<res.length; i++) {
			res[i] = arr.getResourceId(i, defaultRes);
		}
		arr.recycle();
		
		return res;
	}
	
	/**
	 * Builds the whole colour array on each call and then indexes it, so an index outside 0 to
	 * length-1 throws ArrayIndexOutOfBoundsException.
	 */
	public static int getListColor(Context ctx, int index) {
		return getListColors(ctx)[index];
	}

	public static int getListDrawableId(Context ctx, int index) {
		return getListDrawableIds(ctx)[index];
	}
	
	/**
	 * Resolves the attribute without following references (resolveRefs false), so for an attribute
	 * that points at a resource, the result is that resource id rather than its value.
	 */
	public static int getDrawableRes(Context ctx, int res) {
		TypedValue typedValue = new TypedValue();
		ctx.getTheme().resolveAttribute (res, typedValue, false);
		
		return typedValue.data;
	}
	
	public static Drawable getDrawable(Context ctx, int res) {
		TypedValue typedValue = new TypedValue();
		ctx.getTheme().resolveAttribute (res, typedValue, false);

		Drawable d;
		// With references left unresolved, the type separates three cases: TYPE_NULL gives null,
		// TYPE_REFERENCE loads the referenced drawable, and any other type, such as an inline
		// colour, is wrapped in a ColorDrawable.
		if (typedValue.type == TypedValue.TYPE_NULL) {
			d = null;
		}
		else
		if (typedValue.type == TypedValue.TYPE_REFERENCE) {
			d = ctx.getResources().getDrawable(typedValue.data);
		}
		else {
			d = new ColorDrawable(typedValue.data);
		}
		
		return d;
	}
	
	public static int getColor(Context ctx, int res) {
		TypedValue typedValue = new TypedValue();
		// Unlike the two methods above, this follows references, so a colour given through a
		// resource reference resolves to the colour value itself.
		ctx.getTheme().resolveAttribute (res, typedValue, true);
		
		return typedValue.data;
	}
}
