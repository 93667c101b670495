/*
 * Shows a store screen that lists four purchasable features (unlimited lists, sync, widget, full
 * version), lets the user buy them through the monetization SDK, and records each purchase
 * locally. onCreate reads the billing configuration and the preselected feature, onCreateView
 * supplies the container, and onActivityCreated creates the Monetization object, replays lost
 * charges and builds the rows. refreshFeatureContainers rebuilds every row from scratch through
 * initFeatureContainer, so any change in ownership is reflected by calling it again. A
 * MONEY_CHARGED event reaches savePurchasing, which stores the feature, rebuilds the list,
 * refreshes widgets and starts sync as needed.
 */
package com.belvaren.shoppinglist.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.mshopping.utils.LayoutUtils;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.SuperTariff;
import com.belvaren.sdk.monetization.TransactionInfo;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.shoppinglist.appwidget.BigWidgetProvider;
import com.belvaren.shoppinglist.auth.AccountManager;
import com.belvaren.shoppinglist.billing.BillingLogic;
import com.belvaren.shoppinglist.billing.BillingProductInfo;
import com.belvaren.shoppinglist.billing.FeatureBillingLogic;
import com.belvaren.shoppinglist.lib.R;
import com.belvaren.shoppinglist.util.Configuration;
import com.belvaren.shoppinglist.util.ThemeUtils;
import com.belvaren.shoppinglist.widget.LayoutScrollView;

import java.util.List;

public class FeatureStoreFragment extends Fragment {

    /**
     * Parent of the feature rows; set in onCreateView, so it must exist before onActivityCreated
     * or a purchase callback rebuilds the list.
     */
    private LinearLayout featuresContainer;

    public static final String FEATURE = "feature";

    /**
     * Metainfo of the feature the caller wants highlighted; its row starts expanded and the scroll
     * view is moved to it.
     */
    private String selectedFeature;

    public static final int COLLAPSED_TITLE_MAX_LINES = 4;
    public static final int EXPANDED_TITLE_MAX_LINES = 10;


