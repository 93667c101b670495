/*
 * Shows the user's shopping lists as pages of a ViewPager, one page per row of a cursor loaded
 * through the LoaderManager. A billing feature check decides whether every list is loaded or only
 * one page is shown. That one page comes from a requested id, the last open list id kept in
 * Settings, or the cursor's last row. requestedId carries a list to select across loads, saved
 * instance state and page switches, and is cleared once the pager lands on it. The inner adapter
 * keeps built pages by position, and per-page actions such as voice input, settings, price and
 * editing go to the current page, doing nothing when it is not built.
 */
package com.belvaren.shoppinglist.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.billing.BillingLogic;
import com.belvaren.shoppinglist.billing.FeatureBillingLogic;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.dialogs.ShareListFragment;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.list.ListContainerView;
import com.belvaren.shoppinglist.list.ShoppingListHolder;
import com.belvaren.shoppinglist.util.ThemeUtils;
import com.belvaren.shoppinglist.util.VoiceRecognitionManager;
import com.belvaren.shoppinglist.widget.PagerAdapter;
import com.belvaren.shoppinglist.widget.ViewPager;

import java.util.List;

public class ShoppingListFragment extends Fragment implements ShoppingListHolder,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids that double as display modes: SHOW_ALL gives one page per list, while SHOW_ONE
     * (by id) and SHOW_LAST (all lists) make the adapter show only the cursor's last row.
     */
    private static final int SHOW_ALL = 0;

    private static final int SHOW_ONE = 1;

    private static final int SHOW_LAST = 2;

    /**
     * List id to select once a loaded cursor contains it; 0 means nothing is pending.
     */
    private long requestedId;

    /**
     * Set by setRequestFocus and consumed by the next finished load, which hands it to the
     * adapter.
     */
    private boolean shouldRequestFocus;

    private ViewPager mViewPager;

    private ListAdapter mAdapter;

    private VoiceRecognitionManager recognitionManager;

    /**
     * Defaults to true; in this class it is only written and read through setEnabled and
     * isEnabled.
     */
    private boolean enabled = true;

    /**
     * False when the billing check reports multiple lists locked, which switches reloadData to
     * single-page loading.
     */
    private boolean listsAvailable;

    /**
     * Loaded once in onCreate and handed out through getDrawables and getColorRes.
     */
    private Drawable[] drawables;

    private int[] colorRes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadResources();

        // Only the single-string result is used; it goes to the current page and is dropped when
        // that page is not built.
        recognitionManager = new VoiceRecognitionManager(this,
                new VoiceRecognitionManager.RecognitionResult() {
                    @Override
                    public void onResult(List<String> result) {
                        // not used
                    }

                    @Override
                    public void onResult(String result) {
                        ListContainerView current =
                                mAdapter.getView(mViewPager.getCurrentItem());
                        if (current != null) {
                            current.acceptVoiceInput(result);
                        }
                    }
                });
        // Restores the list that was on screen, so the first finished load selects it again.
        if (savedInstanceState != null) {
            requestedId = savedInstanceState.getLong("id");
        }

        // Runs before onActivityCreated, so the first reloadData already knows which loader mode
        // to use.
        checkListsAvailability();
    }

    @Override
    public void onStop() {
        super.onStop();
        // getCurrentListId gives -1 when no page is built, so only a real list id overwrites the
        // stored last open list.
        long listId = getCurrentListId();
        if (listId > 0) {
            Settings.saveLastOpenListId(getActivity(), listId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        long listId = getCurrentListId();
        if (listId > 0) {
            outState.putLong("id", listId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_shoppinglist,
                null);
        mViewPager = (ViewPager) root.findViewById(R.id.pager);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader restarts only when the status flipped; for example, lists unlocked while the
        // fragment was paused switch from one page to SHOW_ALL.
        boolean oldState = listsAvailable;
        checkListsAvailability();
        if (listsAvailable != oldState) {
            reloadData(!listsAvailable);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built from the activity context and also serves as the pager's scroll
        // tester.
        mAdapter = new ListAdapter(getActivity(), this);
        mViewPager.setAdapter(mAdapter);

        mViewPager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Storing each selected list keeps the last open id current for
                        // single-list mode, which reopens it.
                        long listId = getCurrentListId();
                        if (listId > 0) {
                            Settings.saveLastOpenListId(getActivity(), listId);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Any change of scroll state removes the share-list fragment if one is
                        // attached.
                        removeSendListFragment();
                    }
                });
        mViewPager.setScrollTester(mAdapter);

        reloadData(!listsAvailable);
    }

    /**
     * With oneList false every list loads. Otherwise the pending requestedId, or else the last
     * open id from Settings, is loaded by id; when neither is positive SHOW_LAST shows the last
     * row. restartLoader replaces any earlier loader with the same id.
     */
    private void reloadData(boolean oneList) {
        if (oneList) {
            if (requestedId == 0) {
                requestedId = Settings.getLastOpenListId(getActivity());
            }
            if (requestedId > 0) {
                Bundle args = new Bundle();
                args.putLong("id", requestedId);
                getLoaderManager().restartLoader(SHOW_ONE, args, this);
            } else {
                getLoaderManager().restartLoader(SHOW_LAST, null, this);
            }
        } else {
            getLoaderManager().restartLoader(SHOW_ALL, null, this);
        }
    }

    /**
     * Called from onCreate and onResume; the result picks the loader mode in reloadData.
     */
    private void checkListsAvailability() {
        BillingLogic logic = FeatureBillingLogic.createBillingLogic(getActivity());
        String metainfo = logic.getBillingInfo().getListsMetainfo();
        int status = logic.getFeatureStatus(metainfo);
        // status 1 means multiple lists are locked
        listsAvailable = (status != 1);
    }

    public void setRequestFocus() {
        shouldRequestFocus = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void loadResources() {
        drawables = ThemeUtils.getListDrawables(getActivity());
        colorRes = ThemeUtils.getListColors(getActivity());
    }

    /**
     * Jumps without animation; returns false and leaves the pager unchanged when the id is not in
     * the loaded cursor.
     */
    private boolean setCurrentList(long id) {
        boolean result = false;
        int position = getPosition(id);
        if (position >= 0) {
            mViewPager.setCurrentItem(position, false);
            result = true;
        }
        return result;
    }

    @Override
    public void setListId(long id) {
        // With all lists loaded it jumps at once, and an id not in the cursor yet stays pending
        // for onLoadFinished; in single-list mode the list is reloaded by id.
        if (listsAvailable) {
            requestedId = setCurrentList(id) ? 0 : id;
        } else {
            requestedId = id;
            reloadData(true);
        }
    }

    @Override
    public void setNextListId(long id) {
        // Only records the id; the next load containing it selects it.
        requestedId = id;
    }

    /**
     * Scans the adapter's cursor for the row whose _id equals id and returns its row index, or -1
     * when the adapter or cursor is missing or nothing matches. Example: ids 7, 9, 12 and id 9
     * give 1; id 5 runs past the end, isAfterLast is true, so -1. The scan moves the shared
     * cursor, leaving it on the match or past the end.
     */
    private synchronized int getPosition(long id) {
        int result = -1;
        if (mAdapter != null) {
            Cursor c = mAdapter.getCursor();
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        if (Utils.DatabaseUtils.getLong(c, "_id") == id) {
                            break;
                        }
                    } while (c.moveToNext());
                }
                if (!c.isAfterLast()) {
                    result = c.getPosition();
                }
            }
        }
        return result;
    }

    public void updateSettings() {
        ListContainerView current = mAdapter.getView(mViewPager
                .getCurrentItem());
        if (current != null) {
            current.updateSettings();
        }
    }

    public long getCurrentListId() {
        // Returns -1 when no page is built at the current position; callers treat only positive
        // values as list ids.
        ListContainerView current = mAdapter.getView(mViewPager
                .getCurrentItem());
        return current != null ? current.getListId() : -1;
    }

    public long getCurrentListSyncId() {
        ListContainerView current = mAdapter.getView(mViewPager
                .getCurrentItem());
        return current != null ? current.getListSyncId() : -1;
    }

    public void clearEditing() {
        ListContainerView current = mAdapter.getView(mViewPager
                .getCurrentItem());
        if (current != null) {
            current.clearEditing();
        }
    }

    public boolean isEditing() {
        ListContainerView current = mAdapter.getView(mViewPager
                .getCurrentItem());
        return current != null ? current.isEditing() : false;
    }

    @Override
    public void updateTotalPrice() {
        ListContainerView current = mAdapter.getView(mViewPager
                .getCurrentItem());
        if (current != null) {
            current.recomputePrice();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        recognitionManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void launchVoiceRecognition() {
        recognitionManager.startVoiceRecognition(null);
    }

    @Override
    public void updateUI() {
        // The reload is asynchronous, so updateSettings reaches the page that exists before the
        // new cursor arrives.
        reloadData(!listsAvailable);
        updateSettings();
    }

    public Drawable[] getDrawables() {
        return drawables;
    }

    public int[] getColorRes() {
        return colorRes;
    }

    public synchronized void removeSendListFragment() {
        // Removes the share-list fragment by its tag only when one is attached.
        FragmentManager fm = getFragmentManager();
        Fragment prev = fm.findFragmentByTag(ShareListFragment.TAG);
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }
    }

    // loader callbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // SHOW_ALL and SHOW_LAST build the same all-lists loader and differ only in how
        // onLoadFinished sets up the adapter; SHOW_ONE reads the id that reloadData puts in args.
        Loader<Cursor> result;
        if (id == SHOW_ALL) {
            result = DBAccessor.getListWithPriceLoader(getActivity());
        } else if (id == SHOW_ONE) {
            result = DBAccessor.getListWithPriceLoader(getActivity(), args.getLong("id"));
        } else { // SHOW_LAST
            result = DBAccessor.getListWithPriceLoader(getActivity());
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A SHOW_ONE load that yields no cursor or no rows falls back to SHOW_LAST, so a requested
        // list that no longer exists still leaves one page showing. An empty SHOW_ALL load stays:
        // a SHOW_LAST beside it would reload too and could leave the pager on a single page.
        if (loader.getId() == SHOW_ONE && (data == null || data.getCount() == 0)) {
            getLoaderManager().restartLoader(SHOW_LAST, getArguments(), this);
        } else {
            // Any loader but SHOW_ALL limits the adapter to the last row: SHOW_LAST over four
            // lists gives getCount min(4, 1) = 1, with page 0 bound to row 3.
            mAdapter.setCursor(data, loader.getId() != SHOW_ALL);
            // A requested id missing from this cursor stays pending for a later load.
            if (requestedId > 0 && setCurrentList(requestedId)) {
                requestedId = 0;
            }
            if (shouldRequestFocus) {
                // The adapter calls request() on the current page in finishUpdate once that page
                // exists.
                mAdapter.setShowInput(true);
                shouldRequestFocus = false;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is releasing, so getCount falls to 0 and no page reads it.
        mAdapter.setCursor(null);
    }

    // view pager
    private static class ListAdapter extends PagerAdapter implements
            ViewPager.ScrollTester {

        /**
         * Built pages keyed by pager position; getView returns null for a position never built or
         * already destroyed.
         */
        private SparseArray<ListContainerView> views = new SparseArray<ListContainerView>();

        private Context mContext;

        private ShoppingListFragment mFragment;

        /**
         * The fragment's getPosition also moves this cursor, so every read here repositions it
         * first.
         */
        private Cursor mCursor;

        /**
         * Cleared only when finishUpdate finds the current page built.
         */
        private boolean showInput;

        /**
         * When true the pager shows at most one page, bound to the cursor's last row.
         */
        boolean mShowLast;

        public ListAdapter(Context context, ShoppingListFragment frag) {
            mContext = context;
            mFragment = frag;
        }

        @Override
        public int getCount() {
            int count = mCursor == null ? 0 : mCursor.getCount();
            return mShowLast ? Math.min(count, 1) : count;
        }

        public Cursor getCursor() {
            return mCursor;
        }

        public void setCursor(Cursor c) {
            setCursor(c, false);
        }

        public void setCursor(Cursor c, boolean showLast) {
            mCursor = c;
            mShowLast = showLast;
            notifyDataSetChanged();
        }

        public void setShowInput(boolean show) {
            showInput = show;
        }

        @Override
        public int getItemPosition(Object object) {
            // After notifyDataSetChanged this reports a page's new index, the row of its list id.
            // POSITION_NONE makes the pager destroy and rebuild it when the cursor is null, the
            // view untracked or its list gone.
            int result = POSITION_NONE;
            if (mCursor != null) {
                ListContainerView view = (ListContainerView) object;
                int index = views.indexOfValue(view);
                if (index >= 0) {
                    long id = view.getListId();
                    result = getPosition(id);
                    if (result < 0) {
                        result = POSITION_NONE;
                    }
                }
            }
            return result;
        }

        private int getPosition(long id) {
            // Assumes mCursor is not null, which getItemPosition checks first; an empty cursor or
            // no match gives -1.
            if (mCursor.moveToFirst()) {
                do {
                    if (id == Utils.DatabaseUtils.getLong(mCursor, "_id")) {
                        break;
                    }
                } while (mCursor.moveToNext());
            }
            return mCursor.isAfterLast() ? -1 : mCursor.getPosition();
        }

        public ListContainerView getView(int position) {
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            // If the current page is not built yet, showInput stays set and the next update tries
            // again.
            if (showInput) {
                int pos = ((ViewPager) container).getCurrentItem();
                ListContainerView view = views.get(pos);
                if (view != null) {
                    view.request();
                    showInput = false;
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page object is the inflated view itself, matching isViewFromObject.
            ListContainerView v = (ListContainerView) LayoutInflater
                    .from(mContext).inflate(R.layout.shoppinglist_face,
                    container, false);
            container.addView(v);

            // In last-row mode the position is ignored; otherwise the cursor row equals the page
            // position, and it must be set before columns are read and bindView gets the cursor.
            if (mShowLast) {
                mCursor.moveToLast();
            } else {
                mCursor.moveToPosition(position);
            }

            String title = Utils.DatabaseUtils.getString(mCursor, "name");
            ((TextView) v.findViewById(R.id.title)).setText(title);

            String data = Utils.DatabaseUtils.getString(mCursor, "list_spent");
            ((TextView) v.findViewById(R.id.total_spent)).setText(data);
            v.bindView(mCursor, mFragment);
            views.put(position, v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ListContainerView) object);
            // Removing the entry makes getView return null here, which the fragment's per-page
            // methods treat as no page.
            views.remove(position);
        }

        @Override
        public boolean canScroll(int originalX, int originalY) {
            // Refuses paging when the touch starts at or below the add view's top in the
            // lowest-keyed built page. With no pages, or a top of 0, paging is allowed. Example:
            // top 400, y 450 gives false; y 300 gives true.
            boolean result = true;
            if (views.size() > 0) {
                int position = views.keyAt(0);
                ListContainerView current = views.get(position);
                View add = current.getAddView();
                if (add.getTop() > 0 && originalY >= add.getTop()) {
                    result = false;
                }
            }
            return result;
        }
    }

}
