package com.alvinor.bravenoutdoor.activities;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Connects the phone's audio (A2DP) to a speaker through the platform's A2DP profile proxy. The
 * handler is sent BluetoothProfile.STATE_CONNECTED when the proxy is bound and
 * STATE_DISCONNECTED when it is lost.
 */
public class AutoConnect {
    private static final String TAG = "AutoConnect";
    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothA2dp mA2dpService;
    /**
     * The device last given to startConnect. It is connected as soon as the proxy is bound.
     */
    private BluetoothDevice mDevice;

    private final BluetoothProfile.ServiceListener mA2dpListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.A2DP) {
                return;
            }
            mA2dpService = (BluetoothA2dp) proxy;
            handler.sendEmptyMessage(BluetoothProfile.STATE_CONNECTED);
            if (mDevice != null) {
                connectA2dp(mDevice);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            mA2dpService = null;
            handler.sendEmptyMessage(BluetoothProfile.STATE_DISCONNECTED);
        }
    };

    public AutoConnect(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void bindToA2dpService() {
        mBtAdapter.getProfileProxy(context, mA2dpListener, BluetoothProfile.A2DP);
    }

    public void unBindToA2dpService() {
        if (mA2dpService != null) {
            mBtAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpService);
            mA2dpService = null;
        }
    }

    public void startConnect(BluetoothDevice device) {
        mDevice = device;
        if (mA2dpService != null) {
            connectA2dp(device);
        }
    }

    /**
     * True when the device given to startConnect (any device if none was given) has an A2DP
     * connection.
     */
    public boolean isA2dpConnected() {
        if (mA2dpService == null) {
            return false;
        }
        return mDevice == null ? !mA2dpService.getConnectedDevices().isEmpty()
                : mA2dpService.getConnectedDevices().contains(mDevice);
    }

    /**
     * BluetoothA2dp.connect is hidden from the public SDK, so it is called by reflection.
     */
    private void connectA2dp(BluetoothDevice device) {
        try {
            Method connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
            connect.setAccessible(true);
            connect.invoke(mA2dpService, device);
        } catch (Exception e) {
            Log.e(TAG, "A2DP connect failed: " + e);
        }
    }
}
