/*
 * Shows one shopping list page: a header with the list title, an import sender line and a share
 * count, a total-spent line, an add-item area and the item list. onFinishInflate looks up the
 * child views and creates the AddItemContainer and ListContainer helpers. bindView then copies the
 * list row from a cursor into fields, reloads both helpers with the list id and language, and
 * paints the header and the price. recomputePrice, updateSettings and the edit dialog reuse those
 * stored fields, so bindView must have run first.
 */
package com.belvaren.shoppinglist.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.db.DBAccessor;
import com.belvaren.shoppinglist.dialogs.ListEditDialogFragment;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.ui.CostsActivity;
import com.belvaren.shoppinglist.ui.ShoppingListFragment;
import com.belvaren.shoppinglist.util.ThemeUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ListContainerView extends LinearLayout {

	public static String TAG = "ListContainerView";
	public static final boolean DEBUG = false;	

	private AddItemContainer addItemContainer;
		
	private TextView title;
	private TextView from_email;
	private TextView shareCount;
	private TextView totalSpent;	
	private long listId;
	private long listSyncId;
	private String listName;
	private int colorIdx;
	private int listChanged;
	private double mTotalSpent;
	private String listLang;
	private String listSender;	
	private int listSharedCount;
		
	/**
	 * Loaded once in init; displayPrice fills it with the currency sign and the amount, in an
	 * order set by which side the currency is written on.
	 */
	private String priceFormat;
	
	/**
	 * Header background from the theme; when the theme gives none, bindView uses the fragment's
	 * drawable for the list color instead.
	 */
	private Drawable topDrawable;
	
	private ListContainer listContainer;
	private View topView;
	private View topViewEdit;
		
	/**
	 * Set only by bindView. showEditListDialog uses it without a null check, while
	 * launchVoiceRecognition checks it first.
	 */
	private Fragment fragment;

	public ListContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ListContainerView(Context context) {
		super(context);
		init(context);
	}	

	/**
	 * Shared by both constructors; it only loads the price format, because the child views do not
	 * exist until inflation finishes.
	 */
	private void init(final Context context) {
				
		priceFormat = context.getString(R.string.total_price_format);
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Children can be found only once inflation has finished, so the lookups happen here and
		// not in the constructors.
		inflate(getContext());
	}
	
	/**
	 * The context is cast to Activity for AddItemContainer, so this view must be inflated with an
	 * Activity context.
	 */
	public void inflate(final Context context) {
		
		topView = findViewById(R.id.page_top_container);		
		topViewEdit = topView.findViewById(R.id.edit_title);
		topViewEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turned off while the dialog transaction is built; showEditListDialog turns it
				// back on as its last step.
				topViewEdit.setEnabled(false);
				showEditListDialog(context);
			}
		});
		
		title = (TextView) topView.findViewById(R.id.title);
		
		from_email = (TextView) topView.findViewById(R.id.from_email);
		shareCount = (TextView) topView.findViewById(R.id.shareCount);
		
		totalSpent = (TextView) findViewById(R.id.total_spent);
		
		totalSpent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CostsActivity.class);
				// Sends whatever mTotalSpent holds at click time, whether it came from bindView or
				// from the last recomputePrice.
				intent.putExtra("list_total_into_costs", mTotalSpent);
				context.startActivity(intent);
			}
		});
		
		addItemContainer = new AddItemContainer((Activity)context, findViewById(R.id.add_container), this);

		listContainer = new ListContainer(this);
		topDrawable = ThemeUtils.getDrawable(context, R.attr.list_top_bg);
	}

	public View getAddView(){
		return addItemContainer.getRoot();
	}	
		
	
	/**
	 * The order matters: reload must set listId and listLang before the list is reloaded, and
	 * mTotalSpent before displayPrice formats it.
	 */
	public void bindView(final Cursor cursor, ShoppingListFragment fragment){	

		this.fragment = fragment;
		
		reload(cursor);
		
		listContainer.reload(fragment, listId, listLang);
		
		displayPrice();

		// colorIdx indexes both of the fragment's arrays, the drawables and the colors, so it must
		// lie within their bounds.
		if (topDrawable != null) {
			topView.setBackgroundDrawable(topDrawable);
		}
		else {
			topView.setBackgroundDrawable(fragment.getDrawables()[colorIdx]);
		}
		
		if (!TextUtils.isEmpty(listSender)) {
			from_email.setText(String.format(getContext().getString(R.string.import_from_sms), listSender));
			from_email.setVisibility(VISIBLE);
		}
		else {
			from_email.setText("");
			from_email.setVisibility(GONE);
		}
		
		// Concatenating an empty string turns the count into text; a count of zero or less hides
		// the badge.
		shareCount.setText(listSharedCount + "");
		shareCount.setVisibility(listSharedCount > 0 ? VISIBLE : GONE);
		
		int color = fragment.getColorRes()[colorIdx];		
		title.setTextColor(color);
		
		// A color value of 0 is not passed on, so the list keeps its current category color.
		if (color != 0) {
			listContainer.setCategoryColor(color);
		}
		
		totalSpent.setVisibility(Settings.isPriceDisplayed(getContext()) ? VISIBLE :GONE);
		
	}

	/**
	 * Uses at least one integer digit and exactly two decimals, so 12.5 becomes 12.50 and 0
	 * becomes 0.00, with the default locale's separator.
	 */
	private void displayPrice() {		
		NumberFormat formatter = new DecimalFormat("#0.00");
		
		if (Utils.TextUtils.isLeftWrittenCurrency(getContext())){
			totalSpent.setText(String.format(priceFormat, Settings.getCurrencySign(getContext()), formatter.format(mTotalSpent)));
		}
		else{
			totalSpent.setText(String.format(priceFormat, formatter.format(mTotalSpent), Settings.getCurrencySign(getContext())));
		}
		
		// This must come after setText, because setBoldPrice restyles the text that is currently
		// in the view.
		setBoldPrice(totalSpent);
	}

	

	/**
	 * Reads the total from the database for the bound listId rather than from the cursor, so it
	 * reflects item changes made after bindView.
	 */
	public void recomputePrice() {
		mTotalSpent = DBAccessor.getTotalSpent(getContext(), listId);
		displayPrice();
	}

	
	/**
	 * The cursor must already sit on the list's row. The method ends by passing the id and
	 * language to the add-item area.
	 */
	private void reload(Cursor cursor){
		
		listId = Utils.DatabaseUtils.getLong(cursor, "_id");
		listSyncId = Utils.DatabaseUtils.getLong(cursor, "sync_id");		
		listName = Utils.DatabaseUtils.getString(cursor, "name");
		
		colorIdx = Utils.DatabaseUtils.getInt(cursor, "color");
		listChanged = Utils.DatabaseUtils.getInt(cursor, "changed");
		mTotalSpent = Utils.DatabaseUtils.getDouble(cursor, "list_spent");
		listLang = Utils.DatabaseUtils.getString(cursor, "lang");
		listSharedCount = Utils.DatabaseUtils.getInt(cursor, "shared");
		listSender = Utils.DatabaseUtils.getString(cursor, "sender");				
				
		addItemContainer.reload(listId, listLang);		
		
	}	
	
	/**
	 * Any fragment tagged "dialog" is removed in the same transaction that shows the new one under
	 * that tag. Errors from the remove are ignored, and the back-stack entry lets Back undo the
	 * transaction.
	 */
	private void showEditListDialog(Context context){						
		
		FragmentManager fm = fragment.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("dialog");
		if (prev != null) {
			try {
				ft.remove(prev);
			}
			catch (Exception e) {}
		}
		ft.addToBackStack(null);

		DialogFragment newFragment = ListEditDialogFragment.newInstance(
				listId, listName, colorIdx, listChanged);
		newFragment.setTargetFragment(fragment, 0);
		newFragment.show(ft, "dialog");
		
		topViewEdit.setEnabled(true);
	}	
			
	
	private void setBoldPrice(final TextView text) {
		// the price part of the text is marked by "XX" tokens
		CharSequence textToFormat = Utils.TextUtils.setSpanBetweenTokens(text.getText(), "XX", true, new StyleSpan(Typeface.BOLD));
		text.setText(textToFormat);
	}
	

	public long getListId() {
		return listId;
	}

	public long getListSyncId() {
		return listSyncId;
	}	
	

	public void clearEditing() {
		addItemContainer.clearEditing();
	}

	public boolean isEditing() {
		return addItemContainer.isEditing();
	}
	
	public void request(){
		addItemContainer.request();
	}
	
	public void acceptVoiceInput(final String voiceInput) {
		addItemContainer.onVoiceInputReceived(voiceInput);
	}
	
	/**
	 * Passes one enabled state to the add-item area, the edit control, the list and the total, so
	 * the whole page locks or unlocks together.
	 */
	@Override
	public void setEnabled(final boolean enable) {
		super.setEnabled(enable);
		addItemContainer.setEnabled(enable);
		topViewEdit.setEnabled(enable);		
		listContainer.getList().setEnabled(enable);
		totalSpent.setEnabled(enable);		
	}
	
    /**
     * Reloads the list and re-applies the price visibility and text from the current settings,
     * using the stored id, language and fragment.
     */
    public void updateSettings() {    	
		addItemContainer.updateSettings();
		listContainer.reload(fragment, listId, listLang);
		totalSpent.setVisibility(Settings.isPriceDisplayed(getContext()) ? VISIBLE :GONE);		
		displayPrice();
	}
    
    public void launchVoiceRecognition(){
    	if (fragment != null){
    		((ShoppingListHolder)fragment).launchVoiceRecognition();
    	}
    }
}
