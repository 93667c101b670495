/*
 * Checks that the push service's message is shown when the list screen starts. The server is given
 * a push payload, the EULA is marked accepted, and the activity is built and set up. The test then
 * polls until a PushFragment holds the "dialog" tag and reads the HTML that its WebView was given.
 */
package com.belvaren.shoppinglist.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.belvaren.android.shoplist.settings.Settings;
import com.belvaren.shoppinglist.TestSupport;
import com.belvaren.shoppinglist.lib.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushOnStartTest {

    @Test
    public void startShowsTheMessageOfThePushService() throws Exception {
        TestSupport.freshDatabases();
        StandInServer server = TestSupport.startServer();
        try {
            // The payload's content field is the exact HTML string that the WebView must receive
            // at the end.
            server.setPushMessage("{\"content\":\"<p>Sale today</p>\"}");
            Settings.setEulaAccepted(RuntimeEnvironment.getApplication());
            final ShoppingListActivity activity = Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
            // The fragment appears only after the server answers, so the test polls rather than
            // checking once right after setup.
            TestSupport.waitUntil("push message", new Callable<Boolean>() {
                public Boolean call() {
                    return activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PushFragment;
                }
            });
            // Runs the pending fragment transactions so that the fragment's view exists before
            // findViewById is called on it.
            activity.getSupportFragmentManager().executePendingTransactions();
            Fragment push = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            WebView web = (WebView) push.getView().findViewById(R.id.ad_content_view);
            // The WebView's shadow records the last loadDataWithBaseURL call, and its data must
            // equal the content field unchanged.
            assertEquals("<p>Sale today</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        } finally {
            TestSupport.stopServer(server);
            TestSupport.freshDatabases();
        }
    }
}
