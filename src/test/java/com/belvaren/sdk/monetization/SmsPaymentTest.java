/*
 * Drives SMS payments and SMS subscriptions through the payments SDK's unit-test mode. A test
 * queues fake send results in DonateDataService.fakeSmsResults and stubbed server answers through
 * HttpAdapter. It then runs the services the SDK started, with TestSupport.runServicesUntil, until
 * the recorded listener events or a subscription's stored state show the outcome. setUp clears the
 * shared static and database state and seeds one 99 RUB tariff, the amount every smsPay and
 * smsSubscribe call here uses. Subscription tests move time by pinning
 * SubscriptionsDbAdapter.forcedNow and then calling processAllSubscriptions.
 */
package com.belvaren.sdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.belvaren.sdk.monetization.db.DonateDatabaseHelper;
import com.belvaren.sdk.monetization.sms.SmsReceiveBroadcaster;
import com.belvaren.sdk.monetization.subscriptions.SmsSubscriptionManager;
import com.belvaren.sdk.monetization.subscriptions.SmsSubscriptionState;
import com.belvaren.sdk.monetization.subscriptions.SubscriptionActivity;
import com.belvaren.sdk.monetization.subscriptions.SubscriptionPeriodType;
import com.belvaren.sdk.monetization.subscriptions.SubscriptionsSQLHelper;
import com.belvaren.sdk.monetization.subscriptions.SubscriptionsDbAdapter;
import com.belvaren.sdk.monetization.utils.TransactionInfoGetter;
import com.belvaren.shoppinglist.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** SMS payments and subscriptions in the SDK's own test mode: no SMS leaves, the answer SMS is the SDK's fake. */
@RunWith(RobolectricTestRunner.class)
public class SmsPaymentTest {

    /**
     * Synchronized because the wait conditions read it while the listener appends to it. Each
     * entry has the form "method state metaInfo", for example "SMS MONEY_CHARGED feature_full".
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Given to Monetization in setUp and removed again in tearDown.
     */
    private final PurchaseListener listener = TestSupport.recordPurchases(events);

