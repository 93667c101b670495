package com.belvaren.shoppinglist.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

/**
 * Input filter to disallow more than {@link #DEFAULT_INTEGRAL_SIZE} digits before,
 * and {@link #DEFAULT_FRACTIONAL_SIZE} digits after the separator
 *
 */
public class DecimalDigitsInputFilter implements InputFilter {
	public static final int DEFAULT_FRACTIONAL_SIZE = 2;
	public static final int DEFAULT_INTEGRAL_SIZE = 6;
	public static final int ENLARGED_INTEGRAL_SIZE = 8;
	
	private final int fractionalDigits;
	private final int integralDigits;
	
	public DecimalDigitsInputFilter(int intPartLen, int fractionalLen) {
		fractionalDigits = fractionalLen;
		integralDigits = intPartLen;
	}
	
	public DecimalDigitsInputFilter() {
		fractionalDigits = DEFAULT_FRACTIONAL_SIZE;
		integralDigits = DEFAULT_INTEGRAL_SIZE;
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		// Pasted text is checked one character at a time against a simulated field, and the
		// longest accepted prefix is kept.
		if (source.length() > 1) {
			//special case when entire string was pasted to field as one string
			SpannedString tempDest = SpannedString.valueOf(TextUtils.concat(dest.subSequence(0, dstart), dest.subSequence(dend, dest.length())));
			int tempPos = dstart;
			int i=0;
			for (i = 0; i < source.length(); i++) {
				// Each character is checked as if typed at tempPos with no selection. Only an
				// empty result stops the loop, so a substitution such as "0." is not applied here
				// and the raw character is kept.
				CharSequence result = filter(source.subSequence(i, i+1), start, end, tempDest, tempPos, tempPos);
				if ("".equals(result)) {
					break;
				}
				
				tempDest = SpannedString.valueOf(TextUtils.concat(tempDest.subSequence(0, tempPos), source.subSequence(i, i+1), tempDest.subSequence(tempPos, tempDest.length())));
				tempPos++;
			}
			
			// With the default 6/2 limits, pasting "1234567" into an empty field keeps "123456".
			return source.subSequence(0, i);
		}
		else {
			//single character
			
			//find delimiter, if any
			int delim = -1; // delimiter
			int len = dest.length();
			for(int i = 0; i < len; i++) {
				char ch = dest.charAt(i);
				
				// Both '.' and ',' count as the separator, and only the first one found is used.
				if(ch == '.' || ch == ',') {
					delim = i;
					break;
				}
			}
			
			//check decimals
			CharSequence result = null;
			// An empty source means a deletion. Deleting the separator while digits follow it is
			// refused by reinserting it.
			if (TextUtils.isEmpty(source) && dstart == delim && dest.length() > delim + 1) {
				//case when deleting '.' delimiter
				result = "" + dest.charAt(delim);
			}
			else
			if (TextUtils.isEmpty(source) && delim == 1 && dstart == 0 && dend == 1 && dest.charAt(0) == '0') {
				//case when deleting '0' before '.' delimiter
				result = "" + dest.charAt(0);
			}
			else
			if(delim > 0)
			{
				if (dend > delim) {
					// len - delim counts the separator plus the fractional digits, less those
					// replaced. For "12.34" that is 5-2=3 > 2, so a third decimal is refused.
					if (len - delim - (dend - dstart) > fractionalDigits) {
						result = "";
					}
				}
				else
				if(dend >= integralDigits || delim >= integralDigits) {
					result = "";
				}
			}
			else {
				if (dest.length() >= integralDigits && !".".equals(source) && !",".equals(source)) {
					//case when field is full and new character is not a delimiter
					result = "";
				}
				else
				if ((".".equals(source) || ",".equals(source)) && dest.length() == 0) {
					//case when adding decimal separator as first character into empty field
					result = "0.";
				}
			}
	
			
			// null accepts the source unchanged.
			return result;
		}
	}
}
