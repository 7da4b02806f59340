/*
 * Shows a splash screen with the app version, then scans for nearby Bluetooth LE speakers for five
 * seconds while a timer decides what comes next. onResume starts the scan and schedules
 * showInstructionsOrReconnect after SPLASH_TIME_OUT. That runnable either shows the power-on
 * instructions and opens ConnectionActivity 5.5 seconds later, or opens it at once when a device
 * was saved in preferences. Both scan callbacks add each newly matched device to the static set
 * ConnectionActivity.alvinorDevices, which onCreate resets. onPause stops the scan and cancels the
 * pending runnables, so nothing fires once the screen leaves the foreground.
 */
package com.alvinor.bravenoutdoor.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;
import com.alvinor.bravenoutdoor.utils.Application_holder;
import com.alvinor.bravenoutdoor.utils.Consts;
import com.alvinor.bravenoutdoor.utils.Utils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public class IntroductionActivity extends Activity {
    /**
     * Delay in ms between onResume starting the scan and showInstructionsOrReconnect running; it
     * equals SCAN_PERIOD, so the next step starts about when the scan is stopped.
     */
    private static int SPLASH_TIME_OUT = 5000;
    /**
     * Request code passed to startActivityForResult for the enable-Bluetooth dialog;
     * onActivityResult acts only on this code.
     */
    private int REQUEST_ENABLE_BT = 1;
    public static String TAG = "IntroductionActivity";
    /**
     * Scan length in ms: scanLeDevice(true) posts stopScan this long after starting.
     */
    private static final long SCAN_PERIOD = 5000;
    public static boolean isOnFirstDeviceScreen = true;

    Typeface universe_55;
    Typeface universe_65_bold;
    Typeface universe_67_cond_bold;

    /**
     * mHandler carries the navigation runnables and scanHandler carries stopScan, so onPause can
     * cancel each with removeCallbacks.
     */
    private Handler mHandler;
    private Handler scanHandler;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set in onResume only on API 21 and above; on older versions it stays null and the adapter's
     * startLeScan is used instead.
     */
    private BluetoothLeScanner mLEScanner;

    TextView version;
    TextView label;

    /**
     * Read in onCreate from the default shared preferences; saved_device decides which path
     * showInstructionsOrReconnect takes.
     */
    String saved_device_address;
    Boolean saved_device;

    Boolean close_clicked = false;
    /**
     * Created once by getScanCallback so that startScan and stopScan receive the same instance,
     * which stopScan needs in order to find the running scan.
     */
    private ScanCallback scanCallback;

    private ScanSettings settings;
    private List<ScanFilter> filters;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the layout is inflated.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_introduction);

        version = (TextView) findViewById(R.id.version);
        version.setTextSize(15);
        universe_55 = Typeface.createFromAsset(getAssets(), "fonts/univers_55.otf");
        version.setTypeface(universe_55);

        try {
            // On NameNotFoundException the label falls back to "v0.0.0" instead of leaving the
            // field empty.
            String appVersionName = getPackageManager().getPackageInfo
                    (getPackageName(), 0).versionName;

            version.setText("v " + appVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            version.setText("v0.0.0");
            e.printStackTrace();
        }

        label = (TextView) findViewById(R.id.topLabel);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The address is read only when the flag is set; otherwise it stays null.
        saved_device = preferences.getBoolean("saved_device", false);
        if(saved_device)
            saved_device_address = preferences.getString("device_address",null);

        close_clicked = false;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

        scanHandler = new Handler();
        mHandler = new Handler();
        // Replaces the shared set before any scan can add to it, so devices found during an
        // earlier creation of this screen are not carried over; a LinkedHashSet keeps them in
        // discovery order.
        ConnectionActivity.alvinorDevices = new LinkedHashSet<>();

        Button fw_check_bypass = (Button) findViewById(R.id.fw_check_bypass);
        fw_check_bypass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only raises a static flag on Application_holder; it does not navigate
                // or touch the scan.
                Application_holder.fw_check_bypass = true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG, "onResume called");

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        // Without Bluetooth there is nothing to do, and the screen closes, as onPause also does.
        if (mBluetoothAdapter == null) {
            finish();
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // onActivityResult runs when the dialog closes, before onResume is called again. If
            // Bluetooth is on by then, that next onResume starts the scan.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // Low-latency mode reports results fastest, which suits the five-second scan
                // window.
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                filters = new ArrayList<ScanFilter>();

                // One filter per model service UUID. A device matching any one of the filters is
                // reported to the scan callback.
                ScanFilter filterReadyPro = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Consts.readyPro_UUID)).build();
                ScanFilter filterReadyPrime = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Consts.readyPrime_UUID)).build();
                ScanFilter filterReadyElite = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Consts.readyElite_UUID)).build();

                filters.add(filterReadyPro);
                filters.add(filterReadyPrime);
                filters.add(filterReadyElite);
            }

            // The scan and the splash timer both last 5000 ms, so the instructions or the
            // connection screen appear as the scan ends.
            scanLeDevice(true);
            mHandler.postDelayed(showInstructionsOrReconnect, SPLASH_TIME_OUT);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(TAG, "onPause called");

        // Mirrors onResume: without an adapter the activity closes.
        if (mBluetoothAdapter == null) {
            finish();
        } else
        {
            // The scanner is called only while Bluetooth is enabled. If it was switched off
            // meanwhile, the stop call is skipped.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                scanLeDevice(false);
            }
            // Cancelling the timers keeps a paused screen from launching ConnectionActivity in the
            // background; onResume posts them again on return.
            scanHandler.removeCallbacks(stopScan);
            mHandler.removeCallbacks(gotoConnectionActivity);
            mHandler.removeCallbacks(showInstructionsOrReconnect);
            // Sets a fade transition for the change of screen.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.w(TAG, "onDestroy called");
        super.onDestroy();
    }

    /**
     * Runs SPLASH_TIME_OUT after onResume. With no saved device, the instructions appear at 5000
     * ms and ConnectionActivity opens 5500 ms later, 10500 ms after resume. With a saved device,
     * ConnectionActivity opens right after the splash.
     */
    private Runnable showInstructionsOrReconnect = new Runnable() {
        @Override
        public void run() {
            if(!saved_device)
            {
                showPowerOnScreen();
                mHandler.postDelayed(gotoConnectionActivity, 5500);

            } else
            {
                // Posted rather than run directly, so it executes on the next pass of the main
                // loop and onPause can still cancel it.
                mHandler.post(gotoConnectionActivity);
            }
        }
    };

    /**
     * Starts ConnectionActivity without calling finish, so this activity stays beneath it and its
     * onPause cancels the remaining timers.
     */
    private Runnable gotoConnectionActivity = new Runnable() {
        @Override
        public void run() {

            Log.w(TAG, "Going to connection activity");
            Intent i = new Intent(IntroductionActivity.this, ConnectionActivity.class);
            startActivity(i);
        }
    };

    /**
     * Posted by scanLeDevice(true) to end the scan after SCAN_PERIOD.
     */
    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "Stopping scan from runnable");
            scanLeDevice(false);
        }
    };

    /**
     * Only the enable-Bluetooth request is handled. Cancelling the dialog closes the screen, since
     * scanning is impossible.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "onActivityResult");
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
            else {
                if(saved_device) {
                }
                // Any other result, including OK, swaps in the power-on layout immediately.
                showPowerOnScreen();
            }
        }
    }

    /**
     * Replaces the whole content view, so the version and label views from activity_introduction
     * are no longer shown. Fonts are loaded from assets on each call and applied with fixed sizes.
     */
    private void showPowerOnScreen() {
        Log.w(TAG, "ShowPowerOnScreen");
        setContentView(R.layout.power_on);
        TextView tv = (TextView) findViewById(R.id.textonpower);
        TextView tv1 = (TextView) findViewById(R.id.textonpower1);
        TextView tv2 = (TextView) findViewById(R.id.textonpower2);
        TextView tv3 = (TextView) findViewById(R.id.textonpower3);

        TextView power_bottom = (TextView) findViewById(R.id.power_bottom);
        TextView control_bottom = (TextView) findViewById(R.id.control_bottom);

        String fontPath = "fonts/univers_55.otf";
        universe_55 = Typeface.createFromAsset(getAssets(), fontPath);
        String fontPath1 = "fonts/univers_65_bold.otf";
        universe_65_bold = Typeface.createFromAsset(getAssets(), fontPath1);
        String fontPath_reg = "fonts/univers_67_cond_bold.otf";
        universe_67_cond_bold = Typeface.createFromAsset(getAssets(), fontPath_reg);

        power_bottom.setTypeface(universe_55);
        power_bottom.setTextSize(12);
        control_bottom.setTypeface(universe_55);
        control_bottom.setTextSize(12);

        TextView tv_label = (TextView) findViewById(R.id.label1);
        TextView tv_label2 = (TextView) findViewById(R.id.topLabel);

        tv_label.setTypeface(universe_65_bold);
        tv_label.setTextSize(14);
        tv_label2.setTypeface(universe_65_bold);
        tv_label2.setTextSize(14);
        tv.setTypeface(universe_55);
        tv.setTextSize(12);
        tv1.setTypeface(universe_55);
        tv1.setTextSize(12);
        tv2.setTypeface(universe_55);
        tv2.setTextSize(12);
        tv3.setTypeface(universe_55);
        tv3.setTextSize(12);

        ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon opens MainActivity with both boolean extras set to true; this
                // activity is not finished.
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.putExtra("Close_clicked", true);
                mainIntent.putExtra("is_disconnected", true);
                startActivity(mainIntent);
            }
        });
    }

    private void scanLeDevice(final boolean enable) {
        // Stops scanning after a pre-defined scan period.
        if (enable) {

            // Posted before the scan starts, so each start is paired with a stop after SCAN_PERIOD
            // unless onPause removes it first.
            scanHandler.postDelayed(stopScan, SCAN_PERIOD);
            Log.i(TAG, "Starting Scan...");

            // Below API 21 there are no scan filters, so onLeScan must pick out Alvinor devices
            // from the raw scan record itself.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            else {
                // Uses the filters and settings built in onResume, so on API 21 and above this
                // needs onResume to have taken its Bluetooth-enabled branch.
                mLEScanner.startScan(filters, settings, getScanCallback());
            }

        } else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.i(TAG, "Stopping scan < 21");
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            else {
                Log.i(TAG, "Stopping scan >= 21");
                // Any exception from stopScan is caught and dropped, so stopping never interrupts
                // onPause or the stopScan runnable.
                try {
                    mLEScanner.stopScan(getScanCallback());
                }
                catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Callback for Bluetooth LE scanning below API 21
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            Log.i(TAG, "onLeScan device: " + device.getName());
            // Utils.parseUuids pulls the service UUIDs out of the raw advertisement. Each is
            // mapped to a speaker type, and UNKNOWN means no Alvinor model matched.
            for (UUID uuid : Utils.parseUuids(scanRecord)) {
                AlvinorDevice.speakerType type = AlvinorDevice.isAlvinorUUID(uuid);
                if (type != AlvinorDevice.speakerType.UNKNOWN) {
                    // The same device is reported on every advertisement and may list several
                    // Alvinor UUIDs, so it is added only if not already in the set.
                    if(!AlvinorDevice.isDeviceInSet(ConnectionActivity.alvinorDevices, device)) {
                        ConnectionActivity.alvinorDevices.add(new AlvinorDevice(device, type, rssi));
                    }
                }
            }
        }//onLeScan()
    };// mLeScanCallBack

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallback() {

        // Built on first use and reused afterwards, for the reason given at the field.
        if(scanCallback == null) {
            scanCallback = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    BluetoothDevice btDevice = result.getDevice();

                    // Results with no scan record or no service UUID list are skipped.
                    if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null)
                    {
                        for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {

                            AlvinorDevice.speakerType speakerType = AlvinorDevice.isAlvinorUUID(uuid);

                            // The first matching UUID adds the device; later UUIDs of the same
                            // device fail the set check. For example, a device advertising two
                            // Alvinor UUIDs is still added only once.
                            if (speakerType != AlvinorDevice.speakerType.UNKNOWN && !AlvinorDevice.isDeviceInSet(ConnectionActivity.alvinorDevices, btDevice)) {
                                Log.i(TAG, "Alvinor device added: " + btDevice.getName());
                                Log.i(TAG, "Address: " + btDevice.getAddress());
                                ConnectionActivity.alvinorDevices.add(new AlvinorDevice(btDevice, speakerType, result.getRssi()));
                            }
                        } // service UUIDs for

                    }

                } //onScanResult

                @Override
                public void onScanFailed(int errorCode) {

                    // A failure is only logged. No retry follows, and the splash timer still moves
                    // on to the next screen.
                    Log.e( "Scan Failed", "Error Code: " + errorCode );

                } // onScanFailed

            };
        }
        return scanCallback;
    }

    /**
     * Sends the user to the home screen through ACTION_MAIN with CATEGORY_HOME in a new task. This
     * activity goes to the background, where onPause stops the scan.
     */
    public void minimizeApp() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }
}
