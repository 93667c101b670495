/*
 * TextView whose span method turns a horizontal drag distance into a character count. It moves one
 * shared strikethrough span to match, and only when the text is Spannable.
 */
package com.belvaren.shoppinglist.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class SpannableTextView extends TextView {
    
    private static final int PIXELS_PER_LETER = 20;
    private TextPaint textPaint;
    StrikethroughSpan span;

    public SpannableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SpannableTextView(Context context) {
        super(context);
    }
    
    public void span(int dx, boolean marked) {

        CharSequence chrs = getText();

        if (!(chrs instanceof Spannable))
            return;
        
        int textWidth = (int) getTextPaint().measureText(chrs.toString());
        if (dx < 0) {
            dx = -dx;
        }
        int numChars = chrs.length();
        // Average width per character, falling back to 20 px for empty or unmeasured text. For
        // example, "Milk" measured at 80 px gives 20, so a dx of -50 becomes 50 and covers 2
        // characters.
        int pixelsPerLetter = textWidth != 0 && numChars != 0 ? textWidth / numChars : PIXELS_PER_LETER;
        int numSymbols = dx / pixelsPerLetter;
        Spannable str = (Spannable) chrs;
        int length = str.length();
        if (numSymbols > length)
            numSymbols = length;

        // A marked item loses the strike on its first numSymbols characters, and once the drag
        // covers every character the span is removed. Reusing one span object moves it instead of
        // stacking copies.
        if (marked) {
            if (numSymbols < length) {
                str.setSpan(getSpan(), numSymbols, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                str.removeSpan(getSpan());
            }
        } else if (numSymbols > 0){
            str.setSpan(getSpan(), 0, numSymbols, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        invalidate();
    }
    
    public StrikethroughSpan getSpan() {
        if (span == null) {
            span = new StrikethroughSpan();
        }
        return span;
    }
    
    public TextPaint getTextPaint() {
        if (textPaint == null) {
            textPaint = getPaint();
        }
        return textPaint;
    }
}
