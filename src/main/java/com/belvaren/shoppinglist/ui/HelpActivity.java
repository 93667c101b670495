/*
 * Builds the help screen by loading a bundled font and decorating the texts of several TextViews
 * with bold, image, font and colour spans marked by token characters. Opening it records that the
 * first start has happened.
 */
package com.belvaren.shoppinglist.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.lib.R;

public class HelpActivity extends LocalizedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // If the asset font cannot be loaded, the default normal typeface is used, so every later
        // span still gets a typeface.
        Typeface tf;
        try {
            tf = Typeface.createFromAsset(getAssets(), "segoescb.ttf");
        } catch (Exception e) {
            e.printStackTrace();
            tf = Typeface.defaultFromStyle(Typeface.NORMAL);
        }

        TextView userstitle = (TextView) findViewById(R.id.users_title);
        userstitle.setTypeface(tf);
        TextView help_edit = (TextView) findViewById(R.id.help_edit);
        CharSequence spanText = help_edit.getText();
        // Each call passes the current text with a token and the spans to apply, and its result
        // feeds the next call, so the token calls are chained in order.
        CharSequence cs = Utils.TextUtils.setSpanBetweenTokens(spanText, "*", true, new StyleSpan(Typeface.BOLD));
        help_edit.setText(cs);

        TextView help_swipe = (TextView) findViewById(R.id.help_swipe);
        spanText = help_swipe.getText();
        cs = Utils.TextUtils.setSpanBetweenTokens(spanText, "*", true,
                new StyleSpan(Typeface.BOLD));
        help_swipe.setText(cs);

        TextView help_switch = (TextView) findViewById(R.id.help_switch);
        spanText = help_switch.getText();
        cs = Utils.TextUtils.setSpanBetweenTokens(spanText, "*", true,
                new StyleSpan(Typeface.BOLD));
        help_switch.setText(cs);

        // The image token "#" is applied before the "*" font-and-colour token on the same text.
        TextView vov1 = (TextView) findViewById(R.id.help_text_vov);
        spanText = vov1.getText();
        cs = Utils.TextUtils.setSpanBetweenTokens(spanText, "#", true,
                new ImageSpan(this, R.drawable.hl_vovochka, ImageSpan.ALIGN_BASELINE));
        cs = Utils.TextUtils.setSpanBetweenTokens(cs, "*", true, new CustomTypefaceSpan("", tf)
                , new ForegroundColorSpan(0xff2C86D3));

        vov1.setText(cs);

        TextView sve2 = (TextView) findViewById(R.id.help_text_sve);
        String link = getString(R.string.website);

        // The website string is formatted into the HTML template first, then parsed with
        // Html.fromHtml; the token spans are added afterwards to the parsed text read back from
        // the view.
        String htmlTemplate = getString(R.string.help_text_sve2);
        sve2.setText(Html.fromHtml(String.format(htmlTemplate, link)));
        spanText = sve2.getText();
        cs = Utils.TextUtils.setSpanBetweenTokens(spanText, "#", true,
                new ImageSpan(this, R.drawable.hl_svetik, ImageSpan.ALIGN_BASELINE));
        cs = Utils.TextUtils.setSpanBetweenTokens(cs, "V", true,
                new ImageSpan(this, R.drawable.hl_vovochka, ImageSpan.ALIGN_BASELINE)
        );
        cs = Utils.TextUtils.setSpanBetweenTokens(cs, "*", true, new CustomTypefaceSpan("", tf)
                , new ForegroundColorSpan(0xffE1597F));
        cs = Utils.TextUtils.setSpanBetweenTokens(cs, "$", true, new CustomTypefaceSpan("", tf)
                , new ForegroundColorSpan(0xff2C86D3));

        sve2.setText(cs);

        TextView vov2 = (TextView) findViewById(R.id.hl_text_vov2);
        spanText = vov2.getText();
        cs = Utils.TextUtils.setSpanBetweenTokens(spanText, "#", true,
                new ImageSpan(this, R.drawable.hl_vovochka, ImageSpan.ALIGN_BASELINE));

        cs = Utils.TextUtils.setSpanBetweenTokens(cs, "*", true, new CustomTypefaceSpan("", tf)
                , new ForegroundColorSpan(0xff2C86D3));
        vov2.setText(cs);
        // Marks the first start as done only after all help texts have been set up.
        Settings.setFirstStart(this);

    }
}
