/*
 * Checks the store locator screen using last-known fixes on Robolectric's shadow LocationManager.
 * When a fix exists, the screen should fetch stores from the host's server and list them nearest
 * first. When there is none, it should show a message and set no list adapter. up enables both the
 * GPS and network providers, so the tests differ only in the fixes they set.
 */
package com.alvinor.bravenoutdoor.activities.sidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.SpeakerHost;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The store locator: the stores the server stand-in gives for the phone's last known position. */
@RunWith(RobolectricTestRunner.class)
public class StoreLocatorTest {
    SpeakerHost host;
    /**
     * This is the shadow of the app's LocationManager. Fixes set on it before the activity is
     * built are what the screen reads as last known.
     */
    ShadowLocationManager location;

    @Before
    public void up() throws Exception {
        host = new SpeakerHost("Patio", AlvinorDevice.speakerType.ReadyPro);
        location = shadowOf(host.app.getSystemService(LocationManager.class));
        // Both providers are enabled, so each can give its last known fix.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void down() throws Exception {
        host.stop();
    }

    /**
     * time is in milliseconds, and a larger value makes the fix newer.
     */
    private static Location fix(String provider, double lat, double lng, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(time);
        return fix;
    }

    private static String row(ListView list, int i) {
        // A row's text is name, address and distance on separate lines; this keeps only the name.
        return ((TextView) list.getChildAt(i)).getText().toString().split("\n")[0];
    }

    @Test
    public void listsTheStoresNearestToTheNewestFixFirst() throws Exception {
        // The network fix at time 2000 is newer than the GPS fix at 1000, so the search uses
        // 53.47, -2.25. The Manchester store 1.6 km away comes first, and the London store near
        // the older fix falls to third.
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 51.50, -0.12, 1000));
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 53.47, -2.25, 2000));
        StoreLocatorActivity stores = Robolectric.buildActivity(StoreLocatorActivity.class).setup().get();
        TextView status = stores.findViewById(R.id.store_status);
        // The wait ends when the status leaves the "Finding stores near you…" text.
        SocialScreenTest.until(() -> !status.getText().toString().equals("Finding stores near you…"));
        assertEquals("Stores near you, nearest first", status.getText().toString());
        ListView list = stores.findViewById(R.id.store_list);
        // Five rows: every store the server gives for this position.
        assertEquals(5, list.getChildCount());
        assertEquals("Trail Supplies Manchester\n45 Market Street, Manchester M1 1WR\n1.6 km", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Harbour Electronics Bristol", row(list, 1));
        assertEquals("Outdoor Sound London", row(list, 2));
        assertEquals("Peak Audio Edinburgh", row(list, 3));
        // The New York store is farthest from the fix, so it is listed last.
        assertEquals("Summit Gear New York", row(list, 4));
    }

    @Test
    public void withoutAFixItSaysSoAndAsksNothing() throws Exception {
        // No last-known fix is set on either provider.
        StoreLocatorActivity stores = Robolectric.buildActivity(StoreLocatorActivity.class).setup().get();
        // A fixed wait is used here because no answer is expected to change the status.
        SpeakerHost.run(1000);
        assertEquals("Your location is not known yet. Turn on location and try again.",
                ((TextView) stores.findViewById(R.id.store_status)).getText().toString());
        // With no fix, no adapter is set on the list.
        assertNull(((ListView) stores.findViewById(R.id.store_list)).getAdapter());
    }
}
