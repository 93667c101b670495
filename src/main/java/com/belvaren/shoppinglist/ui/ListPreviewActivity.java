/*
 * Shows every shopping list as a tile and returns the id of the tile the user picks to the caller.
 * fillData rebuilds the tiles from a list cursor. When the lists feature reports status 1, tiles
 * other than the last opened list are marked selected and need a paid-feature check before they
 * open. The cursor's content observer requeries on database changes, and the data set observer
 * then rebuilds the tiles; both are registered only between onResume and onPause. Billing
 * approvals come back through onApproved, where id 0 stands for a new list and any other id for an
 * existing one.
 */
package com.belvaren.shoppinglist.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Utils;
import com.belvaren.mshopping.utils.LayoutUtils;
import com.belvaren.shoppinglist.billing.BillingLogic;
import com.belvaren.shoppinglist.billing.FeatureBillingLogic;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.list.PreviewItem;
import com.belvaren.shoppinglist.util.ThemeUtils;
import com.belvaren.shoppinglist.widget.PredicateLayout;

public class ListPreviewActivity extends LocalizedActivity implements BillingLogic.BillingCallback {

	/**
	 * Holds the list tiles, with the add-new-list tile always added as the last child.
	 */
	private PredicateLayout listContainer;

	private int[] drawables;

	private Cursor listCursor;

	private DataSetObserver dataSetObserver;