    private Monetization monetization;
    private boolean isPaymentAvailable;
    /**
     * Only MONEY_CHARGED is acted on; every other payment state is ignored, and the event's
     * metaInfo is used as the feature key.
     */
    private PurchaseListener purchaseListener = new PurchaseListener() {
        @Override
        public void onPurchaseEventReceive(PaymentMethod paymentMethod, PaymentState code, String transactionId, String metaInfo) {
            switch (code) {
                case MONEY_CHARGED: {
                    savePurchasing(metaInfo);
                    break;
                }
            }
        }
    };
    private BillingProductInfo billingInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingInfo = Configuration.getBillingInfo(getActivity());
        // Requires arguments to be set; a missing bundle makes getArguments() return null and this
        // line throw.
        selectedFeature = getArguments().getString(FEATURE);
        // Keeps the same fragment instance across configuration changes, so monetization and the
        // listener are not recreated on rotation.
        setRetainInstance(true);
        sendFlurryStatistics();
    }

    /**
     * Handles charges that the SDK reports as lost: each one is marked available, confirmed, and
     * triggers a widget refresh when it is the widget or full-version feature. Any error is only
     * printed, so a failure partway leaves the earlier transactions already applied.
     */
    private void restoreTransactions() {
        try {
            List<TransactionInfo> transactions = monetization.getLostMoneyCharged();
            if (!transactions.isEmpty()) {
                BillingProductInfo billingInfo = Configuration.getBillingInfo(getActivity());
                for (TransactionInfo info : transactions) {
                    Settings.setFeatureAvailable(getActivity(), info.getMetaInfo(),
                            true);
                    monetization.confirmTransaction(info.getTransactionId());
                    if (billingInfo.getWidgetMetainfo().equals(info.getMetaInfo()) || billingInfo.getFullMetainfo().equals(info.getMetaInfo()))
                         notifyWidgets();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private void sendFlurryStatistics() {
        // Builds a comma-separated list of owned individual feature ids, for example lists and
        // widget owned gives "<listsId>, <widgetId>"; nothing is added when the full version is
        // owned.
        String features = "";
        if (!Settings.isFeatureAvailable(getActivity(), billingInfo.getFullMetainfo())) {
            if (Settings.isFeatureAvailable(getActivity(), billingInfo.getListsMetainfo()))
                features += billingInfo.getListsId();
            if (Settings.isFeatureAvailable(getActivity(), billingInfo.getSyncMetainfo())) {
                features += (TextUtils.isEmpty(features) ? "" : ", ") + billingInfo.getSyncId();
            }
            if (Settings.isFeatureAvailable(getActivity(), billingInfo.getWidgetMetainfo()))
                features += (TextUtils.isEmpty(features) ? "" : ", ") + billingInfo.getWidgetId();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.frag_feature_store, container, false);
        featuresContainer = (LinearLayout) v.findViewById(R.id.featuresContainer);
        return v;
    }

    /**
     * Inflates one feature row, fills title, description, icon and price, wires buy and expand
     * clicks, and appends it to featuresContainer itself as well as returning it. Rows whose
     * billing status is 0 are added but hidden.
     */
    private View initFeatureContainer(BillingLogic billingLogic, final String googleId, final String title, final String description, final String metaInfo, int iconResource) {
        boolean full = billingInfo.getFullMetainfo().equals(metaInfo);
        View container = LayoutUtils.loadLayout(getActivity(), full ? R.layout.fullversion_item : R.layout.feature_store_item);
        final TextView featureName = (TextView) container.findViewById(R.id.featureName);
        final TextView descriptionShort = (TextView) container.findViewById(R.id.descriptionShort);
        final TextView descriptionFull = (TextView) container.findViewById(R.id.descriptionFull);
        TextView priceView = (TextView) container.findViewById(R.id.price);
        final ImageView arrow = (ImageView) container.findViewById(R.id.arrowdown);
        featureName.setText(title);
        featureName.setMaxLines(COLLAPSED_TITLE_MAX_LINES);
        descriptionShort.setText(description);
        descriptionFull.setText(description);
        descriptionFull.setVisibility(View.GONE);
        ImageView iconView = (ImageView) container.findViewById(R.id.featureIcon);
        iconView.setImageResource(iconResource);

        // With no monetization or no tariff for this id the row shows the "not available" price
        // text instead of a number.
        SuperTariff superTariff = monetization == null ? null : monetization.findTariffByGoogleId(googleId);
        String price;
        if (superTariff == null) {
            price = getString(R.string.price_na);
        } else price = superTariff.getGoogle().getCurrency() + " " + superTariff.getGoogle().getPrice().intValue() / 100.0;
        priceView.setText(price);
        container.findViewById(R.id.priceContainer).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Blocks the purchase with a toast until onActivityCreated has created
                // monetization and confirmed that Google in-app payment is available.
                if (!isPaymentAvailable || monetization == null) {
                    Toast.makeText(getActivity(), R.string.cannot_buy, Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    monetization.googleAppInPay(googleId, title, metaInfo);
                } catch (PurchaseException e) {
                    e.printStackTrace();
                }
            }
        });
        container.findViewById(R.id.featureDataContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreLessDescription(metaInfo, featureName, descriptionShort, descriptionFull, arrow);
            }
        });
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreLessDescription(metaInfo, featureName, descriptionShort, descriptionFull, arrow);
            }
        });
        // descriptionFull starts GONE, so one toggle here opens the preselected row.
        if (metaInfo.equals(selectedFeature)) {
            moreLessDescription(metaInfo, featureName, descriptionShort, descriptionFull, arrow);
        }

        if (billingLogic.getFeatureStatus(metaInfo) == 0)
            container.setVisibility(View.GONE);
        else container.setVisibility(View.VISIBLE);
        // The full-version row gets the theme highlight colour; moreLessDescription uses white
        // arrows for it to match.
        if (full)
            container.findViewById(R.id.content_container).setBackgroundColor(ThemeUtils.getColor(getActivity(), R.attr.highlight_color));
        featuresContainer.addView(container);
        return container;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        featuresContainer.setBackgroundResource(ThemeUtils.getDrawableRes(getActivity(), R.attr.list_bg));
        try {
            // Order matters: lost charges are restored before the rows are built, so features paid
            // for earlier are already marked owned when the list is drawn. Any exception skips the
            // rest, leaving the list unbuilt and payment unavailable.
            monetization = new Monetization(purchaseListener, getActivity().getApplicationContext());
            restoreTransactions();
            if (monetization.isPaymentMethodAvailable(PaymentMethod.GOOGLE_APP_IN))
                isPaymentAvailable = true;
            else
                System.out.println("not available");
            refreshFeatureContainers();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // monetization is null if its construction failed, hence the check before unregistering.
        if (monetization != null)
            monetization.unregisterListener(purchaseListener);
        super.onDestroy();
    }

    /**
     * Maps a feature metainfo to its product id, trying lists, sync, widget and full in that
     * order; an unknown value gives null.
     */
    private String getIdByMetaInfo(String metaInfo) {
        String result = null;
        if (billingInfo.getListsMetainfo().equals(metaInfo))
            result = billingInfo.getListsId();
        else if (billingInfo.getSyncMetainfo().equals(metaInfo))
            result = billingInfo.getSyncId();
        else if (billingInfo.getWidgetMetainfo().equals(metaInfo))
            result = billingInfo.getWidgetId();
        else if (billingInfo.getFullMetainfo().equals(metaInfo))
            result = billingInfo.getFullId();
        return result;
    }

    /**
     * Runs from the purchase callback: persist first so the rebuild sees the new status, then
     * refresh widgets for widget or full version, and start sync for sync or full version.
     */
    private void savePurchasing(String metaInfo) {
        Settings.setFeatureAvailable(getActivity(), metaInfo, true);
        refreshFeatureContainers();
        if (billingInfo.getWidgetMetainfo().equals(metaInfo) || billingInfo.getFullMetainfo().equals(metaInfo))
            notifyWidgets();
        if (billingInfo.getSyncMetainfo().equals(metaInfo) || billingInfo.getFullMetainfo().equals(metaInfo))
            AccountManager.startSyncServiceIfEnabled(getActivity());
    }

    /**
     * Sends an explicit update broadcast to BigWidgetProvider carrying the ids of all its placed
     * widgets, so they redraw with the new feature state.
     */
    private void notifyWidgets() {
        Intent widgetUpdate = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdate.setClass(getActivity(), BigWidgetProvider.class);
        int[] ids = AppWidgetManager.getInstance(getActivity())
                .getAppWidgetIds(new ComponentName(getActivity(), BigWidgetProvider.class));
        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        // Use the intent's own URI form as its data
        widgetUpdate.setData(Uri.parse(widgetUpdate.toUri(Intent.URI_INTENT_SCHEME)));

        getActivity().sendBroadcast(widgetUpdate);
    }

    /**
     * Clears and re-adds all four rows in fixed order: lists, sync, widget, full. hasItems turns
     * true if any row has a nonzero status; if none does, everything is bought and the activity is
     * closed with a toast.
     */
    private void refreshFeatureContainers() {
        featuresContainer.removeAllViews();
        int itemHeight = getResources().getDimensionPixelOffset(R.dimen.item_feature_height);
        // Scroll offset to the preselected row, counted in whole item heights from the container
        // top: sync 1, widget 2, full 3. Lists gives 0, which means no scroll. With an item height
        // of 80 px and the widget selected, skip is 160.
        int skip = 0;
        BillingLogic billingLogic = FeatureBillingLogic.createBillingLogic(getActivity());
        boolean hasItems = false;
        initFeatureContainer(billingLogic, billingInfo.getListsId(), getString(R.string.unlimited_lists),
                getString(R.string.unlimited_lists_description), billingInfo.getListsMetainfo(), R.drawable.icon_lists);
        if (billingLogic.getFeatureStatus(billingInfo.getListsMetainfo()) != 0)
            hasItems = true;
        initFeatureContainer(billingLogic, billingInfo.getSyncId(), getString(R.string.sync_feature),
                getString(R.string.sync_description), billingInfo.getSyncMetainfo(), R.drawable.icon_sync);
        if (billingInfo.getSyncMetainfo().equals(selectedFeature))
            skip = itemHeight;
        if (billingLogic.getFeatureStatus(billingInfo.getSyncMetainfo()) != 0)
            hasItems = true;

        initFeatureContainer(billingLogic, billingInfo.getWidgetId(), getString(R.string.widget_feature),
                getString(R.string.widget_description), billingInfo.getWidgetMetainfo(), R.drawable.icon_widget);
        if (billingInfo.getWidgetMetainfo().equals(selectedFeature))
            skip = itemHeight * 2;
        if (billingLogic.getFeatureStatus(billingInfo.getWidgetMetainfo()) != 0)
            hasItems = true;

        initFeatureContainer(billingLogic, billingInfo.getFullId(), getString(R.string.full_version),
                getString(R.string.fullversion_description), billingInfo.getFullMetainfo(), R.drawable.icon_fullversion);
        if (billingInfo.getFullMetainfo().equals(selectedFeature))
            skip = itemHeight * 3;
        if (billingLogic.getFeatureStatus(billingInfo.getFullMetainfo()) != 0)
            hasItems = true;
        if (skip != 0) {
            final LayoutScrollView scroll = (LayoutScrollView) getView().findViewById(R.id.screen_scroller);
            final int skipF = skip;
            // The scroll is deferred until layout, when featuresContainer.getTop() has its real
            // value.
            scroll.setOnLayoutRunnable(new Runnable() {
                @Override
                public void run() {
                    scroll.scrollTo(0, featuresContainer.getTop() + skipF);
                }
            });
        }

        if (!hasItems) {
            Toast.makeText(getActivity(), R.string.bought_all, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

    }

    /**
     * Toggles a row between collapsed and expanded, reading the current state from
     * descriptionFull's visibility. Collapsing shows the short text, a down arrow and 4 title
     * lines; expanding shows the full text, an up arrow and 10 lines.
     */
    private void moreLessDescription(String metaInfo, TextView featureName, View descriptionShort, View descriptionFull, ImageView arrow) {
        boolean collapseDesc = descriptionFull.getVisibility() == View.VISIBLE;
        boolean fullVersion = billingInfo.getFullMetainfo().equals(metaInfo);
        arrow.setImageResource(collapseDesc ? fullVersion ? R.drawable.arrow_dropdown_white : R.drawable.arrow_dropdown :
                fullVersion ? R.drawable.arrow_dropup_white : R.drawable.arrow_dropup);
        descriptionShort.setVisibility(collapseDesc ? View.VISIBLE : View.GONE);
        descriptionFull.setVisibility(collapseDesc ? View.GONE : View.VISIBLE);
        featureName.setMaxLines(collapseDesc ? COLLAPSED_TITLE_MAX_LINES : EXPANDED_TITLE_MAX_LINES);
    }


}
