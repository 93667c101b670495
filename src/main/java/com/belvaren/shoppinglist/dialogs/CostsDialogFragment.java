/*
 * Shows a dialog for editing or deleting one spending record or, in the grouped view, for deleting
 * all records of one category in one month. newInstance copies the record's id, category, comment,
 * sum and lang from a cursor row into the arguments. onCreate reads them back into fields, and
 * onCreateView fills the views from those fields. The isFullView flag decides which controls can
 * be edited and which delete path runs. Save and delete first disable both buttons and ask the
 * host CostsActivity to remember its expanded groups, then write through DBAccessor and dismiss.
 */
package com.belvaren.shoppinglist.dialogs;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.android.shoplist.adapters.ItemCursorAdapter;
import com.belvaren.android.shoplist.list.SpentCategoryListBinder;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.ui.CostsActivity;
import com.belvaren.shoppinglist.util.DecimalDigitsInputFilter;

import java.util.Locale;

public class CostsDialogFragment extends DialogFragment {

    private long itemId;
    private Spinner categories;
    private View root;
    /**
     * Sum as read from the cursor row. It is only shown; onSave writes the edited text instead.
     */
    private double sum;
    private String category;
    private String comment;
    private EditText sumView;
    private EditText commentView;
    /**
     * True for a single record: sum, category and comment can be edited and save is shown. False
     * for a month-and-category group, where only delete is offered.
     */
    private boolean isFullView;
    private TextView currency;
    /**
     * Month group key. Only the grouped delete uses it, together with the category argument.
     */
    private String dateGroup;
    private String lang;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);

        Bundle args = getArguments();
        itemId = args.getLong("id");
        sum = args.getDouble("sum");
        category = args.getString("category");
        comment = args.getString("comment");
        isFullView = args.getBoolean("is_full_view");
        dateGroup = args.getString("date_group");
        lang = args.getString("lang");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.costs_dialog, container, false);

        root = view;

        View content = view.findViewById(R.id.content);
        content.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_small_in_top));

        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are disabled before any work so a second tap cannot start a second
                // save. onSave re-enables them only when validation fails.
                setEnableButtons(false);
                ((CostsActivity) getActivity()).saveExpandedGroups();
                onSave();
            }
        });
        // INVISIBLE rather than GONE, so the hidden save button keeps its space in the layout.
        if (!isFullView) {
            view.findViewById(R.id.save).setVisibility(View.INVISIBLE);
        }

        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as save: disable, remember expanded groups, then delete. Delete
                // always dismisses, so the buttons are never re-enabled.
                setEnableButtons(false);
                ((CostsActivity) getActivity()).saveExpandedGroups();
                onDelete();
            }
        });

        categories = (Spinner) view.findViewById(R.id.category);

        // Categories come from the spending-category cursor for this record's lang. The spinner
        // items are cursor rows, which is why onSave casts the selected item to Cursor.
        ItemCursorAdapter adapter = new ItemCursorAdapter(getActivity(), DBAccessor.getSpentCategoryCursor(getActivity(), lang), new SpentCategoryListBinder(getActivity()));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categories.setAdapter(adapter);
        // Selects the row whose name column equals the record's category.
        categories.setSelection(Utils.DatabaseUtils.getPosition(adapter.getCursor(), "name", category));
        categories.setEnabled(isFullView);

        sumView = (EditText) view.findViewById(R.id.sum);
        Utils.TextUtils.addInputFilter(sumView, new DecimalDigitsInputFilter(DecimalDigitsInputFilter.ENLARGED_INTEGRAL_SIZE,
                DecimalDigitsInputFilter.DEFAULT_FRACTIONAL_SIZE));
        // Locale.ENGLISH keeps a point as the decimal separator on any device locale, e.g. 12.5
        // becomes "12.50". Float.parseFloat in onSave can read that, while a comma would not
        // parse.
        sumView.setText(String.format(Locale.ENGLISH, "%.2f", sum));
        // Puts the caret after the last character, so typing continues the shown sum.
        Selection.setSelection(sumView.getText(), sumView.getText().length());
        sumView.setEnabled(isFullView);
        commentView = (EditText) view.findViewById(R.id.comment);
        // A null or empty comment leaves the field as inflated.
        if (!TextUtils.isEmpty(comment)) {
            commentView.setText(comment);
        }
        // The grouped view hides the whole comment row.
        root.findViewById(R.id.comment_container).setVisibility(isFullView ? View.VISIBLE : View.GONE);

        currency = (TextView) view.findViewById(R.id.currency);
        Utils.TextUtils.formatCurrencyInEditText(getActivity(), currency, sumView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isFullView) {
            // Only the full view has text to type, so only it resizes the window for the keyboard.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Disables or enables both buttons together. Clicks pass false, and a failed validation passes
     * true.
     */
    private void setEnableButtons(boolean value) {
        root.findViewById(R.id.delete).setEnabled(value);
        root.findViewById(R.id.save).setEnabled(value);
    }

    private void onSave() {

        // The category saved is the name column of the selected spinner row, not the original
        // category argument.
        String newCategory = Utils.DatabaseUtils.getString((Cursor) categories.getSelectedItem(), "name");

        String newComment = commentView.getText().toString().trim();
        String newSum = sumView.getText().toString().trim();

        // An empty sum or a lone point, or one at or below zero such as "0.00", shows a toast and
        // re-enables the buttons. Nothing is written in that case.
        if (TextUtils.isEmpty(newSum) || ".".equals(newSum)) {
            Toast.makeText(getActivity(), R.string.specify_sum, Toast.LENGTH_SHORT).show();
            setEnableButtons(true);
        } else if (Float.parseFloat(newSum) <= 0) {
            Toast.makeText(getActivity(), R.string.record_zero, Toast.LENGTH_SHORT).show();
            setEnableButtons(true);
        } else {
            // The sum is passed as trimmed text, e.g. "12.50", and the dialog closes only after a
            // successful validation.
            DBAccessor.updateSpentSum(getActivity(), itemId, newCategory, newSum, newComment);
            dismiss();
        }

    }

    /**
     * A single record is removed by its id. In grouped view every record matching dateGroup and
     * the category argument is removed; the spinner is not read.
     */
    public void onDelete() {
        if (isFullView) {
            DBAccessor.removeSpentSum(getActivity(), itemId);
        } else {
            DBAccessor.removeSpentByMonthAndCategory(getActivity(), dateGroup, category);
        }
        dismiss();
    }

    /**
     * The cursor must be positioned on the row to copy and supply the _id, category, comment, sum
     * and lang columns. dateGroup matters only when isFullView is false.
     */
    public static CostsDialogFragment newInstance(Cursor cursor, boolean isFullView, String dateGroup) {

        CostsDialogFragment fragment = new CostsDialogFragment();

        Bundle args = new Bundle();
        args.putLong("id", Utils.DatabaseUtils.getLong(cursor, "_id"));
        args.putString("category", Utils.DatabaseUtils.getString(cursor, "category"));
        args.putString("comment", Utils.DatabaseUtils.getString(cursor, "comment"));
        args.putDouble("sum", Utils.DatabaseUtils.getDouble(cursor, "sum"));
        args.putBoolean("is_full_view", isFullView);
        args.putString("date_group", dateGroup);

        args.putString("lang", Utils.DatabaseUtils.getString(cursor, "lang"));

        fragment.setArguments(args);

        return fragment;
    }
}
