package com.belvaren.shoppinglist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.belvaren.android.statlog.db.StatLogDatabaseHelper;
import com.belvaren.sdk.monetization.BillingService;
import com.belvaren.sdk.monetization.HttpAdapter;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseListener;
import com.belvaren.sdk.monetization.googleinapp.test.AndroidMarketServiceMock;
import com.belvaren.shoppinglist.db.DBConnection;
import com.belvaren.shoppinglist.web.ShoppingHttpUtils;
import com.belvaren.shoppinglist.web.SignUpInCallback;
import com.belvaren.shoppinglist.web.SignUpInEntity;

import server.StandInServer;

/**
 * Shared by the tests: the app's process-wide databases per test, bounded waits, the stand-in server and its
 * accounts, an older trial, views in a window, device providers and the payments SDK's test modes.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * DBConnection and the stat log keep the first test application's databases for the whole JVM.
     * The connection is set, not cleared, so a late background query of the last test can't bind it to that test's files.
     */
    public static void freshDatabases() throws Exception {
        Field instance = DBConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new DBConnection(RuntimeEnvironment.getApplication()));
        new StatLogDatabaseHelper(RuntimeEnvironment.getApplication()).close();
    }

    /** Idles the main looper until the condition holds, 10 s at most. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, 10000, condition);
    }

    /** Idles the main looper until the condition holds, the given milliseconds at most. */
    public static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Starts the stand-in server on a free loopback port and points the app at it. */
    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer();
        String base = "http://127.0.0.1:" + server.start(0);
        System.setProperty("shoplist.api.url", base + "/shopping-list/json");
        System.setProperty("shoplist.payments.host", base);
        System.setProperty("shoplist.gateway.url", base + "/gateway");
        System.setProperty("shoplist.statlog.url", base + "/statlog");
        System.setProperty("shoplist.push.url", base + "/push");
        return server;
    }

    /** Stops the server and points the app back at the addresses its code names. */
    public static void stopServer(StandInServer server) {
        server.stop();
        for (String p : new String[] {"api.url", "payments.host", "gateway.url", "statlog.url", "push.url"}) {
            System.clearProperty("shoplist." + p);
        }
    }

    /** Registers the address at the list server with the password "secret"; the server's answer. */
    public static SignUpInEntity signUp(String email) throws Exception {
        return answer(true, email, "secret");
    }

    /** Logs the address in at the list server; the server's answer. */
    public static SignUpInEntity signIn(String email, String password) throws Exception {
        return answer(false, email, password);
    }

    private static SignUpInEntity answer(boolean register, String email, String password) throws Exception {
        final SignUpInEntity[] answer = new SignUpInEntity[1];
        SignUpInCallback callback = new SignUpInCallback() {
            @Override
            public void onResult(SignUpInEntity entity) {
                answer[0] = entity;
            }

            @Override
            public void onError(Throwable e) {
            }
        };
        if (register) {
            ShoppingHttpUtils.registration(RuntimeEnvironment.getApplication(), email, password, callback);
        } else {
            ShoppingHttpUtils.authorization(RuntimeEnvironment.getApplication(), email, password, callback);
        }
        waitUntil("the answer for " + email, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        return answer[0];
    }

    /**
     * Makes the trial older: the first start is put that many days back, in BillingTimer's file format; a minute
     * more, so that BillingTimer's whole days are that many.
     */
    public static void trialStartedDaysAgo(int days) throws IOException {
        DataOutputStream out = new DataOutputStream(
                RuntimeEnvironment.getApplication().openFileOutput("trial", Context.MODE_PRIVATE));
        out.writeLong(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000 - 60000);
        out.close();
    }

    /** The first view of that type in the tree, depth first, or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of that type in the latest dialog, or null. */
    public static <T extends View> T findInLatestDialog(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : findView(dialog.getWindow().getDecorView(), type);
    }

    /** A device's content provider for a test: it only answers queries, as the subclass says. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The payments SDK's unit-test mode: its HTTP calls answer from the stubs the test adds, none left before. */
    public static void startSdkUnitTestMode() {
        MonetizationConfiguration.unitTestMode = true;
        HttpAdapter.clearStubs();
    }

    /** Turns the payments SDK's test modes off again. */
    public static void endSdkTestModes() {
        BillingService.testMode = false;
        MonetizationConfiguration.setEmulationMode(false);
        MonetizationConfiguration.unitTestMode = false;
    }

    /** A listener that adds each purchase event to the list, as "method state metaInfo". */
    public static PurchaseListener recordPurchases(final List<String> events) {
        return new PurchaseListener() {
            @Override
            public void onPurchaseEventReceive(PaymentMethod paymentMethod, PaymentState state, String transactionId, String metaInfo) {
                events.add(paymentMethod + " " + state + " " + metaInfo);
            }
        };
    }

    /** Robolectric's default networks have no type names, which the SDK's connectivity check reads: Wi-Fi, named. */
    public static void connectToWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        String[] names = {"MOBILE", "WIFI"};
        int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
        typeName.setAccessible(true);
        for (int i = 0; i < types.length; i++) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, types[i], 0, true,
                    i == 1 ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            typeName.set(info, names[i]);
            shadowOf(cm).setNetworkInfo(types[i], info);
        }
    }

    /** The SDK's own test mode: its fake market, bound as the system would, on a connected network. */
    public static void useTheSdkTestMarket() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connectToWifi();
        BillingService.testMode = true;
        AndroidMarketServiceMock.clear();
        AndroidMarketServiceMock market = Robolectric.setupService(AndroidMarketServiceMock.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AndroidMarketServiceMock.class), market.onBind(null));
    }

    /** Runs the services the code started, as the system would, until the list holds that many events. */
    public static void runServicesUntil(final List<String> events, final int count) throws Exception {
        runServicesUntil(count + " events", new Callable<Boolean>() {
            public Boolean call() {
                return events.size() >= count;
            }
        });
    }

    /** Runs the services the code started, as the system would, until the condition holds. */
    public static void runServicesUntil(String what, final Callable<Boolean> done) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        waitUntil(what, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ShadowLooper.idleMainLooper();
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    Class<?> cls = Class.forName(intent.getComponent().getClassName());
                    Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
                }
                return done.call();
            }
        });
    }
}
