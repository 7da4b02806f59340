/*
 * Shows a power-on instruction screen for a fixed time while a Bluetooth LE scan collects
 * advertising speakers into the shared ConnectionActivity.alvinorDevices list, then moves on to
 * ConnectionActivity. onCreate lays out the screen and posts a timed hand-off runnable on
 * next_setup_handler. onResume makes sure Bluetooth is on, builds scan filters for three service
 * UUIDs and starts a scan that stops itself 500 ms before the 5000 ms hand-off. onPause removes
 * the pending hand-off and marks it so onResume can post it again. onActivityResult and
 * next_setup_runnable repeat the enable-Bluetooth request until the user accepts, and two static
 * flags make onResume skip scanning and hand off at once.
 */
package com.alvinor.bravenoutdoor.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;
import com.alvinor.bravenoutdoor.utils.Application_holder;
import com.alvinor.bravenoutdoor.utils.Consts;
import com.alvinor.bravenoutdoor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StartScan extends Activity {
	public static String TAG = "StartScanActivity";
    TextView label;
	/**
	 * Total time in ms the screen stays before next_setup_runnable moves on; the scan period is
	 * derived from it.
	 */
	private static int SPLASH_TIME_OUT = 5000;
	/**
	 * Runs the delayed stop of the LE scan that scanLeDevice posts.
	 */
	private Handler mHandler;
	/**
	 * Carries the timed hand-off to ConnectionActivity.
	 */
	private Handler next_setup_handler;

	private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private ScanCallback scanCallback;
    /**
     * 5000 - 500 = 4500 ms, so the scan is stopped half a second before the 5000 ms hand-off
     * fires.
     */
    private static final long SCAN_PERIOD = SPLASH_TIME_OUT - 500;
    /**
     * Request code that onActivityResult matches to recognise the answer to the enable-Bluetooth
     * dialog.
     */
    private int REQUEST_ENABLE_BT = 1;
    /**
     * Set once the enable request has been sent from onResume, so the resume that follows the
     * system dialog does not send a second request.
     */
    private boolean requestedEnable = false;
    /**
     * True after onPause removed the pending hand-off; onResume then posts a fresh delay and
     * clears it.
     */
    private boolean handoff_cancelled = false;
        /**
         * iscross_clicked is set by a close icon and checked in next_setup_runnable, so a close
         * tap stops the automatic move; isConnected is set when any bonded device exists.
         */
        Boolean isConnected = false, iscross_clicked = false;

    /**
     * 0 ms: the layout runnable in onCreate runs on the next pass of the main looper, and the
     * hand-off delay is the full SPLASH_TIME_OUT.
     */
    private static int PROGRESS_TIME_OUT = 0;
    Typeface berthold_akzidenz_grotesk_bold_be;
    Typeface berthold_akzidenz_grotesk_be_bold_condensed_tf;
    Typeface berthold_akzidenz_grotesk_be_medium_tf;
    Typeface berthold_akzidenz_grotesk_reg;
    ImageView close_icon;
    BluetoothAdapter mBtAdapter;
    Typeface sf_ui_text_regular_tf;
    boolean start_scan_process = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
        setContentView(R.layout.power_on);
        label = (TextView)findViewById(R.id.topLabel);
		IntroductionActivity.isOnFirstDeviceScreen = true;

        start_scan_process = false;
        // getExtras() returns null when the starting intent has no extras; the resulting exception
        // is swallowed and the flag stays false.
        try{
        	start_scan_process = getIntent().getExtras().getBoolean("start_scan_process");
        }
        catch (Exception e){

        }

        close_icon = (ImageView)findViewById(R.id.close_icon);
        // Leaves for MainActivity and tells it whether the link held in ModelActivity.mGaiaLink is
        // down.
        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iscross_clicked = true;
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.putExtra("Close_clicked",true);
                try{
                    // is_disconnected is the negation of isConnected(); if the link is null or the
                    // call throws, the catch reports it as disconnected.
                    mainIntent.putExtra("is_disconnected",(ModelActivity.mGaiaLink.isConnected()?false:true));
                }
                catch (Exception e){
                    mainIntent.putExtra("is_disconnected",true);
                }
                startActivity(mainIntent);
               finish();
            }
        });

    			mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Any paired device, not only a speaker, makes isConnected true here.
        if (mBtAdapter.getBondedDevices().size() > 0){
                isConnected = true;
         }
            iscross_clicked=false;
		mHandler = new Handler();
		next_setup_handler =  new Handler();
		// Posted with PROGRESS_TIME_OUT (0 ms) delay, so it runs after onCreate returns, when
		// isFinishing() already reflects the BLE check below.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// This method will be executed once the timer is over
				if(!MainActivity.setup_new_speaker){
                    // Both branches inflate the same layout and fonts; they differ only in where
                    // the close icon leads.
                    setContentView(R.layout.power_on);
                    TextView tv = (TextView)findViewById(R.id.textonpower);
                    TextView tv1 = (TextView)findViewById(R.id.textonpower1);
                    TextView tv2 = (TextView)findViewById(R.id.textonpower2);
                    TextView tv3 = (TextView)findViewById(R.id.textonpower3);
                    TextView power_bottom = (TextView)findViewById(R.id.power_bottom);
                    TextView control_bottom = (TextView)findViewById(R.id.control_bottom);
                    power_bottom.setTypeface(ConnectionActivity.universe_55);
                    power_bottom.setTextSize(12);
                    control_bottom.setTypeface(ConnectionActivity.universe_55);
                    control_bottom.setTextSize(12);
                    String fontPath = "fonts/univers_55.otf";
                    // The two Univers typefaces are loaded from assets into static fields on
                    // ConnectionActivity and applied to the labels below.
                    ConnectionActivity.universe_55 = Typeface.createFromAsset(getAssets(), fontPath);
                    String fontPath1 = "fonts/univers_65_bold.otf";
                    ConnectionActivity.universe_65_bold = Typeface.createFromAsset(getAssets(), fontPath1);
                    TextView label = (TextView)findViewById(R.id.label1);
                    TextView topLabel = (TextView)findViewById(R.id.topLabel);
                    label.setTypeface(ConnectionActivity.universe_65_bold);
                    label.setTextSize(14);
                    topLabel.setTypeface(ConnectionActivity.universe_65_bold);
                    topLabel.setTextSize(14);
                    tv.setTypeface(ConnectionActivity.universe_55);
                    tv.setTextSize(12);
                    tv1.setTypeface(ConnectionActivity.universe_55);
                    tv1.setTextSize(12);
                    tv2.setTypeface(ConnectionActivity.universe_55);
                    tv2.setTextSize(12);
                    tv3.setTypeface(ConnectionActivity.universe_55);
                    tv3.setTextSize(12);
                    ImageView close_icon = (ImageView)findViewById(R.id.close_icon);
                    // Outside new-speaker setup, close goes to MainActivity as connected and sets
                    // iscross_clicked, so the pending hand-off does nothing when it fires.
                    close_icon.setOnClickListener(new View.OnClickListener() {
                       @Override
                        public void onClick(View view) {
                           iscross_clicked = true;
                           Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                           mainIntent.putExtra("Close_clicked",true);
                           mainIntent.putExtra("is_disconnected",false );
                           startActivity(mainIntent);
                       }
                    });
				}
				 // During new-speaker setup, close opens ConnectionActivity with next_setup false
				 // instead of the true that the timed hand-off sends.
				 if(MainActivity.setup_new_speaker){

                    setContentView(R.layout.power_on);
                        TextView tv = (TextView)findViewById(R.id.textonpower);
                        TextView tv1 = (TextView)findViewById(R.id.textonpower1);
                        TextView tv2 = (TextView)findViewById(R.id.textonpower2);
                        TextView tv3 = (TextView)findViewById(R.id.textonpower3);
                  TextView power_bottom = (TextView)findViewById(R.id.power_bottom);
                  TextView control_bottom = (TextView)findViewById(R.id.control_bottom);
                        power_bottom.setTypeface(ConnectionActivity.universe_55);
                        power_bottom.setTextSize(12);
                        control_bottom.setTypeface(ConnectionActivity.universe_55);
                        control_bottom.setTextSize(12);
                        String fontPath = "fonts/univers_55.otf";
                        ConnectionActivity.universe_55 = Typeface.createFromAsset(getAssets(), fontPath);
                        String fontPath1 = "fonts/univers_65_bold.otf";
                        ConnectionActivity.universe_65_bold = Typeface.createFromAsset(getAssets(), fontPath1);
                        TextView label = (TextView)findViewById(R.id.label1);
                        TextView topLabel = (TextView)findViewById(R.id.topLabel);
                        label.setTypeface(ConnectionActivity.universe_65_bold);
                        label.setTextSize(14);
                       topLabel.setTypeface(ConnectionActivity.universe_65_bold);
                        topLabel.setTextSize(14);
                        tv.setTypeface(ConnectionActivity.universe_55);
                        tv.setTextSize(12);
                        tv1.setTypeface(ConnectionActivity.universe_55);
                        tv1.setTextSize(12);
                        tv2.setTypeface(ConnectionActivity.universe_55);
                        tv2.setTextSize(12);
                        tv3.setTypeface(ConnectionActivity.universe_55);
                        tv3.setTextSize(12);
                       ImageView close_icon = (ImageView)findViewById(R.id.close_icon);
                       close_icon.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View view) {
                               Intent i = new Intent(StartScan.this, ConnectionActivity.class);
                               i.putExtra("next_setup", false);
                               startActivity(i);
                           }
                       });
				 }
				// Only this handler instance is used with next_setup_runnable, because onPause
				// cancels through next_setup_handler and would miss a post made on another
				// handler. A screen finished in onCreate (no BLE) posts nothing.
				if (!isFinishing()) {
					next_setup_handler.postDelayed(next_setup_runnable, SPLASH_TIME_OUT - PROGRESS_TIME_OUT);
				}
			}
		}, PROGRESS_TIME_OUT);

		mHandler = new Handler();
		// finish() does not end this method, so the adapter is still fetched; the posted runnable
		// then sees isFinishing() and posts no hand-off.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "BLE Not Supported",
					Toast.LENGTH_SHORT).show();
			finish();
		}
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        Log.v("ver","000000000000000000000000000");

        // The result comes back in onActivityResult, and scanning is left until Bluetooth is on.
        // onActivityResult asks again after a refusal, so the request is made here only once.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            if (!requestedEnable) {
                requestedEnable = true;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } else {
            // Filters are built only on API 21 and later; the older path in scanLeDevice passes
            // the same three UUIDs directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.v("ver",">>>>>>>>>>>>21");
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                // A result is reported when it matches any one filter, so each filter holds just
                // one of the three speaker service UUIDs.
                filters = new ArrayList<ScanFilter>();

                ScanFilter filter_readyPro = new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(Consts.readyPro_UUID))
                        .build();
                ScanFilter filter_readyPrime = new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(Consts.readyPrime_UUID))
                        .build();
                ScanFilter filter_readyElite = new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(Consts.readyElite_UUID))
                        .build();

                filters.add(filter_readyPro);
                filters.add(filter_readyPrime);
                filters.add(filter_readyElite);

            }
            // After a rename or firmware update no scan runs: both flags are cleared so a later
            // resume scans normally, and the hand-off is posted without delay.
            if (MainActivity.speaker_rename|| Application_holder.fw_update_complete) {
                MainActivity.speaker_rename = Application_holder.fw_update_complete =  false;
                // Posting on next_setup_handler instead of calling run() keeps it in the queue
                // that onPause clears, so a pause before it runs cancels it.
                next_setup_handler.post(next_setup_runnable);

            } else {
                // mLEScanner, settings and filters were set just above, which the API 21+ path of
                // scanLeDevice needs.
                scanLeDevice(true);
                // The timed hand-off that onPause cancelled is posted again.
                if (handoff_cancelled) {
                    handoff_cancelled = false;
                    // A full new delay, not the remainder: pausing 3000 ms into the screen and
                    // resuming makes the hand-off come 5000 ms after the resume instead of 2000
                    // ms.
                    next_setup_handler.postDelayed(next_setup_runnable, SPLASH_TIME_OUT - PROGRESS_TIME_OUT);
                }
            }
        }

	}

    @Override
     public void onPause() {
        super.onPause();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    scanLeDevice(false);
         }
  		// Replaces the window transition with a fade out of this screen and fade in of the next.
  		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // The timed hand-off is cancelled here, and onResume posts it again.
        next_setup_handler.removeCallbacks(next_setup_runnable);
        handoff_cancelled = true;

     }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Back is swallowed, so the close icon and the timer are the only ways off this screen.
	 */
	@Override
	public void onBackPressed() {}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
    	// A refusal asks again straight away, so the dialog repeats until Bluetooth is on;
    	// acceptance opens ConnectionActivity at once without waiting for the timer or a scan.
    	// Other request codes only reach super.
    	if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED)   {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else if(resultCode == Activity.RESULT_OK)   {
        		Intent i = new Intent(this, ConnectionActivity.class);
	        	i.putExtra("next_setup", true);
	            startActivity(i);
                finish();
            }
        }
    	super.onActivityResult(requestCode, resultCode, data);
        
    }
        
    /*runs after the time out, or right away after a rename or firmware update*/
    private Runnable next_setup_runnable = new Runnable() {
    	@Override       
    	public void run() {
    		// Bluetooth may have been turned off during the wait; then it asks again and
    		// onActivityResult takes over the move to ConnectionActivity.
    		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() ) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);        
    		} else { 
    			 // A close tap that set iscross_clicked leaves the user on the screen that tap
    			 // opened.
    			 if(!iscross_clicked) {
    				 Intent i = new Intent(StartScan.this, ConnectionActivity.class);
                     i.putExtra("next_setup", true);
                     startActivity(i);
                     finish();
    			}
    		}
    	}
    };    
        
    /**
     * With enable true it first posts the stop on mHandler for SCAN_PERIOD, then starts the scan
     * for the running API level; any exception from starting is printed and the timer still hands
     * off.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            try{
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            Log.i(TAG, "Stopping scan < 21");
                            // The older API ends a scan only when given the same callback object
                            // that started it.
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        } else {
                            Log.i(TAG, "Stopping scan >= 21");
                            try {
                                // getScanCallback returns the cached instance, so this matches the
                                // object passed to startScan; errors while stopping are ignored.
                                mLEScanner.stopScan(getScanCallback());
                            } catch (Exception e) {
                            }
                        }
                    }
                }, SCAN_PERIOD);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // The older API filters by service UUID itself, using this array.
                    UUID[] uuids = {UUID.fromString(Consts.readyPro_UUID), UUID.fromString(Consts.readyPrime_UUID), UUID.fromString(Consts.readyElite_UUID)};
                    mBluetoothAdapter.startLeScan(uuids, mLeScanCallback);
                    Log.v("ver", "21");
                } else {
                    Log.v("ver", ">>>>>>>>>>>>21");
                    mLEScanner.startScan(filters, settings, getScanCallback());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
        
        // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
    		new BluetoothAdapter.LeScanCallback() {
    	@Override
    	public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Raw advertisement bytes are parsed for UUIDs; the device is added once, with the
            // RSSI of its first matching sighting, when a UUID maps to a known speaker type.
            Log.i(TAG, "onLeScan device: " + device.getName());
            for (UUID uuid : Utils.parseUuids(scanRecord)) {
                AlvinorDevice.speakerType type = AlvinorDevice.isAlvinorUUID(uuid);
                if (type != AlvinorDevice.speakerType.UNKNOWN && !AlvinorDevice.isDeviceInSet(ConnectionActivity.alvinorDevices, device)) {
                    ConnectionActivity.alvinorDevices.add(new AlvinorDevice(device, type, rssi));
                }
            }
    	}
    };


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallback() {
        // Created once and cached, because stopScan must get the same callback object that
        // startScan was given.
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.i("result", result.toString());
                    result.getDevice();
                    // An advertisement without service UUIDs yields a null list, which is skipped
                    // rather than iterated.
                    if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
                        for (ParcelUuid pUuid : result.getScanRecord().getServiceUuids()) {
                            Log.i(TAG, "UUID: " + pUuid.toString());
                            // As in the older scan path, a match is added once to the device list.
                            AlvinorDevice.speakerType type = AlvinorDevice.isAlvinorUUID(pUuid);
                            if (type != AlvinorDevice.speakerType.UNKNOWN && !AlvinorDevice.isDeviceInSet(ConnectionActivity.alvinorDevices, result.getDevice())) {
                                ConnectionActivity.alvinorDevices.add(new AlvinorDevice(result.getDevice(), type, result.getRssi()));
                            }
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batched results are only logged and never added to the device list.
                    for (ScanResult sr : results) {
                        Log.i("ScanResult - Results", sr.toString());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A failed scan is only logged; the timed hand-off still runs with whatever
                    // the list already holds.
                    Log.e("Scan Failed", "Error Code: " + errorCode);
                }
            };
        }

        return scanCallback;
    }


    /**
     * On connection it starts service discovery; discovered services, characteristic reads and
     * other states are only logged.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }


        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i("onServicesDiscovered", gatt.getServices().toString());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic
                                                 characteristic, int status) {
            Log.i("onCharacteristicRead", characteristic.toString());
        }
    };
}
