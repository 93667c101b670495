/*
 * Draws one shopping-list row as a custom ViewGroup. The row has a name with an optional comment
 * line below it, optional quantity-with-measure and price columns at the right, and an optional
 * marked separator, list separator and category header stacked at the top. Each child view is
 * created on first need by its setter and afterwards only shown, hidden or updated, so any child
 * field may be null and each access goes through a null check or isVisible. Colors, text sizes and
 * drawables are kept in fields so views created later pick them up, and the setters also apply
 * them to views that already exist. onMeasure computes line heights that onLayout then reads, so
 * layout depends on the preceding measure pass.
 */
package com.belvaren.shoppinglist.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvaren.android.utils.Utils;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.widget.SpannableTextView;

public class ProductListItem extends SlidingListItem
{

    /**
     * Reused by canStartSlide for every hit test instead of allocating a rectangle per touch.
     */
    private Rect testTouchRect = new Rect();

    private int mPaddingTop;
    private int mPaddingBottom;
    private int mPaddingLeft;
    private int mPaddingRight;

    /**
     * Minimum row height; onMeasure never reports less, even when the content is shorter.
     */
    private int mPreferredHeight;

    private int mCategoryPaddingTop;
    private int mCategoryPaddingBottom;

    private int mPrimaryColor;
    private int mSecondaryColor;
    private int mCategoryColor;

    private Drawable mListSeparatorDrawable;
    private Drawable mMarkedSeparatorDrawable;

    /**
     * Background painted in dispatchDraw beneath the children; it is set through the overridden
     * setBackgroundDrawable.
     */
    private Drawable mBGDrawable;

    private float mNameTextSize;
    private float mCategoryTextSize;
    private float mCommentTextSize;
    private float mQuantityTextSize;

    private View mListSeparatorView;
    private View mMarkedSeparatorView;
    private View mCategorySeparatorView;

    private TextView mCategoryTextView;
    private LinearLayout mQuantityContainer;
    TextView mQuantityTextView;
    private TextView mPriceTextView;
    private ViewGroup mPriceLayout;
    SpannableTextView mNameTextView;
    TextView mMeasureTextView;
    TextView mCommentTextView;

    private boolean mMeasureEnabled;

    public ProductListItem(Context context)
    {
        super(context);

        // Offsets truncate the dimension to whole pixels, while the text sizes use
        // getDimensionPixelSize, which rounds and keeps any nonzero size at least one pixel; text
        // sizes are later applied in pixel units.
        Resources res = context.getResources();
        mPaddingTop = res.getDimensionPixelOffset(R.dimen.list_item_padding_top);
        mPaddingBottom = res.getDimensionPixelOffset(R.dimen.list_item_padding_bottom);

        mPaddingLeft = res.getDimensionPixelOffset(R.dimen.list_item_padding_left);
        mPaddingRight = res.getDimensionPixelOffset(R.dimen.list_item_padding_right);

        mPreferredHeight = res.getDimensionPixelOffset(R.dimen.list_item_preferred_height);

        mCategoryPaddingTop = res.getDimensionPixelOffset(R.dimen.list_category_padding_top);
        mCategoryPaddingBottom = res.getDimensionPixelOffset(R.dimen.list_category_padding_bottom);

        mNameTextSize = res.getDimensionPixelSize(R.dimen.list_name_font_height);
        mCategoryTextSize = res.getDimensionPixelSize(R.dimen.list_category_font_height);
        mCommentTextSize = res.getDimensionPixelSize(R.dimen.list_comment_font_height);
        mQuantityTextSize = res.getDimensionPixelSize(R.dimen.list_quantity_font_height);

        // The measure label is shown by default; getMeasureView reads this flag when it creates
        // the label.
        mMeasureEnabled = true;
    }

    /**
     * Set by onMeasure: line2Height is the comment's height (zero without a comment) and
     * line1Height is the tallest of price, quantity and name; onLayout reads line2Height, so it
     * must run after a measure pass.
     */
    private int line2Height;
    private int line1Height;

