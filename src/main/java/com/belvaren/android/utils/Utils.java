package com.belvaren.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvaren.android.shoplist.settings.Currencies;
import com.belvaren.android.shoplist.settings.Settings;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class Utils {

	/**
	 * dp to pixels for the given resources.
	 */
	public static int getScaled(Resources res, int dp) {
		return (int) (dp * res.getDisplayMetrics().density + 0.5f);
	}

	public static class IO {
		public static void closeStream(Closeable stream) {
			if (stream == null)
				return;
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static class Navigation {
		public static void openBrowser(Context context, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		}

		public static void startSendActivity(Context context, String text) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			context.startActivity(Intent.createChooser(intent, null));
		}
	}

	/**
	 * Each property lives in the private preferences file named by the first argument.
	 */
	public static class PreferencesUtils {

		public interface PreferencesCallback {
			void save(SharedPreferences.Editor editor);

			void load(SharedPreferences pref);
		}

		private static SharedPreferences get(String file, Context context) {
			return context.getSharedPreferences(file, Context.MODE_PRIVATE);
		}

		public static boolean getBooleanProperty(String file, Context context, String key, boolean def) {
			return get(file, context).getBoolean(key, def);
		}

		public static void setBooleanProperty(String file, Context context, String key, boolean value) {
			get(file, context).edit().putBoolean(key, value).commit();
		}

		public static long getLongProperty(String file, Context context, String key) {
			return getLongProperty(file, context, key, 0);
		}

		public static long getLongProperty(String file, Context context, String key, long def) {
			return get(file, context).getLong(key, def);
		}

		public static void setLongProperty(String file, Context context, String key, long value) {
			get(file, context).edit().putLong(key, value).commit();
		}

		public static String getStringProperty(String file, Context context, String key) {
			return get(file, context).getString(key, null);
		}

		/**
		 * The callback writes through the editor; after the commit it may read the stored values.
		 */
		public static void setProperties(String file, Context context, PreferencesCallback callback) {
			SharedPreferences pref = get(file, context);
			SharedPreferences.Editor editor = pref.edit();
			callback.save(editor);
			editor.commit();
			callback.load(pref);
		}
	}

	public static class TextUtils {

		/**
		 * Removes each pair of tokens and sets the spans on the text between them: on every pair, or
		 * on the first pair only when all is false. "[]bold[] text" with "[]" gives "bold text".
		 */
		public static CharSequence setSpanBetweenTokens(CharSequence text, String token, boolean all,
				CharacterStyle... spans) {
			SpannableStringBuilder builder = new SpannableStringBuilder(text);
			int tokenLength = token.length();
			int start = builder.toString().indexOf(token);
			boolean first = true;
			while (start >= 0) {
				int end = builder.toString().indexOf(token, start + tokenLength);
				if (end < 0)
					break;
				builder.delete(end, end + tokenLength);
				builder.delete(start, start + tokenLength);
				end -= tokenLength;
				for (CharacterStyle span : spans) {
					// a span object can be set only once, so later pairs get a copy of it
					builder.setSpan(first ? span : CharacterStyle.wrap(span), start, end,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				first = false;
				if (!all)
					break;
				start = builder.toString().indexOf(token, end);
			}
			return builder;
		}

		public static void formatParamsBold(TextView view, String token) {
			view.setText(setSpanBetweenTokens(view.getText(), token, true, new StyleSpan(Typeface.BOLD)));
		}

		/**
		 * Upper-cases the first letter only, e.g. "milk 2%" gives "Milk 2%".
		 */
		public static String capitalize(String text) {
			if (android.text.TextUtils.isEmpty(text))
				return text;
			return Character.toUpperCase(text.charAt(0)) + text.substring(1);
		}

		public static void addInputFilter(TextView view, InputFilter filter) {
			InputFilter[] filters = view.getFilters();
			InputFilter[] newFilters = new InputFilter[filters.length + 1];
			System.arraycopy(filters, 0, newFilters, 0, filters.length);
			newFilters[filters.length] = filter;
			view.setFilters(newFilters);
		}

		/**
		 * Shows the currency sign in currencyView and puts that view on the side of the amount the
		 * sign is written on (both views in one parent, such as a horizontal LinearLayout).
		 */
		public static void formatCurrencyInEditText(Context context, TextView currencyView, EditText amount) {
			currencyView.setText(Settings.getCurrencySign(context));
			if (currencyView.getParent() == amount.getParent() && amount.getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) amount.getParent();
				parent.removeView(currencyView);
				int index = parent.indexOfChild(amount);
				parent.addView(currencyView, isLeftWrittenCurrency(context) ? index : index + 1);
			}
		}

		public static boolean isLeftWrittenCurrency(Context context) {
			return isLeftWrittenCurrency(context, Settings.getCurrencySign(context));
		}

		/**
		 * Dollar, euro, pound and yuan signs go before the amount; rouble and hryvnia after it.
		 */
		public static boolean isLeftWrittenCurrency(Context context, String currencySign) {
			Currencies[] left = {Currencies.USD, Currencies.EUR, Currencies.GBP, Currencies.CNY};
			for (Currencies currency : left) {
				if (Settings.getCurrencySign(context, currency).equals(currencySign))
					return true;
			}
			return false;
		}
	}

	public static class DatabaseUtils {

		/**
		 * Index of the column at a readable row: a cursor not moved yet is moved to its first row.
		 * -1 for an empty cursor or a missing column.
		 */
		private static int getIndex(Cursor cursor, String column) {
			int index = cursor.getColumnIndex(column);
			if (index < 0 || (cursor.isBeforeFirst() && !cursor.moveToFirst()))
				return -1;
			return index;
		}

		public static String getString(Cursor cursor, String column) {
			int index = getIndex(cursor, column);
			return index < 0 ? null : cursor.getString(index);
		}

		public static int getInt(Cursor cursor, String column) {
			int index = getIndex(cursor, column);
			return index < 0 ? 0 : cursor.getInt(index);
		}

		public static long getLong(Cursor cursor, String column) {
			int index = getIndex(cursor, column);
			return index < 0 ? 0 : cursor.getLong(index);
		}

		public static double getDouble(Cursor cursor, String column) {
			int index = getIndex(cursor, column);
			return index < 0 ? 0 : cursor.getDouble(index);
		}

		public static float getFloat(Cursor cursor, String column) {
			int index = getIndex(cursor, column);
			return index < 0 ? 0 : cursor.getFloat(index);
		}

		/**
		 * Row number of the first row whose column equals value, or -1.
		 */
		public static int getPosition(Cursor cursor, String column, String value) {
			int index = cursor.getColumnIndex(column);
			for (int i = 0; index >= 0 && cursor.moveToPosition(i); i++) {
				if (android.text.TextUtils.equals(cursor.getString(index), value))
					return i;
			}
			return -1;
		}

		public static boolean hasColumn(Cursor cursor, String column) {
			return cursor.getColumnIndex(column) >= 0;
		}

		/**
		 * Columns are given as name, type pairs.
		 */
		public static void createTable(SQLiteDatabase db, String table, String... columns) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
			for (int i = 0; i + 1 < columns.length; i += 2) {
				if (i > 0)
					sql.append(", ");
				sql.append(columns[i]).append(" ").append(columns[i + 1]);
			}
			sql.append(")");
			db.execSQL(sql.toString());
		}

		/**
		 * E.g. "list LEFT OUTER JOIN item ON list._id = item.list_id".
		 */
		public static String join(String type, String table1, String table2, String column1, String column2) {
			return table1 + " " + type + " JOIN " + table2 + " ON " + column1 + " = " + column2;
		}

		public static void createView(SQLiteDatabase db, String view, String from, String groupBy,
				String... columns) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE VIEW IF NOT EXISTS ").append(view).append(" AS SELECT ");
			for (int i = 0; i < columns.length; i++) {
				if (i > 0)
					sql.append(", ");
				sql.append(columns[i]);
			}
			sql.append(" FROM ").append(from);
			if (groupBy != null)
				sql.append(" GROUP BY ").append(groupBy);
			db.execSQL(sql.toString());
		}

		public static void dropTable(SQLiteDatabase db, String table) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}

		public static void dropView(SQLiteDatabase db, String view) {
			db.execSQL("DROP VIEW IF EXISTS " + view);
		}

		public static void dropTrigger(SQLiteDatabase db, String trigger) {
			db.execSQL("DROP TRIGGER IF EXISTS " + trigger);
		}

		public static void addTableColumns(SQLiteDatabase db, String table, String column, String type) {
			db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
		}

		/**
		 * As SQLiteDatabase.insertWithOnConflict, but a row ignored under CONFLICT_IGNORE gives the id
		 * of the stored row with the same values instead of -1.
		 */
		public static long insertWithOnConflict(SQLiteDatabase db, String table, String nullColumnHack,
				ContentValues values, int conflictAlgorithm) {
			long rowId = db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
			if (rowId == -1 && conflictAlgorithm == SQLiteDatabase.CONFLICT_IGNORE && values.size() > 0) {
				StringBuilder where = new StringBuilder();
				ArrayList<String> args = new ArrayList<String>();
				for (Map.Entry<String, Object> value : values.valueSet()) {
					if (where.length() > 0)
						where.append(" AND ");
					if (value.getValue() == null) {
						where.append(value.getKey()).append(" IS NULL");
					} else {
						where.append(value.getKey()).append(" = ?");
						args.add(value.getValue().toString());
					}
				}
				Cursor cursor = db.query(table, new String[]{"rowid"}, where.toString(),
						args.toArray(new String[args.size()]), null, null, null, "1");
				if (cursor.moveToFirst())
					rowId = cursor.getLong(0);
				cursor.close();
			}
			return rowId;
		}

		public static int updateWithOnConflict(SQLiteDatabase db, String table, ContentValues values,
				String where, String[] whereArgs, int conflictAlgorithm) {
			return db.updateWithOnConflict(table, values, where, whereArgs, conflictAlgorithm);
		}
	}
}
