/*
 * Runs the speaker-selection screen. It scans for BLE advertisements whose service UUIDs mark a
 * supported speaker, matches them against the phone's bonded Bluetooth devices, and
 * updateListDevices uses that match to pick which page or dialog to show. A connect request from
 * the fragment, a button or the reconnect dialog goes through connect, which asks GaiaLink to
 * connect, or first disconnects and lets the DISCONNECTED message start the new connection.
 * GaiaHandler receives the link's messages; on CONNECTED, onConnect polls for A2DP and then
 * startMainActivity hands over to MainActivity and finishes this screen. Static fields share the
 * scan set, the chosen device, the fragment and the fonts with other screens, and a sliding side
 * menu opens other activities once its animation ends.
 */
package com.alvinor.bravenoutdoor.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.activities.sidemenu.AboutUs;
import com.alvinor.bravenoutdoor.activities.sidemenu.HelpActivity;
import com.alvinor.bravenoutdoor.activities.sidemenu.Settings_Activity;
import com.alvinor.bravenoutdoor.activities.sidemenu.SocialActivity;
import com.alvinor.bravenoutdoor.activities.sidemenu.StoreLocatorActivity;
import com.alvinor.bravenoutdoor.adapters.MenuListViewAdapter;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;
import com.alvinor.bravenoutdoor.fragments.ConnectionFragment;
import com.alvinor.bravenoutdoor.utils.AnimParams;
import com.alvinor.bravenoutdoor.utils.Consts;
import com.alvinor.bravenoutdoor.utils.Utils;
import com.alvinor.gaia.library.GaiaError;
import com.alvinor.gaia.library.GaiaLink;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * This activity shows the BLE interface to the user in order to connect to its
 * BLE GAIA compliant device.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConnectionActivity extends ModelActivity
        implements ConnectionFragment.IConnectionFragmentListener, Animation.AnimationListener {

    /**************************************
     *************** GENERAL **************
     **************************************/
    private static final String TAG = "ConnectionActivity";

    /**
     * mTransport and mDevice are set together by connect and read later by connectDevice.
     * connectDevice may run only after a DISCONNECTED message arrives, so both must be assigned
     * before any disconnect is started.
     */
    public static GaiaLink.Transport mTransport;
    public static BluetoothDevice mDevice;
    /**
     * True only between connect finding the link already up and the DISCONNECTED message that
     * follows. GaiaHandler then calls connectDevice and clears the flag, so a disconnect becomes a
     * switch to the newly chosen device.
     */
    private boolean mWaitingForConnection = false;
    /**
     * GaiaHandler increments this for every ERROR message while current_page is 0, before calling
     * handleError. A CONNECTION_FAILED error that arrives when the count has reached 3 resets it
     * to 0, and onResume also zeroes it.
     */
    public static int errorCount = 0;

    /**
     * Counts ALREADY_CONNECTED errors that were answered with a disconnect. For example, with a
     * max of 3, the first three such errors each trigger a disconnect, and the fourth only resets
     * the counter to 0.
     */
    private int nbAttemptConnection = 0;
    private final static int NB_ATTEMPTS_CONNECTION_MAX = 3;


    /**
     * Guards startMainActivity so that MainActivity is launched at most once per resume, even if
     * both the immediate A2DP path and a delayed retry reach it. onResume clears it.
     */
    private boolean mainActivityStarted = false;

    /**
     * The default shared preferences hold device_type, saved_device and device_address. Several
     * dialogs below clear these keys so that the next pass through updateListDevices offers no
     * reconnect.
     */
    private SharedPreferences preferences;
    private String deviceType;
    /**
     * Loaded in onCreate and reloaded in onResume. When it is true and the screen was not opened
     * from MainActivity, updateListDevices looks for the stored address among the bonded devices
     * and offers to reconnect.
     */
    private Boolean saved_device;


    /**
     * Static typefaces loaded from assets in onCreate. They are applied again after every
     * setContentView, because each layout swap inflates new TextViews that start with the default
     * font.
     */
    public static Typeface universe_55;
    public static Typeface universe_65_bold;
    public static Typeface universe_67_cond_bold;


    /**
     * A value of -1 means no grid selection. The setup button turns -1 into 0 before connecting
     * and sets it back to -1 afterwards, gridSetupClick stores the tapped grid position, and the
     * first setup tap sets 0.
     */
    public static int speakerIndex = -1;

    /**
     * onConnect polls A2DP every a2dpDelay ms for up to a2dpRetry checks. With 1000 and 9, A2DP is
     * checked at about 1 s through 9 s, and the run at about 10 s gives up and shows the
     * media-disconnected alert. onResume and that give-up path reset a2dpTries to 0.
     */
    private int a2dpDelay = 1000;
    private int a2dpRetry = 9;
    private int a2dpTries = 0;


    /**************************************
     ************** UI FLOW ***************
     **************************************/
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Never reset in this class, so the system enable prompt appears at most once for each
     * activity instance.
     */
    private boolean requestedEnable = false;

    IntentFilter bluetoothFilter;
    IntentFilter discoveryFilter;
    IntentFilter uuidFilter;
    /**
     * Static set of bonded devices, replaced by an empty set in init and refilled there and on
     * every updateListDevices. BluetoothDevice equality is by address, so adding the same bonded
     * device again leaves one entry.
     */
    public static Set<BluetoothDevice> bluetoothPairedDevices;
    private Set<BluetoothDevice> bluetoothOtherDevices;
    /**
     * alvinorDevices is static, so scan results outlive this activity instance. This class only
     * ever adds to it. LinkedHashSet keeps discovery order.
     */
    public static Set<AlvinorDevice> alvinorDevices = new LinkedHashSet<>();
    /**
     * Set by the Tutorial link so that, when the menu animation ends on position 0, the help image
     * and the bouncing arrow appear. onCreate clears it.
     */
    public static boolean isTutorialClicked = false;

    ImageView img_logo, help_img;
    ImageView setupnew;
    ImageView setup;
    ImageView line1_iv;
    ImageView arrow_img;
    LinearLayout layout;
    TextView text_label1;
    TextView text_label2;
    private TextView version;
    View underline;
    private TextView otherDevices;
    FrameLayout frame_devices;
    private LinearLayout backLayout_operations;
    private FrameLayout frontLayout_operations;
    private ListView menuListView;
    /**
     * isMenuSelected tells onAnimationEnd to act on selectedPositionFromMenu; it handles the
     * choice once and then clears the flag. menuOut is flipped only when a slide ends, so
     * startAnimation reads it to choose the direction of the next slide.
     */
    private boolean isMenuSelected = false;
    private boolean menuOut = false;
    private LinearLayout mask_ll;
    private TextView privacy;
    /**
     * Holds the final bounds computed by startAnimation. layoutApp applies them when the slide
     * ends, because a TranslateAnimation moves only what is drawn, not the view's layout position.
     */
    private AnimParams animParams = new AnimParams();
    private int selectedPositionFromMenu;
    /**
     * Keeps show_alert and show_alert_connection_failed from opening a second dialog while one is
     * up. Their buttons clear it, and so does onResume.
     */
    Boolean isdialog_showing = false;
    /**
     * These flags come from the launching intent and steer the branch chosen in updateListDevices.
     * from_settings is set after a return from Bluetooth settings, from_close comes from the
     * back_from_no_connection extra, from_main_activity skips the reconnect offer, and
     * from_first_screen_scan comes from the next_setup extra.
     */
    Boolean from_settings = false;
    Boolean from_close = false;
    private Boolean from_main_activity;
    Boolean from_first_screen_scan = false;
    /**
     * Page 0 is the connect flow. There, GaiaHandler runs onConnect on CONNECTED and shows the
     * failure alert on ERROR. The instruction and list branches set it to 1, and on page 1 those
     * messages only dismiss the progress dialog.
     */
    private int current_page = 0;
    /**
     * Static copy of the last device passed to connect; this class only writes it.
     */
    public static BluetoothDevice device_to_be_connected;
    private ProgressDialog progressDialog;
    /**
     * Delay in ms between the OK tap in the reconnect dialog and the connect call; the progress
     * dialog is shown before the delay starts.
     */
    private long reconnectDialogTimeout = 1000;
    /**
     * Static so that the static displayWaitingProcess can reach it. init replaces it with a new
     * instance on every onCreate.
     */
    public static ConnectionFragment mConnectionFragment;

    /**************************************
     ******* BLUETOOTH SCANNING ***********
     **************************************/
    private List<ScanFilter> filters;
    /**
     * A second handle on the same default adapter as mBtAdapter, since both come from
     * BluetoothManager.getAdapter. Scanning and the reconnect lookup use this one.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mGatt;
    private BluetoothLeScanner mLEScanner;
    /**
     * Low-latency scan settings used with the three service-UUID filters built in init. On
     * Lollipop and later, only advertisements that match one of these filters reach the scan
     * callback.
     */
    private ScanSettings settings;
    /**
     * Created lazily by getScanCallback and then reused, because stopScan must receive the same
     * callback object that startScan registered.
     */
    private ScanCallback scanCallback;


    /**
     * Legacy (pre-Lollipop) scan path. The work is moved to the UI thread before the shared
     * alvinorDevices set is touched.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "onLeScan device: " + device.getName());
                    // Utils.parseUuids pulls the service UUIDs out of the raw advertisement. Each
                    // UUID is tested, and a device enters the set at most once, keeping the RSSI
                    // of its first sighting.
                    List<UUID> serviceUuids = Utils.parseUuids(scanRecord);

                    for (UUID serviceUuid : serviceUuids) {
                        AlvinorDevice.speakerType type = AlvinorDevice.isAlvinorUUID(serviceUuid);
                        if (type != AlvinorDevice.speakerType.UNKNOWN) {
                            Log.i(TAG, "Alvinor device added1: " + device.getName());
                            if (!AlvinorDevice.isDeviceInSet(alvinorDevices, device)) {
                                alvinorDevices.add(new AlvinorDevice(device, type, rssi));
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * onResume registers this receiver only for ACTION_CONNECTION_STATE_CHANGED, so that case is
     * the one that runs. Every branch only logs: the new connection state, the A2DP routing state
     * and whether the GAIA link is connected.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("BluetoothState", "action " + action);
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    Log.i("BluetoothState", "Received broadcast state change");
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    // When the extra is absent, the state falls back to BluetoothAdapter.ERROR,
                    // which matches none of the cases below.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                    Log.i("BluetoothState", "state " + state);
                    Button button = (Button) findViewById(R.id.btn_pwr);
                    switch (state) {
                        case BluetoothAdapter.STATE_CONNECTED:
                            Log.i("BluetoothState", "STATE_CONNECTED ");
                            break;
                        case BluetoothAdapter.STATE_CONNECTING:
                            Log.i("BluetoothState", "STATE_CONNECTING ");
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTING:
                            Log.i("BluetoothState", "STATE_DISCONNECTING ");
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTED:
                            Log.i("BluetoothState", "STATE_DISCONNECTED ");

                            break;
                    }
                    Log.i("BluetoothState", "Received broadcast connection state change");
                    AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
                    Log.i("BluetoothState", "audioManager.isBluetoothA2dpOn()      " + audioManager.isBluetoothA2dpOn());
                    Log.i("BluetoothState", "mGaiaLink.isConnected()      " + mGaiaLink.isConnected());

                    break;
                default:
                    Log.i("BluetoothState", "default case");
                    break;
            }
        }
    };


    /************************************************
     ********** CONNECTION FRAGMENT LISTENER ********
     ************************************************/
    @Override
    public void onBluetoothEnabled() {
        // Any exception from the refresh is caught and dropped here, while start, which does the
        // same refresh, lets an exception propagate.
        try {
            updateListDevices();
        } catch (Exception e) {
        }
    }

    @Override
    public void start() {
        updateListDevices();
    }

    @Override
    public void connect(GaiaLink.Transport transport, BluetoothDevice device) {
        // Stores the target before choosing a path. If a link is already up, it only disconnects,
        // and GaiaHandler's DISCONNECTED case then connects to the stored device. Otherwise it
        // connects at once.
        displayWaitingProcess(true);
        mDevice = device;
        device_to_be_connected = mDevice;
        mTransport = transport;
        if (mGaiaLink.isConnected()) {
            mWaitingForConnection = true;
            disconnectDevice();
        } else {
            mWaitingForConnection = false;
            connectDevice();
        }
    }

    @Override
    public void end_connection() {
        disconnectDevice();
    }

    @Override
    public void startLEScan() {
        scanLeDevice(true);
    }

    @Override
    public void stopLEScan() {
        scanLeDevice(false);
    }



    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters here. The fonts must be loaded before init, because init applies them to
        // labels, and init must run before the setup and setupnew listeners are attached, because
        // it looks those views up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);


        try {
            // getExtras returns null when the intent carries no extras. The exception is caught,
            // so from_settings keeps its default of false.
            from_settings = getIntent().getExtras().getBoolean("from_settings");
        } catch (Exception e) {

        }

        try {
            ActionBar actionbar = getSupportActionBar();
            actionbar.hide();
        } catch (Exception e) {

        }

        mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        Log.i(TAG, "onCreate from settings" + from_settings);
        String fontPath = "fonts/univers_55.otf";
        universe_55 = Typeface.createFromAsset(getAssets(), fontPath);
        String fontPathBold = "fonts/univers_65_bold.otf";
        universe_65_bold = Typeface.createFromAsset(getAssets(), fontPathBold);
        String fontPathCondBold = "fonts/univers_67_cond_bold.otf";
        universe_67_cond_bold = Typeface.createFromAsset(getAssets(), fontPathCondBold);

        TextView power_bottom = (TextView) findViewById(R.id.power_bottom);
        TextView control_bottom = (TextView) findViewById(R.id.control_bottom);
        power_bottom.setTypeface(universe_55);
        power_bottom.setTextSize(12);
        control_bottom.setTypeface(universe_55);
        control_bottom.setTextSize(12);

        init();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        deviceType = preferences.getString("device_type", "");
        saved_device = preferences.getBoolean("saved_device", false);
        text_label1 = (TextView) findViewById(R.id.label1);
        text_label1.setTypeface(universe_65_bold);
        text_label1.setTextSize(14);
        text_label2 = (TextView) findViewById(R.id.txtLabel2);
        text_label2.setTypeface(universe_55);
        text_label2.setTextSize(12);


        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        textView.setText("MY SPEAKERS");
        textView.setTypeface(universe_67_cond_bold);
        LinearLayout buttonlayout = (LinearLayout) findViewById(R.id.buttonlayout);

        ImageButton menu = (ImageButton) findViewById(R.id.menu);
        // The menu button, its surrounding layout and the mask all call startAnimation, which
        // opens or closes the menu according to menuOut.
        menu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startAnimation();
            }
        });

        buttonlayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startAnimation();
            }
        });


        backLayout_operations = (LinearLayout) findViewById(R.id.backLayout_operations);
        frontLayout_operations = (FrameLayout) findViewById(R.id.frontLayout_operations);
        menuListView = (ListView) findViewById(R.id.menuListView);
        MenuListViewAdapter adapter = new MenuListViewAdapter(this, 0);
        menuListView.setAdapter(adapter);

        menuListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Records the choice and then slides the menu. The action for the item runs in
                // onAnimationEnd once the slide finishes.
                isMenuSelected = true;
                selectedPositionFromMenu = position;
                startAnimation();

            }
        });

        mask_ll = (LinearLayout) findViewById(R.id.mask_ll);
        mask_ll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startAnimation();
            }
        });


        isTutorialClicked = false;
        privacy = (TextView) findViewById(R.id.privacypolicy);
        String htmlString = "<u>Tutorial</u>";
        privacy.setText(Html.fromHtml(htmlString));

        privacy.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Turns tips on in preferences and reuses menu position 0, so when the slide ends,
                // onAnimationEnd shows the help image and starts the arrow animation.
                isTutorialClicked = true;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("tips", "on");
                editor.commit();

                isMenuSelected = true;
                selectedPositionFromMenu = 0;
                startAnimation();


            }
        });

        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        version = (TextView) findViewById(R.id.versionnumber);
        version.setText("v " + versionName);

        arrow_img = (ImageView) findViewById(R.id.arrow_img);
        help_img = (ImageView) findViewById(R.id.help_img);


        otherDevices = (TextView) findViewById(R.id.more_devices);
        otherDevices.setTypeface(universe_65_bold);
        otherDevices.setTextSize(12);
        underline = findViewById(R.id.underlineView);
        otherDevices.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing isOnFirstDeviceScreen before refreshing makes updateListDevices skip
                // every first-screen branch. It then takes the MainActivity branch if from_Main is
                // 1, and otherwise the all-speakers grid when a bonded device was seen in the
                // scan.
                IntroductionActivity.isOnFirstDeviceScreen = false;
                updateListDevices();
            }
        });

        ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
        close_icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // Closing leads to MainActivity only while no device is saved. The is_disconnected
                // extra reports whether the link is down, and an exception while querying the link
                // counts as disconnected.
                if (!saved_device) {

                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.putExtra("Close_clicked", true);
                    try {
                        mainIntent.putExtra("is_disconnected", !mGaiaLink.isConnected());
                    } catch (Exception e) {
                        mainIntent.putExtra("is_disconnected", true);
                    }
                    startActivity(mainIntent);


                }
            }
        });

        // Walks through two instruction layouts: the pairing-mode page, then, on Next, the pair
        // page whose button opens system Bluetooth settings. Each setContentView replaces the view
        // tree, so fonts and close handlers are set again on the new views.
        setupnew.setOnClickListener(new OnClickListener() {

            @Override

            public void onClick(View v) {
                Log.i(TAG, "Setupnew clicked");
                setContentView(R.layout.active_pairing_mode);

                TextView power_bottom = (TextView) findViewById(R.id.power_bottom);
                TextView control_bottom = (TextView) findViewById(R.id.control_bottom);
                power_bottom.setTypeface(universe_55);
                power_bottom.setTextSize(12);
                control_bottom.setTypeface(universe_55);
                control_bottom.setTextSize(12);

                TextView tv_label_header = (TextView) findViewById(R.id.label_header);
                TextView tv_label1 = (TextView) findViewById(R.id.tvline1);
                TextView tv_label2 = (TextView) findViewById(R.id.tvline2);
                TextView tv_label3 = (TextView) findViewById(R.id.tvline3);
                tv_label_header.setTypeface(universe_65_bold);
                tv_label_header.setTextSize(14);
                tv_label1.setTypeface(universe_55);
                tv_label1.setTextSize(12);
                tv_label2.setTypeface(universe_55);
                tv_label2.setTextSize(12);
                tv_label3.setTypeface(universe_55);
                tv_label3.setTextSize(12);

                ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
                close_icon.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {


                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        mainIntent.putExtra("Close_clicked", true);
                        try {
                            mainIntent.putExtra("is_disconnected", !mGaiaLink.isConnected());
                        } catch (Exception e) {
                            mainIntent.putExtra("is_disconnected", true);
                        }
                        startActivity(mainIntent);


                    }
                });

                ImageView next = (ImageView) findViewById(R.id.next);
                next.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        setContentView(R.layout.pair_layout);

                        TextView power_bottom = (TextView) findViewById(R.id.power_bottom);
                        TextView control_bottom = (TextView) findViewById(R.id.control_bottom);
                        power_bottom.setTypeface(universe_55);
                        power_bottom.setTextSize(12);
                        control_bottom.setTypeface(universe_55);
                        control_bottom.setTextSize(12);

                        TextView tv_label_header = (TextView) findViewById(R.id.label_header);
                        TextView tv_label1 = (TextView) findViewById(R.id.tv);
                        tv_label_header.setTypeface(universe_65_bold);
                        tv_label_header.setTextSize(14);
                        tv_label1.setTypeface(universe_55);
                        tv_label1.setTextSize(12);

                        ImageView pair = (ImageView) findViewById(R.id.pair);
                        pair.setOnClickListener(new OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(View v) {

                                gotoSettings();


                            }
                        });

                        ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
                        close_icon.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                mainIntent.putExtra("Close_clicked", true);
                                try {
                                    mainIntent.putExtra("is_disconnected", !mGaiaLink.isConnected());
                                } catch (Exception e) {
                                    mainIntent.putExtra("is_disconnected", true);
                                }
                                startActivity(mainIntent);

                            }
                        });
                    }
                });
            }
        });

        setup.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The tag holds the button's state. It starts as "setup" in init and becomes
                // "done" once the confirmation page is shown, here or in gridSetupClick.
                // equalsIgnoreCase makes the lowercase "done" match "DONE", so the next tap
                // connects.
                if (setup.getTag().toString().equalsIgnoreCase("DONE")) {

                    // Page 0 makes GaiaHandler carry a CONNECTED message on to onConnect. The
                    // button stays disabled until onResume, or until the check below finds no
                    // device.
                    current_page = 0;
                    setup.setEnabled(false);

                    progressDialog = ProgressDialog.show(ConnectionActivity.this, "", "Attempting to connect. Please wait...");

                    Log.v("TAG", "speakerIndex = " + speakerIndex);
                    if (speakerIndex == -1) {
                        speakerIndex = 0;
                    }
                    try {
                        // A selection in the grid adapter replaces
                        // ConnectionFragment.deviceToConnect. Any exception is ignored, and the
                        // previous value then stays in use.
                        if (ConnectionFragment.mPairedDevicesGridAdapter.getSelectedItem() != null) {
                            ConnectionFragment.deviceToConnect = ConnectionFragment.mPairedDevicesGridAdapter.getSelectedItem();
                        }
                    } catch (Exception e) {

                    }

                    if (ConnectionFragment.deviceToConnect != null) {
                        connect(GaiaLink.Transport.BT_SPP, ConnectionFragment.deviceToConnect);
                    } else {
                        Log.i(TAG, "Device selected is null");
                        progressDialog.dismiss();
                        setup.setEnabled(true);
                    }
                    // Resets the index to "no selection" whether or not a connect was started.
                    speakerIndex = -1;

                } else {

                    // First tap: switches this same screen to the confirmation state, with the
                    // sound icon, the done text and the progress marks, hides the device grid, and
                    // sets the tag to "done" for the next tap.
                    setup.setVisibility(View.VISIBLE);
                    setupnew.setVisibility(View.GONE);
                    otherDevices.setVisibility(View.GONE);
                    underline.setVisibility(View.GONE);
                    frame_devices.setVisibility(View.GONE);
                    img_logo.setBackgroundResource(R.drawable.sound_icon);
                    text_label1.setText("Sounds Good");
                    text_label2.setText("\nYou're all set!\n\n Let's play some music!\n\nSelect and play music from your favorite music app\n and use the Alvinor Outdoor App to control\n playback.");
                    text_label2.setTypeface(universe_55);
                    text_label2.setTextSize(12);
                    text_label1.setTypeface(universe_65_bold);
                    text_label1.setTextSize(14);


                    setup.setBackgroundResource(R.drawable.done_btn);
                    text_label2.setGravity(Gravity.CENTER);
                    otherDevices.setVisibility(View.GONE);
                    underline.setVisibility(View.GONE);


                    ImageView power = (ImageView) findViewById(R.id.power_iv);
                    ImageView control = (ImageView) findViewById(R.id.control_iv);
                    ImageView audio = (ImageView) findViewById(R.id.audio_iv);
                    ImageView line2_iv = (ImageView) findViewById(R.id.line2_iv);

                    power.setBackgroundResource(R.drawable.power_select);
                    control.setBackgroundResource(R.drawable.controler_select);
                    audio.setBackgroundResource(R.drawable.audio_select);
                    line2_iv.setBackgroundResource(R.drawable.line_select);
                    setup.setTag("done");


                    speakerIndex = 0;

                }
            }
        });

    }

    /**************************************
     ************* LIFE CYCLE *************
     **************************************/

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Puts the fragment created in init into the container unless it is already showing. init
        // makes a new fragment on each onCreate, so a recreated activity attaches a fresh one
        // here.
        if (!mConnectionFragment.isVisible()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, mConnectionFragment);
            fragmentTransaction.commit();
        }
        // Asks the user once to turn Bluetooth on while the adapter is off, so a refusal is not
        // asked again on every resume.
        if(!mBtAdapter.isEnabled()){

            if (!requestedEnable) {
                requestedEnable = true;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        // The more-devices link and its underline are shown only while the setup button is visible
        // and still in its "setup" state.
        if (setup.getVisibility() == View.VISIBLE && setup.getTag().toString().equalsIgnoreCase("setup")) {
            otherDevices.setVisibility(View.VISIBLE);
            underline.setVisibility(View.VISIBLE);
        } else {
            otherDevices.setVisibility(View.GONE);
            underline.setVisibility(View.GONE);
        }
    }

    private void init() {
        // Initialize the singleton GaiaLink
        if (mGaiaLink == null) {
            // GaiaLink.getInstance is called only when no link is held yet, so an existing link
            // and its connection state carry over into a new activity instance.
            mGaiaLink = GaiaLink.getInstance();
        }
        if (mGaiaLink.isConnected()) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        // Initialize a ConnectionFragment to manage the different BT connections
        mConnectionFragment = ConnectionFragment.newInstance(GaiaLink.getDefaultTransport());


        // Check and request for location permission before BLE scanning on Android 6
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // The answer to request code 1 is not acted on in onRequestPermissionsResult, which
        // handles only 103.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "permission refused");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        bluetoothPairedDevices = new LinkedHashSet<>();
        bluetoothOtherDevices = new LinkedHashSet<>();
        bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        discoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        uuidFilter = new IntentFilter(BluetoothDevice.ACTION_UUID);


        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            filters = new ArrayList<>();
            // Each filter matches one speaker model's service UUID from Consts. A result passes
            // when any one filter in the list matches.
            ScanFilter filterReadyPro = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Consts.readyPro_UUID)).build();
            ScanFilter filterReadyPrime = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Consts.readyPrime_UUID)).build();
            ScanFilter filterReadyElite = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Consts.readyElite_UUID)).build();
            filters.add(filterReadyPro);
            filters.add(filterReadyPrime);
            filters.add(filterReadyElite);

        }


        layout = (LinearLayout) findViewById(R.id.linearlayout);
        setup = (ImageView) findViewById(R.id.setup);
        // Initial state of the two-step setup button; the click handler changes it to "done".
        setup.setTag("setup");
        setupnew = (ImageView) findViewById(R.id.setupnew);


        ImageView power = (ImageView) findViewById(R.id.power_iv);
        line1_iv = (ImageView) findViewById(R.id.line1_iv);

        line1_iv.setBackgroundResource(R.drawable.line_select);
        power.setBackgroundResource(R.drawable.power_select);


        text_label1 = (TextView) findViewById(R.id.label1);
        text_label1.setTypeface(universe_65_bold);
        text_label1.setTextSize(14);
        text_label2 = (TextView) findViewById(R.id.txtLabel2);
        text_label2 = (TextView) findViewById(R.id.txtLabel2);
        text_label2.setTypeface(universe_55);
        text_label2.setTextSize(12);

        img_logo = (ImageView) findViewById(R.id.img);
        frame_devices = (FrameLayout) findViewById(R.id.fragment_container);

        // Seeds the paired set with the current bonds so that the first updateListDevices already
        // has them.
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            bluetoothPairedDevices.add(device);
        }

    }

    @Override
    protected Handler getGaiaHandler() {
        return new GaiaHandler(this);
    }

    /******************************************
     *************** MAIN LOGIC **************
     *****************************************/

    //Update the ListView that shows the BREDR Bonded devices
    public void updateListDevices() {

        // name stays null unless the link is connected; it is passed to the fragment with each
        // device list.
        Log.i(TAG, "Update list devices");
        String name = null;
        if (mGaiaLink.isConnected()) {
            name = mGaiaLink.getName();
        }

        // A saved device counts only while it is still bonded. If its stored address is among the
        // bonded devices, the reconnect dialog replaces the rest of this pass. Otherwise the saved
        // flag and address are cleared and the normal flow continues.
        if (saved_device && !from_main_activity) {
            String reconnectAddress = preferences.getString("device_address", "");
            if (mBtAdapter != null && mBtAdapter.isEnabled()) {
                for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
                    if (device.getAddress().equals(reconnectAddress)) {
                        show_alert_reconnect();
                        return;
                    }
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("saved_device", false);
            editor.putString("device_address", "");
            editor.commit();
        }

        // A scan starts only when nothing has been found yet. Results arrive asynchronously, so
        // this pass still works with the current set, which may be empty.
        if (alvinorDevices.size() == 0) {
            scanLeDevice(true);
        }

        if (mBtAdapter != null && mBtAdapter.isEnabled()) {
            // listDevices holds every bonded device that also appears in alvinorDevices, and
            // listDevicesFirst is a subset of it. The branches below are tested in order and the
            // first match wins, so a later branch runs only when every earlier condition was
            // false.
            Set<AlvinorDevice> listDevices = new LinkedHashSet<>();
            Set<AlvinorDevice> listDevicesFirst = new LinkedHashSet<>();
            int rssi;
            AlvinorDevice.speakerType type;
            int max = Integer.MIN_VALUE;


            // Re-reads the bonds on each pass, so a speaker paired in settings since init is
            // included.
            for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
                bluetoothPairedDevices.add(device);
            }

            // Builds listDevices from the bonded devices that the scan also saw, taking each
            // device's type and RSSI from its scan entry. Bonded devices that were not scanned are
            // left out.
            for (BluetoothDevice d : bluetoothPairedDevices) {
                if (AlvinorDevice.isDeviceInSet(alvinorDevices, d)) {
                    type = AlvinorDevice.getTypeFromDevice(alvinorDevices, d);
                    rssi = AlvinorDevice.getRssiFromDevice(alvinorDevices, d);
                    AlvinorDevice bd = new AlvinorDevice(d, type, rssi);
                    Log.i(TAG, "Added to listDevices");
                    listDevices.add(bd);
                    // max ends up as the strongest RSSI among paired devices seen in the scan,
                    // the nearest speaker. For example, readings of -40 and -70 leave max at -40.
                    if (rssi > max) {
                        max = rssi;
                    }
                }
            }

            // A second pass keeps only the entries whose RSSI equals max, so ties all enter
            // listDevicesFirst. For example, readings of -40, -40 and -70 put two devices there.
            // With no scanned bonded device, max stays at Integer.MIN_VALUE and the list is empty.
            for (BluetoothDevice d : bluetoothPairedDevices) {
                if (AlvinorDevice.isDeviceInSet(alvinorDevices, d)) {
                    type = AlvinorDevice.getTypeFromDevice(alvinorDevices, d);
                    rssi = AlvinorDevice.getRssiFromDevice(alvinorDevices, d);
                    AlvinorDevice bd = new AlvinorDevice(d, type, rssi);
                    Log.i("rssi", "rssi" + rssi + "");
                    Log.i("rssi", "max" + max + "");
                    if (rssi == max) {
                        Log.i("adding", max + "");
                        Log.i(TAG, "Added to listDevicesFirst");
                        listDevicesFirst.add(bd);
                    }
                }
            }


            //When the user initially opens the application this condition will execute
            if (IntroductionActivity.isOnFirstDeviceScreen && listDevicesFirst.size() == 0 && !from_settings) {

                // First visit with no scanned speaker among the bonds and no return from settings:
                // the pairing instructions are shown and any pending new-speaker request is
                // cleared.
                Log.i(TAG, "Condition 1");
                current_page = 1;
                mConnectionFragment.setListDevicesFirst(listDevicesFirst, name);
                MainActivity.setup_new_speaker = false;
                showPairingInstructions();

            } else if (IntroductionActivity.isOnFirstDeviceScreen && listDevicesFirst.size() == 0 && from_settings) {
                // A return from settings that still finds no scanned speaker among the bonds shows
                // the retry page, which clears from_settings, and starts another scan.
                Log.i(TAG, "Condition 1a with speaker bonded: " + mBtAdapter.getBondedDevices().size());
                mConnectionFragment.setListDevicesFirst(listDevicesFirst, name);
                showRetryInstructions();
                scanLeDevice(true);
            } else if (IntroductionActivity.isOnFirstDeviceScreen && listDevices.size() == 0) {
                Boolean value_from_reconnect = false;
                try {
                    value_from_reconnect = getIntent().getExtras().getBoolean("reconnect");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.v("condition:", "2 " + "setup:");
                mConnectionFragment.setListDevicesFirst(listDevicesFirst, name);
                if (from_settings) {
                    showRetryInstructions();
                } else {
                    if (!value_from_reconnect && !from_first_screen_scan) {
                        gotoControlsScreen();
                    } else {
                        current_page = 1;
                        showPairingInstructions();

                    }
                }
            } else if (IntroductionActivity.isOnFirstDeviceScreen && listDevicesFirst.size() > 0) {
                // The nearest bonded speaker was found. Unless MainActivity asked to set up a new
                // speaker, it is shown with the more-devices link; otherwise that request is
                // cleared and the pairing instructions are shown.
                Log.i(TAG, "Condition 3");
                current_page = 1;
                Boolean value_from_reconnect = false;

                if (!MainActivity.setup_new_speaker) {
                    mConnectionFragment.setListDevicesFirst(listDevicesFirst, name);
                    otherDevices.setVisibility(View.VISIBLE);
                    underline.setVisibility(View.VISIBLE);
                    layout.setVisibility(View.VISIBLE);
                    from_first_screen_scan = false;
                    from_close = false;
                } else if (!value_from_reconnect && MainActivity.setup_new_speaker) {
                    Log.v("value_from_reconnect:", value_from_reconnect + "Main" + MainActivity.setup_new_speaker);

                    MainActivity.setup_new_speaker = false;
                    showPairingInstructions();
                }

            } else if (IntroductionActivity.isOnFirstDeviceScreen && listDevicesFirst.size() > 0 && from_settings) {

                Log.i(TAG, "Condition: 3a");
                current_page = 1;
                mConnectionFragment.setListDevicesFirst(listDevicesFirst, name);
                otherDevices.setVisibility(View.VISIBLE);
                underline.setVisibility(View.VISIBLE);
                layout.setVisibility(View.VISIBLE);
                from_first_screen_scan = false;
                from_close = false;


            } else if (IntroductionActivity.isOnFirstDeviceScreen && listDevices.size() > 0) {
                Log.i(TAG, "Condition: 4");
                Boolean value_from_reconnect = false;
                try {
                    value_from_reconnect = getIntent().getExtras().getBoolean("reconnect");
                    Log.v("value_from_reconnect:", value_from_reconnect + "getting from intent!!!!!!!");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!value_from_reconnect && !from_first_screen_scan) {
                    Log.i(TAG,"bluetoothPairedDevices size: " + bluetoothPairedDevices.size());
                    if (bluetoothPairedDevices.size() >= 1) {
                        Log.v("value_from_reconnect:", value_from_reconnect + "connecting!!!!!!!");
                        show_main_layout();


                        progressDialog = ProgressDialog.show(ConnectionActivity.this, "", "Attempting to connect. Please wait...");

                        connect(GaiaLink.Transport.BT_SPP, bluetoothPairedDevices.iterator().next());
                        IntroductionActivity.isOnFirstDeviceScreen = true;
                    }
                } else if (!value_from_reconnect && from_first_screen_scan) {
                    MainActivity.setup_new_speaker = false;
                    current_page = 1;
                    showPairingInstructions();
                }



            } else if (!IntroductionActivity.isOnFirstDeviceScreen && MainActivity.from_Main == 1) {
                // Occurs when connecting from the MainActivity
                Log.v("condition:", "5");
                // Not on the first screen, and MainActivity.from_Main is 1: shows the main layout
                // with a progress dialog, hands listDevices to the fragment and calls its
                // onDeviceItemSelected with false.
                if (bluetoothPairedDevices.size() >= 1) {
                    show_main_layout();
                    progressDialog = ProgressDialog.show(ConnectionActivity.this, "", "Attempting to connect. Please wait...");
                    mConnectionFragment.setListDevices(listDevices, name);
                    mConnectionFragment.onDeviceItemSelected(false);
                    layout.setVisibility(View.GONE);
                }
            } else if (listDevices.size() >= 1 && !IntroductionActivity.isOnFirstDeviceScreen) {
                // The user selects all speakers to see more speakers in a grid
                Log.v("condition:", "6");
                // Unless from_close (the back_from_no_connection extra) is set, the screen becomes
                // the all-speakers grid, sized by the number of devices in listDevices, with
                // setupnew shown in place of setup.
                if (!from_close) {


                    mConnectionFragment.setListDevices(listDevices, name);
                    otherDevices.setVisibility(View.GONE);
                    underline.setVisibility(View.GONE);
                    img_logo.setBackgroundResource(R.drawable.all_speakers_icons);
                    text_label1.setText("All Speakers");
                    text_label2.setText("We found the following ALVINOR speakers in your area:");

                    text_label1.setTextSize(14);
                    text_label1.setTypeface(universe_65_bold);
                    text_label2.setTextSize(12);
                    text_label2.setTypeface(universe_55);

                    ImageView power = (ImageView) findViewById(R.id.power_iv);
                    power.setBackgroundResource(R.drawable.power_select);
                    line1_iv.setBackgroundResource(R.drawable.line_select);
                    setup.setVisibility(View.GONE);
                    setupnew.setVisibility(View.VISIBLE);

                    mConnectionFragment.updateGrid(listDevices.size(), IntroductionActivity.isOnFirstDeviceScreen);
                }
            } else {
                Log.i(TAG, "Condition 7 hit");
                // Unknown condition
            }


            // Runs after whichever branch was taken, but only while the adapter is on. The
            // fragment's no-device message depends on the bonds, not on the scan results.
            if (bluetoothPairedDevices.size() == 0) {
                mConnectionFragment.displayMessageNoDevice(true);
            } else {
                mConnectionFragment.displayMessageNoDevice(false);
            }
        }
    }

    private void gotoControlsScreen() {
        // The same hand-off as the close buttons: MainActivity is told the screen was closed and
        // whether the link is down.
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);

        mainIntent.putExtra("Close_clicked", true);
        try {
            mainIntent.putExtra("is_disconnected", !mGaiaLink.isConnected());
        } catch (Exception e) {
            mainIntent.putExtra("is_disconnected", true);
        }
        startActivity(mainIntent);
    }

    //Show UI instructions when connection fails
    private void showRetryInstructions() {
        // After this swap, the view fields set in init still refer to the views of the first
        // layout, not to the views of this page.
        setContentView(R.layout.retry_layout);


        final TextView tv_label_header = (TextView) findViewById(R.id.label_header);
        final TextView tv_label1 = (TextView) findViewById(R.id.tv);
        TextView power_bottom = (TextView) findViewById(R.id.power_bottom);
        TextView control_bottom = (TextView) findViewById(R.id.control_bottom);
        power_bottom.setTypeface(universe_55);
        power_bottom.setTextSize(12);
        control_bottom.setTypeface(universe_55);
        control_bottom.setTextSize(12);

        tv_label_header.setTypeface(universe_65_bold);
        tv_label_header.setTextSize(14);
        tv_label1.setTypeface(universe_55);
        tv_label1.setTextSize(12);

        ImageView retry = (ImageView) findViewById(R.id.retry);
        // Cleared here; onActivityResult sets it again when the user comes back from settings.
        from_settings = false;
        retry.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                gotoSettings();

            }
        });

        ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
        close_icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {


                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.putExtra("Close_clicked", true);
                try {
                    mainIntent.putExtra("is_disconnected", !mGaiaLink.isConnected());
                } catch (Exception e) {
                    mainIntent.putExtra("is_disconnected", true);
                }
                startActivity(mainIntent);

            }
        });

    }

    //Show UI instructions for bond
    private void showPairingInstructions() {
        Log.i(TAG, "Direct user to pair with a speaker");
        // The same two-page pairing flow as the setupnew button: the pairing-mode page, then, on
        // Next, the pair page whose button opens Bluetooth settings with request code 100.
        setContentView(R.layout.active_pairing_mode);

        TextView power_bottom = (TextView) findViewById(R.id.power_bottom);
        TextView control_bottom = (TextView) findViewById(R.id.control_bottom);
        power_bottom.setTypeface(universe_55);
        power_bottom.setTextSize(12);
        control_bottom.setTypeface(universe_55);
        control_bottom.setTextSize(12);

        TextView tv_label_header = (TextView) findViewById(R.id.label_header);
        TextView tv_label1 = (TextView) findViewById(R.id.tvline1);
        TextView tv_label2 = (TextView) findViewById(R.id.tvline2);
        TextView tv_label3 = (TextView) findViewById(R.id.tvline3);
        tv_label_header.setTypeface(universe_65_bold);
        tv_label_header.setTextSize(14);
        tv_label1.setTypeface(universe_55);
        tv_label1.setTextSize(12);
        tv_label2.setTypeface(universe_55);
        tv_label2.setTextSize(12);
        tv_label3.setTypeface(universe_55);
        tv_label3.setTextSize(12);

        ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
        close_icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);

                mainIntent.putExtra("Close_clicked", true);
                try {
                    mainIntent.putExtra("is_disconnected", !mGaiaLink.isConnected());
                } catch (Exception e) {
                    mainIntent.putExtra("is_disconnected", true);
                }
                startActivity(mainIntent);

            }
        });

        ImageView next = (ImageView) findViewById(R.id.next);
        next.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "Next clicked");

                setContentView(R.layout.pair_layout);

                TextView power_bottom = (TextView) findViewById(R.id.power_bottom);
                TextView control_bottom = (TextView) findViewById(R.id.control_bottom);
                power_bottom.setTypeface(universe_55);
                power_bottom.setTextSize(12);
                control_bottom.setTypeface(universe_55);
                control_bottom.setTextSize(12);

                TextView tv_label_header = (TextView) findViewById(R.id.label_header);
                TextView tv_label1 = (TextView) findViewById(R.id.tv);
                tv_label_header.setTypeface(universe_65_bold);
                tv_label_header.setTextSize(14);
                tv_label1.setTypeface(universe_55);
                tv_label1.setTextSize(12);

                ImageView pair = (ImageView) findViewById(R.id.pair);
                pair.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        gotoSettings();


                    }
                });

                ImageView close_icon = (ImageView) findViewById(R.id.close_icon);
                close_icon.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        mainIntent.putExtra("Close_clicked", true);
                        try {
                            mainIntent.putExtra("is_disconnected", !mGaiaLink.isConnected());
                        } catch (Exception e) {
                            mainIntent.putExtra("is_disconnected", true);
                        }
                        startActivity(mainIntent);
                    }
                });

            }
        });


    }

    /**
     * Left empty without calling super, so Back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {


    }

    /**
     * Called when the parent Android activity pauses
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stops the LE scan only while the adapter is on, and cancels classic discovery if it is
        // running.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            scanLeDevice(false);
        }
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // progressDialog may be null if none was ever shown; the resulting exception is caught, as
        // is any other.
        try {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        } catch (Exception e) {
        }
        // Pairs with the registration in onResume.
        unregisterReceiver(connectionReceiver);

    }

    /**
     * Called when the parent Android activity resumes
     */
    @Override
    public void onResume() {
        super.onResume();

        // When MainActivity has set close_app, the task goes to the background and this activity
        // finishes. The flag is cleared so the next launch is not affected. The rest of onResume
        // still runs, because finish takes effect later.
        if (MainActivity.close_app == true) {
            moveTaskToBack(true);
            MainActivity.close_app = false;
            finish();
        }
        setup.setEnabled(true);
        errorCount = 0;
        a2dpTries = 0;
        saved_device = preferences.getBoolean("saved_device", false);

        Log.v("onResume", "Connectionactivity");
        // Each extra falls back to false when the intent has no extras. onNewIntent calls
        // setIntent, so these reads see the newest intent.
        try {
            from_close = getIntent().getExtras().getBoolean("back_from_no_connection");
        } catch (Exception e) {
            from_close = false;
        }
        try {

            from_first_screen_scan = getIntent().getExtras().getBoolean("next_setup");
        } catch (Exception e) {
            from_first_screen_scan = false;

        }

        try {
            from_main_activity = getIntent().getExtras().getBoolean("from_main_activity");
        } catch (Exception e) {
            from_main_activity = false;
        }

        Log.v("next setup", from_first_screen_scan + "");
        mainActivityStarted = false;
        isdialog_showing = false;

        // The view may be missing from the current layout; the resulting exception is caught and
        // ignored.
        try {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } catch (Exception e) {


        }
        try {

            registerReceiver(connectionReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        } catch (Exception e) {

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGatt == null) {
            return;
        }
        mGatt.close();
        mGatt = null;
        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {

        }
        Log.i(TAG, "onDestroy");
    }

    /**
     * Once the connection with a GAIA device succeeds, this method waits for A2DP to be on and then
     * starts the MainActivity.
     */
    public void onConnect() {

        Log.i(TAG, "onConnect");
        final AudioManager manager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // The Runnable below re-posts itself with this handler until A2DP is on or the tries run
        // out, so only one retry chain runs per onConnect call.
        final Handler handler = new Handler();
        if (!manager.isBluetoothA2dpOn()) {
            Log.i(TAG, "A2DP is not on");
            // Each run uses one try. On success it dismisses the dialog and starts MainActivity.
            // After a2dpRetry failed checks, it dismisses the dialog, hides the fragment's
            // progress bar, resets the count and shows the media-disconnected alert.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (a2dpTries < a2dpRetry) {
                        Log.i(TAG, "Retry A2DP connection");
                        a2dpTries++;
                        if (manager.isBluetoothA2dpOn()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            startMainActivity();
                        } else {
                            handler.postDelayed(this, a2dpDelay);
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        displayWaitingProcess(false);
                        a2dpTries = 0;
                        show_alert_a2dp_disconnected();
                    }

                }
            }, a2dpDelay);
        } else {
            Log.i(TAG, "A2DP is on");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            startMainActivity();
        }
    }

    /**
     * Calls the GaiaLink component to connect to the specified device using the
     * configured transport.
     */
    private void connectDevice() {
        // The outcome arrives later as a GaiaHandler message (CONNECTED or ERROR), not as a return
        // value.
        displayWaitingProcess(true);
        mGaiaLink.connect(mDevice, mTransport);
    }

    /**
     * Calls the GaiaLink component to disconnect from the connected device.
     */
    private void disconnectDevice() {
        // Completion arrives as DISCONNECTED in GaiaHandler, which reconnects when
        // mWaitingForConnection is set.
        mGaiaLink.disconnect();
    }

    private void handleError(GaiaError error) {
        // Called by GaiaHandler only for errors on page 0, after errorCount has been incremented.
        // For any error type, GaiaHandler shows the connection-failed alert after this returns.
        switch (error.getType()) {
            case ILLEGAL_ARGUMENT:
                if (mDevice != null && mTransport == null) {
                }
                break;
            case CONNECTION_FAILED:
                Log.v("TEST", "CONNECTION_FAILED");
                if (errorCount > 2) {
                    errorCount = 0;

                } else {
                    Log.v("TAG", "toast_connection_failed----------------------");
                }
                break;
            case ALREADY_CONNECTED:
                Log.v("TEST", "ALREADY_CONNECTED");
                // Up to NB_ATTEMPTS_CONNECTION_MAX consecutive ALREADY_CONNECTED errors each start
                // a disconnect; the next one resets the counter instead.
                if (nbAttemptConnection < NB_ATTEMPTS_CONNECTION_MAX) {
                    nbAttemptConnection++;
                    disconnectDevice();
                } else {
                    nbAttemptConnection = 0;
                }
                break;
        }
    }

    private void makeToast(int idText, int length) {
        Toast.makeText(this, idText, length).show();
    }

    public static void displayWaitingProcess(boolean waiting) {
        // Reads the static fragment, so it works only after init has created one.
        mConnectionFragment.displayProgressBar(waiting);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void startMainActivity() {
        Log.i(TAG, "startMainActivity");
        // Saves the speaker type of the device that GaiaLink is linked to, taken from the scan
        // set. It then launches MainActivity without a transition and finishes, so this screen
        // leaves the back stack.
        if (!mainActivityStarted) {

            // The speaker type of the linked device is stored as "device_type". show_main_layout
            // reads it back through deviceType to pick the "Ready Pro" layout on a later run.
            deviceType = AlvinorDevice.getSpeakerTypeString(AlvinorDevice.getTypeFromDevice(alvinorDevices, mGaiaLink.getBluetoothDevice()));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("device_type", deviceType);
            editor.commit();
            otherDevices.setVisibility(View.GONE);
            underline.setVisibility(View.GONE);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            mainActivityStarted = true;

            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            mainIntent.putExtra("Close_clicked", false);
            try {
                mainIntent.putExtra("is_disconnected", !mGaiaLink.isConnected());
            } catch (Exception e) {
                mainIntent.putExtra("is_disconnected", true);

            }
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(mainIntent);
            overridePendingTransition(0, 0);
            finish();

        }
    }

    private void scanLeDevice(final boolean enable) {
        // Does nothing while the adapter is off. Below Lollipop it uses the legacy callback;
        // otherwise it uses the filtered scanner with the one shared ScanCallback. Errors while
        // stopping are ignored.
        Log.i(TAG, "Scanning in connection activity");
        if (mBtAdapter.isEnabled()) {
            if (!enable) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                } else {
                    Log.i(TAG, "Stopping scan");
                    try {
                        mLEScanner.stopScan(getScanCallback());
                    } catch (Exception e) {

                    }
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } else {

                    // getBluetoothLeScanner returns null while Bluetooth is off, so a scanner
                    // missing since init is fetched again here.
                    if (mLEScanner == null) {
                        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    }
                    mLEScanner.startScan(filters, settings, getScanCallback());
                }
            }
        }
    }

    public ScanCallback getScanCallback() {

        // Results without a scan record or without service UUIDs are dropped. Otherwise each UUID
        // is checked, and a device is added once with the RSSI of its first result, so later
        // readings never update it.
        if (scanCallback == null) {

            scanCallback = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    BluetoothDevice btDevice = result.getDevice();

                    if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
                        List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
                        for (ParcelUuid serviceUuid : serviceUuids) {
                            AlvinorDevice.speakerType type = AlvinorDevice.isAlvinorUUID(serviceUuid);
                            if (type != AlvinorDevice.speakerType.UNKNOWN) {
                                Log.i(TAG, "Alvinor device added: " + btDevice.getName());
                                Log.i(TAG, "Alvinor device all in ConnectionActivity: " + alvinorDevices);
                                if (!AlvinorDevice.isDeviceInSet(alvinorDevices, btDevice)) {
                                    alvinorDevices.add(new AlvinorDevice(btDevice, type, result.getRssi()));
                                }
                            }
                        }
                    }

                }
            };
        }

        return scanCallback;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @SuppressLint("NewApi")
    @Override
    public void onAnimationEnd(Animation animation) {
        // menuOut flips here rather than in startAnimation. On close, the menu and mask are hidden
        // only after the slide ends, and layoutApp then moves the front panel to its final bounds.
        menuOut = !menuOut;
        if (menuOut == false) {
            backLayout_operations.setVisibility(View.INVISIBLE);
            mask_ll.setVisibility(View.GONE);
        }

        layoutApp(menuOut);

        if (isMenuSelected) {
            isMenuSelected = false;
            // Each position from 0 to 5 first rebuilds the menu adapter with the chosen index and
            // then acts. Position 10 opens WebActivity without touching the adapter.
            if (selectedPositionFromMenu == 0) {

                MenuListViewAdapter adapter = new MenuListViewAdapter(this, 0);
                menuListView.setAdapter(adapter);

                if (isTutorialClicked) {
                    // The arrow bounces 100 px down and back, 1000 ms each way, forever.
                    TranslateAnimation mAnimation = new TranslateAnimation(0, 0, 0, 100);
                    mAnimation.setDuration(1000);
                    mAnimation.setRepeatCount(Animation.INFINITE);
                    mAnimation.setRepeatMode(Animation.REVERSE);
                    mAnimation.setInterpolator(new LinearInterpolator());
                    arrow_img.startAnimation(mAnimation);
                    help_img.setVisibility(View.VISIBLE);
                    arrow_img.setVisibility(View.VISIBLE);
                }
            } else if (selectedPositionFromMenu == 1) {
                MenuListViewAdapter adapter = new MenuListViewAdapter(this, 1);
                menuListView.setAdapter(adapter);

                // The store locator opens only once fine location is granted. Otherwise the
                // permission is requested with code 103, and onRequestPermissionsResult opens the
                // store locator if the user grants it.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            103);
                } else {
                    Intent intent = new Intent(ConnectionActivity.this, StoreLocatorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }


            } else if (selectedPositionFromMenu == 2) {
                MenuListViewAdapter adapter = new MenuListViewAdapter(this, 2);
                menuListView.setAdapter(adapter);
                startActivity(new Intent(ConnectionActivity.this, HelpActivity.class));
            } else if (selectedPositionFromMenu == 3) {
                MenuListViewAdapter adapter = new MenuListViewAdapter(this, 3);
                menuListView.setAdapter(adapter);
                Intent intent = new Intent(ConnectionActivity.this, AboutUs.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("PageUrl", "About");
                startActivity(intent);
            } else if (selectedPositionFromMenu == 4) {
                MenuListViewAdapter adapter = new MenuListViewAdapter(this, 4);
                menuListView.setAdapter(adapter);
                Intent intent = new Intent(ConnectionActivity.this, SocialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("PageUrl", "StoreLocator");
                startActivity(intent);
            } else if (selectedPositionFromMenu == 5) {
                MenuListViewAdapter adapter = new MenuListViewAdapter(this, 5);
                menuListView.setAdapter(adapter);
                Intent intent = new Intent(ConnectionActivity.this, Settings_Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (selectedPositionFromMenu == 10) {
                Intent intent = new Intent(ConnectionActivity.this, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public void startAnimation() {
        // Measured sizes are 0 before the first layout pass. Example: a 1000 px wide front panel
        // gives left = 600. Opening slides it 600 px right over 300 ms with final bounds (600, 0,
        // 1600, h); closing slides it back over 10 ms to (0, 0, 1000, h).
        int w = frontLayout_operations.getMeasuredWidth();
        int h = frontLayout_operations.getMeasuredHeight();
        final int left = (int) (frontLayout_operations.getMeasuredWidth() * 0.6);
        Animation anim;
        if (!menuOut) {
            anim = new TranslateAnimation(0, left, 0, 0);
            backLayout_operations.setVisibility(View.VISIBLE);
            mask_ll.setVisibility(View.VISIBLE);
            animParams.init(left, 0, left + w, h);
            anim.setDuration(300);
        } else {
            anim = new TranslateAnimation(0, -left, 0, 0);
            animParams.init(0, 0, w, h);
            anim.setDuration(10);
        }
        anim.setAnimationListener(this);
        anim.setFillAfter(true);
        frontLayout_operations.startAnimation(anim);
    }

    void layoutApp(boolean menuOut) {
        // clearAnimation drops the transform that fill-after kept, so the panel is not shifted
        // again on top of its new layout position.
        frontLayout_operations.layout(animParams.left, animParams.top, animParams.right, animParams.bottom);
        frontLayout_operations.clearAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults array means the request was cancelled, and nothing is opened.
            case 103: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(ConnectionActivity.this, StoreLocatorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                return;
            }
        }
    }

    public void gotoSettings() {
        // Request code 100 makes onActivityResult restart this activity with from_settings set
        // once the user comes back.
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivityForResult(intentOpenBluetoothSettings, 100);

    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this newer intent, and onResume reads its extras from
        // it.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from Bluetooth settings, relaunches the current intent with from_settings true
        // and reconnect false, then finishes this instance. The new instance runs onCreate and
        // updateListDevices from scratch with the current bonds. Posting with a delay of 0 runs
        // this after onActivityResult returns.
        if (requestCode == 100) {
            Log.v("onresult", "on result");
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    from_settings = true;
                    Intent back_settings = getIntent();
                    back_settings.putExtra("from_settings", true);
                    back_settings.putExtra("reconnect", false);
                    startActivity(back_settings);
                    finish();
                }
            }, 0);
        }
    }

    public void show_alert_a2dp_disconnected() {
        // Drops the GAIA link before asking, so either choice starts from a disconnected state:
        // Settings opens Bluetooth settings with request code 100, and Cancel goes to the scan
        // screen.
        mGaiaLink.disconnect();
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Media Disconnected");
        builder1.setMessage("Your media is disconnected from the speaker. Go to your Settings and select your speaker to connect your media.");

        builder1.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isdialog_showing = false;
                gotoSettings();

            }
        });
        builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                isdialog_showing = false;
                gotoScanScreen();
            }
        });
        builder1.show();
    }

    /**
     * Yes stores isConnected as false with apply, which writes asynchronously, and opens Bluetooth
     * settings. No swaps in the power-on instructions page. isdialog_showing is set even when
     * nothing was shown, so later calls show nothing until a button clears it.
     */
    public void show_alert() {

        final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("No Speaker Bonded");
        builder1.setMessage("There is no speaker currently bonded. Please go to the Settings View to bond to a speaker.");
        builder1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isdialog_showing = false;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isConnected", false);
                editor.apply();
                gotoSettings();


            }
        });
        builder1.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isdialog_showing = false;
                setContentView(R.layout.power_on);

                TextView power_bottom = (TextView) findViewById(R.id.power_bottom);
                TextView control_bottom = (TextView) findViewById(R.id.control_bottom);
                power_bottom.setTypeface(universe_55);
                power_bottom.setTextSize(12);
                control_bottom.setTypeface(universe_55);
                control_bottom.setTextSize(12);

                TextView tv = (TextView) findViewById(R.id.textonpower);
                tv.setText("Ensure your power cable is connected.\n Short press the power button for one second.\nThe green LED should light up. ");

                final Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                    }
                };

                handler.postDelayed(r, 10000);
            }
        });
        if (!isdialog_showing) {
            try {
                builder1.show();
            } catch (Exception e) {
            }
        }
        isdialog_showing = true;
    }


    /**************************************
     ******* UI ALVINOR DEVICE PAGE ********
     **************************************/
    public void show_alert_connection_failed() {

        // Both buttons forget the saved speaker (saved_device, device_address and device_type), so
        // the next pass offers no reconnect. Retry opens settings with from_settings set; Setup
        // goes to the scan screen. setCancelable(false) means the dialog can only be left through
        // a button.
        final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Connection Failed");
        builder1.setMessage("We are having trouble connecting to your speaker. Please ensure that the speaker is powered on and try again.");
        builder1.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isdialog_showing = false;
                from_settings = true;

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("saved_device", false);
                editor.putString("device_address", "");
                editor.putString("device_type", "");
                editor.commit();
                gotoSettings();

            }
        });
        builder1.setNegativeButton("Setup", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("saved_device", false);
                editor.putString("device_address", "");
                editor.putString("device_type", "");
                editor.commit();

                isdialog_showing = false;
                from_settings = false;
                gotoScanScreen();
            }
        });
        if (!isdialog_showing) {

            try {
                builder1.show().setCancelable(false);

            } catch (Exception e) {
            }

        }
        isdialog_showing = true;

    }

    //Start towards the BLE scanning activity
    private void gotoScanScreen() {
        // Starts the scan activity without finishing this one.
        Intent i = new Intent(ConnectionActivity.this, StartScan.class);
        i.putExtra("reconnect", false);
        startActivity(i);

    }

    /**
     * Shows no dialog: it starts MainActivity flagged as closed and disconnected.
     */
    public void show_alert_dc() {

        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);

        mainIntent.putExtra("Close_clicked", true);

        mainIntent.putExtra("is_disconnected", true);


        startActivity(mainIntent);


    }

    //Method triggered when any speaker is selected
    public void gridSetupClick(int position) {

        TextView tv_label_header = (TextView) findViewById(R.id.label_header);
        TextView tv_label1 = (TextView) findViewById(R.id.tv);
        // Puts the screen into the same confirmation state as the setup button's first tap, with
        // text_label2 at size 14 instead of 12, and records the tapped grid position. The next
        // setup tap then connects.
        setup.setVisibility(View.VISIBLE);
        setupnew.setVisibility(View.GONE);
        otherDevices.setVisibility(View.GONE);
        underline.setVisibility(View.GONE);
        frame_devices.setVisibility(View.GONE);
        img_logo.setBackgroundResource(R.drawable.sound_icon);
        text_label1.setText("Sounds Good");
        text_label2.setText("\nYou're all set!\n\n Let's play some music!\n\nSelect and play music from your favorite music app\n and use the Alvinor Outdoor App to control\n playback.");
        text_label2.setTypeface(universe_55);
        text_label2.setTextSize(14);

        setup.setBackgroundResource(R.drawable.done_btn);
        text_label2.setGravity(Gravity.CENTER);
        otherDevices.setVisibility(View.GONE);
        underline.setVisibility(View.GONE);

        ImageView power = (ImageView) findViewById(R.id.power_iv);
        ImageView control = (ImageView) findViewById(R.id.control_iv);
        ImageView audio = (ImageView) findViewById(R.id.audio_iv);
        ImageView line2_iv = (ImageView) findViewById(R.id.line2_iv);

        power.setBackgroundResource(R.drawable.power_select);
        control.setBackgroundResource(R.drawable.controler_select);
        audio.setBackgroundResource(R.drawable.audio_select);
        line2_iv.setBackgroundResource(R.drawable.line_select);
        setup.setTag("done");
        speakerIndex = position;


    }

    /**
     * deviceType comes from "device_type" (loaded in onCreate, updated in startMainActivity).
     * An empty value falls back to the standard layout.
     */
    private void show_main_layout() {
        if (deviceType.equals("Ready Pro")) {
            setContentView(R.layout.activity_main_readypro);
        } else {
            setContentView(R.layout.activity_main);
        }

    }

    private void show_alert_reconnect() {

        // The main layout is shown behind a dialog that cannot be dismissed without choosing a
        // button.
        show_main_layout();

        final AlertDialog alertBox = new AlertDialog.Builder(this)
                .setTitle("Reconnect to Speaker")
                .setMessage("Would you like to reconnect to your speaker?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK reads the stored address, shows a progress dialog and calls connect
                        // after reconnectDialogTimeout. current_page is not changed here, so the
                        // CONNECTED message goes on to onConnect only while it is still 0.
                        String reconnectAddress = preferences.getString("device_address", "");
                        Log.i(TAG, "Reconnecting to speaker: " + reconnectAddress);
                        if (reconnectAddress != null) {

                            final BluetoothDevice reconnectDevice = mBluetoothAdapter.getRemoteDevice(reconnectAddress);
                            progressDialog = ProgressDialog.show(ConnectionActivity.this, "", "Reconnecting to speaker. Please wait...");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connect(GaiaLink.Transport.BT_SPP, reconnectDevice);
                                    IntroductionActivity.isOnFirstDeviceScreen = true;

                                }
                            }, reconnectDialogTimeout);


                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override

                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the saved-speaker keys and starts the scan activity with
                        // start_scan_process set.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("saved_device", false);
                        editor.putString("saved_address", "");
                        editor.putString("device_address", "");
                        editor.putString("device_type", "");


                        editor.commit();

                        Intent i = new Intent(ConnectionActivity.this, StartScan.class);
                        i.putExtra("start_scan_process", true);
                        startActivity(i);

                    }
                })
                .show();


        alertBox.setCancelable(false);

    }

    /**
     * Static Handler class used to process the messages sent by the GaiaLink
     * instance.
     */
    private static class GaiaHandler extends Handler {

        /**
         * Holds the activity weakly, so that a queued GaiaLink message does not keep a finished
         * activity alive.
         */
        final WeakReference<ConnectionActivity> mActivity;

        public GaiaHandler(ConnectionActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ConnectionActivity parentActivity = mActivity.get();

            switch (GaiaLink.Message.valueOf(msg.what)) {
                case CONNECTED:
                    Log.d(TAG, "Connected");
                    // On page 0 a connection goes on to the A2DP check and MainActivity; on other
                    // pages it only closes the progress dialog.
                    if (parentActivity.current_page == 0) {
                        parentActivity.onConnect();
                    } else if (parentActivity.progressDialog != null && parentActivity.progressDialog.isShowing()) {
                        parentActivity.progressDialog.dismiss();
                    }
                    break;
                case DISCONNECTED:
                    if (parentActivity.progressDialog != null && parentActivity.progressDialog.isShowing()) {
                        parentActivity.progressDialog.dismiss();
                    }
                    Log.d(TAG, "Disconnected");
                    // Finishes the disconnect-then-connect sequence that connect starts when a
                    // link was already up.
                    if (parentActivity.mWaitingForConnection) {
                        parentActivity.connectDevice();
                        parentActivity.mWaitingForConnection = false;
                    }
                    break;
                case ERROR:
                    if (parentActivity.progressDialog != null && parentActivity.progressDialog.isShowing()) {
                        parentActivity.progressDialog.dismiss();
                    }
                    // Errors are counted, passed to handleError and reported with the
                    // connection-failed alert only on page 0; on other pages only the progress
                    // dialog is closed.
                    if (parentActivity.current_page == 0) {
                        errorCount++;
                        displayWaitingProcess(false);
                        GaiaError error = (GaiaError) msg.obj;
                        parentActivity.handleError(error);
                        Log.d(TAG, "Error________________" + error.getType());
                        parentActivity.show_alert_connection_failed();

                    }
                    break;
            }
        }
    }
}
