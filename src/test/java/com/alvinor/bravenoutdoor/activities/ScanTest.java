/*
 * Covers StartScan, the splash screen that scans, and ConnectionActivity, the speaker list, with a
 * Ready Prime named Cabin. Advertisements are built as ScanResults from the speaker's own
 * advertising bytes. They reach the app either through the registered scan callbacks, called
 * directly, or as results queued on the shadow LE scanner before a screen starts. The tests check
 * de-duplication and model detection, a row's picture and label, which bonded speaker is listed,
 * the hand-over from splash to list, and how often each screen asks to turn Bluetooth on.
 */
package com.alvinor.bravenoutdoor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashSet;
import java.util.List;

/** The scan for speakers and the speaker row it leads to, with a Ready Prime advertising. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    SpeakerHost host;

    @Before
    public void up() throws Exception {
        host = new SpeakerHost("Cabin", AlvinorDevice.speakerType.ReadyPrime);
        // alvinorDevices is static and outlives each test, so an entry from an earlier test would
        // break the size checks.
        ConnectionActivity.alvinorDevices.clear();
    }

    @After
    public void down() throws Exception {
        host.stop();
    }

    @Test
    public void scanScreenAddsTheAdvertisedSpeakerOnceWithItsModel() throws Exception {
        // As the control screen's back button and Restore Defaults start it.
        Intent scan = new Intent(host.app, StartScan.class).putExtra("start_scan_process", true);
        ActivityController<StartScan> screen = Robolectric.buildActivity(StartScan.class, scan).setup();
        SpeakerHost.run(1000);
        // The speaker advertises again while the scan runs.
        for (ScanCallback callback : shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(host.device, record(), -70, 1));
        }
        // There must still be exactly one entry, since the repeat must not add a second
        // AlvinorDevice for the same address.
        assertEquals(1, ConnectionActivity.alvinorDevices.size());
        AlvinorDevice found = ConnectionActivity.alvinorDevices.iterator().next();
        assertEquals(SpeakerHost.ADDRESS, found.getDevice().getAddress());
        assertEquals(AlvinorDevice.speakerType.ReadyPrime, found.getType());
        // The entry keeps −55 rather than taking the −70 of the repeat passed above.
        assertEquals(-55, found.getRssi());
        // After 5000 ms more, the splash has moved on to the speaker list with next_setup set.
        SpeakerHost.run(5000);
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("next_setup", false));
    }

    @Test
    public void speakerRowShowsTheModelPicture() throws Exception {
        ConnectionActivity speakers = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        SpeakerHost.run(6000);
        // Cabin is the only speaker, so its name, model label and picture are read from the first
        // row.
        View row = ((GridView) speakers.findViewById(R.id.mydevices_grid)).getChildAt(0);
        assertEquals("Cabin", ((TextView) row.findViewById(R.id.speaker_name)).getText().toString());
        assertEquals("Ready Prime", ((TextView) row.findViewById(R.id.delete)).getText().toString());
        ImageView picture = row.findViewById(R.id.image);
        assertEquals(R.drawable.ready_prime_setup_view_icon, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void speakerFoundNearYouIsTheOneWithTheStrongestSignal() throws Exception {
        BluetoothDevice den = host.adapter.getRemoteDevice("00:1A:7D:DA:71:15");
        shadowOf(den).setName("Den Speaker");
        shadowOf(den).setBondState(BluetoothDevice.BOND_BONDED);
        // Both speakers are bonded and Den advertises at −80. Only one row is shown, and it must
        // be Cabin.
        shadowOf(host.adapter).setBondedDevices(new LinkedHashSet<>(List.of(den, host.device)));
        shadowOf(host.adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(den, record(), -80, 0));
        ConnectionActivity speakers = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        SpeakerHost.run(6000);
        GridView found = speakers.findViewById(R.id.mydevices_grid);
        assertEquals(1, found.getChildCount());
        assertEquals("Cabin", ((TextView) found.getChildAt(0).findViewById(R.id.speaker_name)).getText().toString());
    }

    @Test
    public void speakerAdvertisingWithoutANameIsStillFound() throws Exception {
        BluetoothDevice nameless = host.adapter.getRemoteDevice("00:1A:7D:DA:71:16");
        // The nameless device's result is queued before the list starts, so the list's own scan
        // delivers it.
        shadowOf(host.adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(nameless, record(), -60, 0));
        Robolectric.buildActivity(ConnectionActivity.class).setup();
        // The device is found by set membership alone, with no name ever set on it.
        assertTrue(AlvinorDevice.isDeviceInSet(ConnectionActivity.alvinorDevices, nameless));
    }

    @Test
    public void splashLeftAndResumedStillHandsOnToTheSpeakerList() throws Exception {
        ActivityController<StartScan> screen = Robolectric.buildActivity(StartScan.class).setup();
        SpeakerHost.run(1000);
        screen.pause().stop();
        // The splash stays stopped for 6000 ms before it comes back. The 5000 ms after its return
        // must still end with the speaker list started.
        SpeakerHost.run(6000);
        screen.restart().resume();
        SpeakerHost.run(5000);
        assertEquals(ConnectionActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothRefusedIsAskedOneAtATime() throws Exception {
        // With Bluetooth off, a screen asks for ACTION_REQUEST_ENABLE.
        shadowOf(host.adapter).setEnabled(false);
        ActivityController<StartScan> splash = Robolectric.buildActivity(StartScan.class).setup();
        assertEquals(1, enableRequests(splash.get()));
        splash.pause();
        // The refusal is delivered while the splash is paused, and the resulting request is
        // counted after resume.
        shadowOf(splash.get()).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
        splash.resume();
        assertEquals(1, enableRequests(splash.get())); // asked again once, by onActivityResult

        ActivityController<ConnectionActivity> speakers = Robolectric.buildActivity(ConnectionActivity.class).setup();
        assertEquals(1, enableRequests(speakers.get()));
        speakers.pause().resume();
        // A plain pause and resume of the list does not ask again.
        assertEquals(0, enableRequests(speakers.get()));
    }

    /** How many requests to turn Bluetooth on the screen made since the last count. */
    private static int enableRequests(Activity screen) {
        int count = 0;
        // getNextStartedActivity removes each intent it returns. The loop therefore drains the
        // queue, and a later call counts only newer requests.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            count += BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** What the speaker stand-in advertises. */
    private ScanRecord record() {
        // ScanRecord.parseFromBytes is hidden, hence the reflective call. It turns the raw
        // advertising bytes into the record a scan result carries.
        return ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, host.speaker.advertisingRecord()));
    }
}
