/*
 * Builds the preference screen from XML after applying the language stored in Settings. It then
 * fills in what the XML does not hold: the skin list merged with optional plugin arrays, currency
 * values taken from the Currencies enum, and saved values for language, currency, sorting and font
 * size when no entry matches. setListPreferenceHint shows each list's chosen entry as its summary
 * and intercepts the wood skin, sending the user to ShareToGetSkinActivity. The sync checkbox is
 * enabled only for an authenticated user and consults FeatureBillingLogic before each change. A
 * page-open event goes to the statistics sender at the end.
 */
package com.belvaren.shoppinglist.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.belvaren.android.shoplist.Kernel;
import com.belvaren.android.shoplist.settings.Currencies;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.LocaleUtils;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.billing.BillingProductInfo;
import com.belvaren.shoppinglist.billing.FeatureBillingLogic;
import com.belvaren.shoppinglist.lib.R;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Request code for ShareToGetSkinActivity. onActivityResult matches it to close settings after
     * a successful post.
     */
    private static final int WOOD_SKIN = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The configuration is updated before addPreferencesFromResource, so the resources read
        // afterwards resolve in the chosen language.
        Configuration config = LocaleUtils.prepareLocale(getResources().getConfiguration(),
                Settings.getLanguage(this));

        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        addPreferencesFromResource(R.xml.preferences);

        ListPreference prefBG = (ListPreference) findPreference(getString(R.string.pref_bg));
        CharSequence[] entries = getResources().getStringArray(R.array.skin_bg);
        CharSequence[] values = getResources().getStringArray(R.array.skin_bg_values);
        // getIdentifier returns 0 when the package has no skin_bg_plugin array, so the merge runs
        // only when one exists.
        final int pluginSkinsNames = getResources().getIdentifier("skin_bg_plugin", "array",
                getPackageName());
        if (pluginSkinsNames > 0) {
            CharSequence[] pluginSkins = getResources().getStringArray(pluginSkinsNames);
            // Precondition: the plugin values array exists whenever the names array does, and is
            // at least as long. E.g. 3 base skins and 2 plugin skins give 5 items, with the plugin
            // ones at indexes 3 and 4.
            CharSequence[] pluginValues = getResources().getStringArray(getResources()
                    .getIdentifier("skin_bg_values_plugin", "array", getPackageName()));
            CharSequence[] items = new CharSequence[entries.length + pluginSkins.length];
            CharSequence[] itemValues = new CharSequence[entries.length + pluginSkins.length];
            // The base values array must be at least as long as the entries array, since both are
            // indexed by the same i.
            for (int i = 0; i < entries.length; i++) {
                items[i] = entries[i];
                itemValues[i] = values[i];
            }
            for (int i = 0; i < pluginSkins.length; i++) {
                items[entries.length + i] = pluginSkins[i];
                itemValues[entries.length + i] = pluginValues[i];
            }
            entries = items;
            values = itemValues;
        }
        prefBG.setEntries(entries);
        prefBG.setEntryValues(values);
        setListPreferenceHint(prefBG);

        ListPreference prefLang = (ListPreference) findPreference(getString(R.string.pref_lang));
        if (prefLang != null) {
            // getEntry is null when the stored value matches no entry. In that case the language
            // from Settings is written as the value.
            if (prefLang.getEntry() == null) {
                prefLang.setValue(Settings.getLanguage(this));
            }
        }
        setListPreferenceHint(prefLang);

        ListPreference prefCurrency = (ListPreference) findPreference(getString(R.string.pref_currency));
        if (prefCurrency != null) {
            // Entries come from a resource array and values from enum names, paired by position.
            // The array must list currencies in the enum's declaration order and have no fewer
            // items than the enum has constants.
            String[] items = getResources().getStringArray(R.array.currencies);
            String[] itemValues = new String[items.length];
            Currencies[] currencies = Currencies.values();
            for (int i = 0; i < currencies.length; i++) {
                itemValues[i] = currencies[i].name();
            }
            prefCurrency.setEntries(items);
            prefCurrency.setEntryValues(itemValues);
            if (prefCurrency.getEntry() == null) {
                prefCurrency.setValue(Settings.getCurrency(this).name());
            }
        }
        setListPreferenceHint(prefCurrency);

        // enableSyncPref sets the checked state from authentication. The next line then overrides
        // it with the account's stored sync flag.
        enableSyncPref();
        final CheckBoxPreference prefSync = (CheckBoxPreference) findPreference(getString(R.string.pref_sync_is_on));
        prefSync.setChecked(AccountManager.isAccountSyncEnabled(this));

        prefSync.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Status 1 shows the selling dialog with no day count and rejects the change,
                // leaving the box as it was. Status 2 accepts the change and shows the day-count
                // warning only when the box is being turned on. Any other status just accepts it.
                // Accepted changes go through checkSync.
                FeatureBillingLogic logic = (FeatureBillingLogic) FeatureBillingLogic.createBillingLogic(SettingsActivity.this);
                BillingProductInfo product = logic.getBillingInfo();
                int status = logic.getFeatureStatus(product.getSyncMetainfo());
                if (status == 1) {
                    showSellingDialog(0, product.getSyncMetainfo());
                    return false;
                } else if (status == 2) {
                    if ((Boolean) o)
                        showSellingDialog(logic.getDaysToLock(), product.getSyncMetainfo());
                    checkSync((Boolean) o);
                    return true;
                } else {
                    checkSync((Boolean) o);
                    return true;
                }
            }
        });

        ListPreference prefListItemsSort = (ListPreference) findPreference(getString(R.string.pref_list_items_sorting));
        if (prefListItemsSort != null) {
            if (prefListItemsSort.getEntry() == null) {
                prefListItemsSort.setValue(Settings.getListItemsSort(this));
            }

        }
        setListPreferenceHint(prefListItemsSort);

        ListPreference prefItemFont = (ListPreference) findPreference(getString(R.string.pref_item_font));
        if (prefItemFont != null) {
            if (prefItemFont.getEntry() == null) {
                // Concatenating with "" turns the returned size into the string form that
                // ListPreference values use, e.g. 18 becomes "18".
                prefItemFont.setValue(Settings.getPrimaryFontSize(this) + "");
            }

        }
        setListPreferenceHint(prefItemFont);

        Kernel.getInstance().getStatisticsSender().openPage("settings");
    }

    /**
     * The checkbox may change without an account, but the stored flag and the sync service change
     * only for an authenticated user.
     */
    private void checkSync(boolean on) {
        if (AccountManager.isUserAuthenticated(this)) {
            setSyncEnabled(on);
        }
    }

    private void showSellingDialog(int days, final String metainfo) {
        String message;
        if (days > 0) {
            // The day count is formatted as given, e.g. 5 shows 5, without the one-day subtraction
            // that SellingDialog applies.
            message = getString(R.string.warning_dialog_text, days);
        } else {
            message = getString(R.string.selling_dialog_text);
        }
        // The negative button has no listener, so it only closes the dialog. Only the positive
        // button opens the store.
        new AlertDialog.Builder(this)
                .setTitle(R.string.selling_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.selling_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent i = new Intent(SettingsActivity.this, FeatureStoreActivity.class);
                        i.putExtra("feature", metainfo);
                        startActivity(i);
                    }
                })
                .setNegativeButton(R.string.selling_dialog_no, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful post closes settings as well. Any other result leaves the screen open, and
        // the wood value is still unsaved because its change was refused earlier.
        if (requestCode == WOOD_SKIN && resultCode == ShareToGetSkinActivity.POSTED) {
            finish();
        }
    }

    private void setSyncEnabled(boolean syncOn) {
        // The flag is stored first, then the sync service is started or stopped to match it.
        AccountManager.setSyncEnabled(this, syncOn);
        AccountManager.controlSyncService(this, syncOn);
    }

    /**
     * Disables the sync checkbox for users without an account and sets its checked state to
     * whether an account exists.
     */
    private void enableSyncPref() {
        boolean isAccountCreated = AccountManager.isUserAuthenticated(this);
        Preference prefSync = findPreference(getString(R.string.pref_sync_is_on));
        prefSync.setEnabled(isAccountCreated);
        ((CheckBoxPreference) findPreference(getString(R.string.pref_sync_is_on))).setChecked(isAccountCreated);
    }

    private void setListPreferenceHint(final ListPreference pref) {
        // Missing preferences are skipped, so callers can pass the result of findPreference
        // directly. The listener set here replaces any earlier change listener on the same
        // preference.
        if (pref != null) {
            pref.setSummary(pref.getEntry());
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Only the skin list checks for the wood theme. When that skin is not yet
                    // enabled, the change is refused and ShareToGetSkinActivity opens with
                    // WOOD_SKIN as the request code.
                    if (preference == ((ListPreference) findPreference(getString(R.string.pref_bg)))) {
                        if ("theme_wood".equals(newValue.toString())) {
                            if (!Settings.isWoodSkinEnabled(getApplicationContext())) {

                                startActivityForResult(new Intent(SettingsActivity.this,
                                        ShareToGetSkinActivity.class), WOOD_SKIN);
                                return false;
                            }
                        }
                    }
                    CharSequence[] entryValues = ((ListPreference) preference).getEntryValues();
                    CharSequence[] entries = ((ListPreference) preference).getEntries();
                    // The summary becomes the entry at the position of the matching value, e.g. a
                    // value at index 2 shows entries[2]. With no match the old summary stays, and
                    // returning true still saves the value.
                    for (int i = 0; i < entryValues.length; i++) {
                        if (entryValues[i].equals(newValue.toString())) {
                            pref.setSummary(entries[i]);
                        }
                    }
                    return true;
                }
            });
        }
    }
}
