/*
 * Shows a frameless, translucent dialog for renaming a shopping list, changing its color, or
 * deleting it. newInstance packs the list id, name, color index and "changed" value into the
 * arguments, onCreate reads them back, and onCreateView fills the text field and checks the
 * matching color button. Saving trims the name, rejects an empty one, and writes to DBAccessor
 * only when the name or color differ. Deleting first asks for confirmation in an AlertDialog. Both
 * paths refresh the target fragment, which must be a ShoppingListHolder.
 */
package com.belvaren.shoppinglist.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.belvaren.android.shoplist.Kernel;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.list.ShoppingListHolder;

public class ListEditDialogFragment extends DialogFragment {

    private long listId;
    private String listName;
    /**
     * Index into btnIds: 0 blue, 1 red, 2 green, 3 yellow.
     */
    private int listColor;
    /**
     * Passed through unchanged to DBAccessor on both update and removal.
     */
    private int listChanged;

    private RadioGroup colorGroup;
    private EditText text;
    private View btnDelete, btnSave;
    /**
     * Order defines the color index, so getColorIdx and the check in onCreateView use the same
     * mapping.
     */
    private int[] btnIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME,
                android.R.style.Theme_Translucent);

        listId = getArguments().getLong("listId");
        listName = getArguments().getString("name");
        listColor = getArguments().getInt("color");
        listChanged = getArguments().getInt("changed");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.edit_list_dialog, container,
                false);

        View main = root.findViewById(R.id.content);
        main.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top));

        btnDelete = root.findViewById(R.id.delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Save and delete stay disabled while the confirmation is open, so a second action
                // can't start. The dismiss listener re-enables them on OK, Cancel or back.
                setButtonsEnabled(false);

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_list_delete_title)
                        .setMessage(
                                getActivity().getString(
                                        R.string.dialog_list_delete_text_format,
                                        listName))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        onDeleteList();
                                    }
                                }).setNegativeButton(android.R.string.cancel, null)
                        .create();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setButtonsEnabled(true);
                    }
                });

                dialog.show();
            }
        });

        btnSave = root.findViewById(R.id.save);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSaveList();
            }
        });

        text = (EditText) root.findViewById(R.id.text);
        text.append(listName);
        colorGroup = (RadioGroup) root.findViewById(R.id.colorGroup);
        btnIds = new int[] {
                R.id.colorBlue, R.id.colorRed, R.id.colorGreen, R.id.colorYellow
        };
        // listColor must be in 0..3. For example, 2 checks colorGreen, and any other value throws
        // ArrayIndexOutOfBoundsException here.
        colorGroup.check(btnIds[listColor]);

        return root;
    }

    private void setButtonsEnabled(boolean enabled) {
        btnDelete.setEnabled(enabled);
        btnSave.setEnabled(enabled);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be visible when the dialog window opens. It runs here
        // because the dialog and its window exist by this point.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void updateUI() {
        ((ShoppingListHolder) getTargetFragment()).updateUI();
    }

    private void onDeleteList() {
        // The dialog closes before the database work, and the toast still uses listName from the
        // arguments.
        dismiss();
        DBAccessor.setRemovedList(getActivity(), listId, listChanged);
        Toast.makeText(getActivity(), getString(R.string.delete_notification, listName), Toast.LENGTH_SHORT).show();
        // Runs after the removal call and before the holder is told to refresh.
        DBAccessor.Logic.checkDefaultList(getActivity());
        updateUI();
    }

    /**
     * Inverse of btnIds: the checked radio id becomes its position. For example, colorRed checked
     * gives 1.
     */
    private int getColorIdx() {
        int i;
        int checkedId = colorGroup.getCheckedRadioButtonId();
        for (i = 0; i < btnIds.length; i++) {
            if (btnIds[i] == checkedId) {
                return i;
            }
        }
        // no matching button checked: fall back to the first color
        return 0;
    }

    private void onSaveList() {
        // Leading and trailing spaces are dropped, so a name of only spaces counts as empty and
        // only the toast is shown.
        String name = text.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast
                    .makeText(getActivity(), R.string.specify_name,
                            Toast.LENGTH_SHORT).show();
        } else {
            // save list changes
            setButtonsEnabled(false);
            dismiss();
            int newColor = getColorIdx();
            // Nothing is written when neither value changed. For example, "Milk " trims to "Milk",
            // and with the same color the dialog just closes.
            if (!name.equals(listName) || newColor != listColor) {
                DBAccessor.updateList(getActivity(), listId, name, newColor, listChanged);
                ((ShoppingListHolder) getTargetFragment()).setNextListId(listId);
                // The target fragment is given the next list id before it is asked to refresh.
                updateUI();
                Kernel.getInstance().getStatistics().shopListStatistics.renameList();
            }

        }
    }

    public static ListEditDialogFragment newInstance(long listId, String name,
            int color, int changed) {
        // Keys written here must match the ones onCreate reads.
        ListEditDialogFragment f = new ListEditDialogFragment();

        Bundle args = new Bundle();
        args.putLong("listId", listId);
        args.putString("name", name);
        args.putInt("color", color);
        args.putInt("changed", changed);
        f.setArguments(args);

        return f;
    }
}
