/*
 * Drives the add-item form for one shopping list. The constructor runs loadUI once to find the
 * widgets and wire their listeners. reload sets the list id and language, and flags the
 * language-bound data for loading. Typing in the name field shows or hides the other editors, and
 * the first time they are shown after a language change, the autocomplete and spinner cursors load
 * for listLang. A debounced runnable and focus loss on the name look the product up in the
 * catalogue to decide whether the category spinner shows. addItem validates the fields, saves
 * through DBAccessor, asks the parent view to recompute the price, and resets the form.
 */
package com.belvaren.shoppinglist.list;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.android.shoplist.PurchaseListItem;
import com.belvaren.android.shoplist.adapters.AdapterItemViewBinder;
import com.belvaren.android.shoplist.adapters.ItemCursorAdapter;
import com.belvaren.android.shoplist.list.CategoryListBinder;
import com.belvaren.android.shoplist.list.MeasureListBinder;
import com.belvaren.android.shoplist.list.ShopListEntryViewBinder;
import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.util.DecimalDigitsInputFilter;
import com.belvaren.shoppinglist.util.SpaceFilter;

import java.util.List;

/**
 * This view handles adding new items
 * 
 * TODO separate functionality from UI
 * 
 */
public class AddItemContainer {

    private Activity mContext;

    /**
     * Stamped onto every item in addProduct, so reload must set it before anything is added.
     */
    private long listId;
    private boolean voiceEnabled;
    /**
     * Cached by getAutocompleteAdapter; initData nulls it so the next call queries again with the
     * current listLang.
     */
    private AutoCompleteAdapter autocompleteAdapter;

    /**
     * A single lazily made instance, so removeCallbacks in afterTextChanged and displayEditFields
     * cancels the same object that was posted.
     */
    private Runnable checkAdapterRunnable;

    private View root;
    private ListContainerView parentView;

    private View addBtn;
    private View quantityContainer;
    private AutoCompleteTextView name;
    private EditText quantity;
    private EditText comments;
    private EditText spent;
    private Spinner categorySpinner;
    private Spinner measureSpinner;
    private View spentContainer;
    private View emptyView;
    private View voiceInputBtn;
    private TextView currency;
    /**
     * Null until the first reload, so that call always counts as a language change.
     */
    private String listLang;
    /**
     * Set by reload when the language changes and cleared by displayEditFields when it calls
     * initData, so cursor queries run only once the editors are actually shown.
     */
    private boolean initRequested;
    

    /**
     * @param activity
     * @param root
     * @param parentView
     */
    public AddItemContainer(Activity activity, View root, ListContainerView parentView) {
        this.mContext = activity;
        this.parentView = parentView;

        // Must be computed before loadUI, which hides the voice button when this is false.
        voiceEnabled = isVoiceEnabled();
        loadUI(root);
        this.root = root;
    }

    /**
     * @return the root view for the container
     */
    public View getRoot() {
        return root;
    }

    /**
     * lang must be non-null because equals is called on it. On the first call listLang is null, so
     * initRequested is set; the cursors still load later, in displayEditFields.
     */
    public void reload(long listId, String lang) {
        this.listId = listId;
        // reset adapter if language switched
        if (!lang.equals(listLang)) {
            listLang = lang;
            initRequested = true;
        }

        //update settings
        updateSettings();
        

    }

    /**
     * @param enabled 
     * 
     */
    public void setEnabled(boolean enabled) {
        // Disabling clears all fields first, so no half-entered item survives until the form is
        // enabled again.
        if (!enabled) {
            // reset previous data
            clearEditing();
        }

        // Only the name field and the voice button toggle here; the other editors appear only once
        // the name has more than two non-blank characters.
        name.setEnabled(enabled);
        voiceInputBtn.setEnabled(enabled);
    }

    /**
     * Nulling the cache makes getAutocompleteAdapter build a fresh adapter for listLang; both
     * spinners also get new cursor adapters for that language.
     */
    private void initData() {
        // clear adapter cache, so we load fresh list 
        autocompleteAdapter = null;
        name.setAdapter(getAutocompleteAdapter());
        initCategorySpinner(categorySpinner, listLang);
        initMeasureSpinner(measureSpinner, listLang);
    }