	private ContentObserver contentObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);

		listContainer = (PredicateLayout) findViewById(R.id.list);
		// These drawable ids are passed to every tile's bindView.
		drawables = ThemeUtils.getPreviewDrawablesRes(this);

		initData();

		createMenuFragment();
	}

	public static class MenuFragment extends Fragment {

		public static final int MENU_CLEAR = 1;

		public static final int MENU_OPTION = 2;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this the fragment's menu callbacks are never called; the fragment supplies
			// the host activity's options menu.
			setHasOptionsMenu(true);
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			// The menu is cleared and rebuilt each time it is shown, so the two items never appear
			// twice.
			menu.clear();
			menu.add(0, MENU_CLEAR, 0, R.string.menu_delete_all).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			menu.add(0, MENU_OPTION, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);

			super.onPrepareOptionsMenu(menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case MENU_CLEAR:
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_delete_all_lists_title)
						.setMessage(R.string.dialog_delete_all_lists)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Runs only when the user confirms, and marks all lists as removed
								// in the database.
								DBAccessor.setRemovedAllLists(getActivity());
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
				((ListPreviewActivity) getActivity()).fillData();
				return true;
			case MENU_OPTION:
				Intent i = new Intent(getActivity(), SettingsActivity.class);
				startActivity(i);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	public void fillData() {
		// Old tiles are removed first, since this runs again on every resume and every cursor
		// change.
		listContainer.removeAllViews();
		int itemWidth = (int) getResources().getDimension(R.dimen.preview_item_width);
		long currentListId = Settings.getLastOpenListId(this);
		boolean hasDisabled = false;

		BillingLogic billing = FeatureBillingLogic.createBillingLogic(this);
		String tariffCode = billing.getBillingInfo().getListsMetainfo();
		// isFree is passed to addList as its lock flag.
		final boolean isFree = billing.getFeatureStatus(tariffCode) == 1;

		if (listCursor.moveToFirst()) {
			do {
				// addList returns true for a list that is not the last opened one, so hasDisabled
				// becomes true once any such row exists.
				hasDisabled |= !addList(listCursor, currentListId, itemWidth, isFree);
			} while (listCursor.moveToNext());
		}
		
		// With the lock active and every row matching the last opened list, the last tile is
		// unselected, and its click is replaced by one that opens the last row's id directly. With
		// no rows the block is skipped.
		if (isFree && !hasDisabled && listContainer.getChildCount() > 0){
			listContainer.getChildAt(listContainer.getChildCount() - 1).setSelected(false);
			listCursor.moveToLast();
			final long id = Utils.DatabaseUtils.getLong(listCursor, BaseColumns._ID);
			listContainer.getChildAt(listContainer.getChildCount() - 1).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					openList(id);
				}
			});
		}

		// The add tile goes last, after every list tile.
		addNewListIcon();
	}

	public void update() {
		fillData();
	}

	public void addNewListIcon() {
		int width = (int) getResources().getDimension(R.dimen.preview_item_width);
		View v = new View(this);

		v.setBackgroundResource(R.drawable.preview_add);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addNewList();
			}
		});
		listContainer.addView(v, new PredicateLayout.LayoutParams(10, 10, width));
	}

	private void initData() {
		listCursor = DBAccessor.getListWithPrice(this);
		dataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				fillData();
			}
		};
		// The Handler delivers onChange on the thread that created it; requery makes the cursor
		// notify dataSetObserver, which rebuilds the tiles.
		contentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				listCursor.requery();
			}
		};

	}

	private void createMenuFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// After the activity is recreated, the FragmentManager already holds the tagged fragment,
		// so it is looked up first to avoid adding a second menu.
		Fragment fr = fm.findFragmentByTag("menuFragment");
		if (fr == null) {
			fr = new MenuFragment();
			ft.add(fr, "menuFragment");
		}
		ft.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is closed here, after onPause has already unregistered both observers.
		listCursor.close();
		DBAccessor.Logic.checkDefaultList(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		listCursor.unregisterDataSetObserver(dataSetObserver);
		listCursor.unregisterContentObserver(contentObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tiles are rebuilt before the observers are registered again, which picks up changes made
		// while paused.
		fillData();
		listCursor.registerDataSetObserver(dataSetObserver);
		listCursor.registerContentObserver(contentObserver);
	}

	private boolean addList(Cursor c, long currentListId, int itemWidth, final boolean lock) {
		PreviewItem item = (PreviewItem) LayoutUtils.loadLayout(this, R.layout.preview_list_face);
		item.bindView(c, drawables);
		final long id = Utils.DatabaseUtils.getLong(c, BaseColumns._ID);
		// A tile counts as disabled when its id differs from the last opened list. With lock set
		// it is shown selected, and its click asks billing first, opening the list only if
		// checkPaidFeature returns true.
		final boolean disable = currentListId != id;
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (disable && lock) {
					BillingLogic billing = FeatureBillingLogic.createBillingLogic(v.getContext());
					String tariffCode = billing.getBillingInfo().getListsMetainfo();
					if (billing.checkPaidFeature(getSupportFragmentManager(), tariffCode, id))
						openList(id);
				} else
					openList(id);
			}
		});
		listContainer.addView(item, new PredicateLayout.LayoutParams(10, 10, itemWidth));
		if (disable && lock)
			item.setSelected(true);
		return disable;
	}

	private void addNewList() {
		// With no lists yet, a list is created without a billing check; otherwise checkPaidFeature
		// is asked with id 0, the same value onApproved reads as create.
		if (DBAccessor.getListCount(this) == 0)
			addList();
		else {
			BillingLogic billing = FeatureBillingLogic.createBillingLogic(this);
			String tariffCode = billing.getBillingInfo().getListsMetainfo();
			if (billing.checkPaidFeature(getSupportFragmentManager(), tariffCode, 0))
				addList();
		}
	}

	private void addList() {
		DBAccessor.Logic.createDefaultList(this, true);
	}

	@Override
	public void onApproved(long id) {
		// id 0 comes from addNewList's check and means create a list; any other id comes from a
		// locked tile.
		if (id == 0)
			addList();
		else
			openList(id);
	}

	private void openList(long id) {
		Intent i = new Intent();
		// The caller receives the picked list under the "listId" extra.
		i.putExtra("listId", id);
		setResult(RESULT_OK, i);
		finish();
	}

}
