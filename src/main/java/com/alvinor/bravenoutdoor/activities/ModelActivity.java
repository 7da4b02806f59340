package com.alvinor.bravenoutdoor.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.alvinor.gaia.library.GaiaLink;

/**
 * Base of the screens that talk to the speaker. They share one GAIA link, and the screen in front
 * receives its packets through the handler it gives in getGaiaHandler().
 */
public abstract class ModelActivity extends AppCompatActivity {
    private static final int REQUEST_ENABLE_BT = 1;

    public static GaiaLink mGaiaLink = GaiaLink.getInstance();
    protected BluetoothAdapter mBtAdapter;

    /**
     * The handler that gets the link's messages while this screen is in front; null for none.
     */
    protected abstract Handler getGaiaHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGaiaLink.setReceiveHandler(getGaiaHandler());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            onBluetoothEnabled();
        }
    }

    /**
     * Called when the user has turned Bluetooth on from the enable request (request code 1).
     */
    public void onBluetoothEnabled() {
    }

    /**
     * Sends the app to the background without finishing the screen.
     */
    public void minimizeApp() {
        moveTaskToBack(true);
    }
}