    /**
     * Places children using the sizes from the last onMeasure: the marked separator at y 0, then
     * the list separator, the category header and its separator, each directly under the previous
     * one. currentTop starts at the top padding and each header position subtracts it, so the
     * headers sit against the top edge and the padding applies only below them. Price, quantity
     * and name are then each centered in the remaining height above the bottom padding, and the
     * comment goes right under the name.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int myHeight = (b - t);
        int myWidth = (r - l);

        boolean isComment = isVisible(mCommentTextView);

        // currentRight shrinks as right-hand columns are placed, so the name ends where the
        // leftmost placed column starts.
        int currentTop = mPaddingTop;
        int currentRight = myWidth - mPaddingRight;
        int currentLeft = mPaddingLeft;

        if (isVisible(mMarkedSeparatorView))
        {
            mMarkedSeparatorView.layout(0, 0, myWidth, mMarkedSeparatorView.getMeasuredHeight());
            currentTop += mMarkedSeparatorView.getMeasuredHeight();
        }

        // Separators and the category header stack from the top edge, above the top padding.
        if (isVisible(mListSeparatorView))
        {
            mListSeparatorView.layout(0, currentTop - mPaddingTop, myWidth,
                    currentTop - mPaddingTop + mListSeparatorView.getMeasuredHeight());
            currentTop += mListSeparatorView.getMeasuredHeight();
        }

        if (isVisible(mCategoryTextView))
        {
            // The category text keeps its measured width from the left padding, while its
            // separator spans the full row width.
            mCategoryTextView.layout(currentLeft, currentTop - mPaddingTop, currentLeft + mCategoryTextView.getMeasuredWidth(),
                    currentTop - mPaddingTop + mCategoryTextView.getMeasuredHeight());
            currentTop += mCategoryTextView.getMeasuredHeight();
            mCategorySeparatorView.layout(0, currentTop - mPaddingTop, myWidth,
                    currentTop - mPaddingTop + mCategorySeparatorView.getMeasuredHeight());
            currentTop += mCategorySeparatorView.getMeasuredHeight();
        }

        if (isVisible(mPriceLayout))
        {
            int localY = currentTop;
            if (!isComment)
            {
                // Example: row height 80, currentTop 8, price height 20, bottom padding 8, no
                // comment: localY = 8 + (80 - 20 - 8 - 8) / 2 = 30, which centers the price
                // between 8 and 72.
                localY += (myHeight - mPriceLayout.getMeasuredHeight() - currentTop - mPaddingBottom) / 2;
            }
            else
            {
                // With a comment, its height is also taken out of the free space, so the column is
                // centered in the band above the comment line.
                localY += (myHeight - mPriceLayout.getMeasuredHeight() - line2Height - currentTop - mPaddingBottom) / 2;
            }

            // The price is the rightmost column; its right edge sits at the right padding.
            mPriceLayout.layout(currentRight - mPriceLayout.getMeasuredWidth(), localY, currentRight,
                    localY + mPriceLayout.getMeasuredHeight());
            currentRight -= mPriceLayout.getMeasuredWidth();
        }

        // Quantity goes immediately left of the price column, or at the right padding when no
        // price layout is visible.
        if (isVisible(mQuantityContainer))
        {
            int localY = currentTop;

            if (!isComment)
            {
                localY += (myHeight - mQuantityContainer.getMeasuredHeight() - currentTop - mPaddingBottom) / 2;
            }
            else
            {
                localY += (myHeight - mQuantityContainer.getMeasuredHeight() - line2Height - currentTop - mPaddingBottom) / 2;
            }

            mQuantityContainer.layout(currentRight - mQuantityContainer.getMeasuredWidth(), localY, currentRight,
                    localY + mQuantityContainer.getMeasuredHeight());
            currentRight -= mQuantityContainer.getMeasuredWidth();
        }

        if (isVisible(mNameTextView))
        {
            if (!isComment)
            {
                // Same centering as the columns, but currentTop itself advances, so the comment
                // can be placed directly under the name.
                currentTop += (myHeight - mNameTextView.getMeasuredHeight() - currentTop - mPaddingBottom) / 2;
            }
            else
            {
                // This centers name and comment as one block: the block's middle lands at
                // currentTop + (myHeight - currentTop - mPaddingBottom) / 2.
                currentTop += (myHeight - mNameTextView.getMeasuredHeight() - line2Height - currentTop - mPaddingBottom) / 2;
            }

            // The name spans from the left padding to the left edge of the last placed column, or
            // to the right padding when there is none.
            mNameTextView.layout(currentLeft, currentTop, currentRight, currentTop + mNameTextView.getMeasuredHeight());

            currentTop += mNameTextView.getMeasuredHeight();
        }

        if (isComment)
        {
            // isComment already showed mCommentTextView is non-null; the comment keeps its
            // measured width, which is at most the name width given in onMeasure.
            mCommentTextView.layout(currentLeft, currentTop, currentLeft + mCommentTextView.getMeasuredWidth(),
                    currentTop + mCommentTextView.getMeasuredHeight());
        }

    }

    /**
     * Measures price and quantity at their natural size, gives name and comment whatever width is
     * left, and adds the header heights to the two text lines to get the row height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width comes from the parent's spec; the row asks for no width of its own.
        int myWidth = resolveSize(0, widthMeasureSpec);
        line1Height = 0;
        line2Height = 0;

        int priceWidth = 0;
        int quantityWidth = 0;

        if (isVisible(mPriceLayout))
        {
            mPriceLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            priceWidth = mPriceLayout.getMeasuredWidth();
            line1Height = mPriceLayout.getMeasuredHeight();
        }

        if (isVisible(mQuantityContainer))
        {
            mQuantityContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            quantityWidth = mQuantityContainer.getMeasuredWidth();
            line1Height = Math.max(mQuantityContainer.getMeasuredHeight(), line1Height);
        }

        // Example: width 480, left and right padding 16 each, quantity 60 and price 200 wide: name
        // and comment get at most 480 - 32 - 60 - 200 = 188 pixels and wrap within that.
        int nameWidth = MeasureSpec.makeMeasureSpec(myWidth - mPaddingLeft - mPaddingRight - quantityWidth - priceWidth,
                MeasureSpec.AT_MOST);

        if (isVisible(mNameTextView))
        {
            mNameTextView.measure(nameWidth, MeasureSpec.UNSPECIFIED);
            line1Height = Math.max(line1Height, mNameTextView.getMeasuredHeight());
        }

        if (isVisible(mCommentTextView))
        {
            mCommentTextView.measure(nameWidth, MeasureSpec.UNSPECIFIED);
            line2Height = mCommentTextView.getMeasuredHeight();
        }

        int dividersHeight = 0;

        if (isVisible(mListSeparatorView))
        {
            // The list separator is forced to exactly one pixel tall, while the marked separator
            // below takes whatever height its own measurement gives.
            mListSeparatorView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY));
            dividersHeight += mListSeparatorView.getMeasuredHeight();
        }

        if (isVisible(mMarkedSeparatorView))
        {
            mMarkedSeparatorView.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            dividersHeight += mMarkedSeparatorView.getMeasuredHeight();
        }

        if (isVisible(mCategoryTextView))
        {
            // The category header is measured against the full row width, not the narrower name
            // width.
            mCategoryTextView.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            dividersHeight += mCategoryTextView.getMeasuredHeight();
        }

        if (isVisible(mCategorySeparatorView))
        {
            mCategorySeparatorView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY));
            dividersHeight += mCategorySeparatorView.getMeasuredHeight();
        }

        // Example: preferred height 64, line1 40, comment 20, a one-pixel divider and paddings of
        // 8 and 8 give max(64, 40 + 1 + 20 + 16) = 77.
        int myHeight = Math.max(mPreferredHeight, line1Height + dividersHeight + line2Height + mPaddingTop + mPaddingBottom);

        setMeasuredDimension(myWidth, myHeight);
    }

    boolean isVisible(View view)
    {
        // Null counts as hidden because children are created lazily; INVISIBLE also counts as
        // hidden here, so such a child is neither measured nor given space.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public void setNameTextSize(float nameTextSize)
    {
        // Given in sp, kept in pixels like the sizes read from the dimens.
        mNameTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, nameTextSize, getResources().getDisplayMetrics());

        // Without a name view yet, the new size is only stored and applied when setName creates
        // the view.
        if (mNameTextView != null)
        {
            mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNameTextSize);
        }
    }

    public void setNameMarked(boolean marked)
    {
        if (mNameTextView != null)
        {
            // Passes index 0 and the flag to SpannableTextView.span on the text that setName
            // stored as SPANNABLE; nothing happens before a name has been set.
            mNameTextView.span(0, marked);
        }
    }

    /**
     * Keeps the drawable to draw it in dispatchDraw instead of setting it as the view background.
     */
    @Override
    public void setBackgroundDrawable(Drawable d)
    {
        mBGDrawable = d;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        Drawable background = mBGDrawable;
        if (background != null)
        {
            // Bounds are reset on every draw so the drawable follows the row's current size.
            background.setBounds(0, 0, getWidth(), getHeight());
            background.draw(canvas);
        }

        // draw the rest of the view on top of the background
        super.dispatchDraw(canvas);
    }

