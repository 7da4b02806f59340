/*
 * Checks that ConnectionActivity answers Bluetooth pairing requests only while it is resumed.
 * request sends the platform's pairing-request broadcast for a device from the host's adapter. It
 * then runs the main looper, so receivers handle the broadcast at once. The test reads what each
 * device's shadow recorded: a PIN for the PIN variant, a confirmation for the passkey variant, and
 * nothing once the screen is paused.
 */
package com.alvinor.bravenoutdoor.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.alvinor.bravenoutdoor.SpeakerHost;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The speaker list answers pairing requests while it is in front. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private SpeakerHost host;

    @Before
    public void up() throws Exception {
        host = new SpeakerHost("Patio", AlvinorDevice.speakerType.ReadyPro);
    }

    @After
    public void down() throws Exception {
        host.stop();
    }

    /**
     * Each call uses its own address, so the device starts with no PIN or confirmation left over
     * from an earlier request.
     */
    private BluetoothDevice request(String address, int variant) {
        BluetoothDevice device = host.adapter.getRemoteDevice(address);
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant));
        // Idling the main looper delivers the broadcast before the caller inspects the device.
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void pinIsAnsweredAndPasskeyConfirmedOnlyWhileTheSpeakerListIsInFront() throws Exception {
        ActivityController<ConnectionActivity> speakerList = Robolectric.buildActivity(ConnectionActivity.class).setup();
        BluetoothDevice pin = request("00:1A:7D:DA:71:21", BluetoothDevice.PAIRING_VARIANT_PIN);
        // The PIN variant is answered with the ASCII bytes of "0000".
        assertArrayEquals("0000".getBytes(), shadowOf(pin).getPin());
        BluetoothDevice passkey = request("00:1A:7D:DA:71:22", BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
        assertEquals(Boolean.TRUE, shadowOf(passkey).getPairingConfirmation());
        speakerList.pause();
        // Once paused, the screen gives no answer, so the confirmation stays null rather than
        // false.
        assertNull(shadowOf(request("00:1A:7D:DA:71:23", BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)).getPairingConfirmation());
    }
}