    private Application app;
    private Monetization monetization;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startSdkUnitTestMode();
        // A true left by an earlier test would let a send succeed here.
        // smsThatCannotBeSentEndsFailed depends on this queue being empty.
        DonateDataService.fakeSmsResults.clear();
        // A clock pinned by one test must not carry into the next.
        SubscriptionsDbAdapter.forcedNow = null;
        // Subscriptions live in the application's database, so those of earlier tests are removed
        // first.
        new SubscriptionsDbAdapter(app).clearAll();
        DonateDatabaseHelper db = new DonateDatabaseHelper(app);
        try {
            // Replaces every tariff with a single 99 RUB one.
            db.deleteAllTariffs();
            db.insertTariffs("SL", 99, "RUB", "0000");
        } finally {
            // Closed in finally, so the helper is released even if the insert throws.
            db.close();
        }
        monetization = new Monetization(listener, app);
    }

    @After
    public void tearDown() {
        // Undoes each static change the tests make: the listener, the pinned clock, and the two
        // TransactionInfoGetter values that subscriptionIsChargedAtOnceWithoutTrial lowers, put
        // back here to 0 and 10 * 1000.
        monetization.unregisterListener(listener);
        SubscriptionsDbAdapter.forcedNow = null;
        TransactionInfoGetter.limits = 0;
        TransactionInfoGetter.minHttpCheckingTimeBeforeCalls = 10 * 1000;
        TestSupport.endSdkTestModes();
    }

    @Test
    public void smsPaymentIsChargedByTheAnswerSmsAndConfirmedByTheServer() throws Exception {
        // One queued true means the single fake send succeeds.
        DonateDataService.fakeSmsResults.add(true);
        HttpAdapter.addUnitTestStub("/api1/billing/get_payment_status", "{\"result\":\"confirmed\"}");
        String guid = monetization.smsPay("RUB", 99, "feature_full");
        // Waits for exactly two events: the charge brought by the answer SMS and the confirmation
        // from the stubbed status call.
        TestSupport.runServicesUntil(events, 2);

        // The order matters: the charge comes from the answer SMS before the server's
        // confirmation.
        assertEquals("[SMS MONEY_CHARGED feature_full, SMS PURCHASE_CONFIRMED feature_full]", events.toString());
        assertTrue(monetization.isSmsPaidByGuid(guid));
        assertTrue(monetization.checkTransactionLocallyByMetaInfo("feature_full"));
        // A charge that was confirmed leaves nothing in the lost-money list.
        assertTrue(monetization.getLostMoneyCharged().isEmpty());
    }

    @Test
    public void smsThatCannotBeSentEndsFailed() throws Exception {
        // no fake result: the SDK's test mode refuses to send
        String guid = monetization.smsPay("RUB", 99, "feature_full");
        // With no fake result queued the send fails, and one FAILED event is enough to stop
        // waiting.
        TestSupport.runServicesUntil(events, 1);
        assertEquals("[SMS FAILED feature_full]", events.toString());
        assertFalse(monetization.isSmsPaidByGuid(guid));
    }

    @Test
    public void answerSmsOfAnUnknownTransactionIsLeftAlone() throws Exception {
        // A random UUID matches no stored transaction.
        SmsReceiveBroadcaster.forcedReceivedSms = "ok " + UUID.randomUUID();
        // The broadcast is delivered by calling the receiver directly, with no system dispatch.
        new SmsReceiveBroadcaster().onReceive(app, new Intent("android.provider.Telephony.SMS_RECEIVED"));
        // No service may have started; startedActions leaves out late confirmations from earlier
        // tests.
        assertEquals("[]", startedActions().toString());
    }

    @Test
    public void subscriptionIsChargedAtOnceWithoutTrial() throws Exception {
        // the server still waits: only the answer SMS can charge
        DonateDataService.fakeSmsResults.add(true);
        // The server keeps answering "waiting", so only the answer SMS can move the subscription
        // to ACTIVE.
        HttpAdapter.addUnitTestStub("/api1/billing/get_payment_status", "{\"result\":\"waiting\"}");
        // Lowered here and restored in tearDown.
        TransactionInfoGetter.limits = 1;
        TransactionInfoGetter.minHttpCheckingTimeBeforeCalls = 0;
        // The form without a trial: one period type and one count.
        monetization.smsSubscribe("gold_1", "Gold", "RUB", 99, SubscriptionPeriodType.DAILY, 30);
        runSubscriptionCharge("gold_1");
        assertEquals(SmsSubscriptionState.ACTIVE, monetization.getSubscriptionState("gold_1"));
        assertTrue(monetization.isSubscriptionActiveAndPaid("gold_1"));
    }

    @Test
    public void subscriptionWithoutTrialIsDueAfterItsStart() throws Exception {
        SubscriptionsDbAdapter adapter = new SubscriptionsDbAdapter(app);
        SubscriptionsDbAdapter.forcedNow = System.currentTimeMillis();
        monetization.smsSubscribe("tin", "Tin", "RUB", 99, SubscriptionPeriodType.DAILY, 30);
        // Even without a trial, the first due date lies one temporary trial period after the
        // pinned start, and the paid period ends at the same moment.
        Long due = SubscriptionsDbAdapter.forcedNow + adapter.getTempTrialPeriod(SubscriptionPeriodType.DAILY);
        assertEquals(due, adapter.findSubscription("tin").getNextDate());
        assertEquals(due, adapter.findSubscription("tin").getSubscriptionPeriodEnds());
    }

    @Test
    public void subscriptionsDatabaseOpensAgainAtTheFileItsHelperUses() throws Exception {
        // Passes as long as opening and closing the database throw nothing.
        SubscriptionsSQLHelper helper = new SubscriptionsSQLHelper(app);
        helper.openDataBase();
        helper.close();
    }

    @Test
    public void trialSubscriptionWalksToItsLastDayAndIsRenewedByTheCharge() throws Exception {
        // The trial form, with two period-type and count pairs. It starts in START_TRIAL and
        // already counts as paid.
        monetization.smsSubscribe("silver", "Silver", "RUB", 99, SubscriptionPeriodType.DAILY, 7, SubscriptionPeriodType.DAILY, 30);
        assertEquals(SmsSubscriptionState.START_TRIAL, monetization.getSubscriptionState("silver"));
        assertTrue(monetization.isSubscriptionActiveAndPaid("silver"));
        // Starting a trial starts no service.
        assertEquals("[]", startedActions().toString());

        SubscriptionsDbAdapter adapter = new SubscriptionsDbAdapter(app);
        // With the clock exactly at the next date, processing marks the last day.
        SubscriptionsDbAdapter.forcedNow = adapter.findSubscription("silver").getNextDate();
        new SmsSubscriptionManager(app).processAllSubscriptions();
        assertEquals(SmsSubscriptionState.ACTIVE_LAST_DAY, monetization.getSubscriptionState("silver"));

        // Queued before the step past the last day, because runSubscriptionCharge then runs
        // whatever services that step started.
        DonateDataService.fakeSmsResults.add(true);
        HttpAdapter.addUnitTestStub("/api1/billing/get_payment_status", "{\"result\":\"confirmed\"}");
        // One millisecond past the next date moves the trial to TRIAL_TEMP_NO_MONEY until the
        // charge succeeds.
        SubscriptionsDbAdapter.forcedNow = adapter.findSubscription("silver").getNextDate() + 1;
        new SmsSubscriptionManager(app).processAllSubscriptions();
        assertEquals(SmsSubscriptionState.TRIAL_TEMP_NO_MONEY, monetization.getSubscriptionState("silver"));
        runSubscriptionCharge("silver");
        assertEquals(SmsSubscriptionState.ACTIVE, monetization.getSubscriptionState("silver"));
    }

    @Test
    public void declineOnTheSubscriptionScreenEndsTheSubscription() throws Exception {
        monetization.smsSubscribe("bronze", "Bronze", "RUB", 99, SubscriptionPeriodType.DAILY, 7, SubscriptionPeriodType.DAILY, 30);
        // Static fields set before setupActivity, so the activity finds them when it is created.
        SubscriptionActivity.subscriptionId = "bronze";
        SubscriptionActivity.showConfirmation = true;
        SubscriptionActivity activity = Robolectric.setupActivity(SubscriptionActivity.class);
        // The first child of the content frame is the activity's own layout.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The child at index 2 is the control this test clicks to decline.
        content.getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(SmsSubscriptionState.INACTIVE, monetization.getSubscriptionState("bronze"));
        assertFalse(monetization.isSubscriptionActiveAndPaid("bronze"));
    }

    /** Actions of the services started so far; the server checks of the tests before may still confirm theirs here. */
    private List<String> startedActions() {
        List<String> actions = new ArrayList<String>();
        // getNextStartedService removes each intent it returns, so the loop drains the queue and a
        // later call sees only newer starts.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            // Confirmations are skipped because server checks from earlier tests may still arrive
            // here.
            if (!DonateDataService.SMS_SUCCESSFULL_CONFIRMATION.equals(i.getAction())) {
                actions.add(i.getAction());
            }
        }
        return actions;
    }

    /** The charge goes through the SMS path; its answer reaches SmsSubscriptionManager, not this test's listener. */
    private void runSubscriptionCharge(final String subscriptionId) throws Exception {
        final SubscriptionsDbAdapter adapter = new SubscriptionsDbAdapter(app);
        // The condition reads the subscription from the database again on each poll, so it sees
        // state written by the services.
        TestSupport.runServicesUntil(subscriptionId + " charged", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.findSubscription(subscriptionId).getState() == SmsSubscriptionState.ACTIVE;
            }
        });
    }
}
