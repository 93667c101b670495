/*
 * Lets the user post a text with the website link to the social network named in the launching
 * intent, and unlocks the wood skin once the post succeeds. The send button picks a connector by
 * that name, clears its authentication state and authenticates. Only after authentication succeeds
 * does it post the trimmed text with the link. On success the skin unlock is stored on the UI
 * thread, RESULT_OK is set and the screen closes; errors in either step are only printed and the
 * screen stays open.
 */
package com.belvaren.shoppinglist.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.social.FacebookConnector;
import com.belvaren.social.SocialConnector;
import com.belvaren.social.TwitterConnector;
import com.belvaren.social.VkontakteConnector;
import com.belvaren.social.utils.AuthWatcher;

public class PostToGetWoodActivity extends LocalizedActivity {

    /**
     * A Twitter post holds at most this many characters, link included.
     */
    private static final int TWITTER_POST_LENGTH = 140;
    public static final String FACEBOOK_NAME = "Facebook";
    public static final String TWITTER_NAME = "Twitter";
    public static final String VK_NAME = "VKontakte";
    public static final String SOCIAL_WEB_NAME = "social_web_name";

    private EditText post;
    /**
     * The website link is sent with every post.
     */
    private String urlToPost;
    private String socialWebName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_inactivated_wood_wallpost);

        urlToPost = getString(R.string.website_url);

        Intent thisIntent = getIntent();
        socialWebName = thisIntent.getStringExtra(SOCIAL_WEB_NAME);
        this.post = (EditText) findViewById(R.id.post_text);

        if (TWITTER_NAME.equals(socialWebName)) {
           // Leaves room for the link and one more character: with a 20-character link the text is
           // limited to 140 - 20 - 1 = 119 characters.
           post.setFilters(new InputFilter[]{new InputFilter.LengthFilter(TWITTER_POST_LENGTH - urlToPost.length() - 1)});
        }
        this.post.setText(getString(R.string.post_to_get_wood_text));

        ((TextView) findViewById(R.id.social_web_title)).setText(socialWebName);

        findViewById(R.id.send_post_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPostClicked();
            }
        });
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // The progress dialog is for authentication; other ids go to the default handling.
        if (id == R.id.dlg_auth_progress) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getText(R.string.hint_recovery_sending));
            progressDialog.setIndeterminate(true);
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private void sendPostClicked() {
        final SocialConnector socialConnector = getNeededConnector();
        // A missing or unknown network name gives no connector, so the button does nothing.
        if (socialConnector != null) {
            // Clearing state first makes every press go through authentication again.
            socialConnector.clearAuthenticationState();
            socialConnector.setProgressDialogMessage(getText(R.string.hint_recovery_sending));
            socialConnector.authenticate(new AuthWatcher() {
                @Override
                public void onFinished(Object param) {
                    postToWall(socialConnector);
                }

                @Override
                public void onError(Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }

    private SocialConnector getNeededConnector() {
        if (FACEBOOK_NAME.equals(socialWebName)) {
            return new FacebookConnector(this, "YOUR_SOCIAL_APP_KEY");
        }
        if (TWITTER_NAME.equals(socialWebName)) {
            return new TwitterConnector(this, "YOUR_SOCIAL_APP_KEY");
        }
        if (VK_NAME.equals(socialWebName)) {
            return new VkontakteConnector(this, "YOUR_SOCIAL_APP_KEY");
        }
        return null;
    }

    private void enableWoodSkin() {
        // The settings change runs on the UI thread, whatever thread the post callback arrives on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Marks the wood skin as unlocked and selects it by writing "theme_wood" under the
                // background preference key; commit writes synchronously.
                Settings.setWoodSkinEnabled(getApplicationContext());
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor skinEditor = settings.edit();
                skinEditor.putString(getString(R.string.pref_bg), "theme_wood");
                skinEditor.commit();
            }
        });
    }

    private void postToWall(final SocialConnector socialConnector) {
        // The post text is trimmed of surrounding whitespace, and the link is passed separately.
        socialConnector.post(post.getText().toString().trim(), urlToPost, new AuthWatcher() {
            @Override
            public void onFinished(Object param) {
                System.out.println("posted on wall");
                // The skin is enabled before the result is set and the screen finishes.
                enableWoodSkin();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
