package com.belvaren.shoppinglist.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Strips leading spaces only from text entered at the start of the field or into an empty field.
 * Elsewhere input passes unchanged.
 */
public class SpaceFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		//search for first not space symbol
		int first = -1;
		for (int i = start; i < end; i++) {
			if (source.charAt(i) != ' ') {
				first = i;
				break;
			}
		}
		
		CharSequence result = null;
		if (!(dstart > 0 && dest.length() > 0)) {
			//leading spaces are stripped only at the beginning of the field
			
			if (first > 0) {
				result = source.subSequence(first, end);
			}
			else
			if (first == -1) {
				//all characters are spaces
				result = "";
			}
		}
		
		return result;
	}

}
