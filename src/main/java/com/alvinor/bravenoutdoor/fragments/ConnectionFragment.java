/*
 * Shows the grid of paired devices, lets the user pick one, and hands the pick to the host
 * activity, which must implement IConnectionFragmentListener. onCreateView runs init to bind views
 * and build the grid adapter. onResume asks the host to start, requests an A2DP profile proxy, and
 * registers the connection-state and pairing receivers. onPause closes the proxy, clears the
 * refresh handler and unregisters both receivers. A selected device is stored in the static
 * deviceToConnect and passed to the host's connect over SPP; the A2DP listener reads that same
 * field when the proxy arrives, while the host pushes device sets and UI state back through the
 * public setters.
 */
package com.alvinor.bravenoutdoor.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.activities.ConnectionActivity;
import com.alvinor.bravenoutdoor.activities.MainActivity;
import com.alvinor.bravenoutdoor.adapters.DevicesGridListAdapter;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;
import com.alvinor.bravenoutdoor.receivers.PairingRequest;
import com.alvinor.gaia.library.GaiaLink;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * mPairedDevicesGridAdapter, deviceToConnect and mActivityListener are static, so every instance
 * shares them and the most recently created or attached fragment sets the values other classes
 * read.
 */
public class ConnectionFragment extends Fragment implements DevicesGridListAdapter.IListAdapterListener, View.OnClickListener {
    private String TAG = "ConnectionFragment";
    private Context ctx;
    private BluetoothAdapter mBtAdapter;
    private View mLayoutProgressBar, mLayoutNoDevice,mLayoutNoDevice2,mLayoutNoDevice3,mLayoutNoDevice4,gotoSettingsView;
    /**
     * Created in init; onPause removes every pending callback and message queued on it.
     */
    Handler refreshHandler;
    private int refreshDelay = 3000;
    public BluetoothA2dp mA2dpService;
    RecyclerView myDevicesView, otherDevicesView;
    GridView myDevicesGrid,otherDevicesGrid;
    public static DevicesGridListAdapter mPairedDevicesGridAdapter;
    View view1,view2;
    private PairingRequest pairingRequest;
    public IntentFilter pairingFilter;
    /**
     * Set in onDeviceItemSelected and read by mA2dpListener when the A2DP proxy connects; while it
     * is null, no A2DP connect is attempted.
     */
    public static BluetoothDevice deviceToConnect = null;
    public static IConnectionFragmentListener mActivityListener;

