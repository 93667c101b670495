package com.belvaren.shoppinglist;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.belvaren.android.statlog.db.StatLogDatabaseHelper;
import com.belvaren.shoppinglist.db.DBConnection;

import server.StandInServer;

/** Shared by the tests: the app's process-wide databases per test, bounded waits, the stand-in server. */
public final class TestSupport {

    private TestSupport() {
    }

    /** DBConnection and the stat log keep the first test application's databases for the whole JVM. */
    public static void freshDatabases() throws Exception {
        Field instance = DBConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        new StatLogDatabaseHelper(RuntimeEnvironment.getApplication()).close();
    }

    /** Idles the main looper until the condition holds, 10 s at most. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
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
}
