/*
 * Sends requests through HttpConnectionManager's async calls, using a JsonTask that parses each
 * answer into a PushNotificationEntity. The task stores either the entity's content or the error
 * message in one slot. A JSON answer yields the content, plain text yields JsonEntity.PARSE_ERROR,
 * and a POST sent after the server has stopped yields NOT_RESPOND_ERROR.
 */
package com.belvaren.android.utils.data;

import static org.junit.Assert.assertEquals;

import com.belvaren.android.shoplist.statistics.PushNotificationEntity;
import com.belvaren.mshopping.network.HttpConnectionManager;
import com.belvaren.shoppinglist.TestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** Async HTTP on the connection manager's pool, the answer parsed by a JsonTask; a bad or missing answer is an error. */
@RunWith(RobolectricTestRunner.class)
public class JsonTaskTest {

    @Test
    public void answerIsParsedOrReportedAsParseOrServerError() throws Exception {
        StandInServer server = TestSupport.startServer();
        // The push URL is read from a system property after startServer, and is kept for the call
        // made once the server has stopped.
        String url = System.getProperty("shoplist.push.url");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("lang", "en"));
        try {
            server.setPushMessage("{\"content\":\"<p>News</p>\"}");
            assertEquals("<p>News</p>", get(url, params, true));
            server.setPushMessage("News");
            assertEquals(JsonEntity.PARSE_ERROR, get(url, params, true));
        } finally {
            TestSupport.stopServer(server);
        }
        // Runs after finally has stopped the server, so the same URL gets no answer; this case
        // uses POST.
        assertEquals(JsonEntity.NOT_RESPOND_ERROR, get(url, params, false));
    }

    /** The content of the answer, or the error JsonTask reports. */
    private static String get(String url, List<NameValuePair> params, boolean isGet) throws Exception {
        // A one-element array lets the anonymous task hand back a value the helper can read. Null
        // means no callback has run yet.
        final String[] outcome = new String[1];
        JsonTask<PushNotificationEntity> task = new JsonTask<PushNotificationEntity>(RuntimeEnvironment.getApplication(),
                new PushNotificationEntity()) {
            @Override
            public void onResult(PushNotificationEntity entity) {
                outcome[0] = entity.getContent();
            }

            @Override
            public void onError(String message, Throwable e) {
                // Errors fill the same slot, so the helper returns whichever callback ran.
                outcome[0] = message;
            }
        };
        if (isGet) {
            HttpConnectionManager.executeGetRequestAsync(url, params, task);
        } else {
            HttpConnectionManager.executePostRequestAsync(url, params, task);
        }
        // The request completes asynchronously, so this polls until either callback fills the
        // slot.
        TestSupport.waitUntil("answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome[0] != null;
            }
        });
        return outcome[0];
    }
}
