/*
 * Tests phone-number name lookup against a contacts provider registered in Robolectric, and how
 * LocationDataProvider picks a location source. getLocation returns false when neither the GPS nor
 * the network provider is enabled, and true once one of them is. The result callback receives the
 * next simulated fix after the main looper runs, or receives the last known fix at once. A third
 * test reads the private timer to show that cancelLocationRetrieving cancels it.
 */
package com.belvaren.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belvaren.shoppinglist.TestSupport;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The sender's contact name for a phone number; the location from the last known fix or the next update. */
@RunWith(RobolectricTestRunner.class)
public class ContactsAndLocationTest {

    /** Contacts with one person, Ann, at +15550100. */
    public static class Contacts extends TestSupport.QueryOnlyProvider {
        /**
         * Answers only phone-lookup URIs whose last path segment is the one known number; any
         * other query gets an empty cursor with the projection that was asked for.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // addRow needs one value per column, so the single value fits only a one-column
            // projection.
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())
                    && "+15550100".equals(uri.getLastPathSegment())) {
                c.addRow(new Object[] {"Ann"});
            }
            return c;
        }
    }

    @Test
    public void phoneNumberGivesTheContactNameOrNothing() {
        // Registers Contacts under the contacts authority, so content-resolver queries for
        // contacts reach this class.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        PhoneNameProvider provider = PhoneNameResolver.get().getPhoneNameProvider();
        assertEquals("Ann", provider.getName(context, "+15550100"));
        // An unknown number gives the empty string, not null.
        assertEquals("", provider.getName(context, "+15550199"));
    }

    @Test
    public void locationComesFromTheLastFixOrTheNextUpdate() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final Location[] got = new Location[1];
        LocationDataProvider.LocationResult result = new LocationDataProvider.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                got[0] = location;
            }
        };
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers disabled there is no source, so getLocation returns false.
        assertFalse(new LocationDataProvider(context).getLocation(context, result, true));

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network provider alone is enough for a true result; the callback then waits for an
        // update.
        assertTrue(new LocationDataProvider(context).getLocation(context, result, true));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The simulated fix is delivered through the main looper, so it must be idled before
        // got[0] is read.
        ShadowLooper.idleMainLooper();
        assertEquals(55.75, got[0].getLatitude(), 0.001);

        // Cleared so the next assertion proves a new callback. The manager now holds this fix as
        // last known, and it arrives without idling the looper.
        got[0] = null;
        assertTrue(new LocationDataProvider(context).getLocation(context, result, true));
        assertEquals(37.62, got[0].getLongitude(), 0.001);
    }

    @Test
    public void gpsAloneGivesTheLocation() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final Location[] got = new Location[1];
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // GPS alone, with false as the last argument; the simulated GPS fix still reaches the
        // callback once the looper idles.
        assertTrue(new LocationDataProvider(context).getLocation(context, new LocationDataProvider.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                got[0] = location;
            }
        }, false));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(55.75, got[0].getLatitude(), 0.001);
    }

    @Test
    public void cancelledRetrievalEndsItsTimeout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationDataProvider provider = new LocationDataProvider(context);
        // Starts a retrieval with no callback. No fix is simulated, so only the timer state is
        // checked.
        assertTrue(provider.getLocation(context, null, false));
        provider.cancelLocationRetrieving();
        Field timer = LocationDataProvider.class.getDeclaredField("timeoutTimer");
        timer.setAccessible(true);
        try {
            ((Timer) timer.get(provider)).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the timeout still runs after the cancel");
        } catch (IllegalStateException cancelled) {
        }
    }
}
