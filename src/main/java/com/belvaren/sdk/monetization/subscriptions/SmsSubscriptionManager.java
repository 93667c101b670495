/*
 * Runs recurring SMS subscriptions through a state machine driven by one static scheduler.
 * rescheduleExecutor replaces that scheduler with one whose first run comes at the earliest future
 * next date, or after one second when a non-inactive subscription is already due. Each run calls
 * processAllSubscriptions, which starts SMS charges through SmsPurchaseManager and moves due
 * subscriptions from START_TRIAL or ACTIVE to ACTIVE_LAST_DAY or INACTIVE, from ACTIVE_LAST_DAY to
 * TRIAL_TEMP_NO_MONEY, and from TRIAL_TEMP_NO_MONEY to INACTIVE. chargeMoney registers the
 * instance as listener, and onPurchaseEventReceive turns a MONEY_CHARGED event with prefixed meta
 * info into a prolongation, a notification and a touch. forceRestart and touch lock on the class,
 * while run calls rescheduleExecutor without that lock.
 */
package com.belvaren.sdk.monetization.subscriptions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.sms.SmsPurchaseManager;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SmsSubscriptionManager implements PurchaseListener, Runnable {

    /**
     * Used for database access, charging and notifications. Instances created by the scheduler get
     * the context passed to rescheduleExecutor.
     */
    private Context context;
    /**
     * Shared by all instances and replaced on every reschedule rather than reused. It stays null
     * when no subscription needed a run.
     */
    private static ScheduledThreadPoolExecutor scheduler = null;

    public static final String SUBSCRIPTION_ID_PARAMETER = "subscriptionId";
    /**
     * chargeMoney passes this prefix plus the subscription id as the last argument of smsPay, and
     * onPurchaseEventReceive expects meta info in that form. Id 42 becomes "subs.42", and
     * substring(5) yields "42" again.
     */
    public static final String SUBSCRIPTION_PPEFIX_TO_TRANSACTION_ID = "subs.";

    public static final String SUBSCRIPTION_ACTIVITY_ACTION = "subscriptionActivityAction";
    public static final String SUBSCRIPTION_ACTIVITY_ACTION_CONFIRMATION = "confirmation";
    public static final String SUBSCRIPTION_ACTIVITY_ACTION_AFTER_CHARGING = "after_charging";

    /**
     * Both notification methods post under this id, so each cancels and replaces the other.
     */
    public static final int NOTIFICATION_ID = 1;

    public SmsSubscriptionManager(Context context) {
        this.context = context;
    }

    /**
     * Shutting the old scheduler down first cancels its periodic task under the executor's default
     * policy. A run already in progress still finishes, which lets run call this from the
     * scheduler's own thread.
     */
    private static void rescheduleExecutor(Context context) {
        if (scheduler != null) {
            Log.i("MONETIZATION", "SmsSubscription scheduler stopped");
            scheduler.shutdown();
            scheduler = null;
        }
        SubscriptionsDbAdapter subsAdapter = new SubscriptionsDbAdapter(context);
        List<SubscriptionInfo> subscriptions = subsAdapter.getSubscriptions(false);

        // The first delay is the smallest positive gap in whole seconds: with now at 1,000,000 ms
        // and next dates of 1,300,000 and 1,090,000, it is 90. A due subscription that is not
        // INACTIVE sets 1 and ends the search. Due INACTIVE ones are skipped, and a null result
        // means no scheduler is started.
        Long firstTaskDelayInSeconds = null;
        if (subscriptions.size() != 0) {
            long now = SubscriptionsDbAdapter.now();
            for (SubscriptionInfo info : subscriptions) {
                long nextDate = info.getNextDate();
                // Integer division truncates, so a date less than 1000 ms ahead gives 0 and is
                // treated as already due.
                long durationInSeconds = (nextDate - now) / 1000;
                if (durationInSeconds > 0) {
                    if (firstTaskDelayInSeconds == null
                            || durationInSeconds < firstTaskDelayInSeconds) {

                        // only future dates
                        firstTaskDelayInSeconds = durationInSeconds;
                    }
                } else {
                    if (!SmsSubscriptionState.INACTIVE.equals(info
                            .getState())) {

                        // next date has already began, so we'll run it now.
                        // i.e. it's active subscriptions
                        firstTaskDelayInSeconds = (long) 1; // seconds
                        break;
                    }
                }
            }
        }

        if (firstTaskDelayInSeconds != null) {
            // The unit applies to both the delay and the period. After the first delay, the task
            // repeats every 10000 seconds (2 h 46 min 40 s) until the scheduler is replaced.
            scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.scheduleAtFixedRate(new SmsSubscriptionManager(context),
                    firstTaskDelayInSeconds, 10000, TimeUnit.SECONDS);
            Log.i("MONETIZATION", "SmsSubscription scheduler determined next time. It will be in "
                    + firstTaskDelayInSeconds + " seconds");
        } else {
            Log.i("MONETIZATION",
                    "SmsSubscription scheduler not started because it hasn't pending tasks");
        }

    }

    /**
     * Always rebuilds the scheduler. Failures, including a null context, are logged instead of
     * thrown.
     */
    public synchronized static void forceRestart(Context context) {
        try {
            if (context == null) {
                throw new RuntimeException(
                        "SmsSubscriptionManager.forceRestart received null as context");
            }
            rescheduleExecutor(context);
        } catch (Exception e) {
            Monetization.errorLog(context,
                    "SmsSubscriptionManager.forceRestart exception", e);
        }
    }

    public synchronized static void touch(Context context) {
        try {
            if (context == null) {
                throw new RuntimeException(
                        "SmsSubscriptionManager.touch received null as context");
            }

            // getActiveCount counts threads executing a task at that moment, so an idle scheduler
            // waiting for its next run is rebuilt too. Only a call made while a task is running
            // keeps the current scheduler.
            if (scheduler == null || scheduler.getActiveCount() != 1) {
                rescheduleExecutor(context);
            } else {
                Log.d("MONETIZATION", "SmsSubscription scheduler touch: executor already has tasks");
            }
        } catch (Exception e) {
            Monetization.errorLog(context,
                    "SmsSubscriptionManager.touch exception", e);
        }

    }

    /**
     * Only starts the SMS payment, with this instance as the listener given to SmsPurchaseManager
     * and a null third argument. A PurchaseException is logged instead of thrown.
     */
    public void chargeMoney(SubscriptionInfo subInfo) {

        DonateServiceUtils donateServiceUtils = new DonateServiceUtils(context);

        SmsPurchaseManager smsPurchaseManager = new SmsPurchaseManager(context, this);
        try {
            smsPurchaseManager.smsPay(subInfo.getCurrency(), subInfo.getPrice(), null,
                    SUBSCRIPTION_PPEFIX_TO_TRANSACTION_ID + subInfo.getSubscriptionId());

        } catch (PurchaseException e) {
            Monetization.errorLog(context,
                    "Unable to charge money in SmsSubscriptionManager", e);
        }

    }

    /**
     * Only MONEY_CHARGED prolongs the subscription and shows the after-charge notification; any
     * other state for a known subscription just reaches touch. Meta info without the prefix, or
     * naming no stored subscription, is logged and returns without touching the scheduler.
     */
    @Override
    public void onPurchaseEventReceive(PaymentMethod method,
                                       PaymentState state, String transactionId, String metaInfo) {
        Log.i("MONETIZATION", "SmsSubscriptionManager received event with code "
                + state.toString());

        SubscriptionsDbAdapter subsDBAdapter = new SubscriptionsDbAdapter(
                context);

        SubscriptionInfo subInfo = null;

        if (metaInfo == null
                || !metaInfo
                .startsWith(SUBSCRIPTION_PPEFIX_TO_TRANSACTION_ID)) {
            Monetization.errorLog(context,
                    "SmsSubscriptionManager.onPurchaseEventReceive received invalid meta info: "
                            + metaInfo + ". It should starts with "
                            + SUBSCRIPTION_PPEFIX_TO_TRANSACTION_ID);
        } else {

            // Strips the prefix to recover the id that chargeMoney put after it.
            final String subscriptionId = metaInfo.substring(SUBSCRIPTION_PPEFIX_TO_TRANSACTION_ID.length());
            subInfo = subsDBAdapter.findSubscription(subscriptionId);
            if (subInfo == null) {
                Monetization.errorLog(context,
                        "SmsSubscriptionManager.onPurchaseEventReceive cannot find subscription: " + subscriptionId);

            } else {

                try {
                    if (PaymentState.MONEY_CHARGED.equals(state)) {
                        subsDBAdapter.prolongateSubscriptionAfterPayment(subscriptionId, transactionId);
                        showAlertAboutSuccessfulCharging(context, subInfo);
                    }
                } catch (PurchaseException e) {
                    Monetization
                            .errorLog(
                                    context,
                                    "SmsSubscriptionManager.onPurchaseEventReceive cannot prolongate subscription for id: "
                                            + subscriptionId
                                            + " and transaction id: "
                                            + transactionId + ", message: " + e.toString(), e);
                }// try-catch

                // stop executor if needed and start for next time
                touch(context);
            }// if
        }// if
    }

    /**
     * Handles only subscriptions whose next date has come. In every charging branch the charge is
     * attempted first. The state still changes when charging throws, because each step has its own
     * try block.
     */
    public void processAllSubscriptions() {
        SubscriptionsDbAdapter subsDBAdapter = new SubscriptionsDbAdapter(context);
        List<SubscriptionInfo> activeSubscriptions = subsDBAdapter.getSubscriptions(false);
        SubscriptionInfo subInfo = null;

        long now = SubscriptionsDbAdapter.now();
        for (int i = 0; i < activeSubscriptions.size(); i++) {
            subInfo = activeSubscriptions.get(i);

            if (now >= subInfo.getNextDate()) {
                SmsSubscriptionState state = subInfo.getState();
                switch (state) {
                    case INACTIVE:
                    case UNDEFINED:
                        break;
                    // Last day: charge, then extend the period end by the temporary trial period
                    // for the period type, and enter TRIAL_TEMP_NO_MONEY with the new end as both
                    // dates. An end of 1,000 plus a period of 500 gives 1,500.
                    case ACTIVE_LAST_DAY:
                        try {
                            chargeMoney(subInfo);
                        } catch (Exception e) {
                            Monetization.errorLog(context,
                                    "processAllSubscriptions error in chargeMoney (ACTIVE_LAST_DAY state): "
                                            + e.toString(), e);
                        }

                        try {
                            long newEndDateOfSubscription = subInfo
                                    .getSubscriptionPeriodEnds()
                                    + subsDBAdapter
                                    .getTempTrialPeriod(subInfo
                                            .getPeriodType());
                            subsDBAdapter
                                    .changeStatusAndDates(
                                            subInfo.getSubscriptionId(),
                                            SmsSubscriptionState.TRIAL_TEMP_NO_MONEY,
                                            newEndDateOfSubscription,
                                            newEndDateOfSubscription);
                        } catch (PurchaseException e) {
                            Monetization
                                    .errorLog(
                                            context,
                                            "SmsSubscriptionManager.run: unable to change status (changeStatusAndDates) to TRIAL_TEMP_NO_MONEY for "
                                                    + subInfo.getSubscriptionId(),
                                            e);
                        }
                        break;
                    // START_TRIAL falls through to ACTIVE. The confirmation notification is shown
                    // first. If the period end has already passed, the charge is attempted and the
                    // subscription becomes INACTIVE; otherwise it moves to ACTIVE_LAST_DAY with
                    // its dates unchanged.
                    case START_TRIAL: // no break here
                    case ACTIVE:
                        showAlertAboutFutureCharging(context, subInfo);
                        try {
                            long subscriptionPeriodEnd = subInfo
                                    .getSubscriptionPeriodEnds();
                            if (subscriptionPeriodEnd < now) {
                                try {
                                    chargeMoney(subInfo);
                                } catch (Exception e) {
                                    Monetization.errorLog(context,
                                            "processAllSubscriptions error in chargeMoney (ACTIVE or START_TRIAL state): "
                                                    + e.toString(), e);
                                }
                                subsDBAdapter
                                        .changeStatusAndDates(
                                                subInfo.getSubscriptionId(),
                                                SmsSubscriptionState.INACTIVE,
                                                subscriptionPeriodEnd,
                                                subscriptionPeriodEnd);
                            } else {
                                subsDBAdapter
                                        .changeStatusAndDates(
                                                subInfo.getSubscriptionId(),
                                                SmsSubscriptionState.ACTIVE_LAST_DAY,
                                                subscriptionPeriodEnd,
                                                subscriptionPeriodEnd);
                            }
                        } catch (PurchaseException e) {
                            Monetization
                                    .errorLog(
                                            context,
                                            "SmsSubscriptionManager.run: unable to change status (changeStatusAndDates) to ACTIVE_LAST_DAY for "
                                                    + subInfo.getSubscriptionId(),
                                            e);
                        }
                        break;
                    // Temporary trial over: one more charge attempt, then INACTIVE, with the
                    // current period end as both dates.
                    case TRIAL_TEMP_NO_MONEY:
                        try {
                            chargeMoney(subInfo);
                        } catch (Exception e) {
                            Monetization.errorLog(context,
                                    "processAllSubscriptions error in chargeMoney (TRIAL_TEMP_NO_MONEY state): "
                                            + e.toString(), e);
                        }
                        try {
                            long newEndDateOfSubscription = subInfo
                                    .getSubscriptionPeriodEnds();
                            subsDBAdapter
                                    .changeStatusAndDates(
                                            subInfo.getSubscriptionId(),
                                            SmsSubscriptionState.INACTIVE,
                                            newEndDateOfSubscription,
                                            newEndDateOfSubscription);
                        } catch (PurchaseException e) {
                            Monetization
                                    .errorLog(
                                            context,
                                            "SmsSubscriptionManager.run: unable to change status (changeStatusAndDates) to INACTIVE for "
                                                    + subInfo.getSubscriptionId(),
                                            e);
                        }
                        break;
                    default:
                        break;
                }
            }// if
        }// for
    }

    /**
     * Processes due subscriptions, then rebuilds the scheduler when getSubscriptions(true) still
     * lists any, so the next first delay follows the new dates. Otherwise the current schedule
     * keeps its 10000-second period.
     */
    @Override
    public void run() {
        Log.i("MONETIZATION", "SmsSubscriptionManager.run");

        SubscriptionsDbAdapter subsDBAdapter = new SubscriptionsDbAdapter(context);
        processAllSubscriptions();
        List<SubscriptionInfo> activeSubscriptions = subsDBAdapter.getSubscriptions(true);
        if (activeSubscriptions.size() > 0) {
            // there are still pending subscriptions. let's schedule tasks once again.
            rescheduleExecutor(context);
        }
    }// method run

    /**
     * Replaces any earlier notification under NOTIFICATION_ID and looks up a drawable named icon
     * in the app package, which yields 0 when none exists.
     */
    public void showAlertAboutFutureCharging(Context context,
                                             SubscriptionInfo info) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(ns);
        notificationManager.cancel(NOTIFICATION_ID);

        int icon = context.getResources().getIdentifier("icon", "drawable",
                context.getPackageName());
        String tickerText = SubscriptionActivityResources.getResource(
                SubscriptionActivityResources.ResourceKey.CONFIRMATION_NOTIFICATION_TITLE,
                info);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        Context appContext = context;
        String contentTitle = SubscriptionActivityResources.getResource(
                SubscriptionActivityResources.ResourceKey.CONFIRMATION_NOTIFICATION_HEADER,
                info);
        String contentText = SubscriptionActivityResources.getResource(
                SubscriptionActivityResources.ResourceKey.CONFIRMATION_NOTIFICATION_TEXT,
                info);

        Intent notificationIntent = new Intent(context,
                SubscriptionActivity.class);
        // SubscriptionActivity gets the subscription id and the confirmation flag through its
        // static fields, not through the Intent. Whichever notification method ran last decides
        // what the activity reads.
        SubscriptionActivity.subscriptionId = info.getSubscriptionId();
        SubscriptionActivity.showConfirmation = true;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        notification.setLatestEventInfo(appContext, contentTitle,
                contentText, contentIntent);

        notificationManager.notify(NOTIFICATION_ID, notification);

    }

    /**
     * Same steps as showAlertAboutFutureCharging, but with the after-charge texts and
     * showConfirmation set to false.
     */
    public void showAlertAboutSuccessfulCharging(Context context,
                                                 SubscriptionInfo info) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(ns);
        notificationManager.cancel(NOTIFICATION_ID);

        int icon = context.getResources().getIdentifier("icon", "drawable",
                context.getPackageName());
        String tickerText = SubscriptionActivityResources.getResource(
                SubscriptionActivityResources.ResourceKey.AFTER_CHARGE_NOTIFICATION_TITLE,
                info);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        Context appContext = context;
        String contentTitle = SubscriptionActivityResources.getResource(
                SubscriptionActivityResources.ResourceKey.AFTER_CHARGE_NOTIFICATION_HEADER,
                info);
        String contentText = SubscriptionActivityResources.getResource(
                SubscriptionActivityResources.ResourceKey.AFTER_CHARGE_NOTIFICATION_TEXT,
                info);

        Intent notificationIntent = new Intent(context,
                SubscriptionActivity.class);
        SubscriptionActivity.subscriptionId = info.getSubscriptionId();
        SubscriptionActivity.showConfirmation = false;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        notification.setLatestEventInfo(appContext, contentTitle,
                contentText, contentIntent);

        notificationManager.notify(NOTIFICATION_ID, notification);

    }

}
