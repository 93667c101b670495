/*
 * Builds a one-screen view in code for a single subscription, chosen by two static fields that
 * onCreate reads, so they must hold the intended values before the activity is created. onCreate
 * clears the notification with SmsSubscriptionManager.NOTIFICATION_ID, loads the record through
 * SubscriptionsDbAdapter and fills a vertical LinearLayout. The layout shows either a renewal
 * confirmation with agree and decline buttons or a post-charge notice with a close button. All
 * texts come from SubscriptionActivityResources.getResource, which fills placeholders from the
 * loaded record.
 */
package com.belvaren.sdk.monetization.subscriptions;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SubscriptionActivity extends Activity{
    /**
     * Static, so it is shared by every instance; null skips the database lookup and both screens
     * then render with a null subscription.
     */
    public static String subscriptionId = null;
    /**
     * True selects the confirmation screen in onCreate; false selects the after-charge screen.
     */
    public static boolean showConfirmation = false;

    /**
     * Root view, created in onCreate and filled by one of the show methods before it becomes the
     * content view.
     */
    LinearLayout contentLayout;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Opening this screen removes the alert that may have led the user here.
        notificationManager.cancel(SmsSubscriptionManager.NOTIFICATION_ID);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        SubscriptionsDbAdapter subscriptionsDbAdapter = new SubscriptionsDbAdapter(getApplicationContext());
        // A null id, or an id with no record, leaves subscription null, which the show methods
        // accept.
        SubscriptionInfo subscription = subscriptionId==null?null:subscriptionsDbAdapter.findSubscription(subscriptionId);

        if(showConfirmation)
        {
            showConfirmationInfo(subscription);
        }else{
            showAfterChargingInfo(subscription);
        }

        setContentView(contentLayout);
    }

    /**
     * With a null subscription the text view stays empty and a warning is logged, but the close
     * button still gets its title because getResource only skips placeholder filling.
     */
    private void showAfterChargingInfo(SubscriptionInfo subscription) {
        TextView tv = new TextView(this);
        if(subscription != null){
            tv.setText(SubscriptionActivityResources.getResource(SubscriptionActivityResources.ResourceKey.AFTER_CHARGE_TEXT,subscription));
        }else{
            Log.w("MONETIZATION","showAfterChargingInfo: subscription is null");
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT );
        // 20 pixels of margin on each side of the message.
        layoutParams.setMargins(20,20,20,20);
        tv.setLayoutParams(layoutParams);
        contentLayout.addView(tv);

        Button closeButton = new Button(this);
        closeButton.setText(SubscriptionActivityResources.getResource(SubscriptionActivityResources.ResourceKey.AFTER_CHARGE_CLOSE_BUTTON_TITLE,subscription));
        closeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(final View v) {
                finish();
            }
        });
        contentLayout.addView(closeButton);
    }

    /**
     * Agree only closes the screen and leaves the subscription as it is, while decline cancels it
     * in the database first.
     */
    private void showConfirmationInfo(SubscriptionInfo subscription) {
        TextView tv = new TextView(this);
        if(subscription!=null){
            tv.setText(SubscriptionActivityResources.getResource(SubscriptionActivityResources.ResourceKey.CONFIRMATION_TEXT,subscription));
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParams.setMargins(20,20,20,20);
        tv.setLayoutParams(layoutParams);
        contentLayout.addView(tv);


        Button okButton = new Button(this);
        okButton.setText(SubscriptionActivityResources.getResource(SubscriptionActivityResources.ResourceKey.CONFIRMATION_AGREE_BUTTON_TITLE,subscription));
        okButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(final View v) {
                finish();
            }
        });

        Button declineButton = new Button(this);
        declineButton.setText(SubscriptionActivityResources.getResource(SubscriptionActivityResources.ResourceKey.CONFIRMATION_DECLINE_BUTTON_TITLE,subscription));
        declineButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(final View v) {
                SubscriptionsDbAdapter subscriptionsDbAdapter = new SubscriptionsDbAdapter(getApplicationContext());
                // Reads the static subscriptionId at click time, not the loaded subscription
                // object, so it acts on whatever id the field holds when the button is pressed.
                subscriptionsDbAdapter.cancelSubscription(subscriptionId);
                finish();
            }
        });

        // The add order puts agree above decline, under the message.
        contentLayout.addView(okButton);
        contentLayout.addView(declineButton);

    }

}
