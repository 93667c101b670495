/*
 * Shows a dialog that edits one shopping-list item: name with catalogue autocomplete, quantity,
 * measure, price, comment and, when allowed, category. newInstance copies a cursor row into the
 * arguments and looks the name up in the catalogue to decide whether the category may change.
 * onCreate reads the arguments into fields, and onCreateView fills and wires the views, showing
 * rows according to the display settings. While the name is edited, focus loss and a 200 ms
 * debounced check show or hide the category spinner. Save validates name and price, resolves the
 * category, dismisses and writes the item; delete marks it removed; both then ask a
 * ShoppingListHolder target to refresh its total price.
 */
package com.belvaren.shoppinglist.dialogs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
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
import com.belvaren.shoppinglist.list.AddItemContainer;
import com.belvaren.shoppinglist.list.ShoppingListHolder;
import com.belvaren.shoppinglist.util.DecimalDigitsInputFilter;
import com.belvaren.shoppinglist.util.SpaceFilter;

public class ItemEditDialogFragment extends DialogFragment {

    /**
     * Name as loaded. onSave compares the trimmed edited name against it to decide whether a
     * catalogue lookup is needed.
     */
    private String name;
    private String comment;
    private long itemId;
    private double quantity;
    private double spent;
    private String measure;
    private String category;
    private AutoCompleteTextView nameField;
    private EditText commentsField;
    private EditText quantityField;
    private Spinner measureSpinner;
    private Spinner categorySpinner;
    private View delete;
    private View save;
    private EditText spentField;
    /**
     * Built once by getCheckAdapterRunnable, so removeCallbacks cancels the same instance that was
     * posted.
     */
    private Runnable checkAdapterRunnable;
    private View spentContainer;
    private View emptyView;
    /**
     * Changed flag from the cursor row, passed unchanged to setRemovedItem on delete.
     */
    private int changeState;
    /**
     * True when the product is missing from the catalogue or has origin 1. It decides the
     * spinner's first visibility.
     */
    private boolean canChangeCategory;
    private AddItemContainer.AutoCompleteAdapter autocompleteAdapter;
    private String lang;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);

        Bundle args = getArguments();
        name = args.getString("name");
        comment = args.getString("comment");
        quantity = args.getDouble("quantity");
        spent = args.getDouble("spent");
        canChangeCategory = args.getBoolean("category_change");
        measure = args.getString("measure");
        category = args.getString("category");
        itemId = args.getLong("id");
        changeState = args.getInt("changed");
        lang = args.getString("lang");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.edit_list_item_dialog, container, false);

        View content = root.findViewById(R.id.content);
        content.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_small_in_top));

        nameField = (AutoCompleteTextView) root.findViewById(R.id.name);
        nameField.append(name);
        // Listeners are attached after the text is set, so the loaded name does not post the
        // delayed category check.
        initAutocompleteView(nameField);

        quantityField = (EditText) root.findViewById(R.id.quantity);
        // Zero counts as no quantity and leaves the field empty. Otherwise the double is turned
        // into text, e.g. 2 gives "2.0".
        if (quantity != 0) {
            quantityField.setText(quantity + "");
        }
        Utils.TextUtils.addInputFilter(quantityField, new DecimalDigitsInputFilter());

        spentContainer = root.findViewById(R.id.spentContainer);
        spentField = (EditText) root.findViewById(R.id.spent);
        Utils.TextUtils.addInputFilter(spentField, new DecimalDigitsInputFilter());
        emptyView = root.findViewById(R.id.empty);
        // Same rule as quantity: a zero price leaves the field empty.
        if (spent != 0) {
            spentField.setText(spent + "");
        }

        TextView currency = (TextView) root.findViewById(R.id.currency);
        Utils.TextUtils.formatCurrencyInEditText(getActivity(), currency, spentField);

        spentContainer.setVisibility(Settings.isPriceDisplayed(getActivity()) ? View.VISIBLE : View.GONE);

        commentsField = (EditText) root.findViewById(R.id.comment);
        commentsField.setText(comment);
        commentsField.setVisibility(Settings.isCommentDisplayed(getActivity()) ? View.VISIBLE : View.GONE);

        // The spacer is shown only when both the comment and the price rows are visible.
        emptyView.setVisibility(commentsField.getVisibility() == View.VISIBLE && spentContainer.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        categorySpinner = (Spinner) root.findViewById(R.id.category);
        Cursor categories = DBAccessor.getCategoryCursor(getActivity(), lang);
        ItemCursorAdapter categoriesAdapter = new ItemCursorAdapter(getActivity(), categories, new CategoryListBinder(getActivity()));
        categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoriesAdapter);
        // The category is preselected only when it may change. A position outside the adapter,
        // such as a negative one, leaves the spinner's default selection.
        if (canChangeCategory) {
            int position = Utils.DatabaseUtils.getPosition(categories, "category", category);
            if (position >= 0 && position < categorySpinner.getAdapter().getCount()) {
                categorySpinner.setSelection(position);
            }
        } else {
            // With the spinner hidden, onSave sets a category only if the name changes.
            categorySpinner.setVisibility(View.GONE);
        }

        measureSpinner = (Spinner) root.findViewById(R.id.measure);

        ItemCursorAdapter adapter = new ItemCursorAdapter(getActivity(), DBAccessor.getMeasureCursor(getActivity(), lang), new MeasureListBinder(getActivity()));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        measureSpinner.setAdapter(adapter);
        // The measure is looked up by its name column, with the same bounds rule as category.
        int position = Utils.DatabaseUtils.getPosition(adapter.getCursor(), "name", measure);
        if (position >= 0 && position < measureSpinner.getAdapter().getCount()) {
            measureSpinner.setSelection(position);
        }

        measureSpinner.setVisibility(Settings.isMeasureDisplayed(getActivity()) ? View.VISIBLE : View.GONE);

        nameField.setNextFocusDownId(R.id.quantity);
        spentField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The keyboard chain follows the visible fields, name to quantity to comment to price, and
        // the last shown field gets Done. E.g. with comment shown and price hidden, quantity uses
        // Next to comment and comment uses Done.
        if (Settings.isCommentDisplayed(getActivity())) {
            quantityField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            quantityField.setNextFocusDownId(R.id.comment);

            if (Settings.isPriceDisplayed(getActivity())) {
                commentsField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                commentsField.setNextFocusDownId(R.id.spent);
            } else {
                commentsField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else if (Settings.isPriceDisplayed(getActivity())) {
            quantityField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            quantityField.setNextFocusDownId(R.id.spent);
        } else {
            quantityField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        delete = root.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDelete();
            }
        });
        save = root.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });

        return root;
    }

    /**
     * Called before saving or deleting so a second tap cannot run the action twice. A failed price
     * check in onSave re-enables both buttons directly.
     */
    private void disableButtons() {
        delete.setEnabled(false);
        save.setEnabled(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Unlike the costs dialog, every field here can be typed in, so the window always resizes
        // for the keyboard.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void initAutocompleteView(final AutoCompleteTextView name) {

        name.setAdapter(getAutocompleteAdapter());
        // Suggestions start after three characters, matching the three-character check in the
        // debounced runnable.
        name.setThreshold(3);
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs when focus leaves a non-empty name. The catalogue result replaces whatever
                // visibility the spinner had.
                if (!hasFocus && !TextUtils.isEmpty(name.getText())) {
                    ContentValues values = DBAccessor.checkCatalogueForProduct(getActivity(), name.getText().toString(), lang);
                    // Category can be chosen for products missing from the catalogue or with origin 1
                    final boolean visibility = values == null || values.getAsInteger("origin").intValue() == 1;
                    setChooseCategoryLayout(visibility);
                }
            }
        });
        name.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each edit cancels the pending check and posts it again, so it runs once, 200 ms
            // after typing stops. E.g. typing "milk" quickly gives a single check.
            public void afterTextChanged(Editable s) {
                name.removeCallbacks(getCheckAdapterRunnable());
                name.postDelayed(getCheckAdapterRunnable(), 200);
            }

        });
        Utils.TextUtils.addInputFilter(name, new SpaceFilter());
    }

    private void setChooseCategoryLayout(boolean visibility) {
        categorySpinner.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public Runnable getCheckAdapterRunnable() {
        if (checkAdapterRunnable == null) {
            checkAdapterRunnable = new Runnable() {
                public void run() {
                    // Shows the category spinner only when the trimmed name has at least three
                    // characters and the autocomplete adapter holds no suggestion. Shorter names
                    // hide it.
                    setChooseCategoryLayout(TextUtils.getTrimmedLength(nameField.getText()) >= 3 && nameField.getAdapter().isEmpty());
                }
            };
        }
        return checkAdapterRunnable;
    }

    /**
     * Built lazily once, from the autocomplete cursor for lang. Each filter request is answered by
     * binder.getFilterCursor with the typed text.
     */
    public ItemCursorAdapter getAutocompleteAdapter() {

        if (autocompleteAdapter == null) {
            Cursor cursor = DBAccessor.getAutocompleteList(getActivity(), lang);
            final AdapterItemViewBinder binder = new ShopListEntryViewBinder(getActivity(), lang);
            autocompleteAdapter = new AddItemContainer.AutoCompleteAdapter(getActivity(), cursor, binder);
            autocompleteAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                public Cursor runQuery(CharSequence constraint) {
                    return binder.getFilterCursor(constraint);
                }
            });
        }
        return autocompleteAdapter;
    }

    /**
     * Disables the buttons and dismisses, then marks the item removed with its stored changed
     * flag. Afterwards it refreshes the target's total when the target is a ShoppingListHolder.
     */
    private void onDelete() {
        disableButtons();

        dismiss();

        DBAccessor.setRemovedItem(getActivity(), itemId, changeState);

        if (getTargetFragment() instanceof ShoppingListHolder) {
            ((ShoppingListHolder) getTargetFragment()).updateTotalPrice();
        }
    }

    private void onSave() {

        // A blank name shows a toast before the buttons are disabled, so the dialog stays usable.
        if(TextUtils.getTrimmedLength(nameField.getText()) == 0){
            Toast.makeText(getActivity(), R.string.specify_name, Toast.LENGTH_SHORT).show();
        }
        else{

            disableButtons();

            PurchaseListItem item = new PurchaseListItem();
            item.setId(itemId);
            String name = nameField.getText().toString();
            // The name is capitalized by Utils before it is stored and used for the catalogue
            // lookup.
            name = Utils.TextUtils.capitalize(name);
            item.setName(name);
            item.setComment(commentsField.getText().toString().trim());
            // An empty quantity, or one that is no number such as a lone separator, is stored as
            // "0.0". Typed text goes through Double, so "3" is stored as "3.0".
            Double amount = new Double(0);
            if (!TextUtils.isEmpty(quantityField.getText())) {
                final String quantityStr = quantityField.getText().toString().trim();
                try {
                    amount = Double.valueOf(quantityStr);
                } catch (NumberFormatException e) {
                    // no number: no quantity
                }
            }
            item.setAmount(amount.toString());
            item.setMeasure(Utils.DatabaseUtils.getString((Cursor) measureSpinner.getSelectedItem(), "name"));

            String value = spentField.getText().toString().trim();

            // Price rules: a negative value shows a toast, re-enables the buttons and returns
            // without saving. Zero is accepted. Text that does not parse, such as ".", is saved as
            // an empty string, and an empty field stays empty.
            if (!TextUtils.isEmpty(spentField.getText())) {
                try {
                    if (Float.parseFloat(value) < 0) {
                        Toast.makeText(getActivity(), R.string.record_zero, Toast.LENGTH_SHORT).show();
                        delete.setEnabled(true);
                        save.setEnabled(true);
                        return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    value = "";
                }
            }
            item.setPrice(value);

            // A name that differs only by surrounding spaces counts as unchanged. A new name goes
            // through getOrCreateCatalogueItem with the visible spinner's category, or null when
            // the spinner is hidden, and takes the category the catalogue returns.
            if (!this.name.equals(nameField.getText().toString().trim())) {
                String chosenCategory = null;
                if (categorySpinner.getVisibility() == View.VISIBLE) {
                    chosenCategory = Utils.DatabaseUtils.getString((Cursor) categorySpinner.getSelectedItem(), "category");
                }
                ContentValues values = DBAccessor.getOrCreateCatalogueItem(getActivity(), item.getName(), chosenCategory, true, lang);
                item.setCategory(values.getAsString("category"));
            } else {
                // With the same name, a category is set only from a visible spinner. Otherwise
                // this method sets no category on the item.
                if (categorySpinner.getVisibility() == View.VISIBLE) {
                    item.setCategory(Utils.DatabaseUtils.getString((Cursor) categorySpinner.getSelectedItem(), "category"));
                }
            }

            // The dialog closes first; the item is then written and the target's total refreshed.
            dismiss();

            DBAccessor.updateItem(getActivity(), item, lang);

            if (getTargetFragment() instanceof ShoppingListHolder) {
                ((ShoppingListHolder) getTargetFragment()).updateTotalPrice();
            }
        }
    }

    /**
     * The cursor must be on the item's row and supply _id, name, comment, amount, spent, measure,
     * category, changed and list_id. The catalogue is checked once here to set category_change:
     * true when the product is missing or has origin 1.
     */
    public static ItemEditDialogFragment newInstance(Context context, Cursor cursor, String lang) {

        ItemEditDialogFragment fragment = new ItemEditDialogFragment();

        Bundle args = new Bundle();
        args.putLong("id", Utils.DatabaseUtils.getLong(cursor, "_id"));
        final String name = Utils.DatabaseUtils.getString(cursor, "name");
        args.putString("name", name);
        final ContentValues values = DBAccessor.checkCatalogueForProduct(context, name, lang);
        if (values != null) {
            args.putBoolean("category_change", values.getAsInteger("origin").intValue() == 1);
        } else {
            args.putBoolean("category_change", true);
        }
        args.putString("comment", Utils.DatabaseUtils.getString(cursor, "comment"));
        args.putString("lang", lang);
        args.putDouble("quantity", Utils.DatabaseUtils.getDouble(cursor, "amount"));
        args.putDouble("spent", Utils.DatabaseUtils.getDouble(cursor, "spent"));
        args.putString("measure", Utils.DatabaseUtils.getString(cursor, "measure"));
        args.putString("category", Utils.DatabaseUtils.getString(cursor, "category"));
        args.putInt("changed", Utils.DatabaseUtils.getInt(cursor, "changed"));

        args.putLong("listId", Utils.DatabaseUtils.getLong(cursor, "list_id"));

        fragment.setArguments(args);

        return fragment;
    }
}
