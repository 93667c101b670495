/*
 * Base for the app's screens: it applies the saved locale and a validated skin theme when a screen
 * is created, and restarts the screen on resume if the saved skin has changed since.
 */
package com.belvaren.shoppinglist.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.LocaleUtils;
import com.belvaren.shoppinglist.lib.R;

public class LocalizedActivity extends FragmentActivity {
    private String skin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LocaleUtils.checkLocale(this, prefs, false);

        String savedTheme = Settings.getSkin(this, prefs);
        // An unknown saved skin is replaced by the default and written back, so the comparison in
        // onResume uses the corrected value.
        skin = checkTheme(savedTheme);
        if (!skin.equals(savedTheme))
            Settings.setSkin(this, prefs, skin);
        // Skin values are style names. The theme is set after super.onCreate, so it is in place
        // when subclasses call setContentView after their own super.onCreate.
        setTheme(getResources().getIdentifier(skin, "style", getPackageName()));
    }

    /**
     * Returns the theme if it appears in the main skin array or in the optional plugin array, and
     * otherwise the default skin name.
     */
    private String checkTheme(String theme) {
        CharSequence[] mainSkinValues = getResources().getStringArray(R.array.skin_bg_values);
        for (CharSequence s : mainSkinValues)
            if (theme.equals(s))
                return theme;
        // getIdentifier returns 0 when the package has no plugin array, so that search is skipped.
        int pluginArrayIdRes = getResources().getIdentifier("skin_bg_values_plugin", "array", getPackageName());
        if (pluginArrayIdRes != 0) {
            CharSequence[] pluginSkinValues = getResources().getStringArray(pluginArrayIdRes);
            for (CharSequence s : pluginSkinValues)
                if (theme.equals(s))
                    return theme;
        }

        return getString(R.string.pref_bg_default);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LocaleUtils.checkLocale(this, prefs, true);
        String currSkin = Settings.getSkin(this, prefs);
        // A skin changed by another screen while this one was in the background triggers a restart
        // so the new theme is applied.
        if (!currSkin.equals(skin))
            LocaleUtils.restartActivity(this);
    }
}
