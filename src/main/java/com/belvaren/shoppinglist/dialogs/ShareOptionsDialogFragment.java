/*
 * Shows a chooser dialog with two actions: share the list with other accounts, offered only to a
 * signed-in user, and send it as text. onCreateDialog builds the rows into a SimpleAdapter, and
 * the click handler maps the row position back to an action. Sending builds the text through
 * DBAccessor, starts the send activity and records a statistic. Sharing adds a ShareListFragment
 * into the host activity and passes on this dialog's target fragment.
 */
package com.belvaren.shoppinglist.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.belvaren.android.shoplist.Kernel;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareOptionsDialogFragment extends DialogFragment {

    private long listId;
    private long syncId;

    public static ShareOptionsDialogFragment newInstance(long listId, long syncId) {
        ShareOptionsDialogFragment f = new ShareOptionsDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("listId", listId);
        bundle.putLong("syncId", syncId);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listId = getArguments().getLong("listId");
        syncId = getArguments().getLong("syncId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        // Map keys shared by the row maps and the SimpleAdapter "from" array.
        final String name = "name";
        final String image = "img";

        final boolean hasSharingOption = AccountManager.isUserAuthenticated(getActivity());

        if (hasSharingOption) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put(name, getString(R.string.share_menu_item));
            m.put(image, R.drawable.menu_share);
            data.add(m);
        }

        // The send row is always present and is added last.
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(name, getString(R.string.send_menu_item));
        m.put(image, R.drawable.menu_send);
        data.add(m);

        final ListAdapter adapter = new SimpleAdapter(getActivity(), data,
                R.layout.share_option_item, new String[] { name, image }, new int[] {
                        R.id.name, R.id.image });


        return new AlertDialog.Builder(getActivity()).setTitle(R.string.share_or_send).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positions shift with the share row. When signed in, 0 is share and 1 is send.
                // When not signed in, the only row, 0, is send.
                switch (which) {
                case 0:
                    if (hasSharingOption) {
                        onListShare();
                    } else {
                        onListSend();
                    }
                    break;
                case 1:
                    onListSend();
                    break;
                }
            }
        }).create();
    }

    private void onListSend() {
        // The text starts with the "buy" string and a space. The final argument is true, as the
        // variable name says comments are included.
        String smsBodyWithComments = DBAccessor.getListToSms(getActivity(), getString(R.string.buy) + " ", listId, true);
        Utils.Navigation.startSendActivity(getActivity(), smsBodyWithComments);
        Kernel.getInstance().getStatistics().shopListStatistics.sendSMS();
        dismiss();
    }

    private void onListShare() {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment prev = fm.findFragmentByTag(ShareListFragment.TAG);

        // An existing ShareListFragment found by its tag is removed in the same transaction. The
        // slide animation is set only when none exists.
        if (prev != null) {
            ft.remove(prev);
        } else {
            ft.setCustomAnimations(R.anim.slide_small_in_top, R.anim.slide_small_in_top);
        }

        final ShareListFragment shareListFragment = ShareListFragment.getInstance(syncId, listId);
        // ShareListFragment casts this target to ShoppingListFragment, so the caller's target must
        // be one.
        shareListFragment.setTargetFragment(getTargetFragment(), 0);

        ft.add(R.id.view_for_send_and_share_list_fragment, shareListFragment,
                ShareListFragment.TAG).commit();

        dismiss();
    }
}
