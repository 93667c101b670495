/*
 * Lets the user pick email addresses and share a synced shopping list with them through the
 * server. onCreate disables the target ShoppingListFragment, and onDestroy re-enables it. The view
 * asks the server who already has the list and keeps two lists: alreadyShared (read-only rows) and
 * emails (pending, removable rows), both drawn by formEmailListView. The share button validates
 * input, adds any typed address, hides the keyboard and runs a sync so listSyncId is current, then
 * posts the pending emails and removes this fragment. Network callbacks switch to the UI thread
 * with runOnUiThread before touching views or showing toasts.
 */
package com.belvaren.shoppinglist.dialogs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.android.shoplist.adapters.AdapterItemViewBinder;
import com.belvaren.android.shoplist.adapters.ItemCursorAdapter;
import com.belvaren.android.shoplist.auth.SyncAdapter;
import com.belvaren.android.utils.Utils;
import com.belvaren.mshopping.utils.LayoutUtils;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.list.AddItemContainer;
import com.belvaren.shoppinglist.sync.SyncController;
import com.belvaren.shoppinglist.sync.SyncServerDataContainer;
import com.belvaren.shoppinglist.ui.ShoppingListFragment;
import com.belvaren.shoppinglist.web.GenericRequestCallback;
import com.belvaren.shoppinglist.web.ListUsersCallback;
import com.belvaren.shoppinglist.web.ListUsersEntity;
import com.belvaren.shoppinglist.web.ShareListCallback;
import com.belvaren.shoppinglist.web.ShareListEntity;
import com.belvaren.shoppinglist.web.ShoppingHttpUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class ShareListFragment extends Fragment {

    public static final boolean DEBUG = false;

    public static String TAG = "ShareListFragment";
    public static int SHARE_ACCEPTED = 1;
    public static int SHARE_DECLINE = 0;

    /**
     * Limit on alreadyShared plus pending emails together, checked in addEmail.
     */
    public static int MAX_SHARING_CAPACITY = 20;

    /**
     * Null when no user is signed in. Otherwise it blocks sharing a list with one's own account.
     */
    private String thisAccountEmail;
    /**
     * Server-side id of the list. syncBeforeShare can replace it before the share request is sent.
     */
    private long listSyncId;
    private long listId;
    private AutoCompleteTextView emailView;
    private AddItemContainer.AutoCompleteAdapter autocompleteAdapter;
    private LinearLayout shareToView;
    private ScrollView scrollView;

    private ArrayList<String> emails = new ArrayList<String>();
    private ArrayList<String> alreadyShared = new ArrayList<String>();

    private View shareBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listSyncId = getArguments().getLong("list_sync_id");
        listId = getArguments().getLong("list_id");

        // getTargetFragment() must be a ShoppingListFragment, or the cast here and in onDestroy
        // fails.
        thisAccountEmail = AccountManager.isUserAuthenticated(getContext()) ? AccountManager.getUserName(getContext()) : null;
        ((ShoppingListFragment) getTargetFragment()).setEnabled(false);
    }

    @Override
    public void onDestroy() {
        ((ShoppingListFragment) getTargetFragment()).setEnabled(true);
        super.onDestroy();
    }

    public static ShareListFragment getInstance(final long listSyncId, final long listId) {
        final ShareListFragment f = new ShareListFragment();

        Bundle args = new Bundle();
        args.putLong("list_sync_id", listSyncId);
        args.putLong("list_id", listId);
        f.setArguments(args);

        return f;
    }

    private Activity getContext() {
        // Falls back to the target fragment's activity when this fragment has none, so late
        // network callbacks can still show toasts after the fragment is removed.
        return getActivity() != null ? getActivity() : getTargetFragment().getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.share_list_layout, container, false);

        root.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_small_in_top));

        // Starts the server request for current users. A non-zero error code is ignored, and
        // errors are only printed.
        retrieveAlreadySharedEmails(root);

        final TextView shareHint = (TextView) root.findViewById(R.id.share_list_hint);

        Utils.TextUtils.formatParamsBold(shareHint, "[]");

        shareToView = (LinearLayout) root.findViewById(R.id.share_to_emails_view);
        scrollView = (ScrollView) root.findViewById(R.id.share_to_emails_scroll);

        formEmailListView();

        emailView = (AutoCompleteTextView) root.findViewById(R.id.email);
        initAutocompleteView(emailView);

        root.findViewById(R.id.add_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                addEmail();
            }
        });

        shareBtn = root.findViewById(R.id.share_btn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Nothing happens when the field is empty or invalid and no address is pending.
                // With at least one pending address, sharing continues even if the field holds
                // invalid text. For example, "bob" is left out and only the pending emails are
                // sent.
                if (!isEmailValid()
                        && emails.isEmpty()) {
                    enableShareBtn(true);

                    return;
                }

                // Disabled until a sync or share callback re-enables it, or until shareList finds
                // nothing to send.
                enableShareBtn(false);

                addEmail();

                final InputMethodManager imm =
                        (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailView.getWindowToken(), 0);

                // The share request is sent only after this sync succeeds.
                syncBeforeShare();
            }
        });

        return root;
    }

    private void enableShareBtn(final boolean enabled) {
        shareBtn.setEnabled(enabled);
    }

    private void retrieveAlreadySharedEmails(ViewGroup root) {
        final Activity context = getContext();
        ShoppingHttpUtils.getListUsers(context, SyncAdapter.getToken(context), listSyncId,
                new ListUsersCallback() {
                    @Override
                    public void onError(Throwable th) {
                        th.printStackTrace();
                    }

                    @Override
                    public void onResult(final ListUsersEntity result) {
                        if (result.getErrorCode() == 0) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.getUsers() != null) {
                                        for (String email : result.getUsers()) {
                                            alreadyShared.add(email);
                                        }
                                    }
                                    ShareListFragment.this.formEmailListView();
                                }
                            });
                        }
                    }
                });
    }

    private void syncBeforeShare() {
        final Activity activity = getContext();
        SyncController.performSync(activity, new GenericRequestCallback<SyncServerDataContainer>() {
            @Override
            public void onSuccess(SyncServerDataContainer result) {
                if (result.getErrorCode() == 0) {
                    // A list that hasn't reached the server yet has listSyncId <= 0, and the sync
                    // result's remap gives its new server id. Otherwise the id is re-read from the
                    // database by the local listId.
                    if (listSyncId <= 0 && result.getRemap() != null) {
                        listSyncId = result.getRemap().get(listSyncId);
                    } else {
                        listSyncId = DBAccessor.getListSyncIdById(getContext(), listId);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shareList();
                        }
                    });
                } else {
                    // A non-zero error code follows the same path as a failure: the toast is shown
                    // and the button is re-enabled.
                    onError(new Throwable());
                }
            }

            @Override
            public void onError(Throwable th) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.hint_send_list_failed, Toast.LENGTH_SHORT).show();
                        enableShareBtn(true);
                    }
                });
            }
        });
    }

    private void initAutocompleteView(final AutoCompleteTextView emailView) {
        emailView.setAdapter(getAutocompleteAdapter());
        // Suggestions appear once two characters have been typed.
        emailView.setThreshold(2);
        emailView.requestFocus();
    }

    public ItemCursorAdapter getAutocompleteAdapter() {

        // Built once and reused. The first cursor lists all stored emails, and later filtering
        // goes through the binder's getFilterCursor.
        if (autocompleteAdapter == null) {
            final Activity context = getContext();
            final Cursor cursor = DBAccessor.getUsedEmailsList(context);

            final AdapterItemViewBinder binder = new UsedEmailsBinder(context);
            autocompleteAdapter = new AddItemContainer.AutoCompleteAdapter(context, cursor, binder);
            autocompleteAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(final CharSequence constraint) {
                    return binder.getFilterCursor(constraint);
                }
            });
        }

        return autocompleteAdapter;
    }

    private void addEmail() {
        final Context context = getContext();

        if (isEmailValid()) {
            final String newEmail = emailView.getText().toString();

            if (!TextUtils.isEmpty(newEmail)) {
                // The cap counts both lists. For example, 15 already shared plus 5 pending reaches
                // 20, so the field shows an error and the address is not added.
                if (alreadyShared.size() + emails.size() >= MAX_SHARING_CAPACITY) {
                    emailView.setError(context.getString(R.string.max_twenty_emails));
                } else {
                    emails.add(newEmail);
                    // Each accepted address goes to DBAccessor.insertUsedEmail before the rows are
                    // rebuilt and the field is cleared.
                    DBAccessor.insertUsedEmail(context, newEmail);
                    formEmailListView();
                    emailView.setText("");
                }
            }
        }
    }

    private void formEmailListView() {
        // The rows are rebuilt from scratch each time: pending emails come first with delete
        // icons, then already-shared ones without them.
        shareToView.removeAllViews();

        if (emails.isEmpty() && alreadyShared.isEmpty()) {
            // hide special view for list if it's empty, we don't need it
            if (shareToView.getVisibility() == View.VISIBLE) {
                shareToView.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
            }
        } else {
            // we have at least 1 email to share to
            for (final String email : emails) {
                shareToView.addView(createEmailEntryItem(shareToView.getContext(), email, true));
            }

            for (final String email : alreadyShared) {
                shareToView.addView(createEmailEntryItem(shareToView.getContext(), email, false));
            }

            // Visibility changes only when it actually flips, for both the list and its scroll
            // container.
            if (shareToView.getVisibility() == View.GONE) {
                shareToView.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
            }
        }
    }

    private View createEmailEntryItem(final Context context, final String email, boolean allowDelete) {
        final View item = LayoutUtils.loadLayout(context, R.layout.share_to_email_row);

        final TextView text = (TextView) item.findViewById(R.id.email);
        text.setText(email);

        if (allowDelete) {
            final ImageView delete = (ImageView) item.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Removes by the row's text. isEmailValid rejects duplicates, so this matches
                    // exactly one pending entry.
                    emails.remove(((TextView) item.findViewById(R.id.email)).getText().toString());
                    formEmailListView();
                }
            });
        } else {
            final ImageView delete = (ImageView) item.findViewById(R.id.delete);
            delete.setVisibility(View.GONE);
        }

        return item;
    }

    /**
     * Checks run in this order: empty (no error shown), already listed, own account, format. The
     * first failure sets the field error and focus. Each call clears the previous error first.
     */
    private boolean isEmailValid() {
        // Reset errors.
        emailView.setError(null);

        // get value from AutoCompleteTextView
        final String emailString = emailView.getText().toString();

        boolean cancel = false;

        // Check for a valid email address.
        if (TextUtils.isEmpty(emailString)) {
            cancel = true;
        } else if (alreadyShared.contains(emailString) || emails.contains(emailString)) {
            emailView.setError(getString(R.string.already_entered_email));
            emailView.requestFocus();
            cancel = true;
        } else if (!TextUtils.isEmpty(thisAccountEmail) &&
                emailString.equals(thisAccountEmail)) {
            emailView.setError(getString(R.string.hint_cant_share_to_yourself));
            emailView.requestFocus();
            cancel = true;
        } else if (!emailString.matches(".+@.+\\..+")) {
            emailView.setError(getString(R.string.hint_auth_wrong_email));
            emailView.requestFocus();
            cancel = true;
        }

        return !cancel;
    }

    private void shareList() {
        // Reached after the sync when nothing is pending, so only the button is re-enabled and the
        // fragment stays.
        if (emails.isEmpty()) {
            // nothing to share
            enableShareBtn(true);
        } else {
            final Activity context = getContext();
            final String token = SyncAdapter.getToken(context);

            final JSONArray emailArray = new JSONArray();
            for (String email : emails) {
                emailArray.put(email);
            }
            // The fragment is removed right after this request is issued, without waiting for the
            // reply. The callbacks use the captured activity instead of the fragment.
            ShoppingHttpUtils.shareList(context, token, listSyncId, emailArray,
                        new ShareListCallback() {
                            @Override
                            public void onError(final Throwable th) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, R.string.hint_send_list_failed, Toast.LENGTH_SHORT).show();
                                        enableShareBtn(true);
                                    }
                                });
                            }

                            @Override
                            public void onResult(final ShareListEntity result) {
                                if (result.getErrorCode() == 0) {
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showShareListResults(result);
                                        }
                                    });
                                } else {
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.hint_send_list_failed, Toast.LENGTH_SHORT).show();
                                            enableShareBtn(true);
                                        }
                                    });
                                }
                            }
                        });

            // remove fragment on view
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Only a zero error code from the server leads here, on the UI thread.
     */
    private void showShareListResults(ShareListEntity result) {
        enableShareBtn(true);

        boolean hasUnshared = false;
        ArrayList<String> unshared = new ArrayList<String>();

        for (String email : emails) {
            // The result maps each sent address to a Boolean success flag, and each false adds
            // that address to the unshared list.
            if (!result.getItems().get(email)) {
                hasUnshared = true;
                unshared.add(email);
            }
        }

        final Context context = getContext(); // still context

        // Null when neither this fragment nor its target is attached to an activity.
        if (context == null) {
            return;
        }

        if (hasUnshared) {
            // Sizes are equal only when every pending address failed.
            if (emails.size() == unshared.size()) {
                // all unshared
                Toast.makeText(context, R.string.hint_send_list_failed,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getString(R.string.hint_send_list_ok_and_failed,
                        unshared.toString().substring(1, unshared.toString().length() - 1)),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.hint_send_list_ok,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
