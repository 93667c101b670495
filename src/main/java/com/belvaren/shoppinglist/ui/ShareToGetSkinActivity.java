/*
 * Shows the locked wood-skin screen with three share buttons. Each button opens
 * PostToGetWoodActivity with request code 1 and a social_web_name extra of Facebook, Twitter or
 * VKontakte. When that activity returns RESULT_OK, this screen sets POSTED as its own result and
 * finishes, and SettingsActivity then closes too. The explanatory text gets a font from assets and
 * bold styling around tokens.
 */
package com.belvaren.shoppinglist.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.lib.R;

public class ShareToGetSkinActivity extends LocalizedActivity {

    /**
     * Result code reported to the caller after a successful post. SettingsActivity compares
     * resultCode against it.
     */
    public static final int POSTED = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inactivated_wood);
        findViewById(R.id.facebook_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookBtnClicked();
            }
        });
        findViewById(R.id.twitter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twitterBtnClicked();
            }
        });
        findViewById(R.id.vk_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vkBtnClicked();
            }
        });
        TextView text = (TextView) findViewById(R.id.inactivated_wood_text);
        text.setTypeface(Typeface.createFromAsset(getAssets(), "segoescb.ttf"));
        setBold(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancelled post, keeps this screen open so another network
        // can be tried.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(POSTED);
            finish();
        }
    }

    private void setBold(TextView text) {

        // The helper rebuilds the text around the "[]" token with a bold StyleSpan, and its result
        // replaces the view's text.
        CharSequence styledText = Utils.TextUtils.setSpanBetweenTokens(text.getText(),
                "[]", true, new StyleSpan(Typeface.BOLD));
        text.setText(styledText);
    }

    private void facebookBtnClicked() {
        Intent post = new Intent(this, PostToGetWoodActivity.class);
        post.putExtra("social_web_name", "Facebook");
        // Request code 1 is the one onActivityResult checks, and all three buttons share it.
        startActivityForResult(post, 1);
    }

    private void twitterBtnClicked() {
        Intent post = new Intent(this, PostToGetWoodActivity.class);
        post.putExtra("social_web_name", "Twitter");
        startActivityForResult(post, 1);
    }

    private void vkBtnClicked() {
        Intent post = new Intent(this, PostToGetWoodActivity.class);
        post.putExtra("social_web_name", "VKontakte");
        startActivityForResult(post, 1);
    }

}
