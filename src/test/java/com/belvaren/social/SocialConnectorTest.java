/*
 * Tests FacebookConnector: login through a WebView in a dialog, wall posts, friend lists, and how
 * it handles error answers. Most tests use the gateway of the server that TestSupport starts, and
 * their assertions read the code exchanges, wall posts and friends it has recorded. Error answers
 * come from a local HttpServer instead, whose base URL is put in the shoplist.gateway.url system
 * property. Callbacks may run on other threads, so each test waits through TestSupport.waitUntil,
 * on a Watcher's done flag or on a concurrent list.
 */
package com.belvaren.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.social.exceptions.BadTokenException;
import com.belvaren.social.utils.AuthWatcher;
import com.belvaren.social.utils.EntityCallback;
import com.belvaren.social.web.Friend;
import com.belvaren.social.web.FriendListEntity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SocialConnectorTest {
    /**
     * A plain Activity, built for each test instance, that each connector is constructed with and
     * in which its dialogs show.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private StandInServer standIn;
    private HttpServer gateway;
    /**
     * Answers the local gateway sends in turn, first in, first out; once the queue is empty it
     * answers {}.
     */
    private final LinkedList<String> answers = new LinkedList<String>();
    /**
     * Request bodies the local gateway received, in order; the server thread adds to it while the
     * test thread reads.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<String>();

    /**
     * Records the outcome of one connector call. done is written last in both callbacks, so once a
     * waiter sees it through the volatile read, error and thread are already visible. thread is
     * recorded only in onError.
     */
    static class Watcher implements AuthWatcher {
        volatile boolean done;
        volatile Throwable error;
        volatile Thread thread;

        public void onFinished(Object result) {
            done = true;
        }

        public void onError(Throwable t) {
            error = t;
            thread = Thread.currentThread();
            done = true;
        }
    }

    @Before
    public void startStandIn() throws Exception {
        standIn = TestSupport.startServer();
    }

    /** A gateway that gives the queued answers in turn, for the error answers the stand-in never gives. */
    private String startAnsweringGateway() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // base URL.
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A .png path gets a 404 with no body and does not take a queued answer, so a
                // captcha image fetch cannot use up the answer meant for a post.
                if (ex.getRequestURI().getPath().endsWith(".png")) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    // Every other request's body is recorded before its answer is taken from the
                    // queue.
                    bodies.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
                    byte[] answer = (answers.isEmpty() ? "{}" : answers.removeFirst()).getBytes("UTF-8");
                    ex.sendResponseHeaders(200, answer.length);
                    ex.getResponseBody().write(answer);
                }
                ex.close();
            }
        });
        gateway.start();
        String base = "http://127.0.0.1:" + gateway.getAddress().getPort();
        System.setProperty("shoplist.gateway.url", base);
        return base;
    }

    @After
    public void stop() {
        TestSupport.stopServer(standIn);
        // gateway is set only in tests that called startAnsweringGateway.
        if (gateway != null) {
            gateway.stop(0);
        }
    }

    private static void await(final Watcher watcher) throws Exception {
        TestSupport.waitUntil("an answer", new Callable<Boolean>() {
            public Boolean call() {
                return watcher.done;
            }
        });
    }

    /** The view of that type in the latest dialog, once one shows it. */
    private static <T extends View> T awaitInDialog(final Class<T> type) throws Exception {
        // Polls until the latest dialog holds such a view, then looks it up once more to return
        // it.
        TestSupport.waitUntil("a dialog with a " + type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.findInLatestDialog(type) != null;
            }
        });
        return TestSupport.findInLatestDialog(type);
    }

    /** Authenticates through the login page, which ends on the network's completion address, as the browser would reach it. */
    private Watcher logIn(SocialConnector connector) throws Exception {
        Watcher auth = new Watcher();
        connector.authenticate(auth);
        WebView web = awaitInDialog(WebView.class);
        // Passes the last URL the WebView loaded to its own WebViewClient, the way a redirect in a
        // browser would reach shouldOverrideUrlLoading.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shadowOf(web).getLastLoadedUrl());
        await(auth);
        return auth;
    }

    @Test
    public void authorisedPostReachesTheWall() throws Exception {
        FacebookConnector connector = new FacebookConnector(activity, "key");
        assertNull(logIn(connector).error);

        Watcher post = new Watcher();
        connector.post("new skin", "http://site.example", post);
        await(post);
        assertNull(post.error);
        Map<String, String> wall = standIn.getGateway().getWallPosts().get(0);
        assertEquals("fb", wall.get("net"));
        assertEquals("new skin", wall.get("message"));
        assertEquals("http://site.example", wall.get("link"));
        // The first wall post must carry the net, message and link, and the same access token that
        // the first code exchange recorded.
        assertEquals(standIn.getGateway().getCodeExchanges().get(0).get("accessToken"), wall.get("accessToken"));
    }

    @Test
    public void authenticationClosesItsProgressAndIsNotRepeated() throws Exception {
        FacebookConnector connector = new FacebookConnector(activity, "key");
        logIn(connector);
        ShadowLooper.idleMainLooper();
        // The first dialog shown is taken as the login progress; after the main looper runs its
        // queued tasks it must be hidden.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertFalse(progress.isShowing());

        Watcher again = new Watcher();
        // A second authenticate must succeed without another code exchange, so the gateway still
        // records exactly one.
        connector.authenticate(again);
        await(again);
        assertNull(again.error);
        assertEquals(1, standIn.getGateway().getCodeExchanges().size());
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
    }

    @Test
    public void codeIsTakenFromASuccessAddressWithoutFragment() throws Exception {
        FacebookConnector connector = new FacebookConnector(activity, "key");
        // Setting the package-visible mToken directly skips the WebView login.
        connector.mToken = "t";
        Watcher auth = new Watcher();
        // A success address whose query holds code=abc and which has no fragment is accepted, and
        // abc is sent to the gateway's code exchange.
        assertTrue(connector.isBrowserAuthenticated(Constants.FACEBOOK_URL_SUCCESS + "?code=abc", true, auth));
        await(auth);
        assertEquals("abc", standIn.getGateway().getCodeExchanges().get(0).get("code"));
    }

    @Test
    public void authUrlIsAskedOffTheMainThread() throws Exception {
        startAnsweringGateway();
        FacebookConnector connector = new FacebookConnector(activity, "key");
        connector.mToken = "t";
        Watcher auth = new Watcher();
        // No answer is queued, so the local gateway answers {} to whatever the connector asks.
        connector.authenticate(auth, false);
        await(auth);
        // The thread recorded by the watcher must not be the test thread that called authenticate.
        assertNotSame(Thread.currentThread(), auth.thread);
    }

    @Test
    public void friendListParsesTheFriendsGiven() throws Exception {
        // Friends on the fb and vk nets. With the arguments 0 and 1, the connector must get back
        // exactly one friend, uid 3 on fb, whose name joins first and last name.
        standIn.getGateway().addFriend("fb", "1", "Ann", "Lee");
        standIn.getGateway().addFriend("vk", "2", "Bob", "Ray");
        standIn.getGateway().addFriend("fb", "3", "Cy", "Oak");
        FacebookConnector connector = new FacebookConnector(activity, "key");
        connector.mToken = "t";
        final List<FriendListEntity> lists = new CopyOnWriteArrayList<FriendListEntity>();
        connector.getFriendList(0, 1, new EntityCallback<FriendListEntity>() {
            public void onFinished(FriendListEntity result) {
                lists.add(result);
            }

            public void onError(Throwable t) {
            }
        });
        TestSupport.waitUntil("the friends", new Callable<Boolean>() {
            public Boolean call() {
                return !lists.isEmpty();
            }
        });
        Friend friend = lists.get(0).getFriends().get(0);
        assertEquals(1, lists.get(0).getFriends().size());
        assertEquals("3 Cy Oak fb", friend.getUid() + " " + friend.getName() + " " + friend.getNet());
    }

    @Test
    public void badTokenIsDropped() throws Exception {
        startAnsweringGateway();
        // An error of type ConnectInvalidAccessTokenException must reach the callback as
        // BadTokenException and clear the stored token.
        answers.add("{\"error\":{\"type\":\"ConnectInvalidAccessTokenException\",\"message\":\"expired\"}}");
        FacebookConnector connector = new FacebookConnector(activity, "key");
        connector.mToken = "old";
        Watcher post = new Watcher();
        connector.post("text", "", post);
        await(post);
        assertTrue(post.error instanceof BadTokenException);
        assertNull(connector.mToken);
    }

    @Test
    public void captchaAnswerIsPostedAgain() throws Exception {
        String base = startAnsweringGateway();
        // The captcha image points at the local gateway's .png path, which answers 404; the dialog
        // must still offer an EditText for the code.
        answers.add("{\"apiErrors\":[{\"type\":\"ApiCaptchaIsNeededException\",\"captchaSid\":\"s1\",\"captchaUrl\":\""
                + base + "/captcha.png\"}]}");
        FacebookConnector connector = new FacebookConnector(activity, "key");
        connector.mToken = "t";
        Watcher post = new Watcher();
        connector.post("text", "", post);

        // Typing the code and pressing OK sends the post again; no answer is left in the queue, so
        // the retry gets {} and succeeds.
        awaitInDialog(EditText.class).setText("abc");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(post);
        assertNull(post.error);
        assertEquals("t", connector.mToken);
        // The retried body ends with the sid from the captcha answer and the typed key, and the
        // token is kept.
        assertTrue(bodies.get(bodies.size() - 1).endsWith("captchaSid=s1&captchaKey=abc"));
    }
}
