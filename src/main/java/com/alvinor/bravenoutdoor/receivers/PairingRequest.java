package com.alvinor.bravenoutdoor.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Answers the pairing request of a speaker picked on the device screen, so that the user does not
 * have to: a PIN request gets the speakers' usual fixed PIN, a passkey request is confirmed.
 */
public class PairingRequest extends BroadcastReceiver {
    private static final String TAG = "PairingRequest";
    private static final String DEFAULT_PIN = "0000";

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
        if (device == null) {
            return;
        }
        try {
            if (variant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                device.setPin(DEFAULT_PIN.getBytes());
            } else if (variant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                // Needs a privileged permission on most phones; the system dialog then stays.
                device.setPairingConfirmation(true);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "Pairing left to the user: " + e.getMessage());
        }
    }
}