    /**
     * Shows a non-empty name, creating the name view on first use with the stored primary color
     * and name size. A null or empty name hides the view with GONE so measure and layout skip it,
     * and the view is kept for reuse.
     */
    public void setName(String name)
    {
        if (!TextUtils.isEmpty(name))
        {
            if (mNameTextView == null)
            {
                mNameTextView = new SpannableTextView(getContext());
                mNameTextView.setTextColor(mPrimaryColor);
                mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNameTextSize);
                addView(mNameTextView);
            }

            // The SPANNABLE buffer lets setNameMarked add spans to this text later.
            mNameTextView.setText(name, TextView.BufferType.SPANNABLE);
            mNameTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mNameTextView != null)
            {
                mNameTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same pattern for the comment line, using the secondary color and comment size; a visible
     * comment adds a second line to the row height.
     */
    public void setComment(String comment)
    {
        if (!TextUtils.isEmpty(comment))
        {
            if (mCommentTextView == null)
            {
                mCommentTextView = new TextView(getContext());
                mCommentTextView.setTextColor(mSecondaryColor);
                mCommentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCommentTextSize);
                addView(mCommentTextView);
            }

            mCommentTextView.setText(comment);
            mCommentTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mCommentTextView != null)
            {
                mCommentTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only a visible price text is restyled, so an empty price string, which leaves it INVISIBLE,
     * skips the bold formatting.
     */
    public void setStyledPrice(String priceString)
    {
        setPrice(priceString);
        if (isVisible(mPriceTextView))
        {
            // make price bold
            setBoldPrice(mPriceTextView);
        }
    }

    /**
     * Passes the current text, the token string "XX", the flag true and a bold StyleSpan to
     * Utils.TextUtils.setSpanBetweenTokens and replaces the text with what it returns.
     */
    private void setBoldPrice(TextView priceText)
    {
        CharacterStyle boldSpan = new StyleSpan(Typeface.BOLD);
        CharSequence textToFormat = Utils.TextUtils.setSpanBetweenTokens(priceText.getText(), "XX", true, boldSpan);

        priceText.setText(textToFormat);
    }

    /**
     * Creates the price text once, inside mPriceLayout, which is created as well if missing; later
     * calls only change the text and visibility.
     */
    public void setPrice(String priceString)
    {
        if (mPriceTextView == null)
        {
            mPriceTextView = new TextView(getContext());
            mPriceTextView.setTextColor(mSecondaryColor);
            // The left padding is 10 raw pixels, not scaled by density.
            mPriceTextView.setPadding(10, 0, 0, 0);

            float scale = getResources().getDisplayMetrics().density;
            // 100 dp rounded to pixels: at density 2.0 the width is (int) (200 + 0.5) = 200
            // pixels.
            mPriceTextView.setWidth((int) (100 * scale + 0.5f));
            mPriceTextView.setSingleLine();
            mPriceTextView.setGravity(Gravity.RIGHT);

            if (mPriceLayout == null)
            {
                mPriceLayout = new LinearLayout(getContext());
                addView(mPriceLayout);
            }

            mPriceLayout.addView(mPriceTextView);
        }

        if (!TextUtils.isEmpty(priceString))
        {
            mPriceTextView.setText(priceString);
            mPriceTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE, and mPriceLayout itself stays visible, so onMeasure
            // still reserves the price column's width in rows without a price.
            mPriceTextView.setVisibility(View.INVISIBLE);
        }

    }

    void onPriceClicked()
    {

    }

    void onAddPriceClicked()
    {

    }

    /**
     * The flag is stored so a measure label created later by getMeasureView gets the same
     * visibility.
     */
    public void setMeasureEnabled(boolean enabled)
    {
        mMeasureEnabled = enabled;

        if (mMeasureTextView != null)
        {
            mMeasureTextView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Whole values show without a decimal part: 2.0 becomes "2" and 2.5 stays "2.5". The cast test
     * also fails for values outside the int range, which then print in Double's own format, such
     * as "1.0E10".
     */
    public void setQuantity(double quantity, String measure)
    {
        String quantityString;
        if ((int) quantity == quantity)
        {
            quantityString = (int) quantity + "";
        }
        else
        {
            quantityString = quantity + "";
        }

        if (!TextUtils.isEmpty(quantityString))
        {
            // The container is built once with the quantity label followed by the measure label,
            // both vertically centered and sharing one set of layout parameters; its 5-pixel right
            // padding keeps it off the price column.
            if (mQuantityContainer == null)
            {
                mQuantityContainer = new LinearLayout(getContext());
                mQuantityContainer.setPadding(0, 0, 5, 0);

                View quantityView = getQuantityView();

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                mQuantityContainer.addView(quantityView, params);

                mQuantityContainer.addView(getMeasureView(), params);
                addView(mQuantityContainer);

            }
            // A zero quantity hides the whole container, measure label included, though the
            // measure text is still stored.
            if (quantity != 0.0)
            {
                mQuantityTextView.setText(quantityString);
                mMeasureTextView.setText(measure);
                mQuantityContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                mQuantityTextView.setText("");
                mMeasureTextView.setText(measure);
                mQuantityContainer.setVisibility(View.GONE);
            }
        }
        else
        {

            if (mQuantityContainer != null)
            {
                mQuantityContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stored for a name view created later, and applied at once to an existing one.
     */
    public void setPrimaryTextColor(int color)
    {
        mPrimaryColor = color;

        if (mNameTextView != null)
        {
            mNameTextView.setTextColor(mPrimaryColor);
        }
    }

    /**
     * The secondary color covers measure, quantity, comment and price text; each view that exists
     * gets it now, and the others get it when created.
     */
    public void setSecondaryTextColor(int color)
    {
        mSecondaryColor = color;

        if (mMeasureTextView != null)
        {
            mMeasureTextView.setTextColor(mSecondaryColor);
        }

        if (mQuantityTextView != null)
        {
            mQuantityTextView.setTextColor(mSecondaryColor);
        }

        if (mCommentTextView != null)
        {
            mCommentTextView.setTextColor(mSecondaryColor);
        }

        if (mPriceTextView != null)
        {
            mPriceTextView.setTextColor(mSecondaryColor);
        }
    }

    public void setCategoryTextColor(int color)
    {
        mCategoryColor = color;

        if (mCategoryTextView != null)
        {
            mCategoryTextView.setTextColor(mCategoryColor);
        }
    }

    /**
     * A null drawable is ignored and the previous one kept; otherwise both the list separator and
     * the category separator switch to it.
     */
    public void setDividerDrawable(Drawable divider)
    {
        if (divider != null)
        {
            mListSeparatorDrawable = divider;

            if (mListSeparatorView != null)
            {
                mListSeparatorView.setBackgroundDrawable(mListSeparatorDrawable);
            }
            if (mCategorySeparatorView != null)
            {
                mCategorySeparatorView.setBackgroundDrawable(mListSeparatorDrawable);
            }
        }
    }

    /**
     * Null is ignored here too; an already created marked separator gets the new background.
     */
    public void setMarkedDelimiterDrawable(Drawable drawable)
    {

        if (drawable != null)
        {
            mMarkedSeparatorDrawable = drawable;

            if (mMarkedSeparatorView != null)
            {
                mMarkedSeparatorView.setBackgroundDrawable(mMarkedSeparatorDrawable);
            }
        }
    }

    /**
     * The separator is a plain View whose background is the stored divider drawable, which may
     * still be null when it is created; onMeasure gives it one pixel of height.
     */
    public void setDividerEnabled(boolean enabled)
    {
        if (enabled)
        {
            if (mListSeparatorView == null)
            {
                mListSeparatorView = new View(getContext());
                mListSeparatorView.setBackgroundDrawable(mListSeparatorDrawable);
                addView(mListSeparatorView);
            }
            mListSeparatorView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mListSeparatorView != null)
            {
                mListSeparatorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same create-then-show pattern for the marked separator, which onLayout puts at the very top
     * of the row.
     */
    public void setMarkedDelimiterEnabled(boolean enabled)
    {
        if (enabled)
        {
            if (mMarkedSeparatorView == null)
            {
                mMarkedSeparatorView = new View(getContext());
                mMarkedSeparatorView.setBackgroundDrawable(mMarkedSeparatorDrawable);
                addView(mMarkedSeparatorView);
            }
            mMarkedSeparatorView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mMarkedSeparatorView != null)
            {
                mMarkedSeparatorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The category header and its separator are created and toggled together, so
     * mCategorySeparatorView is non-null whenever mCategoryTextView is, which the hide branch
     * relies on.
     */
    public void setCategory(String category)
    {

        if (!TextUtils.isEmpty(category))
        {

            if (mCategoryTextView == null)
            {
                mCategoryTextView = new TextView(getContext());
                mCategoryTextView.setTextColor(mCategoryColor);
                mCategoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCategoryTextSize);
                mCategoryTextView.setPadding(0, mCategoryPaddingTop, 0, mCategoryPaddingBottom);
                addView(mCategoryTextView);

                mCategorySeparatorView = new View(getContext());

                // Without a divider drawable yet, a default inset line is loaded and stored in
                // mListSeparatorDrawable, so a list separator created afterwards uses it as well.
                if (mListSeparatorDrawable == null)
                {
                    mListSeparatorDrawable = getContext().getResources().getDrawable(R.drawable.inset_separator_line);
                }

                mCategorySeparatorView.setBackgroundDrawable(mListSeparatorDrawable);
                addView(mCategorySeparatorView);
            }
            mCategoryTextView.setText(category);
            mCategoryTextView.setVisibility(View.VISIBLE);
            mCategorySeparatorView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (mCategoryTextView != null)
            {
                mCategoryTextView.setVisibility(View.GONE);
                mCategorySeparatorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created once; its visibility follows mMeasureEnabled, and 2 pixels of left padding set it
     * off from the quantity.
     */
    private View getMeasureView()
    {
        if (mMeasureTextView == null)
        {
            mMeasureTextView = new TextView(getContext());
            mMeasureTextView.setTextColor(mSecondaryColor);
            mMeasureTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mQuantityTextSize);
            mMeasureTextView.setPadding(2, 0, 0, 0);
            mMeasureTextView.setVisibility(mMeasureEnabled ? View.VISIBLE : View.GONE);
        }

        return mMeasureTextView;
    }

    /**
     * Created once with the secondary color and the same quantity text size as the measure label.
     */
    private View getQuantityView()
    {
        if (mQuantityTextView == null)
        {
            mQuantityTextView = new TextView(getContext());
            mQuantityTextView.setTextColor(mSecondaryColor);
            mQuantityTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mQuantityTextSize);
        }

        return mQuantityTextView;
    }

    /**
     * The slide and long-press hooks do nothing here, so gestures on this row trigger no action.
     */
    @Override
    protected void onSlide(int slideDx)
    {

    }

    @Override
    protected void onStartSlide()
    {

    }

    @Override
    protected void onEndSlide()
    {

    }

    @Override
    protected void onLongPress()
    {

    }

    /**
     * A touch that lands on the category header or the marked separator starts neither a slide nor
     * the long-press timer. getHitRect reports each child's rectangle in this row's coordinates,
     * the same ones as the touch point.
     */
    @Override
    protected boolean canStartSlide(int x, int y)
    {
        if (isVisible(mCategoryTextView))
        {
            mCategoryTextView.getHitRect(testTouchRect);

            if (testTouchRect.contains(x, y))
                return false;
        }

        if (isVisible(mMarkedSeparatorView))
        {
            mMarkedSeparatorView.getHitRect(testTouchRect);

            if (testTouchRect.contains(x, y))
                return false;
        }

        return true;
    }

}