    /**
     * Receives the A2DP proxy asynchronously after getProfileProxy in onResume. It keeps the proxy
     * for later closing and, if a device has already been chosen, calls the proxy's
     * connect(BluetoothDevice) found by reflection at run time. Any exception from the lookup or
     * the call is printed and ignored.
     */
    private BluetoothProfile.ServiceListener mA2dpListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile a2dp) {
            Log.i(TAG, "onServiceConnected for a2dp listener");
            if (profile == BluetoothProfile.A2DP) {
                mA2dpService = (BluetoothA2dp) a2dp;
                try {
                    if(deviceToConnect != null){
                        a2dp.getConnectionState(deviceToConnect);
                        Method m;
                        m = mA2dpService.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                        m.setAccessible(true);
                        m.invoke(a2dp, deviceToConnect); // connect the A2DP profile to the selected device
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        public void onServiceDisconnected(int profile) {
            Log.i(TAG, "A2DP Service Disconnected");
        }
    };

    public static ConnectionFragment newInstance(GaiaLink.Transport transport) {
        ConnectionFragment fragment = new ConnectionFragment();
        return fragment;
    }

    public ConnectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_connection,
                container, false);
        // init must run before onResume, because onResume and onPause use mBtAdapter, ctx,
        // pairingRequest and refreshHandler, which are only assigned there.
        init(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v("on_attach", "attach");
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the activity.
            mActivityListener = (IConnectionFragmentListener) activity;
        } catch (ClassCastException e) {
            Log.v("on_attach", "exptn");
            throw new ClassCastException(activity.toString() + " must implement IConnectionFragmentListener");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mActivityListener = null;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the settings label gets this fragment as its click listener in init; tapping it
            // opens the system Bluetooth settings screen.
            case R.id.tv_settings:
                Intent intentOpenBluetoothSettings = new Intent();
                intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intentOpenBluetoothSettings);
                break;

        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with getProfileProxy in onResume, so each resume works with a fresh proxy.
        mBtAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpService);
        refreshHandler.removeCallbacksAndMessages(null);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when registration failed in onResume, so the exception is
        // swallowed.
        try{
            ctx.unregisterReceiver(connectionReceiver);
        }catch (Exception e){
        }
        try{
            ctx.unregisterReceiver(pairingRequest);
        }catch (Exception e){
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        try{
            // Exceptions from the host's start, including a null listener, are ignored so the rest
            // of the resume still runs.
            mActivityListener.start();
        }catch(Exception e){
        }
        mBtAdapter.getProfileProxy(ctx, mA2dpListener, BluetoothProfile.A2DP);
        try{
            // Only ACTION_CONNECTION_STATE_CHANGED is in this filter, so the receiver's
            // ACTION_STATE_CHANGED branch is never reached through this registration.
            ctx.registerReceiver(connectionReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
            ctx.registerReceiver(pairingRequest, pairingFilter);
        }catch (Exception e){

        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mBtAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpService);
        Log.i(TAG,"onDestroy");
    }

    @Override
    public void onDeviceItemSelected(boolean disconnect) {
        // true means the user asked to drop the current connection, which the host ends; no device
        // is looked up.
        if(disconnect){
            mActivityListener.end_connection();
        }else {
            if (mActivityListener != null) {
                // The LE scan is stopped before a connection is started.
                mActivityListener.stopLEScan();
            }
            // A from_Main value of 1 takes the device prepared by ConnectionActivity instead of
            // the grid selection. The flag is reset to 0, so the next selection comes from the
            // grid adapter again.
            if(MainActivity.from_Main ==1){
                deviceToConnect = ConnectionActivity.device_to_be_connected;
                MainActivity.from_Main = 0;
            }else {
                deviceToConnect = mPairedDevicesGridAdapter.getSelectedItem();
            }
            if(deviceToConnect != null ) {
                if (mActivityListener != null) {
                    // The data link is opened over BT_SPP by the host. The A2DP audio connect
                    // happens separately in mA2dpListener, the next time the proxy connects.
                    mActivityListener.connect(GaiaLink.Transport.BT_SPP, deviceToConnect);
                }
            }else{
                Log.i(TAG,"Device selected is null");
            }
        }
    }
    public void setListDevices(Set<AlvinorDevice> listDevices,String connectedName) {
        // An empty set is ignored, so the grid keeps the devices it already shows.
        if (!listDevices.isEmpty()) {
            mPairedDevicesGridAdapter.setListDevices(listDevices,connectedName);
        }
    }
    public void setListDevicesFirst(Set<AlvinorDevice> listDevices,String connectedName) {
        if (!listDevices.isEmpty()) {
            mPairedDevicesGridAdapter.setListDevicesFirst(listDevices,connectedName);
        }
    }
    /**
     * Showing the progress bar also disables the grid, and hiding it re-enables the grid. Any
     * running discovery is cancelled in both cases.
     */
    public void displayProgressBar(boolean activate) {
        int visibility = activate ? View.VISIBLE : View.GONE;
        if (mBtAdapter.isDiscovering()){
            mBtAdapter.cancelDiscovery();
        }
        mLayoutProgressBar.setVisibility(visibility);
        enabledComponents(!activate);
    }
    public void displayMessageNoDevice(boolean activate) {
        int visibility = activate ? View.VISIBLE : View.GONE;
        // Any exception, such as when this is called before init has bound the arrow view, is
        // printed and ignored.
        try {
            mLayoutNoDevice4.setVisibility(visibility);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private void enabledComponents(boolean activate) {
        mPairedDevicesGridAdapter.setEnabled(activate);
    }
    public interface IConnectionFragmentListener {
        void connect(GaiaLink.Transport transport, BluetoothDevice device);
        void end_connection();
        void startLEScan();
        void stopLEScan();
        void start();

    }
    private void init(View view) {
        mLayoutProgressBar = view.findViewById(R.id.l_progress_bar);
        mLayoutNoDevice = view.findViewById(R.id.tv_no_available_device);
        mLayoutNoDevice2 = view.findViewById(R.id.tv_settings);
        mLayoutNoDevice2.setOnClickListener(this);
        mLayoutNoDevice3 = view.findViewById(R.id.refresh_instruction);
        mLayoutNoDevice4 = view.findViewById(R.id.refresh_arrow);
        gotoSettingsView= view.findViewById(R.id.gotoSettings );
        myDevicesView = (RecyclerView) view.findViewById(R.id.my_devices_list);
        otherDevicesView = (RecyclerView) view.findViewById(R.id.other_devices_list);
        myDevicesGrid = (GridView) view.findViewById(R.id.mydevices_grid);
        view1 = view.findViewById(R.id.view1);
        view2 = view.findViewById(R.id.view2);
        // The adapter gets this fragment as its listener, so grid selections come back through
        // onDeviceItemSelected.
        mPairedDevicesGridAdapter = new DevicesGridListAdapter(this,getActivity());
        // The starting column count follows the adapter's count: 1 gives one column and 2 or more
        // gives two columns. A count of 0 leaves the GridView's layout default.
        if (mPairedDevicesGridAdapter.getCount()==1) {
            myDevicesGrid.setNumColumns(1);
        }else if(mPairedDevicesGridAdapter.getCount()>1){
            myDevicesGrid.setNumColumns(2);
        }
        myDevicesGrid.setAdapter(mPairedDevicesGridAdapter);
        // Used for receiver registration and the A2DP profile proxy, so it must be set before
        // onResume.
        ctx = view.getContext();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // The pairing filter and receiver are only created here; onResume registers them and
        // onPause unregisters them.
        pairingFilter = new IntentFilter(
                BluetoothDevice.ACTION_PAIRING_REQUEST);
        pairingRequest = new PairingRequest();
        refreshHandler = new Handler();
        Log.i(TAG,"onCreate");
    }
    /**
     * With size 1 on the first device screen, the separator views are shown and one column is
     * used. With size 1 elsewhere, or size above 1, the separators are hidden and two columns are
     * used. A size of 0 or below changes nothing.
     */
    public void updateGrid(int size,Boolean isOnFirstDeviceScreen){
        if((size == 1)&& isOnFirstDeviceScreen){
            view1.setVisibility(View.VISIBLE);
            view2.setVisibility(View.VISIBLE);
            myDevicesGrid.setNumColumns(1);
        }
        // This check is separate from the first one, so a size of 1 is tested against both.
        // Exactly one of the two applies, depending on the flag.
        if((size==1)&&!isOnFirstDeviceScreen){
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
            myDevicesGrid.setNumColumns(2);
        }else if(size>1){
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
            myDevicesGrid.setNumColumns(2);
        }
    }
    /**
     * Only logs. On a connection-state change it asks AudioManager whether audio is currently
     * routed to Bluetooth A2DP, and logs when it is.
     */
    private final BroadcastReceiver connectionReceiver =
            new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    switch(action) {
                        case BluetoothAdapter.ACTION_STATE_CHANGED:
                            Log.i("BluetoothState", "Received broadcast state change");
                            break;
                        case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                            Log.i("BluetoothState", "Received broadcast connection state change");
                            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager.isBluetoothA2dpOn()) {
                                Log.i(TAG, "Connection state changed and a2dp is on!");
                            }
                            break;
                        default:
                            Log.i("BluetoothState", "default case");
                            break;
                    }
                }
            };
}
