package com.belvaren.android.shoplist;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.db.DBAccessor;

import java.util.ArrayList;

public class SMSParser {

	/**
	 * @param context
	 * @param header header token in sms
	 * @param body sms text
	 * @param lang language used to look up the category
	 * @return array of parse results
	 */
	public static PurchaseListItem[] parseSms(Context context, String header, String body, String lang) {
		// A null body gives null, not an empty array. The same happens when no line yields a name.
		if (body == null) {
			return null;
		}
		ArrayList<PurchaseListItem> list = new ArrayList<PurchaseListItem>();
		// checking header
		if (header != null) {
			int indexHeader = body.indexOf(header);
			if (indexHeader >= 0) {
				body = body.substring(indexHeader + header.length());
			}
		}
		String[] rawList = null;
		// A period here only picks multi-line mode. The split pattern cuts on commas, semicolons
		// and newlines, so "milk 1.5 l" stays one line.
		if (body.contains(",") || body.contains("\n") || body.contains(";") || body.contains(".")) {
			// multiline
			rawList = body.split("[,\\;\\n]+");
		} else {
			// single line
			rawList = body.split("\\s+");
		}
		if (rawList.length == 0) {
			return null;
		}
		String categoryName = "";
		// The context must be an Activity. Only the first category row is used, and every item
		// gets that category, or "" if the cursor is empty.
		Cursor c = DBAccessor.getCategoryCursor((Activity)context, lang);
		if (c.moveToFirst()) {
			categoryName = Utils.DatabaseUtils.getString(c, "category");
		}
		c.close();
		for (int i = 0; i < rawList.length; i++) {
			PurchaseListItem item = parseLine(context, rawList[i]);
			if (TextUtils.isEmpty(item.getName())) {
				continue;
			}
			String name = item.getName().trim();
			// A trailing colon is dropped, so "Milk:" becomes "Milk".
			if (name.endsWith(":")) {
				name = name.substring(0, name.length() - 1);
				item.setName(name);
			}
			item.setCategory(categoryName);
			list.add(item);
		}

		return list.isEmpty() ? null : list.toArray(new PurchaseListItem[list.size()]);
	}

	private static PurchaseListItem parseLine(Context context, String srcLine) {
		PurchaseListItem listItem = new PurchaseListItem();
		if (TextUtils.isEmpty(srcLine)) {
			return listItem;
		}

		srcLine = srcLine.trim();
		String[] words = srcLine.split("\\s+");
		// A single word is taken as the name, with no amount.
		if (words.length == 1) {
			listItem.setName(words[0]);
		} else {

			// A multi-word line that matches a catalogue entry is kept whole, so digits in such
			// names are not read as quantities.
			if (DBAccessor.isInCatalogue(context, srcLine)) {
				listItem.setName(srcLine);
			} else {
				int braceIdx = srcLine.indexOf('(');
				if (braceIdx >= 0) {
					listItem = parseBraces(srcLine, braceIdx);
				} else {
					listItem = parseWithoutBraces(srcLine);
				}
			}
		}
		return listItem;
	}

