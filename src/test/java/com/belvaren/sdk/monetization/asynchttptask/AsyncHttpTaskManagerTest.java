/*
 * Tests AsyncHttpTaskManager against the SDK's stubbed HTTP calls. The manager is given a class
 * rather than an instance: Notified, whose processHttpCall appends "url result taskId" to a static
 * list that the tests poll. setUp clears that list and the manager's singleton, so each test gets
 * a new manager with an empty queue. One test shows a URL queued twice is called and reported
 * once, and the other shows a failed direct call throws and is retried after its delay.
 */
package com.belvaren.sdk.monetization.asynchttptask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.belvaren.sdk.monetization.HttpAdapter;
import com.belvaren.shoppinglist.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpTaskManagerTest {

    public static class Notified {
        /**
         * Static because the test holds no Notified instance; the list is read only through the
         * class.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        public void processHttpCall(Context context, String url, String result, int taskId) {
            calls.add(url + " " + result + " " + taskId);
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSupport.startSdkUnitTestMode();
        Notified.calls.clear();
        // Clearing the singleton makes getInstance build a new manager, so tasks from an earlier
        // test do not remain.
        AsyncHttpTaskManager.instance = null;
    }

    @After
    public void tearDown() {
        TestSupport.endSdkTestModes();
    }

    private static void waitForCalls(final int count) throws Exception {
        TestSupport.waitUntil(count + " calls", new Callable<Boolean>() {
            public Boolean call() {
                return Notified.calls.size() >= count;
            }
        });
    }

    @Test
    public void answerGoesToClassToNotifyOnceAndUrlIsQueuedOnce() throws Exception {
        AsyncHttpTaskManager manager = AsyncHttpTaskManager.getInstance(context);
        HttpAdapter.addUnitTestStub("status?id=1", "{\"result\":\"confirmed\"}");
        // A second stub for the same URL would answer a second call, so it would show up if the
        // URL ran twice.
        HttpAdapter.addUnitTestStub("status?id=1", "{\"result\":\"again\"}");
        manager.addAsyncTask(context, "http://host/status?id=1", 7, Notified.class, 300);
        // The same URL and task id again, this time with no delay.
        manager.addAsyncTask(context, "http://host/status?id=1", 7, Notified.class, 0);
        waitForCalls(1);
        // Waits past the 300 ms of the first request, so a second call would have had time to
        // report.
        Thread.sleep(500);
        assertEquals(1, Notified.calls.size());
        assertEquals("http://host/status?id=1 {\"result\":\"confirmed\"} 7", Notified.calls.get(0));
    }

    @Test
    public void failedCallIsRetriedAfterItsDelay() throws Exception {
        AsyncHttpTaskManager manager = AsyncHttpTaskManager.getInstance(context);
        // "error502" makes the first call fail; the "waiting" answer serves the retry.
        HttpAdapter.addUnitTestStub("status?id=2", "error502");
        HttpAdapter.addUnitTestStub("status?id=2", "{\"result\":\"waiting\"}");
        try {
            manager.getUrlDirectrly(context, "http://host/status?id=2", Notified.class, 3, 200);
            fail("a failed call is thrown");
        } catch (Exception expected) {
        }
        // The failure is thrown to the caller, and nothing is notified for it.
        assertEquals(0, Notified.calls.size());
        waitForCalls(1);
        // The retry after the 200 ms delay reports the second stub's answer with task id 3.
        assertEquals("http://host/status?id=2 {\"result\":\"waiting\"} 3", Notified.calls.get(0));
    }
}
