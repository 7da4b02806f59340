/*
 * Tests moving the control link from Patio to a second bonded speaker, Kitchen, through the
 * speakers panel of MainActivity. up clears the static device list, runs a 6 s scan, makes Kitchen
 * bonded, adds Kitchen by hand as a found device, and connects the control screen to Patio.
 * switchToKitchen taps Kitchen's row and waits until the old link's reader is cleared. It then
 * wires a Kitchen socket to kitchenSpeaker, can report A2DP audio on Kitchen, and waits for the
 * link. Tests then check the title, tick marks, volume and failure dialogs through ticked and
 * shown. ConnectionActivity.alvinorDevices and ModelActivity.mGaiaLink are static, so down takes
 * Kitchen's entry out again.
 */
package com.alvinor.bravenoutdoor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import standin.speaker.SpeakerStandIn;

/** Switching from the control screen to another bonded speaker. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSwitchTest {
    private SpeakerHost host;
    private BluetoothDevice kitchen;
    private AlvinorDevice kitchenEntry;
    /**
     * One per test instance; it gets Kitchen's traffic only after switchToKitchen attaches it to a
     * socket, and its volume field is read after the volume tap.
     */
    private final SpeakerStandIn kitchenSpeaker = new SpeakerStandIn("Kitchen", AlvinorDevice.speakerType.ReadyPrime);
    private MainActivity control;

    @Before
    public void up() throws Exception {
        host = new SpeakerHost("Patio", AlvinorDevice.speakerType.ReadyPro);
        ConnectionActivity.alvinorDevices.clear(); // as in a new app process
        Activity speakerList = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        // Kitchen is set up only after this 6 s run and is then added to alvinorDevices by hand.
        SpeakerHost.run(6000);
        kitchen = host.adapter.getRemoteDevice("00:1A:7D:DA:71:14");
        shadowOf(kitchen).setName("Kitchen");
        shadowOf(kitchen).setBondState(BluetoothDevice.BOND_BONDED);
        // LinkedHashSet keeps Patio first and Kitchen second, the order the row index in
        // switchToKitchen relies on.
        shadowOf(host.adapter).setBondedDevices(new LinkedHashSet<>(List.of(host.device, kitchen)));
        kitchenEntry = new AlvinorDevice(kitchen, AlvinorDevice.speakerType.ReadyPrime, -60);
        ConnectionActivity.alvinorDevices.add(kitchenEntry);
        control = (MainActivity) host.connectFrom(speakerList);
    }

    @After
    public void down() throws Exception {
        // alvinorDevices is static and outlives the test, so Kitchen's entry is removed to keep it
        // out of later tests.
        ConnectionActivity.alvinorDevices.remove(kitchenEntry);
        host.stop();
    }

    /**
     * Taps "Speakers", opens the speakers panel and taps Kitchen's row. As the host, once the app
     * dropped Patio (its first reconnect fails), wires a socket to Kitchen's stand-in.
     */
    private void switchToKitchen(boolean audioFollows) throws Exception {
        // Opens the Speakers control and then its find panel; the list must be visible before a
        // row is tapped.
        control.findViewById(R.id.control).performClick();
        control.findViewById(R.id.find_ll).performClick();
        SpeakerHost.run(500);
        ListView list = control.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        list.performItemClick(list.getChildAt(1), 1, 1); // Patio, Kitchen
        SpeakerHost.run(600);
        // Polls up to 1000 times at 10 ms, about 10 s, until the link's private reader field is
        // null, so the address check below runs only once the old connection has been dropped.
        for (int i = 0; i < 1000 && ReflectionHelpers.getField(ModelActivity.mGaiaLink, "reader") != null; i++) {
            Thread.sleep(10);
        }
        // The reconnect after the disconnect went to Kitchen, not back to Patio.
        assertEquals(kitchen.getAddress(), ModelActivity.mGaiaLink.getBluetoothAddress());
        // Shadow device state is reset first; the socket created next has its output sink and
        // input feeder handed to kitchenSpeaker, so bytes the app writes reach it and its replies
        // are fed back.
        ShadowBluetoothDevice.reset();
        ShadowBluetoothSocket shadowSocket = Shadow.extract(kitchen.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        kitchenSpeaker.attach(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
        if (audioFollows) {
            // Only with audioFollows does A2DP report Kitchen as connected; with false, Kitchen
            // has no audio, and the second test expects that case to end in the failure dialog.
            host.adapter.getProfileProxy(host.app, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    shadowOf((BluetoothA2dp) proxy).addDevice(kitchen, BluetoothProfile.STATE_CONNECTED);
                }

                @Override
                public void onServiceDisconnected(int profile) {}
            }, BluetoothProfile.A2DP);
        }
        SpeakerHost.run(6000);
        // Read from host.speaker, which is Patio, not from kitchenSpeaker.
        assertEquals(85, host.speaker.lastUserEvent);
        // Checked again after the 6 s run: the link must still point at Kitchen and be connected.
        assertEquals(kitchen.getAddress(), ModelActivity.mGaiaLink.getBluetoothAddress());
        assertTrue(ModelActivity.mGaiaLink.isConnected());
    }

    @Test
    public void tappingAnotherSpeakerMovesTheLinkAndTheControlsToIt() throws Exception {
        switchToKitchen(true);
        assertEquals("Kitchen", ((TextView) control.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(ticked("Kitchen"));
        assertFalse(ticked("Patio"));
        control.findViewById(R.id.bt_volume_up).performClick();
        SpeakerHost.run(1000);
        // One tap of volume up ends at 9 on kitchenSpeaker, which shows that the command reached
        // Kitchen.
        assertEquals(9, kitchenSpeaker.volume);
        assertFalse(shown("Connection to the speaker failed"));
        // The reconnect that the switch's disconnect started waits 10 s of real time.
        for (long end = System.currentTimeMillis() + 11000; System.currentTimeMillis() < end; ) {
            SpeakerHost.run(200);
        }
        assertFalse(shown("We're having a difficult time locating")); // "Unable to Reconnect"
        assertTrue(ModelActivity.mGaiaLink.isConnected());
    }

    @Test
    public void switchWhoseAudioStaysOnTheOldSpeakerShowsTheFailure() throws Exception {
        switchToKitchen(false);
        assertTrue(shown("Connection to the speaker failed"));
    }

    @Test
    public void reconnectAfterAFailedSwitchFromASpeakerTheScanMissedTriesTheChosenSpeaker() throws Exception {
        // The control screen opens for Patio without Patio in the scan's list, and Kitchen can't be reached.
        ConnectionActivity.alvinorDevices.removeIf(found -> found.getDevice().equals(host.device));
        control = Robolectric.buildActivity(MainActivity.class, control.getIntent()).setup().get();
        SpeakerHost.run(1000);
        // Closed before the app connects, unlike in switchToKitchen, where the socket is wired to
        // kitchenSpeaker.
        kitchen.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        control.findViewById(R.id.control).performClick();
        control.findViewById(R.id.find_ll).performClick();
        SpeakerHost.run(500);
        ListView list = control.findViewById(R.id.list);
        // Kitchen is row 0 here, not 1 as in switchToKitchen, because Patio is no longer in the
        // list.
        list.performItemClick(list.getChildAt(0), 0, 0); // Kitchen
        SpeakerHost.run(8000);
        assertTrue(shown("Connection to the speaker failed"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SpeakerHost.run(500);
        assertEquals(kitchen.getAddress(), ModelActivity.mGaiaLink.getBluetoothAddress());
    }

    /** Whether the speakers list ticks this speaker as linked. */
    private boolean ticked(String name) {
        ListView list = control.findViewById(R.id.list);
        // Each row is built from the adapter instead of read from the list's children, so rows
        // outside the laid-out area are checked too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.text_name)).getText().toString().equals(name)) {
                return row.findViewById(R.id.click_mark).getVisibility() == View.VISIBLE;
            }
        }
        // A missing name fails the test rather than returning false, so a list without the speaker
        // cannot pass an assertFalse.
        throw new AssertionError(name + " not in the speakers list");
    }

    /** Whether a dialog whose message starts so shows, as the switch's failure (displayConnectionFailed). */
    private static boolean shown(String start) {
        // getShownDialogs also lists dialogs dismissed since, so isShowing is checked; dialogs
        // with no android.R.id.message view are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
