/*
 * Binds an expandable costs list. Group rows show a month heading and that month's total from
 * "costdate" and "month_sum". Child rows show each cost's sum and category, plus its date and
 * comment when the costs-details setting is on. The constructor prepares the date patterns, month
 * names, price format strings and font size once, and the bind methods reuse them for every row.
 * The from and to arrays are built on first request and then cached.
 */
package com.belvaren.android.shoplist.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvaren.android.shoplist.adapters.AdapterTreeViewItemBinder;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.lib.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CostsTreeBinder extends AdapterTreeViewItemBinder {

	/**
	 * Brackets and braces are not pattern letters, so SimpleDateFormat copies them into the output
	 * as markers, and these markers are passed as tokens to the Utils.TextUtils helpers. For
	 * example, the group pattern gives "[]<month name>[], <year>", with the month name taken from
	 * R.array.months.
	 */
	private DateFormat groupFormatter;
	private DateFormat childFormatter;
	private String[] groupFrom;
	private int[] groupTo;
	private String[] childFrom;
	private int[] childTo;
	private final String formatGroupString;
	private final String formatChildString;

	private int nameTextSize;

	public CostsTreeBinder(Activity context) {
		super(context);
		// Only the month names are replaced; every other symbol follows the default locale.
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		String[] months = context.getResources().getStringArray(R.array.months);
		symbols.setMonths(months);
		groupFormatter = new SimpleDateFormat("[]MMMMM[], yyyy", symbols);
		// This formatter takes its locale from Settings.getLanguage, so the weekday abbreviations
		// follow the app language, unlike the group formatter's default-locale symbols.
		childFormatter = new SimpleDateFormat("[]{}dd,{}[] EEE", new Locale(Settings.getLanguage(getContext())));
		formatGroupString = context.getString(R.string.price_format_bold);
		formatChildString = context.getString(R.string.price_format_regular);
		// This call must run here so that nameTextSize holds the configured size before any row is
		// bound.
		updateSettings();
	}

	@Override
	public int getGroupLayout() {
		return R.layout.costs_group_row;
	}

	/**
	 * Rereads the primary font size. Calling it again makes rows bound afterwards use a changed
	 * setting.
	 */
	public void updateSettings() {
		nameTextSize = Settings.getPrimaryFontSize(getContext());
	}

	@Override
	public int getChildLayout() {
		return R.layout.costs_child_row;
	}

	@Override
	public String[] getGroupFrom() {
		// Built on first call and then reused, so the same array instance is returned every time.
		if (groupFrom == null) {
			groupFrom = new String[] {"costdate", "month_sum"};
		}
		return groupFrom;
	}

	@Override
	public int[] getGroupTo() {
		if (groupTo == null) {
			groupTo = new int[] {R.id.date, R.id.sum};
		}
		return groupTo;
	}

	/**
	 * The choice is made on first call and cached, so the details setting is read once per binder.
	 * The result must stay index-aligned with getChildTo, which makes the same choice: "sum" pairs
	 * with R.id.sum, and so on.
	 */
	@Override
	public String[] getChildFrom() {
		if (childFrom == null) {
			if (Settings.isCostsDetailsDisplayed(getContext())) {
				childFrom = new String[] {"costdate", "sum", "category", "comment"};
			} else {
				childFrom = new String[] {"sum", "category"};
			}
		}
		return childFrom;
	}

	@Override
	public int[] getChildTo() {
		if (childTo == null) {
			if (Settings.isCostsDetailsDisplayed(getContext())) {
				childTo = new int[] {R.id.date, R.id.sum, R.id.category, R.id.comment};
			} else {
				childTo = new int[] {R.id.sum, R.id.category};
			}
		}
		return childTo;
	}

	@Override
	public void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		String sum;
		// The pattern "#0.00" always prints two decimals and at least one integer digit: 3.5
		// becomes "3.50" and 0 becomes "0.00".
		NumberFormat formatter = new DecimalFormat("#0.00");
		// The format string takes two arguments, and their order is swapped so the currency sign
		// lands before or after the amount. For a left-written currency, "$" is passed first, then
		// "3.50".
		if (Utils.TextUtils.isLeftWrittenCurrency(getContext())) {
			sum = String.format(formatChildString, Settings.getCurrencySign(getContext()),
					formatter.format(Utils.DatabaseUtils.getDouble(cursor, "sum")));
		} else {
			sum = String.format(formatChildString, formatter.format(Utils.DatabaseUtils.getDouble(cursor, "sum")),
					Settings.getCurrencySign(getContext()));
		}
		TextView sumView = (TextView) view.findViewById(R.id.sum);
		sumView.setText(sum);
		((TextView) view.findViewById(R.id.category)).setTextSize(nameTextSize);

		if (Settings.isCostsDetailsDisplayed(getContext())) {
			// The stored value is multiplied by 1000 to turn seconds into the milliseconds Date
			// expects; 60 becomes 60000.
			long date = Utils.DatabaseUtils.getLong(cursor, "costdate") * 1000L;
			TextView dateText = (TextView) view.findViewById(R.id.date);
			dateText.setText(childFormatter.format(new Date(date)));
			dateText.setTextSize(nameTextSize);
			// In the child pattern, the "{}" and "[]" markers both wrap the day number, as in
			// "[]{}07,{}[] Mon", so both helpers act on that part.
			formatParamsColorBlack(dateText);
			Utils.TextUtils.formatParamsBold(dateText, "[]");

			TextView commentView = (TextView) view.findViewById(R.id.comment);
			String comment = Utils.DatabaseUtils.getString(cursor, "comment");
			commentView.setText(comment);
			// TextUtils.isEmpty treats null and "" alike, so a cost without a comment hides the
			// comment view entirely.
			commentView.setVisibility(TextUtils.isEmpty(comment) ? View.GONE : View.VISIBLE);
		} else {
			// Without details, the date view and the vertical separator are hidden.
			view.findViewById(R.id.date).setVisibility(View.GONE);
			view.findViewById(R.id.vertical_line).setVisibility(View.GONE);
		}
	}

	private void formatParamsColorBlack(TextView textView) {
		// Passes the view's current text and a black foreground span for the text between "{}"
		// tokens, then puts the returned CharSequence back on the view.
		CharSequence textToFormat = Utils.TextUtils.setSpanBetweenTokens(textView.getText(), "{}", false, new ForegroundColorSpan(Color.BLACK));
		textView.setText(textToFormat);
	}

	@Override
	public void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		// The same seconds-to-milliseconds conversion is used for the group's month date.
		long date = Utils.DatabaseUtils.getLong(cursor, "costdate") * 1000L;
		TextView dateText = (TextView) view.findViewById(R.id.date);
		dateText.setText(groupFormatter.format(new Date(date)));
		Utils.TextUtils.formatParamsBold(dateText, "[]");

		String sum;
		NumberFormat formatter = new DecimalFormat("#0.00");
		if (Utils.TextUtils.isLeftWrittenCurrency(getContext())) {
			sum = String.format(formatGroupString, Settings.getCurrencySign(getContext()),
					formatter.format(Utils.DatabaseUtils.getDouble(cursor, "month_sum")));
		} else {
			sum = String.format(formatGroupString, formatter.format(Utils.DatabaseUtils.getDouble(cursor, "month_sum")),
					Settings.getCurrencySign(getContext()));
		}
		TextView sumView = (TextView) view.findViewById(R.id.sum);
		sumView.setText(sum);
		Utils.TextUtils.formatParamsBold(sumView, "[]");
		ImageView pin = (ImageView) view.findViewById(R.id.arrow);
		// Level 1 marks an expanded group and 0 a collapsed one; the arrow's drawable chooses its
		// image by this level.
		pin.setImageLevel(isExpanded ? 1 : 0);
	}

}