    /**
     * Initializes UI elements.
     * 
     * @param parent
     */
    private void loadUI(View parent) {

        // TODO reorganize style for items

        name = (AutoCompleteTextView) parent.findViewById(R.id.name);
        // Installs the text watcher, focus listener and editor action on the name field that drive
        // the rest of the form.
        initAutocompleteView(name);

        addBtn = parent.findViewById(R.id.add_item);
        addBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addItem();
            }
        });

        quantityContainer = parent.findViewById(R.id.quantity_container);
        spent = (EditText) parent.findViewById(R.id.spent);
        spentContainer = parent.findViewById(R.id.spentContainer);
        Utils.TextUtils.addInputFilter(spent, new DecimalDigitsInputFilter());

        // add listeners to hide keyboard when finished
        emptyView = parent.findViewById(R.id.empty);

        // Comment field actions: ENTER or NEXT moves focus to the price field if it is visible,
        // and ENTER or DONE hides the keyboard.
        comments = (EditText) parent.findViewById(R.id.comment);
        setHintSize(comments);
        comments.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this reads (key event is ENTER down) or (action is
                // NEXT). A hardware ENTER therefore matches both checks: focus moves to the price
                // field and the keyboard is hidden as well.
                if (((event != null) &&
                        ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT))) {

                    if (spent.getVisibility() == View.VISIBLE) {
                        spent.requestFocus();
                    }
                }

                if (((event != null) &&
                        ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE))) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(comments.getWindowToken(), 0);
                }

                // Returning true consumes every editor action, so the IME's default handling never
                // runs for this field.
                return true;
            }
        });

        quantity = (EditText) parent.findViewById(R.id.quantity);
        Utils.TextUtils.addInputFilter(quantity, new DecimalDigitsInputFilter());
        setHintSize(quantity);

        // From quantity, NEXT goes to the comment field when it is shown, otherwise to the price
        // field; ENTER or DONE hides the keyboard.
        quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (((event != null) &&
                        ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT))) {
                    if (comments.getVisibility() == View.VISIBLE) {
                        comments.requestFocus();
                    } else if (spent.getVisibility() == View.VISIBLE) {
                        spent.requestFocus();
                    }
                }

                if (((event != null) &&
                        ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE))) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(quantity.getWindowToken(), 0);
                }

                return true;
            }
        });

        voiceInputBtn = parent.findViewById(R.id.voice_input);
        voiceInputBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Recognition is started by the parent; the recognized text comes back through
                // onVoiceInputReceived.
                parentView.launchVoiceRecognition();
            }
        });

        if (!voiceEnabled) {
            voiceInputBtn.setVisibility(View.GONE);
        }

        categorySpinner = (Spinner) parent.findViewById(R.id.category);
        measureSpinner = (Spinner) parent.findViewById(R.id.measure);
        // Read from Settings once here; updateSettings repeats it so a later settings change takes
        // effect on reload.
        measureSpinner.setVisibility(Settings.isMeasureDisplayed(mContext)? View.VISIBLE : View.GONE);

        currency = (TextView) parent.findViewById(R.id.currency);

    }

    public void request() {
        // Focuses the name field and asks the input method to show the soft keyboard for it.
        name.requestFocus();

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(name, 0);
    }

    /**
     * setText fires the name TextWatcher, so a result of three or more non-blank characters
     * reveals the editors just as typing would.
     */
    public void onVoiceInputReceived(String result) {
        // put recognized text to product name
        name.setText(result);
    }

    public void updateSettings() {
        measureSpinner.setVisibility(Settings.isMeasureDisplayed(mContext)? View.VISIBLE : View.GONE);
    }

    /**
     * @param spinner
     * @param listLang 
     */
    private void initMeasureSpinner(Spinner spinner, String listLang) {
        // Spinner adapter over the measure rows for the given language, with row views from
        // MeasureListBinder.
        ItemCursorAdapter spinnerAdapter = new ItemCursorAdapter(mContext,
                DBAccessor.getMeasureCursor(mContext, listLang), new MeasureListBinder(mContext));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        measureSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * @param spinner
     * @param listLang 
     */
    private void initCategorySpinner(Spinner spinner, String listLang) {
        // Spinner adapter over the category rows for the given language, with row views from
        // CategoryListBinder.
        ItemCursorAdapter spinnerAdapter = new ItemCursorAdapter(mContext, DBAccessor.getCategoryCursor(
                mContext, listLang), new CategoryListBinder(mContext));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
    }

    /**
     * @param text
     */
    private void setHintSize(EditText text) {
    }

    /**
     * @param name
     */
    private void initAutocompleteView(AutoCompleteTextView name) {

        setHintSize(name);

        // The dropdown filters from the third character, matching the three non-blank characters
        // that reveal the editors.
        name.setThreshold(3);
        name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A trimmed length above 2 shows the editors. For example, " ab " trims to 2, so
                // the editors hide and quantity, comment, price and measure are cleared; the
                // category selection is left as it is.
                if (TextUtils.getTrimmedLength(s) > 2) {
                    displayEditFields(true);
                } else {
                    // hide edit fields for short text
                    displayEditFields(false);
                    quantity.setText("");
                    comments.setText("");
                    spent.setText("");
                    measureSpinner.setSelection(0);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // post with slight delay
                name.removeCallbacks(getCheckAdapterRunnable());
                // Removing before posting debounces the check. Typing "milk" in quick keystrokes
                // leaves one pending runnable, which runs 200 ms after the last key.
                name.postDelayed(getCheckAdapterRunnable(), 200);
            }
        });

        Utils.TextUtils.addInputFilter(name, new SpaceFilter());

        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving the name field with three or more non-blank characters, the catalogue
                // decides the category picker: a product that is not found, or is found with
                // origin 1, gets a visible spinner; any other origin hides it.
                if (!hasFocus) {
                    // check for entry
                    if (TextUtils.getTrimmedLength(name.getText()) > 2) {
                        // TODO move to thread

                        // check in catalogue
                        ContentValues data = DBAccessor.checkCatalogueForProduct(
                                mContext, name.getText().toString(), listLang);
                        boolean chooseCategory = true;
                        if (null != data) {
                            int origin = data.getAsInteger("origin");
                            if (origin != 1) {
                                chooseCategory = false;
                            }
                        }

                        // setChooseCategoryLayout queries the catalogue again and can still hide
                        // the spinner, when origin is 0.
                        setChooseCategoryLayout(chooseCategory);
                    }
                }
            }
        });
        
        // NEXT or ENTER on the name moves focus to quantity only while both quantity and the add
        // button are visible, that is, while the editors are shown.
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // move focus to quantity when it is shown
                if (((event != null) &&
                        ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT))) {

                    if (quantity.getVisibility() == View.VISIBLE &&
                            addBtn.getVisibility() == View.VISIBLE) {
                        quantity.requestFocus();
                    }
                }

                return true;
            }
            
        });

    }

    /**
     * Add new entry.
     */
    private void addItem() {
        // validate input
        String nameText = name.getText().toString().trim();
        // A blank name saves nothing and shows no message.
        if (TextUtils.isEmpty(nameText))
            return;

        String commentsText = comments.getText().toString().trim();

        // The amount is stored as Double.toString: an empty quantity, or one that is no number
        // such as a lone separator, gives "0.0", and "2" gives "2.0".
        Double amount = new Double(0);

        if (!TextUtils.isEmpty(quantity.getText())) {
            try {
                amount = Double.valueOf(quantity.getText().toString().trim());
            } catch (NumberFormatException e) {
                // no number: no quantity
            }
        }

        String spentStr = spent.getText().toString().trim();
        // Only a negative price blocks saving. Unparsable price text, like an empty price, is
        // saved as "".
        if (!TextUtils.isEmpty(spent.getText())) {
            try {
                if (Float.parseFloat(spentStr) < 0) {
                    // For example, "-3" shows the record_zero toast and returns before resetInput,
                    // so every field keeps its text for correction.
                    Toast.makeText(mContext, R.string.record_zero, Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                spentStr = "";
            }
        }

        PurchaseListItem data = new PurchaseListItem();

        data.setName(nameText);
        data.setAmount(amount.toString());
        data.setComment(commentsText);

        // The category is read only while its spinner is visible; otherwise the item carries no
        // category.
        Cursor categoryCursor = (Cursor) categorySpinner.getSelectedItem();
        if (categorySpinner.getVisibility() == View.VISIBLE) {
            String category = Utils.DatabaseUtils
                    .getString(categoryCursor, "category");
            data.setCategory(category);
        }

        data.setPrice(spentStr);

        // The measure is read even while its spinner is hidden; resetInput and the name watcher
        // put it back to the first row, so a hidden spinner supplies that first row.
        Cursor measureCursor = (Cursor) measureSpinner.getSelectedItem();
        String measure = Utils.DatabaseUtils.getString(measureCursor, "name");
        data.setMeasure(measure);

        // Saving comes before resetInput, because resetInput clears the fields this item was built
        // from.
        addProduct(data);
        // refresh fields
        resetInput();

    }

    /**
     * @param data
     */
    public void addProduct(PurchaseListItem data) {
        // Any list id already on the item is overwritten with the current listId before DBAccessor
        // stores it with listLang.
        data.setListId(listId);

        DBAccessor.addNewItem(mContext, data, listLang);

        // update price in activity
        parentView.recomputePrice();
    }

    /**
     * Reset input fields.
     */
    private void resetInput() {

        // Clearing the name fires the TextWatcher, which hides the editors; the other fields are
        // then cleared, the category spinner is hidden and both spinners go back to their first
        // rows.
        name.setText(null);
        spent.setText(null);
        comments.setText(null);
        quantity.setText(null);
        setChooseCategoryLayout(false);
        // set default selection for both spinners
        categorySpinner.setSelection(0);
        measureSpinner.setSelection(0);
    }

    /**
     * Display or hide edit fields and adjust layout parameters.
     * 
     * @param display
     */
    private void displayEditFields(boolean display) {

        // The language-bound data loads here, the first time the editors are shown after a
        // language change.
        if (display && initRequested) {
            initRequested = false;
            initData();
        }

        // voice input view is hidden as soon as we begin to enter text
        voiceInputBtn.setVisibility(!display && voiceEnabled ? View.VISIBLE : View.GONE);

        int editorsVisibility = display ? View.VISIBLE : View.GONE;
        addBtn.setVisibility(editorsVisibility);
        quantityContainer.setVisibility(editorsVisibility);
        // The comment and price editors need both the display flag and their own setting.
        comments.setVisibility(display && Settings.isCommentDisplayed(mContext)? View.VISIBLE : View.GONE);
        spentContainer.setVisibility(display && Settings.isPriceDisplayed(mContext) ? View.VISIBLE : View.GONE);

        if (!display) {
            // be sure this is removed
            name.removeCallbacks(getCheckAdapterRunnable());
        }

        // show empty view only if we have all editors
        int emptyVisibility = comments.getVisibility() != View.VISIBLE ||
                spentContainer.getVisibility() != View.VISIBLE ?
                View.GONE : View.VISIBLE;
        emptyView.setVisibility(emptyVisibility);

        // update currency format
        Utils.TextUtils.formatCurrencyInEditText(mContext, currency, spent);


        // set next focus for visible layouts
        if (display) {
            name.setNextFocusDownId(R.id.quantity);
            spent.setImeOptions(EditorInfo.IME_ACTION_DONE);
            if (Settings.isCommentDisplayed(mContext)) {
                // comments displayed, nextfocus quantity -> comment -> spent
                quantity.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                quantity.setNextFocusDownId(R.id.comment);
                if (Settings.isPriceDisplayed(mContext)) {
                    comments.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    comments.setNextFocusDownId(R.id.spent);
                } else {
                    // quantity -> comments
                    comments.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            } else {
                // comments hidden
                if (Settings.isPriceDisplayed(mContext)) {
                    // quantity -> spent
                    quantity.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    quantity.setNextFocusDownId(R.id.spent);
                } else {
                    // final keyboard
                    quantity.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            }

        } else {
            // While the editors are hidden, the name field's next-down target is itself.
            name.setNextFocusDownId(R.id.name);
        }

    }

    /**
     * Display/hide choose category layout
     * @param visibility
     */
    private void setChooseCategoryLayout(boolean visibility) {
        // The spinner first takes the requested visibility; a catalogue hit can then change the
        // selection and hide it again.
        categorySpinner.setVisibility(visibility ? View.VISIBLE : View.GONE);
        ContentValues data = DBAccessor.checkCatalogueForProduct(mContext, name.getText()
                .toString(), listLang);
        if (null != data) {
            // get the adapter position
            ItemCursorAdapter adapter = (ItemCursorAdapter) categorySpinner.getAdapter();
            // With no adapter yet (initData has not run), a catalogue hit neither changes the
            // selection nor checks the origin.
            if (null != adapter) {
                int pos = Utils.DatabaseUtils.getPosition(adapter.getCursor(),
                        "category",
                        data.getAsString("category"));
                // Only an in-range position is applied, so a category missing from the spinner
                // cursor leaves the selection unchanged.
                if (pos >= 0 && pos < adapter.getCount()) {
                    categorySpinner.setSelection(pos);
                }
                int origin = data.getAsInteger("origin");
                // Origin 0 hides the spinner even when visibility was true, so the catalogue
                // category is used as it stands.
                if (origin == 0) {
                    categorySpinner.setVisibility(View.GONE);
                }
            }
        } else {
            // the product isn't in catalogue yet, default value
            categorySpinner.setSelection(0);
        }
    }

    /**
     * Checks whether has voice recognition
     * 
     * @return whether this device supports voice recognition
     */
    private boolean isVoiceEnabled() {
        // True when at least one activity resolves the ACTION_RECOGNIZE_SPEECH intent.
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        return activities.size() != 0;
    }

    /**
     * @return the autocomplete adapter, created on first use
     */
    public ItemCursorAdapter getAutocompleteAdapter() {
        // The first call after a reset queries the autocomplete list for listLang; later filtering
        // asks the binder for a cursor per typed constraint, and the adapter runs that query as
        // the user types.
        if (autocompleteAdapter == null) {
            Cursor cursor = DBAccessor.getAutocompleteList(mContext, listLang);

            final AdapterItemViewBinder binder = new ShopListEntryViewBinder(mContext, listLang);
            autocompleteAdapter = new AutoCompleteAdapter(mContext, cursor, binder);
            autocompleteAdapter.setFilterQueryProvider(new FilterQueryProvider() {

                @Override
                public Cursor runQuery(CharSequence constraint) {
                    return binder.getFilterCursor(constraint);
                }
            });
        }
        return autocompleteAdapter;
    }

    public Runnable getCheckAdapterRunnable() {
        if (null == checkAdapterRunnable) {
            checkAdapterRunnable = new Runnable() {

                @Override
                public void run() {
                    // ">= 3" on an int length is the same test as the "> 2" used in the watcher
                    // and the focus listener.
                    setChooseCategoryLayout(TextUtils.getTrimmedLength(name.getText()) >= 3);
                }

            };
        }
        return checkAdapterRunnable;
    }

    /**
     * @param outState
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * @param savedInstanceState
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Called to clear all entered data
     */
    public void clearEditing() {
        // Same as resetInput; also used by setEnabled(false).
        resetInput();
    }

    /**
     * @return whether some data has been entered into fields
     */
    public boolean isEditing() {
        // Only the name counts, and whitespace-only text still counts as editing because isEmpty
        // checks the raw length.
        return !TextUtils.isEmpty(name.getText());
    }

    /**
     * We need this to override convertToString method..
     */
    public static class AutoCompleteAdapter extends ItemCursorAdapter {

        /**
         * @param context
         * @param c
         * @param binder
         */
        public AutoCompleteAdapter(Context context, Cursor c, AdapterItemViewBinder binder) {
            super(context, c, binder);
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            // The binder's text for the row is what AutoCompleteTextView places in the name field
            // when a suggestion is picked.
            return getItemBinder().convertToString(cursor);
        }

    }

}
