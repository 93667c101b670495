/*
 * Turns double amounts into display strings with a fixed two-decimal pattern and combines them
 * with a currency sign or unit text through a String.format pattern. The constructors chain down
 * to the three-argument one, which takes the pattern from the price_format resource and the sign
 * from Settings when they are not given. Which side the currency goes on is decided once, at
 * construction, and sets the argument order in formatWithCurrency.
 */
package com.belvaren.shoppinglist.util;

import android.content.Context;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.lib.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PriceFormatter {
	/**
	 * '#0.00' always prints at least one integer digit and exactly two decimals, so 5 becomes
	 * "5.00" and 0.456 becomes "0.46", using the default locale's separator.
	 */
	private NumberFormat priceFormatter = new DecimalFormat("#0.00");
	private NumberFormat integerFormatter = new DecimalFormat("#0");
	private String formatString;
	private String currencySign;
	private boolean mIsLeftWritten;

	public PriceFormatter(Context ctx) {
		this(ctx, ctx.getString(R.string.price_format));
	}

	public PriceFormatter(Context ctx, String formatString) {
		this(ctx, formatString, Settings.getCurrencySign(ctx));
	}
	
	public PriceFormatter(Context ctx, String formatString, String currency) {
		this.formatString = formatString;
		this.currencySign = currency ;
		this.mIsLeftWritten = Utils.TextUtils.isLeftWrittenCurrency(ctx, currency);
	}
	
	/**
	 * Format price into string, like -> $ - 789.56, 999.99 - USD
	 */
	public String formatWithCurrency(double val) {
		String price;
		
		// Zero and negative amounts give null rather than a string, so callers must handle null.
		if (val <= 0) {
			price = null;
		} else {
			// The pattern takes two %s arguments and only their order changes: sign then amount
			// when left-written, amount then sign otherwise.
			if (mIsLeftWritten) {
				price = String.format(formatString, currencySign, priceFormatter.format(val));
			}
			else {
				price = String.format(formatString, priceFormatter.format(val), currencySign);
			}
		}
		
		return price;
	}

	/***
	 * Format price, like -> 99.00, 888.88
	 */
	public String formatPrice(double val) {
		return priceFormatter.format(val);
	}
	
	/**
	 * Format price, add a suffix text, like 123 kg
	 */
	public String formatWithText(double val, String text) {
		String price;
		
		if (val <= 0) {
			price = null;
		} else {
			String amount;
			// Whole values drop the decimals, so 3.0 gives "3" while 2.5 gives "2.50". The text
			// always goes second, whatever mIsLeftWritten says.
			if ((int)val == val) {
				amount = integerFormatter.format(val);
			} else {
				amount = priceFormatter.format(val);
			}
			price = String.format(formatString, amount, text);
		}
		
		return price;
	}
}