	private static PurchaseListItem parseWithoutBraces(String srcLine) {
		PurchaseListItem listItem = new PurchaseListItem();
		String[] words = srcLine.split("\\s+");
		int digitIdx = -1;
		for (int i = 0; i < words.length; i++) {
			// The first word that starts with a digit marks the quantity. The words before it form
			// the name.
			if (words[i].length() > 0 && words[i].charAt(0) >= '0' && words[i].charAt(0) <= '9') {
				digitIdx = i;
				break;
			}
		}
		// With no quantity, the first word is the name and the rest is the comment: "bread white
		// fresh" gives name "bread" and comment "white fresh".
		if (digitIdx == -1) {
			listItem.setName(words[0]);
			StringBuilder comments = new StringBuilder();
			for (int i = 1; i < words.length; i++) {
				if (i > 1) {
					comments.append(" ");
				}
				comments.append(words[i]);
			}
			listItem.setComment(comments.toString());
		} else {
			String name = "";
			for (int i = 0; i < digitIdx; i++) {
				if (i > 0) {
					name += " ";
				}
				name += words[i];
			}
			listItem.setName(name);

			boolean canBeConverted = false;
			try {
				Double.parseDouble(words[digitIdx]);
				canBeConverted = true;
			} catch (Exception e) {
			}

			// A numeric quantity followed by a word takes that word as the measure: "milk 2 l
			// cold" gives amount "2", measure "l", comment "cold".
			if ((digitIdx + 1 < words.length) && canBeConverted) {
				listItem.setAmount(words[digitIdx]);
				listItem.setMeasure(words[digitIdx + 1]);
				digitIdx++;
			} else {
				// Splits at digit/non-digit boundaries, so "2kg" becomes ["2", "kg"].
				String[] digits = words[digitIdx].split("(?=(?!^)\\d)(?<!\\d)|(?!\\d)(?<=\\d)");
				if (digits.length == 2) {
					listItem.setAmount(digits[0]);
					listItem.setMeasure(digits[1]);
				} else if (canBeConverted) {
					listItem.setAmount(words[digitIdx]);
				}
			}
			// Moves past the quantity, and past the measure if it was used, so the remaining words
			// form the comment.
			digitIdx++;
			String comment = "";
			for (int i = digitIdx; i < words.length; i++) {
				if (i > digitIdx) {
					comment += " ";
				}
				comment += words[i];
			}
			listItem.setComment(comment);
		}
		return listItem;
	}

	private static PurchaseListItem parseBraces(String srcLine, int braceIdx) {
		PurchaseListItem listItem = new PurchaseListItem();
		// The comment is the text between '(' and the last ')'. With no ')' after the '(', no
		// comment is set.
		String comment = srcLine.substring(braceIdx + 1);
		int lastIdx = comment.lastIndexOf(')');
		if (lastIdx > 0) {
			listItem.setComment(comment.substring(0, lastIdx));
		}
		String nameAndQuantity = srcLine.substring(0, braceIdx).trim();
		String[] words = nameAndQuantity.split("\\s+");
		if (words.length > 1) {
			boolean lastConverted = false;
			try {
				Double.parseDouble(words[words.length - 1]);
				lastConverted = true;
			} catch (Exception e) {
			}
			boolean prevConverted = false;
			try {
				Double.parseDouble(words[words.length - 2]);
				prevConverted = true;
			} catch (Exception e) {
			}
			// "flour 1.5 kg" gives amount "1.5", measure "kg", name "flour".
			if (!TextUtils.isDigitsOnly(words[words.length - 1]) && prevConverted) {
				listItem.setAmount(words[words.length - 2]);
				listItem.setMeasure(words[words.length - 1]);
				StringBuilder name = new StringBuilder();
				for (int i = 0; i < words.length - 2; i++) {
					name.append(words[i]).append(" ");
				}
				listItem.setName(name.toString().trim());
			} else {
				// Otherwise the last word may hold the amount and measure together. "sugar 2kg"
				// gives name "sugar " (trailing space kept), amount "2", measure "kg".
				String measureSource = words[words.length - 1];
				int idx = nameAndQuantity.lastIndexOf(measureSource);
				listItem.setName(nameAndQuantity.substring(0, idx));

				String[] measures = measureSource.split("(?=(?!^)(\\d|\\.))(?<!(\\d|\\.))|(?!(\\d|\\.))(?<=(\\d|\\.))");
				if (measures.length == 2) {
					listItem.setAmount(measures[0]);
					listItem.setMeasure(measures[1]);
				} else if (measures.length == 1) {
					// A last word with no digits, as in "green tea", keeps the whole text as the
					// name.
					if (lastConverted) {
						listItem.setAmount(measures[0]);
					} else {
						listItem.setName(nameAndQuantity);
					}
				} else if (measures.length == 3 && ".".equals(measures[2])) {
					listItem.setAmount(measures[0]);
					listItem.setMeasure(measures[1] + measures[2]);
				} else {
					if (lastConverted) {
						listItem.setAmount(measureSource);
					}
				}
			}
		} else if (words.length == 1) {
			listItem.setName(words[0]);
		}
		return listItem;
	}
}
