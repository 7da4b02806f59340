/*
 * Checks how the speaker list reacts when a connection attempt fails. The test opens
 * ConnectionActivity, lets it run, and makes the speaker's socket fail to connect. It then expects
 * connectFrom to reach no screen, the shared link to stay down, and a Connection Failed dialog
 * with Retry and Setup buttons. Retry must open the system Bluetooth settings. texts gathers the
 * dialog's words for the assertions.
 */
package com.alvinor.bravenoutdoor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.SpeakerHost;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.UUID;

/** The speaker list when the chosen speaker cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorTest {
    /**
     * Made fresh in up and stopped in down, so no test sees another test's host.
     */
    private SpeakerHost host;

    @Before
    public void up() throws Exception {
        host = new SpeakerHost("Patio", AlvinorDevice.speakerType.ReadyPro);
    }

    @After
    public void down() throws Exception {
        host.stop();
    }

    @Test
    public void failedConnectShowsConnectionFailedAndRetryOpensBluetoothSettings() throws Exception {
        Activity speakerList = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        SpeakerHost.run(6000);
        // The shadow socket throws its connect exception once it is closed.
        BluetoothSocket socket = host.device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.close();
        ((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("speaker off"));

        // null means connectFrom reached no next screen. mGaiaLink is static on ModelActivity, so
        // its state is read directly rather than through a screen.
        assertNull(host.connectFrom(speakerList));
        assertFalse(ModelActivity.mGaiaLink.isConnected());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = texts(dialog.getWindow().getDecorView());
        // The gathered text is passed as the assertion message, so a failure prints every visible
        // text the dialog held.
        assertTrue(text, text.contains("Connection Failed") && text.contains("trouble connecting to your speaker"));
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Here Retry is the positive button and Setup the negative one. This is the reverse of the
        // Unable to Reconnect dialog in ControlScreenTest.
        assertEquals("Setup", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The 100 ms run lets the click's work finish before the started activities are read.
        SpeakerHost.run(100);
        // getNextStartedActivity is read on the speaker list, since the dialog started the
        // settings screen from it.
        Intent next = shadowOf(speakerList).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next.getAction());
    }

    /**
     * Concatenates, depth first, the text of every VISIBLE TextView, each followed by '|'.
     * Visibility is checked only on the TextView itself, not on its parents.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            all.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
