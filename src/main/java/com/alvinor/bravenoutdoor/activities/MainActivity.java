/*
 * Runs the main control screen for a connected speaker, turning button taps into vendor commands
 * over the static Gaia link and turning the link's replies and notifications back into screen
 * state. Link messages arrive in GaiaHandler, which passes packets to handlePacket; that method
 * handles command replies and PS key reads (a header packet, tracked in lastPSKey, then a value
 * packet) and sends event packets to handleNotification, which updates volume, source, play state,
 * mute, aux and metadata views. onResume queries the speaker through getInformation and starts a
 * battery poll that re-posts itself every minute. onPause stops the poll and unregisters the
 * Bluetooth receiver that onResume registered. Disconnects from the link or from the system
 * broadcast go to handleConnectionStateChange, which waits ten seconds for a reconnect and then
 * offers Setup or Retry; a bottom panel switches between an audio-source list and a speaker list,
 * and a side menu slides the front layout aside.
 */
package com.alvinor.bravenoutdoor.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.activities.sidemenu.AboutUs;
import com.alvinor.bravenoutdoor.activities.sidemenu.SocialActivity;
import com.alvinor.bravenoutdoor.activities.sidemenu.StoreLocatorActivity;
import com.alvinor.bravenoutdoor.adapters.AlarmItem;
import com.alvinor.bravenoutdoor.adapters.AudioSourcesAdapter;
import com.alvinor.bravenoutdoor.adapters.MenuListViewAdapter;
import com.alvinor.bravenoutdoor.adapters.SpeakersListAdapter;
import com.alvinor.bravenoutdoor.classes.AlbumArt;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;
import com.alvinor.bravenoutdoor.classes.Constants;
import com.alvinor.bravenoutdoor.utils.AnimParams;
import com.alvinor.bravenoutdoor.utils.Application_holder;
import com.alvinor.bravenoutdoor.utils.Utils;
import com.alvinor.gaia.library.Gaia;
import com.alvinor.gaia.library.GaiaError;
import com.alvinor.gaia.library.GaiaLink;
import com.alvinor.gaia.library.GaiaPacket;
import com.squareup.picasso.Picasso;
import com.vdurmont.emoji.EmojiParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.commons.codec.binary.Hex;

/**
 * Serves as its own click listener for the views init() wires with setOnClickListener(this), as
 * the AlbumArt callback that fills the cover image and itunes_link, as the Gaia info listener, and
 * as the listener for the side-menu slide that startAnimation runs on frontLayout_operations.
 */
public class MainActivity extends ModelActivity implements View.OnClickListener, GaiaPacket.InfoListener, AlbumArt.IAlbumArtListener, Animation.AnimationListener {

    private static final String TAG = "MainActivity";
    /**
     * Values of the source byte at offset 2 of a sync notification (first payload byte 19);
     * handleNotification compares against them to pick slot 0, slot 1 or no source. The value 0x20
     * at the same offset is handled separately as aux input.
     */
    public static final int NO_SOURCE_DETECTED = 0;
    public static final int PRIMARY_SOURCE_DETECTED = 1;
    public static final int SEC_SOURCE_DETECTED = 2;
    /**
     * Values of the aux-cable byte at offset 5 of a sync notification. INSERTED sets auxConnect to
     * "Inserted", and the aux row in the source list requires that before it switches the speaker
     * to aux.
     */
    public static final int NOT_INSERTED = 0;
    public static final int INSERTED = 1;
    private static final int BATTERY_THRESHOLD_0 = 1020;
    private static final int BATTERY_THRESHOLD_1 = 1100;
    private static final int BATTERY_THRESHOLD_2 = 1160;
    private static final int BATTERY_THRESHOLD_3 = 1200;
    private static final int BATTERY_THRESHOLD_4 = 1290;
    private static final int BATTERY_LEVEL_0 = 0;
    private static final int BATTERY_LEVEL_1 = 20;
    private static final int BATTERY_LEVEL_2 = 40;
    private static final int BATTERY_LEVEL_3 = 70;
    private static final int BATTERY_LEVEL_4 = 100;
    private static final int BATTERY_2300_THRESHOLD = 150;
    /**
     * Battery poll period in milliseconds: 60 * 1000 = 60 000, so batteryCheck sends one 0x0302
     * request a minute while it stays posted.
     */
    private static int batteryRequestDelay = 60 * 1000;
    /**
     * Static flags shared with other screens. speaker_rename makes onResume show the
     * power-on-rename dialog and stops the 0x80 notification from showing the no-sources alert.
     */
    public static boolean speaker_rename = false;
    /**
     * When true, onResume clears it and runs the guarded reconnect check. onPause also clears it,
     * so it lasts only until this screen next leaves the foreground.
     */
    public static boolean disconnect = false;
    /**
     * Set to true, along with moving the task to the back, when the user declines the request to
     * turn Bluetooth on (request code 10 in onActivityResult).
     */
    public static boolean close_app = false;
    /**
     * Payload values for command 0x021F. Each transport button and onActivityResult sends one of
     * them as the single payload int.
     */
    private static final int AV_VOLUME_UP = 65;
    private static final int AV_VOLUME_DOWN = 66;
    private static final int AV_MUTE = 67;
    private static final int AV_PLAY = 68;
    private static final int AV_STOP = 69;
    private static final int AV_PAUSE = 70;
    private static final int AV_FORWARD = 75;
    private static final int AV_REWIND = 76;

    /**
     * Name of the SharedPreferences file that getInformation reads the saved alarm time ("Alarm")
     * and its checked state ("AlarmChecked") from.
     */
    public static String alarmPreference = "Alarms";
    /**
     * Static counter that getInformation increments on every call. The saved alarm is added to
     * AlarmActivity.AlarmHolder.alarms only while it is 0, so that happens at most once per
     * process.
     */
    public static int numAlarms = 0;
    public static int from_Main = 0;
    /**
     * Set true by the link's DISCONNECTED message and by the Bluetooth disconnect broadcast, and
     * set false by the connect broadcast. handleConnectionStateChange starts a reconnect attempt
     * only while it is true.
     */
    public static Boolean isdisConnected = false;
    /**
     * Two shared slots backing the audio-source list. Index 0 holds the primary source name (this
     * phone's adapter name after getInformation). Index 1 holds the secondary source, or the
     * placeholder "+ Add Audio Source" or "+ Change Audio Source" chosen from the 0x02A7
     * dual-source reply. setAudioSource writes both slots and ignores empty names.
     */
    public static String[] audiosourceslist = {"No Audio Source", "No Audio Source"};
    /**
     * Set when the user taps "+ Add New Source" in the speaker list, just before StartScan is
     * opened, for other screens to read.
     */
    public static boolean setup_new_speaker = false;
    /**
     * Keeps the disconnect broadcast from sending more than one request to turn Bluetooth on.
     * While it is true, that broadcast also does not call handleConnectionStateChange.
     */
    public static boolean requestedEnable = false;
    private TextView auxConnected;
    ProgressDialog progress;
    ProgressDialog progressDialog;
    ProgressDialog progressDialog1;
    ProgressDialog progressDialog2;
    private ImageView soundBarView;
    private TextView batteryLevelView;
    private ImageView batteryLevelIcon;
    private ImageView albumart;
    private ImageView playButton;
    private ImageView bt_forward, bt_rewind;
    private ImageView muteButton;
    /**
     * The screen's own view of playback. The play button and onActivityResult flip it, and offset
     * 3 of each sync notification overwrites it, so it follows the speaker once a notification
     * arrives.
     */
    private boolean isPaused = true;
    /**
     * Changed only from offset 4 of a sync notification (0 unmuted, 1 muted). The volume buttons
     * read it to decide whether to send AV_MUTE before the volume step.
     */
    private boolean isMuted = false;
    private boolean isCharging = false;
    /**
     * Delay in milliseconds between the steps of bluetooth_swap: 500, so its three commands go out
     * at 0, 500 and 1000 ms.
     */
    private long btSwapDelay = 500;
    /**
     * Step marker for bluetooth_swap's delayed runnable: false means the 86 command is still to be
     * sent, and true means 84 is next. It keeps its value between swaps, so a swap started while
     * it is true sends 84 at its first step.
     */
    private boolean bt_toggle_sent = false;
    private Switch button_lock_switch;
    private ImageView pointer_img, pointer1_img, iv_arrow;
    private TextView privacy;
    private TextView led_txt;
    private TextView keylock_txt;
    public String sourceName = "";
    public String auxSource = "ANALOG";
    /**
     * Either "Inserted" or "Not Inserted", taken from offset 5 of each sync notification. The aux
     * row switches source only when it reads "Inserted".
     */
    public String auxConnect = "Not Inserted";
    /**
     * Last raw value from a 0x0302 reply, or -1 until the first reply arrives. setBatteryLevel
     * derives the shown percentage from it.
     */
    public int batteryLevel = -1;
    /**
     * Incremented by handlePacket for every packet. onResume only logs when it is still 0.
     */
    public int commandsReceived = 0;
    public int commandsSent = 0;
    private TextView version;
    /**
     * Created in onCreate with a handler that only logs. It is bound in onResume, unbound in
     * onPause, and used by the speaker switch to start a connection and to check A2DP.
     */
    private AutoConnect autoConnect;
    private Handler autoConnectHandler;
    Typeface berthold_akzidenz_grotesk_be_bold_condensed_tf, sfui_text_reg;
    Typeface universe_67_cond_bold, universe_55;
    Typeface sf_ui_text_regular_tf, berthold_akzidenz_grotesk_be_medium_tf, berthold_akzidenz_grotesk_be_bold_tf;
    Typeface universe_65_bold;
    private TextView speaker, sourcelabel, audio_source, battery;
    String audio_source1 = "", audio_source2 = "";
    String artist_name = "", song_name = "";
    private TextView audioSourceTextView;
    private TextView artist, song;

    ImageView help, audiosource_icon, itunesicon;
    View dismissaux, dismissplaybar, playbackbar;
    ListView list;
    LinearLayout lay_auxilary, lay_ble;
    Button control, audio;
    private Button powerButton;
    int counter = 0, command = 0;
    Boolean isFirst = false;
    View arrow_img;
    TextView auxlabel, bluetooth_label, text_speaker, strip_header;
    View cross_ok;
    private Handler batteryHandler;
    int nameclick = 0;
    int btclick = 0;
    private View view11, view12, view13;
    private Switch bt_swap;
    private ArrayList<AlvinorDevice> speakersList;
    private SharedPreferences preferences;
    Boolean power_status = true;
    private TextView add_new_tv;
    LinearLayout find_ll, lay_add_new_tv;
    private LinearLayout mask_ll;
    private RelativeLayout bottom_ll;
    private String deviceType;
    /**
     * Requests the battery level and re-posts itself after batteryRequestDelay, so the poll runs
     * until removeCallbacks stops it. onPause, onDestroy and opening the side menu remove it;
     * onResume (when connected) and closing the menu post it again. Posting it while a chain is
     * already queued starts a second chain.
     */
    final Runnable batteryCheck = new Runnable() {
        @Override
        public void run() {
            requestBatteryStatus();
            batteryHandler.postDelayed(this, batteryRequestDelay);
        }
    };

    //flashlight
    private boolean flashlight_state;

    //google now
    private boolean proximity;
    private boolean google_now;

    //ble
    private boolean ble;

    //voice prompt
    private int voice_prompt;

    private boolean appUpdatePresented;

    /**
     * PS key id from the last 0x0313 header packet (payload offset 1 is 0xAA and offset 4 is
     * 0xEE). The next 0x0313 value packet is decoded by this id. It holds a signed byte, which is
     * why most switch cases cast the key constants to byte.
     */
    int lastPSKey = -1;

    String currentArtist = "";
    String currentTitle = "";
    private AlbumArt album;

    /**
     * True while the bottom panel is slid up. slideUpDown flips it, and each panel click handler
     * reads it to choose between opening, closing or just switching lists.
     */
    boolean isOpen = false;

    /**
     * Height of bottom_ll, captured once after the first layout pass. slideUpDown moves the panel
     * up by a quarter of it, so if slideUpDown runs before that pass the height is 0 and the panel
     * does not move.
     */
    private int screenHeight = 0;

    /**
     * Name of the source currently playing, shown in the header in audio mode. It is set from sync
     * notifications, the 0x77 name notification, the source-row clicks and onActivityResult 100,
     * and is shared with other screens.
     */
    public static String current_audio_source = "No Audio Source";
    /**
     * Holds "primary", "secondary" or "no source" from the last sync notification. The 0x77 name
     * notification uses it to pick which slot of audiosourceslist gets the new name.
     */
    public static String playing_source = "No Audio Source";
    /**
     * Which list the bottom panel shows: 2 for audio sources (the value after onCreate), 1 for
     * paired speakers.
     */
    int list_type = 0;
    /**
     * Guards show_alert_dc so that only one disconnected dialog is shown. Only that dialog's
     * Settings button clears it.
     */
    Boolean isdialog_showing = false;
    int bonded_items_size = 0;
    /**
     * Which input the screen treats as active. Every branch that sets one of these to true sets
     * the other to false. setSourceHeaderText and the source-icon choice read them.
     */
    Boolean isBluetoothConnected = true;
    Boolean isAuxConnected = false;

    /**
     * Set by the link's CONNECTED message and by the connect broadcast, and cleared on
     * DISCONNECTED. The reconnect thread in handleConnectionStateChange checks it after its
     * ten-second wait.
     */
    private boolean is_connected = false;
    /**
     * Set by a side-menu item tap, or by the Tutorial link, together with the tapped position.
     * onAnimationEnd acts on the position once the menu has slid closed, then clears the flag.
     */
    private boolean isMenuSelected = false;
    private int selectedPositionFromMenu;

    /**
     * menuOut is true while the side menu is open. onAnimationEnd flips it after each slide, and
     * GaiaHandler drops every link message while it is true.
     */
    private boolean menuOut = false, isInbackground = false;
    public static boolean isTutorialClicked = false;
    /**
     * Final bounds of frontLayout_operations. startAnimation sets them and layoutApp applies them
     * when the slide ends.
     */
    private AnimParams animParams = new AnimParams();
    private ListView menuListView;
    private LinearLayout backLayout_operations;
    private FrameLayout frontLayout_operations;

    private int eq_level;
    /**
     * True when the second byte of the 0x02A7 reply is 0. It is passed to SettingsActivity and
     * decides the placeholder text in slot 1 of audiosourceslist.
     */
    private boolean multiple_sources = false;
    private int num_sources = 0;
    private boolean updateDisabled = true;

    /**
     * Index in speakersList of the speaker the link is connected to, or -1 when none matched. It
     * is set in init and on CONNECTED, and read by displayConnectionFailed.
     */
    private int currentConnectedDevicePosition = -1;

    /**
     * Set to 1 when the user picks a source in the panel. The next sync notification that reports
     * aux (0x20 at offset 2) then skips its own switch to aux. The flag returns to 0 there and in
     * setPlayPause's UI runnable.
     */
    int on_aux_change = 0;
    int first_start_of_activity = 0;
    /**
     * Firmware version parts come from two different 0x0313 replies: major and minor from the long
     * one (offsets 11 and 12), internal from the 3-byte one. checkFirmwareVersion runs when the
     * internal part arrives and reads whatever major and minor are stored at that moment, which is
     * 0 if the long reply has not been handled yet.
     */
    int fw_major = 0;
    int fw_minor = 0;
    int fw_internal = 0;
    private boolean fw_update_bypass = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // device_type, saved by updateSavedSpeaker, picks the layout. "Ready Pro" gets the layout
        // with the flashlight button; any other value, including the empty default, gets the
        // standard one.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        deviceType = preferences.getString("device_type", "");
        flashlight_state = false;
        appUpdatePresented = false;

        if (deviceType.equals("Ready Pro")) {
            setContentView(R.layout.activity_main_readypro);
        } else {
            setContentView(R.layout.activity_main);
        }

        // Hiding the action bar is best effort. If there is none, the exception is swallowed and
        // setup continues.
        try {
            ActionBar actionbar = getSupportActionBar();
            actionbar.hide();
        } catch (Exception e) {

        }
        // The handler passed to AutoConnect only logs the message codes it receives; nothing on
        // this screen reacts to them.
        autoConnectHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i("MainActivity", "AutoConnectHandler messaage received: " + msg.what);
            }
        };
        autoConnect = new AutoConnect(this, autoConnectHandler);
        // The launching intent must carry extras, because getExtras() is used here, in onResume
        // and in onBackPressed without a null check. Close_clicked false gives the full control
        // screen, and true together with is_disconnected gives a reduced header-only screen.
        // Close_clicked true without is_disconnected runs neither branch.
        boolean closeClicked = this.getIntent().getExtras().getBoolean("Close_clicked");
        if (!closeClicked) {
            list_type = 2;
            SettingsActivity.song_changed_from_settings = false;
            String fontPath = "fonts/univers_55.otf";
            // The three Univers faces must be loaded before init(), which applies them to the
            // labels it looks up.
            universe_55 = Typeface.createFromAsset(getAssets(), fontPath);

            String fontPath1 = "fonts/univers_65_bold.otf";
            universe_65_bold = Typeface.createFromAsset(getAssets(), fontPath1);

            String fontPath_reg = "fonts/univers_67_cond_bold.otf";
            universe_67_cond_bold = Typeface.createFromAsset(getAssets(), fontPath_reg);
            final RelativeLayout dummy_header = (RelativeLayout) findViewById(R.id.dummylayout);
            dummy_header.setVisibility(View.GONE);
            soundBarView = (ImageView) findViewById(R.id.sound_bar);
            soundBarView.setVisibility(View.VISIBLE);
            muteButton = (ImageView) findViewById(R.id.bt_mute);
            muteButton.setImageResource(R.drawable.ic_volume_mute_black_36dp);

            text_speaker = (TextView) findViewById(R.id.text_speaker);
            text_speaker.setText("Audio Source:");
            final FrameLayout toolbar_main = (FrameLayout) findViewById(R.id.frameheader);
            toolbar_main.setVisibility(View.VISIBLE);


            //open and close menu
            LinearLayout buttonlayout = (LinearLayout) findViewById(R.id.buttonlayout);

            // The menu button and the whole button area both toggle the side menu. startAnimation
            // slides it out or back depending on menuOut.
            ImageButton menu = (ImageButton) findViewById(R.id.menu);
            menu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startAnimation();
                }
            });

            buttonlayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startAnimation();
                }
            });

            backLayout_operations = (LinearLayout) findViewById(R.id.backLayout_operations);
            frontLayout_operations = (FrameLayout) findViewById(R.id.frontLayout_operations);

            menuListView = (ListView) findViewById(R.id.menuListView);
            MenuListViewAdapter adapter = new MenuListViewAdapter(MainActivity.this, 0);
            menuListView.setAdapter(adapter);
            // Tapping a menu item only records the position and slides the menu closed. The item's
            // action runs later in onAnimationEnd, once the slide has finished.
            menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                    isMenuSelected = true;
                    selectedPositionFromMenu = position;
                    startAnimation();
                }
            });
            mask_ll = (LinearLayout) findViewById(R.id.mask_ll);
            // The mask covers the front screen while the menu is out, so a tap anywhere outside
            // the menu closes it.
            mask_ll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startAnimation();
                }
            });
            isTutorialClicked = false;
            privacy = (TextView) findViewById(R.id.privacypolicy);
            String htmlString = "<u>Tutorial</u>";
            privacy.setText(Html.fromHtml(htmlString));
            // The Tutorial link turns tips on in preferences and then acts like tapping menu item
            // 0. onAnimationEnd then resets the menu list and, because isTutorialClicked is set,
            // starts the arrow animation.
            privacy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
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
                // If the package lookup fails, versionName stays null and the label shows "v
                // null".
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            version = (TextView) findViewById(R.id.versionnumber);
            version.setText("v " + versionName);

            // init() looks up the remaining views, builds the speaker list and wires the click
            // handlers. It runs only in this full-screen branch, so in the Close_clicked modes
            // those fields stay null.
            init();
            Log.i("MainActivity", "onCreate");
        } else if (this.getIntent().getExtras().getBoolean("is_disconnected") && this.getIntent().getExtras().getBoolean("Close_clicked")) {
            final RelativeLayout dummy_header = (RelativeLayout) findViewById(R.id.dummylayout);
            dummy_header.setVisibility(View.VISIBLE);
            try {
                findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } catch (Exception e) {

            }
            soundBarView = (ImageView) findViewById(R.id.sound_bar);
            soundBarView.setVisibility(View.VISIBLE);
            muteButton = (ImageView) findViewById(R.id.bt_mute);
            muteButton.setImageResource(R.drawable.ic_volume_off_black_36dp);

            text_speaker = (TextView) findViewById(R.id.text_speaker);
            strip_header = (TextView) findViewById(R.id.strip_header);
            audiosource_icon = (ImageView) findViewById(R.id.audiosource_icon);
            text_speaker.setText("Audio Source:");
            // The header text here is whatever the layout holds. Only the exact text ANALOG (in
            // any case) gets the aux icon; anything else gets the Bluetooth icon.
            if (!strip_header.getText().toString().equalsIgnoreCase("ANALOG"))
                audiosource_icon.setImageResource(R.drawable.bluetooth_small);
            else
                audiosource_icon.setImageResource(R.drawable.aux_input_icon);
            final FrameLayout toolbar_main = (FrameLayout) findViewById(R.id.frameheader);

            toolbar_main.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Handles click events on views in this screen.
     */
    @Override
    public void onClick(View v) {
        Log.i("MainActivity", "ONCLICKED!!!");
        // Dispatches on the view id. Views reach this method because init() registered this
        // activity as their click listener.
        switch (v.getId()) {
            case R.id.go_device_list: {
                Log.i("MainActivity", "Device list");
                Log.v("click", "back");
                findViewById(R.id.go_device_list).setOnClickListener(this);

                // Go back to the device connection screen
                Intent intentDevice = new Intent(this, ConnectionActivity.class);
                startActivity(intentDevice);
                mGaiaLink.disconnect();
                IntroductionActivity.isOnFirstDeviceScreen = false;
                finish();

                break;
            }
            case R.id.batteryIcon: {
                Log.i("MainActivity", "batteryIcon");
                // A tap on the battery icon asks for a reading at once. The reply is shown when
                // the 0x0302 packet reaches handlePacket, independently of the minute poll.
                requestBatteryStatus();
                Log.i("MainActivity", "battery status requested!");
                break;
            }
            case R.id.settings_btn: {
                Log.i("MainActivity", "Settings");
                Intent intentSettings = new Intent(this, SettingsActivity.class);
                intentSettings.putExtra("has_information", true);
                intentSettings.putExtra("ble", this.ble);
                intentSettings.putExtra("proximity", this.proximity);
                intentSettings.putExtra("google_now", this.google_now);
                intentSettings.putExtra("eq_level", this.eq_level);
                intentSettings.putExtra("voice_prompt", this.voice_prompt);
                intentSettings.putExtra("multiple_sources", multiple_sources);
                startActivity(intentSettings);
                break;
            }
            case R.id.playbackbar: {
                Log.i("MainActivity", "playbackBar");
                break;
            }
            case R.id.bt_rewind: {
                Log.i("MainActivity", "rewind");
                sendGaiaPacket(0x021F, AV_REWIND);
                isPaused = false;
                Log.v("TAG", "menuOut 222222222222" + menuOut);
                break;
            }
            case R.id.bt_play: {
                Log.i("MainActivity", "Play");
                // Toggles on the local isPaused: true sends AV_PLAY and false sends AV_PAUSE. The
                // USER_ACTION notification request that follows is wrapped in a try, and any
                // failure is only logged.
                if (isPaused) {
                    Log.i("MainActivity", "Now Playing...");
                    isPaused = false;
                    sendGaiaPacket(0x021F, AV_PLAY);
                } else {
                    isPaused = true;
                    sendGaiaPacket(0x021F, AV_PAUSE);
                }
                try {
                    mGaiaLink.getNotification(Gaia.EventId.USER_ACTION);
                } catch (Exception e) {
                    Log.v("Mainactivity Exc", "" + e);

                }
                break;
            }
            case R.id.bt_forward: {
                Log.i("MainActivity", "Forward");
                sendGaiaPacket(0x021F, AV_FORWARD);
                isPaused = false;
                Log.v("TAG", "menuOut 11111111111" + menuOut);
                break;
            }
            case R.id.bt_volume_down: {
                Log.i("MainActivity", "Volume down");
                // Volume steps use command 513, with 0x01 for down and 0x00 for up. While muted,
                // AV_MUTE is sent first and an AV_COMMAND notification requested, so the step also
                // ends the mute. isMuted itself changes only when the next sync notification
                // arrives.
                if (!isMuted) {
                    sendGaiaPacket(513, 0x01);
                } else {
                    sendGaiaPacket(0x021F, AV_MUTE);
                    mGaiaLink.getNotification(Gaia.EventId.AV_COMMAND);
                    sendGaiaPacket(513, 0x01);
                }
                break;
            }
            case R.id.bt_mute: {
                Log.i("MainActivity", "mute");
                // Sends the same AV_MUTE payload whatever the current state, so each tap toggles
                // mute on the speaker. The icon changes only when a sync notification reports
                // offset 4.
                sendGaiaPacket(0x021F, AV_MUTE);
                mGaiaLink.getNotification(Gaia.EventId.AV_COMMAND);
                break;

            }
            case R.id.bt_volume_up: {
                Log.i("MainActivity", "Volume up");
                Log.v("TAG", "mGaiaLink.isConnected " + mGaiaLink.isConnected());
                if (!isMuted) {
                    sendGaiaPacket(513, 0x00);
                } else {
                    sendGaiaPacket(0x021F, AV_MUTE);
                    mGaiaLink.getNotification(Gaia.EventId.AV_COMMAND);
                    sendGaiaPacket(513, 0x00);
                }
                break;
            }
            case R.id.dismiss_aux: {
                Log.i("MainActivity", "dismissAux");
                help.setVisibility(View.GONE);
                dismissaux.setVisibility(View.GONE);
                break;
            }
            case R.id.dismiss_playbar: {
                Log.i("MainActivity", "dismiss playbackBar");
                help.setVisibility(View.GONE);
                dismissplaybar.setVisibility(View.GONE);
                break;
            }
            case R.id.bluetoothLayout: {
                Log.i("MainActivity", "bluetoothLayout");
                // Acts only when the screen does not already treat Bluetooth as active. Setting
                // on_aux_change to 1 keeps the next aux-detected notification from switching the
                // screen back to aux.
                if (!isBluetoothConnected) {

                    on_aux_change = 1;
                    sendGaiaPacket(0x0314, 60, 0x40);

                    // The screen switches to Bluetooth at once, without waiting for a reply:
                    // controls are re-enabled, the header is set to this phone's adapter name, and
                    // the source list is rebuilt.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            playButton.setEnabled(true);
                            bt_rewind.setEnabled(true);
                            bt_forward.setEnabled(true);
                            playButton.setImageResource(R.drawable.ic_av_pause_circle_fill);
                            bt_rewind.setImageResource(R.drawable.ic_av_previous);
                            bt_forward.setImageResource(R.drawable.ic_av_next);
                            isBluetoothConnected = true;
                            isAuxConnected = false;
                            findViewById(R.id.bluetoothactive_tv).setVisibility(View.VISIBLE);
                            findViewById(R.id.auxilary).setVisibility(View.GONE);
                            current_audio_source = mBtAdapter.getName();
                            setSourceHeaderText(current_audio_source);
                            audiosource_icon.setImageResource(R.drawable.bluetooth_small);
                            setPlayPause(true);
                            list.setDivider(null);
                            list_type = 2;

                            list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
                        }
                    });

                }
                break;
            }
            case R.id.auxLayout: {
                Log.i("MainActivity", "auxLayout");
                Log.i("MainActivity", "AuxLayout selected");


                // Aux can be chosen only when the last sync notification said the cable is
                // inserted. Otherwise a dialog asks for the cable and the source does not change.
                if (!isAuxConnected) {
                    if (auxConnect.equalsIgnoreCase("Inserted")) {
                        String valuetips = preferences.getString("tips", "off");
                        Log.v("tips", valuetips);
                        on_aux_change = 1;
                        // Sets on_aux_change as the Bluetooth row does, then switches the screen
                        // to aux. It clears the title and artist and calls setMetadata, which also
                        // stores the empty values and requests album art for them.
                        sendGaiaPacket(0x0314, 58, 0x40);

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                audioSourceTextView.setText("Playing From " + auxSource);
                                current_audio_source = auxSource;
                                setSourceHeaderText(current_audio_source);
                                isBluetoothConnected = false;
                                isAuxConnected = true;
                                itunesicon.setVisibility(View.VISIBLE);
                                audiosource_icon.setImageResource(R.drawable.aux_input_icon);
                                currentArtist = "";
                                currentTitle = "";
                                setMetadata();
                                findViewById(R.id.auxilary).setVisibility(View.VISIBLE);
                                findViewById(R.id.bluetoothactive_tv).setVisibility(View.GONE);
                                list.setDivider(null);
                                list_type = 2;

                                list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
                            }
                        });
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        itunesicon.setVisibility(View.GONE);
                        builder.setTitle("Notification");
                        builder.setMessage("Please insert the Aux Cable.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                }
                break;
            }
            case R.id.btn_pwr: {
                Log.i("MainActivity", "Power");
                // Sends 0x0204 and marks the button OFF at once. The button shows ON again only
                // when the system reports a Bluetooth connection in connectionReceiver.
                sendGaiaPacket(0x0204);
                android.widget.Button b = (android.widget.Button) findViewById(R.id.btn_pwr);
                b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.power_off, 0, 0);
                b.setText("OFF");
                power_status = false;
                powerButton.setTypeface(universe_65_bold);
                powerButton.setTextSize(12);
                break;
            }
            case R.id.back: {
                Log.i("MainActivity", "Back");
                Log.v("click", "back");
                findViewById(R.id.go_device_list).setOnClickListener(this);

                // Go back to the device scanning screen
                mGaiaLink.disconnect();
                Intent intentStart = new Intent(this, StartScan.class);
                intentStart.putExtra("start_scan_process", true);
                startActivity(intentStart);
                finish();
                break;
            }

            default: {
                break;
            }
        }
    }

    int on_resume = 0;

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("MainActivity", "onResume");
        on_resume = 1;
        // Full mode: choose between a reconnect check and a normal refresh. The bonded-device
        // count comes from this method's own adapter.
        if (!this.getIntent().getExtras().getBoolean("Close_clicked")) {
            final BluetoothManager manager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter mBtAdapter = manager.getAdapter();
            bonded_items_size = mBtAdapter.getBondedDevices().size();
            // Link down and no pending disconnect request: the reconnect check runs only when no
            // device is bonded and progressDialog exists but is not showing. Only reconnect_dialog
            // assigns progressDialog, so before that method has run this branch does nothing.
            if (!mGaiaLink.isConnected() && !disconnect) {
                Log.v("on_resume", "change");
                if (bonded_items_size == 0) {
                    if (progressDialog != null) {
                        if (!progressDialog.isShowing())
                            handleConnectionStateChange();

                    }
                }
            } else if (disconnect) {
                disconnect = false;
                if (progressDialog != null) {
                    if (!progressDialog.isShowing())
                        handleConnectionStateChange();
                }
            } else {
                Log.i("MainActivity", "Sending start event");

                // Link up: sends 0x0314 with 51 and 0x40, refreshes the speaker name, then sends
                // the queries in getInformation. Their replies arrive later in handlePacket.
                sendGaiaPacket(0x0314, 51, 0x40);
                commandsSent++;

                updateSpeaker();

                getInformation();
                // Returning to this screen always shows the panel closed. The list and every row
                // are hidden and isOpen is reset, so the next arrow tap opens the panel.
                list.setVisibility(View.GONE);
                view11.setVisibility(View.GONE);
                view12.setVisibility(View.GONE);
                view13.setVisibility(View.GONE);
                lay_add_new_tv.setVisibility(View.GONE);
                add_new_tv.setVisibility(View.GONE);
                lay_ble.setVisibility(View.GONE);
                lay_auxilary.setVisibility(View.GONE);
                isOpen = false;

                // Restores the header for the last list_type. Audio mode shows the source name and
                // icon; speakers mode shows the link's device name with no icon.
                if (list_type == 2) {
                    text_speaker.setText("Audio Source:");
                    setSourceHeaderText(current_audio_source);
                    iv_arrow.setVisibility(View.VISIBLE);
                    iv_arrow.setClickable(true);
                    find_ll.setClickable(true);
                    if (isBluetoothConnected)
                        audiosource_icon.setImageResource(R.drawable.bluetooth_small);
                    else if (isAuxConnected)
                        audiosource_icon.setImageResource(R.drawable.aux_input_icon);
                    Drawable top_speaker = getResources().getDrawable(R.drawable.control);
                    control.setCompoundDrawablesWithIntrinsicBounds(null, top_speaker, null, null);

                    Drawable top_audio = getResources().getDrawable(R.drawable.audio_source_selected);
                    audio.setCompoundDrawablesWithIntrinsicBounds(null, top_audio, null, null);
                } else {
                    text_speaker.setText("Speakers:");
                    audiosource_icon.setImageResource(0);
                    iv_arrow.setVisibility(View.GONE);
                    iv_arrow.setClickable(false);
                    find_ll.setClickable(false);
                    try {
                        String speaker_name = mGaiaLink.getName();
                        setSourceHeaderText(speaker_name.trim());
                    } catch (Exception e) {

                    }
                }
                Log.i("MainActivity", "Posting batteryHandler check");
                // Starts the minute battery poll. onPause removes it, so each resume starts one
                // new chain.
                batteryHandler.post(batteryCheck);
            }
            if (commandsReceived == 0) {
                Log.i("MainActivity", "No commands received yet!");
            }
            // If the song was changed from the settings screen, the stored artist and song names
            // are cleared.
            if (SettingsActivity.song_changed_from_settings) {
                command = 0;
                artist_name = "";
                song_name = "";
            }
        } else {
            // Close_clicked mode: init() did not run, so the battery views and handler are looked
            // up here before the charger notification is registered. Any failure, such as the link
            // having no device, is swallowed.
            batteryLevelView = (TextView) findViewById(R.id.batteryPercentage);
            batteryLevelView.setTextSize(10);
            batteryLevelView.setTypeface(sfui_text_reg);
            batteryLevelIcon = (ImageView) findViewById(R.id.batteryIcon);
            batteryHandler = new Handler();

            AlvinorDevice.speakerType type;
            String speaker_type_string;
            try {
                type = AlvinorDevice.getTypeFromDevice(ConnectionActivity.alvinorDevices, mGaiaLink.getBluetoothDevice());
                speaker_type_string = AlvinorDevice.getSpeakerTypeString(type);
                Log.i("MainActivity", "Getting speaker type:::::::::::::::" + speaker_type_string);
                batteryLevelView.setVisibility(View.VISIBLE);
                batteryLevelIcon.setVisibility(View.VISIBLE);


                mGaiaLink.registerNotification(Gaia.EventId.CHARGER_CONNECTION);
            } catch (Exception e) {

            }
        }
        // The rename dialog is checked on every resume while speaker_rename is set.
        if (speaker_rename) {
            show_alert_power_on_rename();
        }

        // Listen for Bluetooth connection state changes
        registerReceiver(connectionReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        // The receiver registered here is unregistered in onPause. The two calls must stay paired,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        autoConnect.bindToA2dpService();
    }


    /**
     * Requests the speaker-name PS key with get-PS-key command 0x0313. The reply comes back as a
     * 0x0313 packet through handlePacket.
     */
    private void getSpeakerName() {
        int COMMAND_GET_PSKEY = 0x0313;
        sendGaiaPacket(COMMAND_GET_PSKEY, Constants.PSKEY_SPEAKER_NAME, 0, 1);
    }

    /**
     * Shows the link's device name in the toolbar. All-uppercase names longer than 10 characters
     * are cut to 10 plus "..", and other names longer than 13 are cut to 13 plus "..". For
     * example, "ABCDEFGHIJKL" becomes "ABCDEFGHIJ.." and "My Speaker Box" becomes "My Speaker
     * Bo..". It then saves the speaker as the remembered device.
     */
    private void updateSpeaker() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TextView textView = (TextView) findViewById(R.id.toolbar_title);
                String speakertext = mGaiaLink.getName().trim();
                if (speakertext.length() > 10 && isUpperCase(speakertext))
                    textView.setText(speakertext.substring(0, 10) + "..");
                else if (speakertext.length() > 13 && !isUpperCase(speakertext))
                    textView.setText(speakertext.substring(0, 13) + "..");
                else
                    textView.setText(speakertext);
                textView.setTypeface(universe_65_bold);
                textView.setTextSize(16);
                updateSavedSpeaker();
            }
        });

    }

    /**
     * True only when every character is an upper-case letter, so a space or a digit makes it false
     * ("MY SPEAKER" is false). An empty string returns true.
     */
    public static boolean isUpperCase(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isUpperCase(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Undoes what onResume set up: the menu is marked closed, the battery poll is stopped, the
     * receiver is unregistered and A2DP is unbound.
     */
    @Override
    public void onPause() {
        super.onPause();

        // menuOut is reset without sliding the layout back, so the next startAnimation takes its
        // opening branch.
        if (menuOut) {
            menuOut = false;
        }

        try {
            disconnect = false;
            batteryHandler.removeCallbacks(batteryCheck);
        } catch (Exception e) {

        }
        // Sets a fade for the transition away from this screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        unregisterReceiver(connectionReceiver);
        autoConnect.unBindToA2dpService();
    }


    /**
     * Stops the poll again and dismisses the reconnect progress dialog, ignoring the exception if
     * that dialog was never created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (batteryHandler != null) {
            batteryHandler.removeCallbacks(batteryCheck);
        }
        Log.i("MainActivity", "onDestroy");
        try {
            progressDialog1.dismiss();

        } catch (Exception e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("TAG", "MainActivity onresult------------" + requestCode);
        // Request 200: toggles play or pause as the play button does, then reopens the connection
        // screen for result 100 and drops the link.
        if (requestCode == 200) {
            from_Main = 1;
            if (isPaused) {
                Log.i("MainActivity", "Now Playing...");
                isPaused = false;
                sendGaiaPacket(0x021F, AV_PLAY);
            } else {
                isPaused = true;
                sendGaiaPacket(0x021F, AV_PAUSE);

            }
            try {
                mGaiaLink.getNotification(Gaia.EventId.USER_ACTION);
            } catch (Exception e) {
                Log.v("Mainactivity Exc", "" + e);

            }
            Intent intentDevice = new Intent(this, ConnectionActivity.class);
            startActivityForResult(intentDevice, 100);
            mGaiaLink.disconnect();
            IntroductionActivity.isOnFirstDeviceScreen = false;
        } else if (requestCode == 100) {
            current_audio_source = mBtAdapter.getName();
            if (!(mGaiaLink.isConnected())) {
                // Go back to the device connection screen
                Intent intentDevice = new Intent(this, ConnectionActivity.class);
                startActivityForResult(intentDevice, 100);
                mGaiaLink.disconnect();
                IntroductionActivity.isOnFirstDeviceScreen = false;
            }
        } else if (requestCode == 10) {
            Log.i("MainActivity", "Result code: " + resultCode);
            // Declining to turn Bluetooth on sends the app to the background and finishes this
            // screen, with close_app set for other screens to read.
            if (resultCode == RESULT_CANCELED) {
                moveTaskToBack(true);
                close_app = true;

                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Back does nothing on this screen: super is never called and the branch is empty.
     */
    @Override
    public void onBackPressed() {
        boolean closeClicked = this.getIntent().getExtras().getBoolean("Close_clicked");
        if (!closeClicked) {
        }
    }

    private void init() {
        // AlbumArt gets this activity as its listener. Its results come back in the
        // OnAlbumArtReceived and OnAlbumArtFailure callbacks.
        album = new AlbumArt(this);
        albumart = (ImageView) this.findViewById(R.id.albumart);
        itunesicon = (ImageView) this.findViewById(R.id.itunesimg);
        help = (ImageView) this.findViewById(R.id.ivInstruction);
        muteButton = (ImageView) this.findViewById(R.id.bt_mute);
        muteButton.setOnClickListener(this);
        audiosource_icon = (ImageView) this.findViewById(R.id.audiosource_icon);
        auxConnected = (TextView) findViewById(R.id.aux_not_connected);
        soundBarView = (ImageView) this.findViewById(R.id.sound_bar);

        playButton = (ImageView) this.findViewById(R.id.bt_play);
        playButton.setOnClickListener(this);
        bt_rewind = (ImageView) this.findViewById(R.id.bt_rewind);
        bt_rewind.setOnClickListener(this);
        bt_forward = (ImageView) this.findViewById(R.id.bt_forward);
        bt_forward.setOnClickListener(this);
        powerButton = (Button) this.findViewById(R.id.btn_pwr);
        powerButton.setTag("power off");
        powerButton.setOnClickListener(this);
        this.findViewById(R.id.settings_btn).setOnClickListener(this);
        // bt_swap is the switch with id led_switch. Any change of its checked state, on or off,
        // runs bluetooth_swap.
        bt_swap = (Switch) findViewById(R.id.led_switch);
        this.findViewById(R.id.go_device_list).setOnClickListener(this);
        this.findViewById(R.id.bt_volume_down).setOnClickListener(this);
        this.findViewById(R.id.bt_volume_up).setOnClickListener(this);
        this.audioSourceTextView = (TextView) this.findViewById(R.id.source_name);
        this.batteryLevelView = (TextView) this.findViewById(R.id.batteryPercentage);
        this.batteryLevelView.setTextSize(10);
        this.batteryLevelView.setTypeface(sfui_text_reg);
        this.batteryLevelIcon = (ImageView) this.findViewById(R.id.batteryIcon);
        this.batteryLevelIcon.setOnClickListener(this);
        audioSourceTextView.setTypeface(universe_55);
        audioSourceTextView.setTextSize(14);

        sourcelabel = (TextView) this.findViewById(R.id.sourcelabel);
        sourcelabel.setTypeface(universe_55);
        sourcelabel.setTextSize(14);

        dismissaux = this.findViewById(R.id.dismiss_aux);
        dismissplaybar = this.findViewById(R.id.dismiss_playbar);
        dismissplaybar.setOnClickListener(this);
        playbackbar = this.findViewById(R.id.playbackbar);
        playbackbar.setOnClickListener(this);
        dismissaux.setOnClickListener(this);
        bottom_ll = (RelativeLayout) findViewById(R.id.bottom_ll);

        list = (ListView) this.findViewById(R.id.list);
        audio = (Button) this.findViewById(R.id.audio);
        control = (Button) this.findViewById(R.id.control);
        lay_ble = (LinearLayout) this.findViewById(R.id.bluetoothLayout);
        lay_ble.setOnClickListener(this);
        lay_auxilary = (LinearLayout) this.findViewById(R.id.auxLayout);
        lay_auxilary.setOnClickListener(this);
        text_speaker = (TextView) this.findViewById(R.id.text_speaker);

        strip_header = (TextView) this.findViewById(R.id.strip_header);
        bluetooth_label = (TextView) this.findViewById(R.id.bluetooth_label);
        auxlabel = (TextView) this.findViewById(R.id.auxlabel);


        text_speaker.setText("Audio Source:");
        strip_header.setText(current_audio_source);

        text_speaker.setTypeface(universe_65_bold);
        text_speaker.setTextSize(14);

        audio.setTypeface(universe_65_bold);
        audio.setTextSize(12);
        control.setTypeface(universe_55);
        control.setTextSize(12);
        powerButton.setTypeface(universe_55);
        powerButton.setTextSize(12);
        strip_header.setTypeface(universe_55);
        strip_header.setTextSize(14);
        bluetooth_label.setTypeface(universe_55);
        bluetooth_label.setTextSize(14);
        auxlabel.setTypeface(universe_55);
        auxlabel.setTextSize(14);

        find_ll = (LinearLayout) this.findViewById(R.id.find_ll);
        iv_arrow = (ImageView) this.findViewById(R.id.iv_arrow);
        view11 = this.findViewById(R.id.view11);
        view12 = this.findViewById(R.id.view12);
        view13 = this.findViewById(R.id.view13);

        add_new_tv = (TextView) this.findViewById(R.id.add_new_tv);
        lay_add_new_tv = (LinearLayout) this.findViewById(R.id.lay_add_new_tv);
        add_new_tv.setTypeface(universe_55);

        bluetooth_label.setTextSize(14);

        // Build speakers list
        speakersList = new ArrayList<AlvinorDevice>();
        Log.i(TAG, "Building speakers list with alvinorDevices: " + ConnectionActivity.alvinorDevices.size());
        Log.i(TAG, "Building from paired devices: " + mBtAdapter.getBondedDevices().size());

        // speakersList keeps each known speaker whose address matches a bonded device, in the
        // order of ConnectionActivity.alvinorDevices. The entry matching the link's address sets
        // currentConnectedDevicePosition; if none matches, it stays -1.
        for (AlvinorDevice device : ConnectionActivity.alvinorDevices) {
            for (BluetoothDevice btDevice : mBtAdapter.getBondedDevices()) {
                if (device.getDevice().getAddress().equals(btDevice.getAddress())) {
                    speakersList.add(device);
                    if (device.getDevice().getAddress().equals(mGaiaLink.getBluetoothAddress()))
                        currentConnectedDevicePosition = speakersList.indexOf(device);
                }
            }
        }

        Log.i(TAG, "SpeakersList size: " + speakersList.size());
        // The panel height is known only after layout, so a one-time global-layout listener
        // records it and then removes itself. A bottom_ll height of 800 gives a slide of 800 * 25
        // / 100 = 200 px in slideUpDown.
        ViewTreeObserver vto = bottom_ll.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                screenHeight = bottom_ll.getHeight();
                Log.v("TAG", "drawer.getHeight() = " + screenHeight);
                bottom_ll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        itunesicon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri webpage = Uri.parse(itunes_link);

                if (!itunes_link.startsWith("http://") && !itunes_link.startsWith("https://")) {
                    webpage = Uri.parse("http://" + itunes_link);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        // Switches the panel to the speakers list (list_type 1) and shows the link's device name
        // in the header. If the audio list is open, slideUpDown closes it first, because isOpen is
        // true and it takes its closing branch.
        control.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Drawable top_speaker = getResources().getDrawable(R.drawable.control_selected);
                control.setCompoundDrawablesWithIntrinsicBounds(null, top_speaker, null, null);

                Drawable top_audio = getResources().getDrawable(R.drawable.audio_source);
                audio.setCompoundDrawablesWithIntrinsicBounds(null, top_audio, null, null);

                audiosource_icon.setImageResource(0);
                control.setTextColor(Color.parseColor("#000000"));
                audio.setTypeface(universe_55);
                audio.setTextSize(12);
                control.setTypeface(universe_65_bold);
                control.setTextSize(12);
                powerButton.setTypeface(universe_55);
                powerButton.setTextSize(12);
                text_speaker.setText("Speakers:");
                iv_arrow.setVisibility(View.VISIBLE);
                find_ll.setClickable(true);
                try {
                    String speaker_name = mGaiaLink.getName();
                    strip_header.setText(speaker_name.trim());
                } catch (Exception e) {

                }

                if (list_type == 2 && isOpen)
                    slideUpDown(getApplicationContext(), list_type);

                list_type = 1;

            }
        });
        // Switches to audio sources, depending on state. Already in audio mode, the list is
        // rebuilt and slideUpDown toggles it. With the speakers list open, the panel is hidden at
        // once without animation. Any other open panel slides closed. Closed in speakers mode,
        // only list_type changes. list_type always ends as 2.
        audio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Drawable top_speaker = getResources().getDrawable(R.drawable.control);
                control.setCompoundDrawablesWithIntrinsicBounds(null, top_speaker, null, null);

                Drawable top_audio = getResources().getDrawable(R.drawable.audio_source_selected);
                audio.setCompoundDrawablesWithIntrinsicBounds(null, top_audio, null, null);
                powerButton.setTypeface(null, Typeface.NORMAL);
                control.setTypeface(null, Typeface.NORMAL);
                audio.setTypeface(null, Typeface.BOLD);
                audio.setTypeface(universe_65_bold);
                audio.setTextSize(12);
                control.setTypeface(universe_55);
                control.setTextSize(12);
                powerButton.setTypeface(universe_55);
                powerButton.setTextSize(12);
                iv_arrow.setVisibility(View.VISIBLE);
                iv_arrow.setClickable(true);
                find_ll.setClickable(true);
                if (isBluetoothConnected)
                    audiosource_icon.setImageResource(R.drawable.bluetooth_small);
                else if (isAuxConnected)
                    audiosource_icon.setImageResource(R.drawable.aux_input_icon);
                text_speaker.setText("Audio Source:");
                strip_header.setText(current_audio_source);
                if (list_type == 2) {
                    audio_source1 = "";
                    audio_source2 = "";
                    command = 0;
                    lay_add_new_tv.setVisibility(View.GONE);
                    add_new_tv.setVisibility(View.GONE);
                    add_new_tv.setText("+ Add New Source");
                    add_new_tv.setTextColor(Color.parseColor("#4A4A4A"));
                    add_new_tv.setTypeface(universe_55);
                    add_new_tv.setTextSize(14);
                    list.setDivider(null);
                    list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));

                    if (isBluetoothConnected) {
                        findViewById(R.id.bluetoothactive_tv).setVisibility(View.VISIBLE);

                        findViewById(R.id.auxilary).setVisibility(View.GONE);
                    } else if (isAuxConnected) {
                        findViewById(R.id.auxilary).setVisibility(View.VISIBLE);

                        findViewById(R.id.bluetoothactive_tv).setVisibility(View.GONE);
                    }
                    slideUpDown(getApplicationContext(), list_type);
                } else if (list_type == 1 && isOpen) {

                    list_type = 2;
                    isOpen = false;
                    list.setVisibility(View.GONE);
                    view11.setVisibility(View.GONE);
                    view12.setVisibility(View.GONE);
                    view13.setVisibility(View.GONE);
                    lay_add_new_tv.setVisibility(View.GONE);
                    add_new_tv.setVisibility(View.GONE);
                    lay_ble.setVisibility(View.GONE);
                    lay_auxilary.setVisibility(View.GONE);
                } else if (isOpen) {
                    list_type = 2;
                    slideUpDown(getApplicationContext(), list_type);
                } else
                    list_type = 2;
                // The arrow points up when the panel is closed and down when it is open. It is
                // read after any slideUpDown above, which sets isOpen before its animation plays.
                if (!isOpen)
                    iv_arrow.setImageResource(R.drawable.up_arrow);
                else
                    iv_arrow.setImageResource(R.drawable.down_arrow);
                list_type = 2;

            }
        });
        find_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only the audio view rebuilds its list before toggling. In speakers mode an open
                // panel is closed and a closed one opens on the speakers list.
                if (list_type == 2) {
                    audio_source1 = "";
                    audio_source2 = "";
                    command = 0;
                    lay_add_new_tv.setVisibility(View.GONE);
                    add_new_tv.setVisibility(View.GONE);
                    add_new_tv.setText("+ Add New Source");
                    add_new_tv.setTextColor(Color.parseColor("#4A4A4A"));

                    text_speaker.setText("Audio Source:");
                    setSourceHeaderText(current_audio_source);
                    if (!strip_header.getText().toString().equalsIgnoreCase("ANALOG"))
                        audiosource_icon.setImageResource(R.drawable.bluetooth_small);
                    else
                        audiosource_icon.setImageResource(R.drawable.aux_input_icon);
                    list.setDivider(null);

                    list_type = 2;
                    list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));

                    if (isBluetoothConnected) {
                        findViewById(R.id.bluetoothactive_tv).setVisibility(View.VISIBLE);

                        findViewById(R.id.auxilary).setVisibility(View.GONE);
                    } else if (isAuxConnected) {
                        findViewById(R.id.auxilary).setVisibility(View.VISIBLE);

                        findViewById(R.id.bluetoothactive_tv).setVisibility(View.GONE);
                    }
                    slideUpDown(getApplicationContext(), 2);
                } else if (list_type == 1) {
                    if (!isOpen) {
                        // The speaker adapter is rebuilt only when the panel is opening, from the
                        // speakersList built above.
                        list.setAdapter(new SpeakersListAdapter(getApplicationContext(), speakersList));
                    }
                    slideUpDown(getApplicationContext(), 1);

                } else {
                    if (isOpen && list_type == 2) {
                        slideUpDown(getApplicationContext(), 2);
                    }
                }
            }
        });

        add_new_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Adding a speaker works only from the speakers list. The saved-device flag is
                // cleared and the link state stored before StartScan opens and this screen
                // finishes.
                if (list_type == 1) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isConnected", mGaiaLink.isConnected());
                    editor.putBoolean("saved_device", false);
                    editor.apply();
                    setup_new_speaker = true;
                    Intent i = new Intent(MainActivity.this, StartScan.class);
                    i.putExtra("start_scan_process", true);
                    startActivity(i);
                    finish();

                }
            }

        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Audio mode: a row switches source through bluetooth_swap only when the current
                // source is not ANALOG, the row is a real name and it differs from the current
                // source. The placeholder rows instead send 0x0314 with 3 and 0x40. Artist and
                // song are set to a single space until new metadata arrives.
                if (list_type == 2) {
                    if (!current_audio_source.equalsIgnoreCase("ANALOG") && !audiosourceslist[position].equalsIgnoreCase("+ Add Audio Source") && !current_audio_source.equals(audiosourceslist[position]) && !audiosourceslist[position].equalsIgnoreCase("+ Change Audio Source")) {
                        bluetooth_swap();
                        artist_name = " ";
                        song_name = " ";
                        currentArtist = " ";
                        currentTitle = " ";
                        artist.setText(" ");
                        song.setText(" ");
                    } else if (audiosourceslist[position].equalsIgnoreCase("+ Add Audio Source") || audiosourceslist[position].equalsIgnoreCase("+ Change Audio Source")) {
                        sendGaiaPacket(0x0314, 3, 0x40);
                    }
                } else if (list_type == 1) {
                    // Speakers mode: a row for any speaker other than the linked one starts a
                    // switch. Tapping the current speaker does nothing.
                    if (!speakersList.get(position).getDevice().getAddress().equals(mGaiaLink.getBluetoothAddress())) {
                        sendGaiaPacket(0x0314, 85, 0x40);
                        final BluetoothDevice deviceToConnect = speakersList.get(position).getDevice();
                        // The reconnect after the disconnect below then targets the new speaker.
                        ConnectionActivity.mDevice = deviceToConnect;
                        final Handler switchConnectionHandler = new Handler();
                        final Handler checkA2dpHandler = new Handler();
                        // Worked timing: at 500 ms the link is still up, so it is dropped,
                        // AutoConnect starts on the new speaker and the check repeats after 1000
                        // ms. At 1500 ms the link is down, so it connects over SPP and refreshes
                        // the list. At 6500 ms the failure dialog appears if A2DP is not connected
                        // or the check throws. While the link stays up, each second repeats the
                        // disconnect and startConnect.
                        switchConnectionHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mGaiaLink.isConnected()) {
                                    mGaiaLink.disconnect();
                                    switchConnectionHandler.postDelayed(this, 1000);
                                    autoConnect.startConnect(deviceToConnect);
                                } else {
                                    mGaiaLink.connect(deviceToConnect, GaiaLink.Transport.BT_SPP);
                                    list.invalidateViews();
                                    list.setAdapter(new SpeakersListAdapter(getApplicationContext(), speakersList));
                                    checkA2dpHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (!autoConnect.isA2dpConnected())
                                                    displayConnectionFailed();
                                            } catch (Exception e) {
                                                displayConnectionFailed();
                                            }
                                        }
                                    }, 5000);
                                }
                            }
                        }, 500);
                    }
                }
            }
        });

        bt_swap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bluetooth_swap();
            }
        });


        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // The battery poll handler; batteryCheck is posted to it from onResume and onAnimationEnd.
        batteryHandler = new Handler();

        // Step counters for the two-tap tutorial buttons. Each button's first tap swaps the
        // picture and sets its counter to 1.
        nameclick = 0;
        btclick = 0;
        final View bt_ok = findViewById(R.id.bt_ok);
        final View name_remote_ok = findViewById(R.id.name_remote_ok);
        cross_ok = findViewById(R.id.cross_ok);
        final View aux = findViewById(R.id.aux);
        arrow_img = findViewById(R.id.arrow_img);

        //animation
        final TranslateAnimation mAnimation = new TranslateAnimation(0, 0, 0, 50);
        mAnimation.setDuration(1000);
        // The arrow bounces 50 px down and back every second until it is cancelled.
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setInterpolator(new LinearInterpolator());

        // Tutorial step one: the first tap shows remote2, and the second shows swap3 and hands
        // over to bt_ok.
        name_remote_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (nameclick == 0) {
                    nameclick = 1;
                    help.setBackgroundResource(R.drawable.remote2);
                } else {
                    help.setBackgroundResource(R.drawable.swap3);
                    name_remote_ok.setVisibility(View.GONE);
                    bt_ok.setVisibility(View.VISIBLE);
                }


            }
        });

        bt_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first tap shows the lock picture. The second shows the last picture, the
                // close and aux buttons and the bouncing arrow.
                if (btclick == 0) {
                    btclick = 1;
                    help.setBackgroundResource(R.drawable.lock4);
                } else {
                    help.setBackgroundResource(R.drawable.audio_source5);
                    bt_ok.setVisibility(View.GONE);
                    cross_ok.setVisibility(View.VISIBLE);
                    aux.setVisibility(View.VISIBLE);
                    arrow_img.startAnimation(mAnimation);
                    arrow_img.setVisibility(View.VISIBLE);
                }
            }
        });
        // Closing the tutorial resets ConnectionActivity.isTutorialClicked, hides the overlay and
        // stops the arrow. The aux button does the same, may then show the aux tip, and sends
        // 0x0314 with 57 and 0x40.
        cross_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConnectionActivity.isTutorialClicked = false;
                help.setVisibility(View.GONE);
                cross_ok.setVisibility(View.GONE);
                mAnimation.cancel();
                arrow_img.setAnimation(null);
                arrow_img.setVisibility(View.GONE);
                aux.setVisibility(View.GONE);
            }
        });

        aux.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConnectionActivity.isTutorialClicked = false;
                help.setVisibility(View.GONE);
                cross_ok.setVisibility(View.GONE);
                mAnimation.cancel();
                arrow_img.setAnimation(null);
                arrow_img.setVisibility(View.GONE);
                aux.setVisibility(View.GONE);
                // The aux tip picture appears only when the tips preference is "on", which the
                // Tutorial link sets.
                String valuetips = preferences.getString("tips", "off");
                Log.v("tips", valuetips);
                if (valuetips.equalsIgnoreCase("on")) {
                    Log.v("tips", "tips on");
                    help.setImageResource(R.drawable.aux_tips);
                    help.setVisibility(View.VISIBLE);
                    dismissaux.setVisibility(View.VISIBLE);
                }
                sendGaiaPacket(0x0314, 57, 0x40);
            }
        });
        // When the tutorial was requested before this screen opened, it starts at its first
        // picture.
        if (ConnectionActivity.isTutorialClicked) {
            help.setBackgroundResource(R.drawable.name1);
            help.setVisibility(View.VISIBLE);
            name_remote_ok.setVisibility(View.VISIBLE);

        }


        song = (TextView) findViewById(R.id.song_name);
        artist = (TextView) findViewById(R.id.artist_name);

        song.setTypeface(universe_55);
        song.setTextSize(14);

        artist.setTypeface(universe_65_bold);
        artist.setTextSize(14);
        audio_source1 = "";
        audio_source2 = "";
        command = 0;
    }

    /**
     * With Bluetooth active and a non-empty name, the header shows the name. Otherwise, with aux
     * active, it shows ANALOG whatever name was passed. With neither flag set, or an empty name
     * and no aux, the header keeps its text; for example, "" with Bluetooth active leaves it
     * unchanged.
     */
    private void setSourceHeaderText(String source) {
        if (!source.equals("") && isBluetoothConnected)
            strip_header.setText(source);
        else if (isAuxConnected)
            strip_header.setText("ANALOG");


    }

    /**
     * Sends 0x0314/85/0x40 at once, then from a delayed runnable sends 86 after 500 ms and 84
     * after another 500 ms, using bt_toggle_sent to know which is next. The runnable re-posts
     * itself only after sending 86. If bt_toggle_sent starts true, it sends 84 after 500 ms and
     * stops.
     */
    public void bluetooth_swap() {
        Log.i("MainActivity", "bluetooth swap pause: " + System.currentTimeMillis());
        sendGaiaPacket(0x0314, 85, 0x40);
        final Handler btSwapHandler = new Handler();
        btSwapHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("swap", "" + bt_toggle_sent);
                if (bt_toggle_sent) {
                    Log.i("MainActivity", "bluetooth swap play: " + System.currentTimeMillis());
                    sendGaiaPacket(0x0314, 84, 0x40);
                    bt_toggle_sent = false;
                } else {
                    Log.i("MainActivity", "bluetooth swap toggle: " + System.currentTimeMillis());
                    sendGaiaPacket(0x0314, 86, 0x40);
                    bt_toggle_sent = true;
                    btSwapHandler.postDelayed(this, btSwapDelay);
                }
            }
        }, btSwapDelay);

    }

    /**
     * Sends read requests for the app version, LED state, firmware version, feature flags, EQ
     * level, voice prompt, dual-source mode and charger key. None of them waits for a reply; all
     * answers arrive in handlePacket.
     */
    private void getInformation() {
        askForApplicationVersion();        //get the app version
        askForLedState();                    //checks if flashlight is currently on or off
        sendGaiaPacket(0x0313, Constants.PSKEY_FW_VERSION, 0, 1);    //get firmware version
        sendGaiaPacket(0x0313, Constants.PSKEY_ALVINOR_FEATURES, 0, 1); //read ble, proximity and google now settings
        sendGaiaPacket(0x0294);              //get eq level
        sendGaiaPacket(0x0313, Constants.PSKEY_VOICE_PROMPT, 0, 1); //get voice prompt
        sendGaiaPacket(0x02A7);              //checks if dual source mode is on or off
        sendGaiaPacket(0x0313, Constants.PSKEY_CHARGER, 0, 1);
        sendGaiaPacket(0x0287);

        AlvinorDevice.speakerType type = AlvinorDevice.getTypeFromDevice(ConnectionActivity.alvinorDevices, mGaiaLink.getBluetoothDevice());
        String speaker_type_string = AlvinorDevice.getSpeakerTypeString(type);
        Log.i("MainActivity", "Getting speaker type:::::::::::::::" + speaker_type_string);
        Log.i("MainActivity", "Getting information");
        SharedPreferences sharedPref = getSharedPreferences(alarmPreference, Context.MODE_PRIVATE);
        long currentAlarm = sharedPref.getLong("Alarm", 0);
        boolean alarmChecked = sharedPref.getBoolean("AlarmChecked", false);
        // The saved alarm is loaded only on the first call in the process, because numAlarms goes
        // from 0 to 1 in either branch. A first call with a saved time adds one AlarmItem and
        // later calls only increment the counter; if the first call finds no saved alarm (0), an
        // alarm saved later is not loaded here.
        if ((currentAlarm != 0) && (numAlarms == 0)) {
            numAlarms = numAlarms + 1;
            Calendar alarmCalendar = Calendar.getInstance();
            alarmCalendar.setTimeInMillis(currentAlarm);
            Log.i("MainActivity", "Loaded: " + Long.toString(currentAlarm));
            // Calendar.HOUR_OF_DAY is 0–23, as the alarm screen uses, and Calendar.MONTH is
            // zero-based, so 3 PM in March gives hour 15 and month 2.
            AlarmItem alarmToAdd = new AlarmItem(alarmCalendar.get(Calendar.HOUR_OF_DAY), alarmCalendar.get(Calendar.MINUTE), alarmCalendar.get(Calendar.DAY_OF_MONTH), alarmCalendar.get(Calendar.MONTH), alarmCalendar.get(Calendar.YEAR), alarmChecked);
            AlarmActivity.AlarmHolder.alarms.add(alarmToAdd);
        } else {
            numAlarms = numAlarms + 1;
            Log.i("MainActivity", "Saved alarm is null: " + Long.toString(currentAlarm));
        }
        // Slot 0 of the source list is set to this phone's Bluetooth name and the list is redrawn
        // before any 0x02A7 reply fills slot 1.
        setAudioSource(mBtAdapter.getName(), 0);
        list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
        commandsSent = commandsSent + 4;
    }

    private void askForLedState() {
        int COMMAND_GET_LED_CONTROL = 0x0287;
        sendGaiaPacket(COMMAND_GET_LED_CONTROL);
    }

    private void askForApplicationVersion() {
        int APPLICATION_VERSION = 0x0304;
        sendGaiaPacket(APPLICATION_VERSION);
    }

    /**
     * Offset 1 of the LED reply equal to 0x02 means the light is on. The button is updated only on
     * the Ready Pro layout, the one that contains it.
     */
    private void receivePacketGetLedControl(GaiaPacket packet) {
        flashlight_state = packet.getPayload()[1] == 0x02;
        if (deviceType.equals("Ready Pro")) {
            updateFlashlightStatus(packet.getPayload()[1]);

        }
    }

    /**
     * Sends 0x0207 with 0x01 to turn the light off when it is on, or 0x02 to turn it on when it is
     * off, and flips flashlight_state without waiting. The button itself changes only when the
     * speaker answers with a 0x87 notification or an LED reply.
     */
    public void flashlightClicked(View v) {
        if (flashlight_state)
            sendGaiaPacket(0x0207, 0x01);                //flashlight off
        else
            sendGaiaPacket(0x0207, 0x02);                //flashlight on
        flashlight_state = flashlight_state ? false : true;
    }

    /**
     * Status 0x00 or 0x01 shows the off icon and OFF, and 0x02 shows the on icon and LIGHT. Any
     * other status keeps the off icon with empty text.
     */
    private void updateFlashlightStatus(int status) {
        Button flashlight_button = (Button) findViewById(R.id.flashlight_button);
        Drawable flashlight_icon = ResourcesCompat.getDrawable(getResources(), R.drawable.flashlight_off, null);
        String flashlight_text = "";
        Log.i("MainActivity", "updating flashlight with status: " + status);
        switch (status) {

            case 0x00:
            case 0x01:
                flashlight_icon = ResourcesCompat.getDrawable(getResources(), R.drawable.flashlight_off, null);
                flashlight_text = "OFF";
                break;
            case 0x02:
                flashlight_icon = ResourcesCompat.getDrawable(getResources(), R.drawable.flashlight_on, null);
                flashlight_text = "LIGHT";
                break;
            default:
                break;
        }
        flashlight_button.setCompoundDrawablesWithIntrinsicBounds(null, flashlight_icon, null, null);
        flashlight_button.setText(flashlight_text);
    }


    /**
     * Handles messages from the Gaia link.
     */

    private static class GaiaHandler extends Handler {

        /**
         * A weak reference, so queued link messages do not keep a finished activity alive. A
         * message that arrives after the activity has been collected is dropped.
         */
        final WeakReference<MainActivity> mActivity;

        public GaiaHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity parentActivity = mActivity.get();
            if (parentActivity == null) {
                return;
            }
            String handleMessage = "Handle a message from Gaia: ";
            // While the side menu is out, every message, including packets, CONNECTED and
            // DISCONNECTED, is dropped rather than queued.
            if (!parentActivity.menuOut) {
                switch (GaiaLink.Message.valueOf(msg.what)) {

                    case PACKET:
                        parentActivity.handlePacket(msg);
                        break;

                    // On CONNECTED, the toolbar name and saved speaker are refreshed and the new
                    // speaker's list position is recalculated. If that loop throws, for instance
                    // because speakersList is null in the Close_clicked modes, StartScan is opened
                    // with Reconnect.
                    case CONNECTED:
                        Log.v("TAG", handleMessage + "CONNECTED");
                        parentActivity.is_connected = true;
                        parentActivity.updateSpeaker();
                        try {
                            for (AlvinorDevice device : parentActivity.speakersList) {
                                if (device.getDevice().getAddress().equals(mGaiaLink.getBluetoothAddress()))
                                    parentActivity.currentConnectedDevicePosition = parentActivity.speakersList.indexOf(device);
                            }
                        } catch (Exception e) {
                            Intent i = new Intent(parentActivity, StartScan.class);
                            i.putExtra("Reconnect", true);
                            parentActivity.startActivity(i);
                        }

                        Log.d(TAG, handleMessage + "CONNECTED");
                        break;

                    // DISCONNECTED marks the link down in both flags and runs the reconnect flow.
                    case DISCONNECTED:
                        Log.d("power", handleMessage + "DISCONNECTED");
                        isdisConnected = true;
                        Log.d(TAG, handleMessage + "DISCONNECTED");
                        parentActivity.is_connected = false;
                        parentActivity.handleConnectionStateChange();
                        break;

                    // Errors go to handleError, which only logs failed sends.
                    case ERROR:
                        Log.d(TAG, handleMessage + "ERROR");
                        GaiaError error = (GaiaError) msg.obj;
                        parentActivity.handleError(error);
                        break;

                    case STREAM:
                        Log.d(TAG, handleMessage + "STREAM");
                        break;
                    default:
                        Log.d(TAG, handleMessage + "OTHER MESSAGE: " + msg);
                        break;
                }
            }

        }
    }

    /**
     * Overrides the base hook with a GaiaHandler bound to this activity, which passes link
     * messages to handlePacket, handleError and handleConnectionStateChange.
     */
    @Override
    protected Handler getGaiaHandler() {
        return new GaiaHandler(this);
    }

    /**
     * Dispatches on the packet's command and counts it in commandsReceived. The byte offsets read
     * below are fixed per command, so a payload shorter than an offset being read throws
     * ArrayIndexOutOfBoundsException.
     */
    private void handlePacket(Message msg) {
        GaiaPacket packet = (GaiaPacket) msg.obj;
        commandsReceived = commandsReceived + 1;
        boolean validate;
        switch (packet.getCommand()) {
            case 0x0287:
                validate = checkStatus(packet);
                Log.i("MainActivity", "Received \"COMMAND_GET_LED_CONTROL\" packet with a " + validate + " status.");
                if (validate) {
                    receivePacketGetLedControl(packet);
                }
                break;
            case 0x0294:
                // The EQ level is the second payload byte. It is kept only to pass to
                // SettingsActivity.
                eq_level = packet.getPayload()[1];
                break;
            case 0x02A7:
                // Dual-source reply: a second byte of 0 means multiple sources. Slot 1 then gets
                // the current source if that is a Bluetooth name other than slot 0, else "+ Add
                // Audio Source"; a single-source speaker gets "+ Change Audio Source". Example:
                // multiple sources, slot 0 "Phone", current "Tablet" gives slot 1 "Tablet".
                multiple_sources = packet.getPayload()[1] == 0;
                if (multiple_sources) {
                    if (!current_audio_source.equals(audiosourceslist[0])) {
                        if (!current_audio_source.equals("ANALOG"))
                            setAudioSource(current_audio_source, 1);
                        else
                            setAudioSource("+ Add Audio Source", 1);
                    } else
                        setAudioSource("+ Add Audio Source", 1);
                } else
                    setAudioSource("+ Change Audio Source", 1);
                list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
                break;
            case 0x0302:
                Log.i("MainActivity", "Battery Status Received");
                // The reading is used only when the first payload byte is 0. The two bytes from
                // offset 1 are read by Utils.extractIntField, stored, and converted to a
                // percentage.
                if (packet.getPayload()[0] == 0) {
                    int level = Utils.extractIntField(packet.getPayload(), 1, 2, false);
                    Log.i("MainActivity", "Battery level: " + Integer.toString(level));
                    batteryLevel = level;
                    setBatteryLevel(level);
                }
                break;
            case 0x0304:
                validate = checkStatus(packet);
                Log.i("MainActivity", "Received \"COMMAND_GET_APPLICATION_VERSION\" packet with a " + validate + " status.");
                break;
            case 0x0313:
                // A PS key header packet tells which key the following value packet belongs to
                if (packet.getPayload()[1] == (byte) 0xAA && packet.getPayload()[4] == (byte) 0xEE) {
                    lastPSKey = packet.getPayload()[2];
                    break;
                }
                // Value packets are decoded by the key from the last header. A value packet that
                // arrives before any header falls to default, because lastPSKey is still -1.
                switch (lastPSKey) {
                    case (byte) Constants.PSKEY_ALVINOR_FEATURES:
                        // Offsets 4, 6 and 8 each carry one flag, compared against ON (0x45).
                        // BLE counts as on when its byte is anything but ON. Proximity and
                        // google_now count as on only when theirs equals ON.
                        ble = !(packet.getPayload()[4] == Constants.ON);
                        proximity = packet.getPayload()[6] == Constants.ON;
                        google_now = packet.getPayload()[8] == Constants.ON;
                        break;
                    case (byte) Constants.PSKEY_VOICE_PROMPT:
                        voice_prompt = packet.getPayload()[4];
                        break;
                    case (byte) Constants.PSKEY_SOURCE_2:
                        Log.i("MainActivity", "PSKEY_SOURCE_2: " + Arrays.toString(packet.getPayload()));
                        break;
                    case (byte) Constants.PSKEY_CHARGER:
                        Log.i("MainActivity", "Charger PS Key Read!: " + Arrays.toString(packet.getPayload()));
                        break;
                    case Constants.PSKEY_FW_VERSION:
                        // The firmware key comes in two shapes: a 3-byte payload whose offsets 1
                        // and 2 form the internal version, and a longer one with major and minor
                        // at offsets 11 and 12. Only the 3-byte shape runs checkFirmwareVersion,
                        // and only when Application_holder.fw_check_bypass is not set.
                        if (packet.getPayload().length == 3) {
                            Log.i("MainActivity", "Firmware internal version: " + Arrays.toString(packet.getPayload()));
                            Log.i("MainActivity", "Internal: " + packet.getPayload()[2]);
                            // Example: unsigned bytes 0x01 and 0x02 at offsets 1 and 2 give 0x0102 = 258.
                            fw_internal = ((packet.getPayload()[1] & 0xFF) << 8 | (packet.getPayload()[2] & 0xFF));
                            if (!Application_holder.fw_check_bypass)
                                checkFirmwareVersion();
                        } else {
                            Log.i("MainActivity", "Firmare major and minor version: " + Arrays.toString(packet.getPayload()));
                            Log.i("MainActivity", "Major: " + packet.getPayload()[11]);
                            Log.i("MainActivity", "Minor: " + packet.getPayload()[12]);
                            fw_major = packet.getPayload()[11];
                            fw_minor = packet.getPayload()[12];
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Event notifications go to handleNotification. Any other command is logged with its
            // id and its payload in hex.
            case Gaia.COMMAND_EVENT_NOTIFICATION:
                Log.i("MainActivity", "Received \"Notification\" packet.");
                handleNotification(packet);
                break;
            default:
                Log.d("MainActivity", "Received unhandled packet - command: "
                        + Utils.getIntToHexadecimal(packet.getCommandId()) + " - payload: "
                        + Utils.getStringFromBytes(packet.getPayload()));
                break;

        }
    }

    /**
     * Compares the stored version with the per-model target constants. A lower version asks for a
     * firmware update; a higher one offers the app update at most once per activity instance,
     * through appUpdatePresented. For example, with major and minor equal to the target and
     * internal one below it, the firmware prompt appears.
     */
    private void checkFirmwareVersion() {
        Log.i("MainActivity", "checkFirmwareVersion");
        AlvinorDevice.speakerType type = AlvinorDevice.getTypeFromDevice(ConnectionActivity.alvinorDevices, mGaiaLink.getBluetoothDevice());
        boolean fw_update = false;
        boolean app_update = false;

        Log.i("MainActivity", "Checking FW version!!!!");
        Log.i("MainActivity", "fw_major: " + fw_major + " fw_minor: " + fw_minor + " fw_internal: " + fw_internal);
        // The version is compared as major, then minor, then internal against the per-model
        // target: 1.12.0 for Ready Pro, 1.4.0 for Ready Prime and Ready Elite, so 2.0.0 counts as
        // newer. A speaker reporting exactly the target triggers neither prompt. Any other model
        // leaves both flags false.
        if (type == AlvinorDevice.speakerType.ReadyPro) {
            Log.i("MainActivity", "Checking as pro");
            if (fw_major < Constants.READYPRO_FW_MAJOR || fw_major == Constants.READYPRO_FW_MAJOR && (fw_minor < Constants.READYPRO_FW_MINOR
                    || fw_minor == Constants.READYPRO_FW_MINOR && fw_internal < Constants.READYPRO_FW_INTERNAL)) {
                fw_update = true;
            } else if (fw_major > Constants.READYPRO_FW_MAJOR || fw_minor > Constants.READYPRO_FW_MINOR || fw_internal > Constants.READYPRO_FW_INTERNAL) {
                app_update = true;
            }
        } else if (type == AlvinorDevice.speakerType.ReadyPrime) {
            Log.i("MainActivity", "Checking as prime");
            if (fw_major < Constants.READYPRIME_FW_MAJOR || fw_major == Constants.READYPRIME_FW_MAJOR && (fw_minor < Constants.READYPRIME_FW_MINOR
                    || fw_minor == Constants.READYPRIME_FW_MINOR && fw_internal < Constants.READYPRIME_FW_INTERNAL)) {
                fw_update = true;
            } else if (fw_major > Constants.READYPRIME_FW_MAJOR || fw_minor > Constants.READYPRIME_FW_MINOR || fw_internal > Constants.READYPRIME_FW_INTERNAL) {
                app_update = true;
            }
        } else if (type == AlvinorDevice.speakerType.ReadyElite) {
            Log.i("MainActivity", "Checking as elite");
            if (fw_major < Constants.READYELITE_FW_MAJOR || fw_major == Constants.READYELITE_FW_MAJOR && (fw_minor < Constants.READYELITE_FW_MINOR
                    || fw_minor == Constants.READYELITE_FW_MINOR && fw_internal < Constants.READYELITE_FW_INTERNAL)) {
                fw_update = true;
            } else if (fw_major > Constants.READYELITE_FW_MAJOR || fw_minor > Constants.READYELITE_FW_MINOR || fw_internal > Constants.READYELITE_FW_INTERNAL) {
                app_update = true;
            }
        }

        // The firmware prompt has no once-only guard, so each firmware reply that finds an older
        // version shows another dialog.
        if (fw_update)
            show_alert_firmware_update();
        else if (app_update) {
            if (!appUpdatePresented) {
                appUpdatePresented = true;
                show_alert_app_update();
            }
        }
    }

    /**
     * Informational dialog with only an OK button. setCancelable(false) on the shown dialog means
     * neither back nor an outside tap dismisses it.
     */
    private void show_alert_app_update() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("App Update Available");
        builder.setMessage("There is an app update available. Please visit the Google Play Store to download the latest update.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show().setCancelable(false);
    }

    /**
     * The only button is Update, which dismisses the dialog and starts gotoUpdate; the dialog
     * cannot be cancelled any other way.
     */
    private void show_alert_firmware_update() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Firmware Update Required");
        builder.setMessage("There is a firmware update required. To ensure proper speaker functionality your speaker needs to be updated.");
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                gotoUpdate();
            }
        });

        builder.show().setCancelable(false);
    }

    /**
     * Copies the firmware image bundled for the connected model into the app's files folder and
     * starts UpdateActivity with its file name. If copying throws, the exception is printed and
     * the update screen is not started.
     */
    private void gotoUpdate() {
        AlvinorDevice.speakerType type = AlvinorDevice.getTypeFromDevice(ConnectionActivity.alvinorDevices, mGaiaLink.getBluetoothDevice());
        Intent updateIntent = new Intent(this, UpdateActivity.class);
        try {
            String updateFile = "";
            if (type == AlvinorDevice.speakerType.ReadyPro) {
                updateFile = "pro_le_fw_v1_12_0_20180110.bin";
                addFileToUpdateFolder(R.raw.pro_le_fw_v1_12_0_20180110, updateFile);
            } else if (type == AlvinorDevice.speakerType.ReadyPrime) {
                updateFile = "yosemite_v1_4_0_20180125.bin";
                addFileToUpdateFolder(R.raw.yosemite_v1_4_0_20180125, updateFile);
            } else if (type == AlvinorDevice.speakerType.ReadyElite) {
                updateFile = "moab_v1_4_0_20171218.bin";
                addFileToUpdateFolder(R.raw.moab_v1_4_0_20171218, updateFile);
            }
            updateIntent.putExtra("has_file", true);
            updateIntent.putExtra("update_file", updateFile);
            startActivity(updateIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or overwrites filePath in the files folder and copies the raw resource into it in
     * 1024-byte chunks until read returns 0 or -1.
     */
    private void addFileToUpdateFolder(int updateResourceID, String filePath) throws IOException {
        File dest = new File(getFilesDir(), filePath);
        dest.createNewFile();
        Log.i("MainActivity", "Creating output");
        OutputStream out = new FileOutputStream(dest);
        byte[] buffer = new byte[1024];
        int length;

        Log.i("MainActivity", "Reading input");
        InputStream in = this.getResources().openRawResource(updateResourceID);
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }

        in.close();
        out.flush();
        out.close();
    }


    /**
     * Static, so any code can send on the shared link. Every exception from sendCommand is caught
     * and dropped, so callers get no signal that a send failed; the log line before it is the only
     * record.
     */
    public static void sendGaiaPacket(int command, int... payload) {
        Log.i("MainActivity", "Sending packet with command: " + Integer.toHexString(command) + " and payload: " + Arrays.toString(payload));
        try {
            mGaiaLink.sendCommand(Gaia.VENDOR_CSR, command, payload);
        } catch (Exception e) {

        }
    }

    /**
     * Handles errors received by the Gaia link.
     */
    private void handleError(GaiaError error) {
        // Only SENDING_FAILED is logged, including the command when it is above 0. Every other
        // error type is ignored.
        switch (error.getType()) {

            case SENDING_FAILED:
                // This error could have multiple causes.
                String message;

                if (error.getCommand() > 0) {
                    message = "Send command " + error.getCommand() + " failed";
                } else {
                    message = "Send command failed";
                }
                Log.w(TAG, message + ": " + error.getStringException());
                break;
            default:
                break;
        }
    }

    /**
     * Offers one reconnect attempt over BT_GAIA to the speaker at currentConnectedDevicePosition,
     * or to ConnectionActivity.mDevice when that position is -1. Cancel only closes the dialog.
     */
    private void displayConnectionFailed() {
        new AlertDialog.Builder(this)
                .setTitle("Unable to Reconnect")
                .setMessage("Connection to the speaker failed. Make sure the speaker is powered on. Would you like to reconnect to the last speaker you were connected to?")
                .setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A linked speaker that is not in the list is reconnected as the reconnect
                        // dialog does, through ConnectionActivity.mDevice.
                        mGaiaLink.connect(currentConnectedDevicePosition < 0 ? ConnectionActivity.mDevice : speakersList.get(currentConnectedDevicePosition).getDevice(), GaiaLink.Transport.BT_GAIA);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show().setCancelable(false);
    }

    private void makeToast(int idText, int length) {
        Toast.makeText(this, idText, length).show();
    }

    /**
     * True only for an acknowledgement whose status is SUCCESS. Any packet that is not an
     * acknowledgement returns false, and NOT_SUPPORTED calls receivePacketCommandNotSupported
     * before returning false.
     */
    private boolean checkStatus(GaiaPacket packet) {
        boolean success = false;

        if (packet.isAcknowledgement()) {

            switch (packet.getStatus()) {

                case SUCCESS:
                    success = true;
                    break;

                case AUTHENTICATING:
                    break;

                case INCORRECT_STATE:
                    break;

                case INSUFFICIENT_RESOURCES:
                    break;

                case INVALID_PARAMETER:
                    break;

                case NOT_AUTHENTICATED:
                    break;

                case NOT_SUPPORTED:
                    receivePacketCommandNotSupported(packet);
                    break;

                default:
                    Log.w(TAG, "Status " + packet.getStatus().toString() + " with the command " + packet.getCommand());
                    break;

            }
        }

        return success;
    }

    /**
     * Handles a notification command received.
     */
    private void handleNotification(final GaiaPacket packet) {
        // The first payload byte selects the event. Event 19 is the speaker's sync report: offset
        // 1 is the volume, offset 2 the source (0 none, 1 primary, 2 secondary, 0x20 aux), offset
        // 3 paused when non-zero, offset 4 mute (0 or 1), and offset 5 the aux cable. The other
        // events handled are charger, 0x77 source name, artist and song metadata, 0x80 source
        // count and 0x87 flashlight status.
        if (packet != null) {
            Log.i(TAG, "Entire sync request!" + Arrays.toString(packet.getPayload()));
            if (packet.getPayload()[0] == 19) {
                Log.i(TAG, "Sync request!" + packet.getPayload()[1]);
                // The volume is applied only when the mute byte holds 0 or 1. The level byte is
                // signed, so values outside 0 to 15 show the empty bar in changeSoundLevel.
                if (packet.getPayload()[4] == 0 || packet.getPayload()[4] == 1) {
                    Log.i(TAG, "Changing volume based on payload: " + Arrays.toString(packet.getPayload()));
                    changeSoundLevel(packet.getPayload()[1]);
                }
                // Primary: the current source becomes slot 0. The header and list are redrawn only
                // in audio mode.
                if (packet.getPayload()[2] == PRIMARY_SOURCE_DETECTED) {
                    Log.i(TAG, "Sync request! primary");
                    playing_source = "primary";
                    current_audio_source = audiosourceslist[0];
                    Log.i(TAG, "pskey current_audio_source primary " + current_audio_source);
                    if (list_type == 2) {
                        setSourceHeaderText(audiosourceslist[0]);
                        list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
                    }
                } else if (packet.getPayload()[2] == SEC_SOURCE_DETECTED) {
                    Log.i(TAG, "Sync request! secondary");
                    playing_source = "secondary";
                    // Secondary is adopted only when slot 1 is not the "+ Add Audio Source"
                    // placeholder. Otherwise playing_source changes but the current source name
                    // does not.
                    if (!audiosourceslist[1].equals("+ Add Audio Source")) {
                        current_audio_source = audiosourceslist[1];
                        Log.i(TAG, "pskey current_audio_source secondary " + current_audio_source);
                        if (list_type == 2) {
                            setSourceHeaderText(audiosourceslist[1]);
                            list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
                        }
                    }
                } else if (packet.getPayload()[2] == NO_SOURCE_DETECTED) {
                    playing_source = "no source";
                    Log.i(TAG, "Sync request! no source");
                    current_audio_source = "No Audio Source";
                    Log.i(TAG, "pskey current_audio_source secondary " + current_audio_source);
                    if (list_type == 2) {
                        setSourceHeaderText("No Audio Source");
                        list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
                    }
                }

                // Offset 5 records whether the aux cable is in. When it is out, the screen
                // switches back to Bluetooth controls on the UI thread, on every sync report that
                // says so.
                if (packet.getPayload()[5] == INSERTED) {
                    Log.i(TAG, "Sync request! AUX inserted");
                    auxConnect = "Inserted";
                } else if (packet.getPayload()[5] == NOT_INSERTED) {
                    Log.i(TAG, "Sync request! AUX not inserted");
                    auxConnect = "Not Inserted";
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            playButton.setEnabled(true);
                            bt_rewind.setEnabled(true);
                            bt_forward.setEnabled(true);
                            playButton.setImageResource(R.drawable.ic_av_pause_circle_fill);
                            bt_rewind.setImageResource(R.drawable.ic_av_previous);
                            bt_forward.setImageResource(R.drawable.ic_av_next);
                            isBluetoothConnected = true;
                            isAuxConnected = false;
                            if (list_type == 2) {
                                findViewById(R.id.bluetoothactive_tv).setVisibility(View.VISIBLE);
                                findViewById(R.id.auxilary).setVisibility(View.GONE);
                                setSourceHeaderText(current_audio_source);

                                audiosource_icon.setImageResource(R.drawable.bluetooth_small);
                                list.setDivider(null);

                                list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
                            }
                        }
                    });

                }

                // Offset 2 equal to 0x20 means aux input. Unless on_aux_change was set by a user
                // pick, the controls are greyed and the screen switches to aux; the flag is
                // cleared either way. For example, after a tap on the Bluetooth row sets
                // on_aux_change to 1, one aux report is skipped.
                if (packet.getPayload()[2] == 0x20) {
                    Log.v("button", "notification: aux detected");

                    Log.i(TAG, "Auxillary Input Detected");
                    if (on_aux_change == 0) {
                        isPaused = false;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                playButton.setEnabled(false);
                                bt_rewind.setEnabled(false);
                                bt_forward.setEnabled(false);
                                playButton.setImageResource(R.drawable.play_grey);
                                bt_rewind.setImageResource(R.drawable.rewind_grey);
                                bt_forward.setImageResource(R.drawable.fwd_grey);
                                isBluetoothConnected = false;
                                isAuxConnected = true;
                                audioSourceTextView.setText("Playing From " + auxSource);
                                currentArtist = "";
                                currentTitle = "";
                                setMetadata();
                            }
                        });
                        findViewById(R.id.auxilary).setVisibility(View.VISIBLE);
                        findViewById(R.id.bluetoothactive_tv).setVisibility(View.GONE);
                        audiosource_icon.setImageResource(R.drawable.aux_input_icon);

                        current_audio_source = auxSource;
                        setSourceHeaderText(current_audio_source);
                        setPlayPause(true);

                    }
                    on_aux_change = 0;
                } else if (packet.getPayload()[2] != 1 && packet.getPayload()[2] != 0) {
                    if (packet.getPayload()[3] != 0) {
                        isPaused = true;
                        setPlayPause(true);
                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                playButton.setEnabled(true);
                                bt_rewind.setEnabled(true);
                                bt_forward.setEnabled(true);
                                playButton.setImageResource(R.drawable.ic_av_pause_circle_fill);
                                bt_rewind.setImageResource(R.drawable.ic_av_previous);
                                bt_forward.setImageResource(R.drawable.ic_av_next);
                                isBluetoothConnected = true;
                                isAuxConnected = false;
                                if (list_type == 2) {
                                    findViewById(R.id.bluetoothactive_tv).setVisibility(View.VISIBLE);
                                    findViewById(R.id.auxilary).setVisibility(View.GONE);
                                    setSourceHeaderText(current_audio_source);
                                    audiosource_icon.setImageResource(R.drawable.bluetooth_small);
                                    list.setDivider(null);

                                    list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
                                }
                            }
                        });
                        isPaused = false;
                        setPlayPause(false);
                    }
                } else {
                    Log.v("button", "notification: playback bluetooth");
                    Log.i(TAG, Arrays.toString(packet.getPayload()));
                    Log.i(TAG, Arrays.toString(Hex.encodeHex(packet.getPayload())));
                    Log.i(TAG, "Bluetooth playback");
                    if (packet.getPayload()[3] != 0) {
                        Log.v("button", "notification: playback paused");
                        isPaused = true;
                        setPlayPause(true);
                    } else {
                        Log.v("button", "notification: playback playing");
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                playButton.setEnabled(true);
                                bt_rewind.setEnabled(true);
                                bt_forward.setEnabled(true);
                                playButton.setImageResource(R.drawable.ic_av_pause_circle_fill);
                                bt_rewind.setImageResource(R.drawable.ic_av_previous);
                                bt_forward.setImageResource(R.drawable.ic_av_next);
                                isBluetoothConnected = true;
                                isAuxConnected = false;
                                if (list_type == 2) {
                                    findViewById(R.id.bluetoothactive_tv).setVisibility(View.VISIBLE);
                                    findViewById(R.id.auxilary).setVisibility(View.GONE);
                                    setSourceHeaderText(current_audio_source);
                                    if (!(current_audio_source.equals(audiosourceslist[0])))
                                        setAudioSource(current_audio_source, 1);

                                    audiosource_icon.setImageResource(R.drawable.bluetooth_small);
                                    list.setDivider(null);

                                    list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));
                                }
                                isBluetoothConnected = true;
                                isAuxConnected = false;
                            }
                        });
                        Log.i(TAG, Arrays.toString(packet.getPayload()));
                        isPaused = false;
                        setPlayPause(false);
                    }
                }

                // The mute icon and aux label are refreshed from every sync report. A mute byte
                // other than 0 or 1 leaves isMuted as it was.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (packet.getPayload()[4] == 0) {
                            isMuted = false;
                            muteButton.setImageResource(R.drawable.ic_volume_mute_black_36dp);
                            Log.i(TAG, "Unmuted request: " + Byte.toString(packet.getPayload()[4]));
                        } else if (packet.getPayload()[4] == 1) {
                            Log.i(TAG, "Muted request: " + Byte.toString(packet.getPayload()[4]));
                            isMuted = true;
                            muteButton.setImageResource(R.drawable.ic_volume_off_black_36dp);
                        }


                        if (packet.getPayload()[5] != 0) {
                            auxConnected.setText("Connected");
                        } else {
                            auxConnected.setText("Not Connected");
                        }
                    }
                });
            } else if (packet.getPayload()[0] == Gaia.EventId.CHARGER_CONNECTION.getValue()) {
                // Charger event: a second byte of 1 means charging. The value is logged.
                isCharging = packet.getPayload()[1] == 1;
                Log.i(TAG, "Speaker charging is: " + (isCharging ? "true" : "false"));
            } else if (packet.getPayload()[0] == 0x77) {
                String response = "";
                byte[] data = new byte[packet.getPayload().length - 1];
                for (int i = 0; i < packet.getPayload().length - 1; i++) {
                    data[i] = packet.getPayload()[i + 1];
                }
                try {
                    response = new String(data, "UTF-8");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {

                    if (!strip_header.getText().toString().equalsIgnoreCase(EmojiParser.removeAllEmojis(response)) && list_type == 2) {
                        setSourceHeaderText(EmojiParser.removeAllEmojis(response));
                        current_audio_source = EmojiParser.removeAllEmojis(response);
                        if (playing_source.equalsIgnoreCase("primary"))
                            setAudioSource(current_audio_source, 0);
                        else if (playing_source.equalsIgnoreCase("secondary"))
                            setAudioSource(current_audio_source, 1);
                        list.setAdapter(new AudioSourcesAdapter(getApplicationContext(), audiosourceslist));

                    }

                } catch (Exception e) {

                }
            } else if (packet.getPayload()[0] == Constants.RESPONSE_METADATA_ARTIST) {
                // The artist text after the first byte is decoded with the platform default
                // charset. setMetadata, which stores it and requests album art, runs only when the
                // name differs from the last one.
                byte[] temp = new byte[packet.getPayload().length - 1];
                System.arraycopy(packet.getPayload(), 1, temp, 0, packet.getPayload().length - 1);
                String artist = new String(temp);
                artist_name = artist;
                if (!currentArtist.equals(artist_name)) {
                    currentArtist = artist_name;
                    setMetadata();
                }
                Log.i("Metadata", "From payload Artist: " + currentArtist);
            } else if (packet.getPayload()[0] == Constants.RESPONSE_METADATA_SONG) {
                // The song title is decoded the same way, and setMetadata runs only when the title
                // changes.
                byte[] temp = new byte[packet.getPayload().length - 1];
                System.arraycopy(packet.getPayload(), 1, temp, 0, packet.getPayload().length - 1);
                String song = new String(temp);
                song_name = song;
                if (!currentTitle.equals(song_name)) {
                    currentTitle = song_name;
                    setMetadata();
                }
                Log.i("Metadata", "From payload Song: " + currentTitle);
            } else if (packet.getPayload()[0] == Constants.RESPONSE_METADATA_ARTIST_EXT) {
                byte[] temp = new byte[packet.getPayload().length - 1];
                System.arraycopy(packet.getPayload(), 1, temp, 0, packet.getPayload().length - 1);
                new String(temp);
            } else if (packet.getPayload()[0] == Constants.RESPONSE_METADATA_SONG_EXT) {
                byte[] temp = new byte[packet.getPayload().length - 1];
                System.arraycopy(packet.getPayload(), 1, temp, 0, packet.getPayload().length - 1);
                new String(temp);
            } else if (packet.getPayload()[0] == (byte) 0x80) {
                if (packet.getPayload()[1] == 0) {
                    if (!speaker_rename)
                        show_alert_no_audio_sources();
                } else if (packet.getPayload()[1] == 2) {
                    setAudioSource("Secondary Audio Source", 1);
                }

            } else if (packet.getPayload()[0] == (byte) 0x87) {
                // 0x87 reports the flashlight status directly in its second byte.
                updateFlashlightStatus(packet.getPayload()[1]);
            }

        }
    }

    /**
     * Writes name into slot 0 or 1 of audiosourceslist. An empty name, or any other index, changes
     * nothing, and callers redraw the list themselves.
     */
    private void setAudioSource(String name, int index) {
        if (index == 0) {
            if (!name.equals(""))
                audiosourceslist[0] = name;
        } else if (index == 1) {
            if (!name.equals(""))
                audiosourceslist[1] = name;

        }
    }


    private void receivePacketCommandNotSupported(GaiaPacket packet) {
        packet.getCommand();
    }

    @Override
    public void sendInfo(int info) {
        // The info value reported through GaiaPacket.InfoListener is only logged.
        Log.d("TAG", "This is the info: " + info);
    }

    /**
     * onResume registers this receiver only for ACTION_CONNECTION_STATE_CHANGED, so the
     * ACTION_STATE_CHANGED case is not reached through that registration. That broadcast reports
     * the adapter's overall connection state, so it fires for any remote device.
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
                    // ERROR, the default, matches none of the states below, so only the logging
                    // after the inner switch runs.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                    Log.i("BluetoothState", "state " + state);
                    Button b = (Button) findViewById(R.id.btn_pwr);
                    switch (state) {
                        case BluetoothAdapter.STATE_CONNECTING:
                            Log.i("BluetoothState", "STATE_CONNECTING ");
                            break;

                        case BluetoothAdapter.STATE_CONNECTED:

                            Log.i("BluetoothState", "STATE_CONNECTED ");

                            // On a system-level connection, the link is reopened to the stored
                            // device and transport, the connection flags are set, and the power
                            // button shows ON.
                            mGaiaLink.connect(ConnectionActivity.mDevice, ConnectionActivity.mTransport);

                            is_connected = true;
                            isdisConnected = false;

                            b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.power, 0, 0);
                            b.setText("ON");
                            try {
                                powerButton.setTypeface(universe_65_bold);
                                powerButton.setTextSize(12);
                            } catch (Exception e) {

                            }

                            break;

                        case BluetoothAdapter.STATE_DISCONNECTED:
                            Log.i(TAG, "Bluetooth State Disconnected");
                            isdisConnected = true;
                            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            // With Bluetooth off, the receiver asks once to turn it on (result
                            // code 10 in onActivityResult). With Bluetooth on, the power button
                            // shows OFF. With a null adapter it does neither.
                            if (mBluetoothAdapter == null) {
                                // Device does not support Bluetooth
                            } else if (!mBluetoothAdapter.isEnabled()) {

                                Log.v("TAG", "REQUEST_ENABLE_BT --------------------------");
                                int REQUEST_ENABLE_BT = 10;
                                if (!requestedEnable) {
                                    requestedEnable = true;
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                }
                            } else {
                                try {
                                    b.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.power_unselect, 0, 0);
                                    b.setText("OFF");
                                    powerButton.setTypeface(universe_55);
                                    powerButton.setTextSize(12);
                                } catch (Exception e) {

                                }
                            }

                            // While requestedEnable is true, this broadcast does not start the
                            // reconnect flow.
                            if (!requestedEnable)
                                handleConnectionStateChange();
                            break;

                        case BluetoothAdapter.STATE_DISCONNECTING:
                            Log.i("BluetoothState", "STATE_DISCONNECTING ");
                            break;
                    }
                    Log.i("BluetoothState", "Received broadcast connection state change");

                    // The A2DP and link states are only logged.
                    AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    Log.i("BluetoothState", "audioManager.isBluetoothA2dpOn()      " + audioManager.isBluetoothA2dpOn());
                    Log.i("BluetoothState", "mGaiaLink.isConnected()      " + mGaiaLink.isConnected());
                    break;
                default:
                    Log.i("BluetoothState", "default case");
                    break;
            }
        }

    };


    public void handleConnectionStateChange() {
        // Runs the reconnect flow only when Bluetooth is on, no reconnect progress dialog is
        // showing, and none of the no-sources, rename or restore-defaults dialogs is up. With
        // bonded devices and isdisConnected set, it shows a progress dialog, reconnects and waits.
        // With no bonded device, it shows the disconnected dialog. With bonded devices but
        // isdisConnected false, nothing happens.
        Log.i(TAG, "handleConnectionStateChange");
        final BluetoothManager manager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter mBtAdapter = manager.getAdapter();

        if (mBtAdapter.isEnabled()) {
            bonded_items_size = mBtAdapter.getBondedDevices().size();
            if (progressDialog1 == null || !progressDialog1.isShowing()) {
                if (!no_sources_dialog_showing && !power_on_rename_dialog_showing && !restore_defaults_dialog_showing) {
                    Log.i(TAG, "No_sources_dialog_showing is: " + no_sources_dialog_showing);
                    if (bonded_items_size > 0) {

                        if (isdisConnected) {
                            progressDialog1 = ProgressDialog.show(this, "", "Attempting to reconnect. Please ensure the speaker is powered on..");
                            mGaiaLink.connect(ConnectionActivity.mDevice, ConnectionActivity.mTransport);

                            // The wait runs on its own thread. After 10 000 ms, if is_connected is
                            // still false, a dismiss listener is attached that opens the "Unable
                            // to Reconnect" dialog, and dismissing the progress dialog below
                            // triggers it. If the link came back, the dialog is dismissed with no
                            // listener and the flow ends quietly.
                            Thread reconnectWait = new Thread() {

                                @Override
                                public void run() {
                                    try {
                                        sleep(10000);
                                    } catch (Exception e) {
                                        Log.e("tag", e.getMessage());
                                    }

                                    // is_connected is set by the STATE_CONNECTED broadcast and by
                                    // the link's CONNECTED message.
                                    if (!is_connected) {
                                        // Looper.prepare gives this worker thread a looper before
                                        // dialog code runs from it.
                                        Looper.prepare();
                                        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                                        prefs.getString("device_name", "Speaker Name");

                                        progressDialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                new AlertDialog.Builder(MainActivity.this)
                                                        .setTitle("Unable to Reconnect")
                                                        .setMessage("We're having a difficult time locating the last speaker you were connected to. Make sure its powered on and tap Retry to try again or Setup to look for a new speaker.")
                                                        .setPositiveButton("Setup", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Setup opens the system Bluetooth settings, forgets
                                                                // the saved speaker by clearing saved_device, the
                                                                // address and the type, and restarts at StartScan
                                                                // with Reconnect, finishing this screen.
                                                                Intent intentOpenBluetoothSettings = new Intent();
                                                                intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                                                startActivity(intentOpenBluetoothSettings);
                                                                dialog.dismiss();
                                                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                                final SharedPreferences.Editor editor = sharedPreferences.edit();
                                                                editor.putBoolean("saved_device", false);
                                                                editor.putString("device_address", "");
                                                                editor.putString("device_type", "");
                                                                editor.commit();
                                                                Intent i = new Intent(MainActivity.this, StartScan.class);
                                                                i.putExtra("Reconnect", true);
                                                                startActivity(i);
                                                                finish();
                                                            }
                                                        })
                                                        .setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Retry reruns this whole method, so the same guards
                                                                // apply, and it reconnects only while isdisConnected
                                                                // is still true.
                                                                dialog.dismiss();
                                                                handleConnectionStateChange();
                                                            }
                                                        }).show();
                                            }
                                        });
                                        // The progress dialog is shown again, non-cancellable,
                                        // unless another blocking dialog appeared during the wait.
                                        if (!no_sources_dialog_showing && !power_on_rename_dialog_showing) {
                                            try {
                                                progressDialog1.setCancelable(false);
                                                progressDialog1.show();
                                            } catch (Exception e) {

                                            }
                                        }

                                    }
                                    // Dismissed once the listener above is set, so that a failed
                                    // reconnect always reaches the "Unable to Reconnect" dialog.
                                    if (!(progressDialog1 == null)) {
                                        if (progressDialog1.isShowing())
                                            progressDialog1.dismiss();
                                    }
                                }
                            };
                            reconnectWait.start();
                        }
                    } else {
                        // With no bonded devices there is nothing to reconnect to, so the
                        // disconnected dialog offers Settings or Setup.
                        Log.v("connchange", "dc");
                        show_alert_dc();
                    }
                }
            }
        }


    }

    public void requestBatteryStatus() {
        Log.i("MainActivity", "requestBatteryStatus");
        // The reply is handled by the 0x0302 case of handlePacket.
        sendGaiaPacket(0x0302);
    }

    public void setBatteryLevel(int level) {
        // Maps the raw value linearly from BATTERY_THRESHOLD_MIN (0 %) to BATTERY_THRESHOLD_MAX
        // (100 %), clamps the result to 0–100 and truncates it to an int. A value halfway between
        // the thresholds gives 50, and a value below MIN gives a negative result that is shown as
        // 0.
        double batteryLevelTemp = ((level - Constants.BATTERY_THRESHOLD_MIN)
                / (double) (Constants.BATTERY_THRESHOLD_MAX - Constants.BATTERY_THRESHOLD_MIN)) * 100.0;
        Log.i(TAG, "BatteryLevelTemp: " + batteryLevelTemp);
        if (batteryLevelTemp > 100)
            batteryLevelTemp = 100;
        else if (batteryLevelTemp < 0)
            batteryLevelTemp = 0;
        final int batteryLevelText = (int) batteryLevelTemp;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                batteryLevelView.setText(Integer.toString(batteryLevelText) + "%");

            }
        });
        // The icon uses the same truncated percentage as the text.
        setBatteryIcon((int) batteryLevelTemp);

    }


    public void setBatteryIcon(int level) {
        // Picks an icon by strict thresholds: above 98 is full; above 90, 80, 60, 50, 30, 20 and 5
        // give the matching steps; anything else is empty. So 99 is full, 95 shows the 90 icon, 50
        // shows the 30 icon and 5 shows the empty one.
        int resourceId = 0;
        if (level > 98)
            resourceId = R.drawable.ic_battery_full;
        else if (level > 90)
            resourceId = R.drawable.ic_battery_90;
        else if (level > 80)
            resourceId = R.drawable.ic_battery_80;
        else if (level > 60)
            resourceId = R.drawable.ic_battery_60;
        else if (level > 50)
            resourceId = R.drawable.ic_battery_50;
        else if (level > 30)
            resourceId = R.drawable.ic_battery_30;
        else if (level > 20)
            resourceId = R.drawable.ic_battery_20;
        else if (level > 5)
            resourceId = R.drawable.ic_battery_05;
        else
            resourceId = R.drawable.ic_battery_00;
        final int iconResource = resourceId;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                batteryLevelIcon.setImageResource(iconResource);

            }
        });
    }

    public void setPlayPause(final boolean playing) {
        // true shows the play icon, with grey transport icons when aux is active, and false shows
        // the pause icon. The notification handler passes true when offset 3 reports paused. Both
        // cases also reset on_resume and on_aux_change on the UI thread.
        Log.i("MainActivity", "Current artist: " + currentArtist);
        Log.i("MainActivity", "Current title: " + currentTitle);
        Log.v("TAG", "menuOut 5555555555555555" + menuOut + "\n___________________");

        Log.i(TAG, "setPlayPause is: " + playing);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (playing) {
                    if (isAuxConnected) {
                        //Go grey
                        playButton.setImageResource(R.drawable.play_grey);
                        bt_rewind.setImageResource(R.drawable.rewind_grey);
                        bt_forward.setImageResource(R.drawable.fwd_grey);
                    } else {
                        playButton.setImageResource(R.drawable.ic_av_play_circle_fill);
                        bt_rewind.setImageResource(R.drawable.ic_av_previous);
                        bt_forward.setImageResource(R.drawable.ic_av_next);
                    }
                } else {
                    if (isAuxConnected)
                        //Go grey
                        playButton.setImageResource(R.drawable.pause_grey);
                    else
                        playButton.setImageResource(R.drawable.ic_av_pause_circle_fill);
                }
                on_resume = 0;
                on_aux_change = 0;
            }
        });

    }

    public void setMetadata() {
        // Works only while the side-menu mask is hidden. The trimmed title and artist are shown,
        // stored untrimmed under "artist" and "song", and album art is requested for them. With
        // the menu open nothing happens, including the stored copy.
        if (mask_ll.getVisibility() == View.GONE) {
            Log.i("Metadata", "Current artist: " + currentArtist);
            Log.i("Metadata", "Current title: " + currentTitle);

            song.setText(currentTitle.trim());
            artist.setText(currentArtist.trim());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("artist", currentArtist);
            editor.putString("song", currentTitle);
            editor.apply();
            album.getAlbumArt(currentArtist.trim(), currentTitle.trim());
        }
    }

    protected void slideUpDown(Context context, int type) {
        // Opening (isOpen false) lifts bottom_ll by a quarter of screenHeight with layout(), shows
        // the rows for list_type and plays the slide-up animation. Closing plays the slide-down
        // chosen by the type argument and hides every row when it ends. Opening reads the
        // list_type field while closing reads the argument, so callers pass the mode being closed.
        if (!isOpen) {
            Log.v("TAG", "getTop = " + (bottom_ll.getTop() - (screenHeight * 25 / 100)));
            Log.v("TAG", "getBottom = " + (bottom_ll.getBottom() - (screenHeight * 25 / 100)));
            Log.v("TAG", "(screenHeight * 25/100) = " + (screenHeight * 25 / 100));
            // Example: a screenHeight of 800 moves both top and bottom up by 200 px.
            bottom_ll.layout(bottom_ll.getLeft(), bottom_ll.getTop() - (screenHeight * 25 / 100),
                    bottom_ll.getRight(), bottom_ll.getBottom() - (screenHeight * 25 / 100));
            list.setVisibility(View.VISIBLE);
            Log.v("TAG", "list_type opening= " + list_type);
            Log.v("TAG", "list_type aaaaaaaaaaaaaaaaaaaaa = " + type);
            Animation bottomUp;

            if (list_type == 2) {
                view11.setVisibility(View.VISIBLE);
                view12.setVisibility(View.GONE);
                lay_ble.setVisibility(View.VISIBLE);
                lay_auxilary.setVisibility(View.VISIBLE);
                view13.setVisibility(View.VISIBLE);
                bottomUp = AnimationUtils.loadAnimation(context,
                        R.anim.bottom_up);
            } else {
                view13.setVisibility(View.VISIBLE);
                lay_add_new_tv.setVisibility(View.VISIBLE);
                add_new_tv.setVisibility(View.VISIBLE);
                lay_ble.setVisibility(View.GONE);
                lay_auxilary.setVisibility(View.GONE);
                bottomUp = AnimationUtils.loadAnimation(context,
                        R.anim.bottom_up1);

            }

            bottom_ll.startAnimation(bottomUp);
            isOpen = true;
            iv_arrow.setImageResource(R.drawable.down_arrow);
        } else {
            // isOpen is cleared before the animation starts, so a tap during the slide-down opens
            // the panel again at once.
            isOpen = false;
            Animation bottomDown;
            if (type == 2)
                bottomDown = AnimationUtils.loadAnimation(context,
                        R.anim.top_down);
            else
                bottomDown = AnimationUtils.loadAnimation(context,
                        R.anim.top_down1);

            bottomDown.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // The rows are hidden only after the slide-down finishes, so they stay visible
                    // while it plays.
                    bottom_ll.clearAnimation();
                    Log.v("TAG", "getTop = " + (bottom_ll.getTop() + (screenHeight * 25 / 100)));
                    Log.v("TAG", "getBottom = " + (bottom_ll.getBottom() + (screenHeight * 25 / 100)));
                    iv_arrow.setImageResource(R.drawable.up_arrow);
                    list.setVisibility(View.GONE);
                    view11.setVisibility(View.GONE);
                    view12.setVisibility(View.GONE);
                    view13.setVisibility(View.GONE);
                    lay_add_new_tv.setVisibility(View.GONE);
                    add_new_tv.setVisibility(View.GONE);
                    lay_ble.setVisibility(View.GONE);
                    lay_auxilary.setVisibility(View.GONE);
                    if (list_type == 2) {
                    }
                }
            });

            bottom_ll.startAnimation(bottomDown);
        }
    }

    @Override
    public void OnAlbumArtReceived(final Bitmap albumArtDownloaded) {
        // A downloaded bitmap is shown and stored in preferences under image_data as base64 of a
        // quality-100 JPEG.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                albumart.setImageBitmap(albumArtDownloaded);
                itunesicon.setVisibility(View.VISIBLE);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                albumArtDownloaded.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] b = baos.toByteArray();
                String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("image_data", encodedImage);
                editor.apply();
            }
        });
    }

    @Override
    public void OnAlbumArtReceived(final String albumArtDownloaded) {
        Log.v("TAG", "albumArtDownloaded = " + albumArtDownloaded);
        // A URL result is loaded with Picasso only while the menu mask is hidden, and the itunes
        // icon follows the load's success. The URL string itself is stored under image_data, so
        // that key may hold either a URL or base64 JPEG data.
        if (mask_ll.getVisibility() == View.GONE) {
            Picasso.with(this)
                    .load(albumArtDownloaded)
                    .into(albumart, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            itunesicon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            Log.v("Picasso", "Error Loading IPA");
                            itunesicon.setVisibility(View.GONE);
                        }
                    });
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("image_data", albumArtDownloaded);
            editor.apply();
        }
    }

    @Override
    public void OnAlbumArtFailure() {
        // On failure, the placeholder album art is shown as both background and image, and the
        // itunes icon is hidden.
        Log.i(TAG, "Album Art downloading failed");
        albumart.setBackgroundResource(0);
        albumart.setBackgroundResource(R.drawable.albumart);
        albumart.setImageResource(R.drawable.albumart);
        itunesicon.setVisibility(View.GONE);
    }

    String itunes_link = "";

    @Override
    public void getiTunesLink(final String itunes_link_value) {
        // Stores the link that the itunes icon's click handler in init opens.
        itunes_link = itunes_link_value;
    }

    public void show_alert_dc() {
        // The dialog is built on every call but shown only when isdialog_showing is false.
        // Settings clears the flag and opens Bluetooth settings for result 100. Setup forgets the
        // saved speaker and restarts at StartScan.
        Log.v("inside_dc", "dc");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Disconnected from Speaker");
        builder.setMessage("You have been disconnected from your speaker. Go to your settings to connect to reconnect to your speaker or select Setup to connect to another speaker.");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                isdialog_showing = false;

                gotoSettings();
            }
        });
        builder.setNegativeButton("Setup", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("saved_device", false);
                editor.putString("device_address", "");
                editor.putString("device_type", "");
                editor.commit();
                Intent i = new Intent(MainActivity.this, StartScan.class);
                startActivity(i);
                finish();
            }
        });
        if (!isdialog_showing) {
            builder.show().setCancelable(false);
            isdialog_showing = true;
        }
    }

    public void gotoSettings() {
        // Opened for result 100, so returning lands in onActivityResult's 100 branch, which goes
        // back through the connection screen if the link is still down.
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivityForResult(intentOpenBluetoothSettings, 100);
    }

    public static String bytesToHexString(byte[] bytes) {
        // Writes two lower-case hex digits per byte, masking with 0xff so negative bytes print
        // correctly: {0x0A, (byte) 0xFF} gives "0aff".
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String hexToASCII(String hexValue) {
        // Turns each pair of hex digits into one char and drops a trailing odd digit, so "486"
        // gives "H". A non-hex digit makes parseInt throw NumberFormatException.
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexValue.length(); i += 2) {
            if (i + 2 <= hexValue.length()) {
                output.append((char) Integer.parseInt(hexValue.substring(i, i + 2), 16));
            }
        }
        System.out.println(output.toString());
        return output.toString();
    }

    public void reconnect_dialog() {
        // Shows a progress dialog, connects on a worker thread, waits 10 000 ms and dismisses the
        // dialog whether or not the connection succeeded; no failure dialog follows. It is the
        // only place that assigns progressDialog, which the reconnect checks in onResume read.
        progressDialog = ProgressDialog.show(this, "", "Attempting to reconnect. Please ensure the speaker is powered on..");
        new Thread() {
            @Override
            public void run() {
                Log.v("connchange", "connected toast");
                Looper.prepare();
                mGaiaLink.connect(ConnectionActivity.mDevice, ConnectionActivity.mTransport);
                try {
                    sleep(10000);
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
                progressDialog.dismiss();
            }
        }.start();
    }

    public void changeSoundLevel(int level) {
        // Maps levels 0–15 to the matching bar image. Any other value, including a negative one
        // from a signed payload byte, shows level 0 and is logged.
        Log.i("MainActivity", "Sound Level: " + level);
        int soundResourceId;
        switch (level) {
            case 0:
                soundResourceId = R.drawable.volume_indication_0;
                break;
            case 1:
                soundResourceId = R.drawable.volume_indication_1;
                break;
            case 2:
                soundResourceId = R.drawable.volume_indication_2;
                break;
            case 3:
                soundResourceId = R.drawable.volume_indication_3;
                break;
            case 4:
                soundResourceId = R.drawable.volume_indication_4;
                break;
            case 5:
                soundResourceId = R.drawable.volume_indication_5;
                break;
            case 6:
                soundResourceId = R.drawable.volume_indication_6;
                break;
            case 7:
                soundResourceId = R.drawable.volume_indication_7;
                break;
            case 8:
                soundResourceId = R.drawable.volume_indication_8;
                break;
            case 9:
                soundResourceId = R.drawable.volume_indication_9;
                break;
            case 10:
                soundResourceId = R.drawable.volume_indication_10;
                break;
            case 11:
                soundResourceId = R.drawable.volume_indication_11;
                break;
            case 12:
                soundResourceId = R.drawable.volume_indication_12;
                break;
            case 13:
                soundResourceId = R.drawable.volume_indication_13;
                break;
            case 14:
                soundResourceId = R.drawable.volume_indication_14;
                break;
            case 15:
                soundResourceId = R.drawable.volume_indication_15;
                break;
            default:
                soundResourceId = R.drawable.volume_indication_0;
                Log.i("MainActivity", "Invalid volume: " + level);
        }
        final int soundResource = soundResourceId;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                soundBarView.setImageResource(soundResource);
            }
        });

    }

    private void show_alert_no_audio_sources() {
        // Drops the link before asking the user. Settings reconnects to the stored device and
        // opens Bluetooth settings; Cancel restarts at StartScan. no_sources_dialog_showing, set
        // after show, keeps handleConnectionStateChange from starting its own reconnect while this
        // dialog is up.
        mGaiaLink.disconnect();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Bluetooth Media Connected");
        builder.setMessage("There are no Bluetooth sources connected to your speaker. If you want to reconnect to your speaker, please ensure speaker is powered on and then go to your phone Settings and make sure your speaker is connected.");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mGaiaLink.connect(ConnectionActivity.mDevice, ConnectionActivity.mTransport);
                dialog.dismiss();
                gotoSettings();
                no_sources_dialog_showing = false;
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                no_sources_dialog_showing = false;
                Intent i = new Intent(MainActivity.this, StartScan.class);
                i.putExtra("start_scan_process", true);
                startActivity(i);
                finish();
            }
        });
        builder.show().setCancelable(false);
        no_sources_dialog_showing = true;
    }

    private boolean no_sources_dialog_showing = false;
    private boolean power_on_rename_dialog_showing = false;


    private void show_alert_power_on_rename() {
        // Both buttons end the same way, opening StartScan with start_scan_process and finishing
        // this screen. power_on_rename_dialog_showing blocks the reconnect flow while the dialog
        // is up.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Power your speaker on");
        builder.setMessage("Turn on your speaker. After powering on, you will hear a beep indicating that the speaker has reconnected. Press OK to finish the renaming process. You will be asked to reconnect to your speaker.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                power_on_rename_dialog_showing = false;
                Intent i = new Intent(MainActivity.this, StartScan.class);
                i.putExtra("start_scan_process", true);
                startActivity(i);
                finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                power_on_rename_dialog_showing = false;
                Intent i = new Intent(MainActivity.this, StartScan.class);
                i.putExtra("start_scan_process", true);
                startActivity(i);
                finish();
            }
        });
        builder.show().setCancelable(false);
        power_on_rename_dialog_showing = true;
    }

    private boolean restore_defaults_dialog_showing = false;

    public void show_alert_restore_defaults() {
        // The flag is set before the dialog shows, so the menu and handleConnectionStateChange
        // both see it. Restore Defaults drops the link, clears the saved-speaker keys and opens
        // StartScan; Cancel clears the flag.
        restore_defaults_dialog_showing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Restore App Defaults");
        builder.setMessage("Would you like to restore this app to its default settings? This setting will forget any saved speaker information and you will need to reconnect.");
        builder.setPositiveButton("Restore Defaults", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mGaiaLink.disconnect();
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("saved_device", false);
                editor.putString("saved_address", "");
                editor.putString("device_address", "");
                editor.putString("device_type", "");
                editor.commit();
                Intent i = new Intent(MainActivity.this, StartScan.class);
                i.putExtra("start_scan_process", true);
                startActivity(i);

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                restore_defaults_dialog_showing = false;
            }
        });
        builder.show().setCancelable(false);
    }


    public void updateSavedSpeaker() {
        // Remembers the linked speaker's address and model name. commit writes synchronously, and
        // onCreate reads device_type to choose the layout.
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("saved_device", true);
        editor.putString("device_address", mGaiaLink.getBluetoothAddress());
        String speaker_type_string = AlvinorDevice.getSpeakerTypeString(AlvinorDevice.getTypeFromDevice(ConnectionActivity.alvinorDevices, mGaiaLink.getBluetoothDevice()));
        editor.putString("device_type", speaker_type_string);
        editor.commit();
    }

    @Override
    public void minimizeApp() {
        // Sends the task to the background instead of finishing this screen.
        moveTaskToBack(true);
    }


    /* Sliding side menu */

    @Override
    public void onAnimationStart(Animation animation) {
        Log.v("animation start", "start");

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Runs at the end of each side-menu slide. The flag flips here, not when the slide starts,
        // so menuOut is still false during the opening slide. On closing, the menu is hidden, the
        // mask removed and the battery poll restarted; layoutApp then moves the front view to its
        // final bounds.
        Log.v("animation end", "end");
        frontLayout_operations.clearAnimation();
        menuOut = !menuOut;
        if (!menuOut) {
            backLayout_operations.setVisibility(View.INVISIBLE);
            mask_ll.setVisibility(View.GONE);
            batteryHandler.post(batteryCheck);
        }
        layoutApp(menuOut);
        // A chosen menu item acts only after the slide that closes the menu. Position 0 is the
        // tutorial (the arrow bounces 100 px when started from the Tutorial link), 1 the store
        // locator after location permission 103, 2 about, 3 social, 4 the restore-defaults dialog
        // and 10 the web screen. Positions 0 to 3 also reset the menu adapter with their own
        // index.
        if (isMenuSelected) {
            isMenuSelected = false;
            if (selectedPositionFromMenu == 0) {
                MenuListViewAdapter adapter = new MenuListViewAdapter(this, 0);
                menuListView.setAdapter(adapter);
                if (isTutorialClicked) {
                    TranslateAnimation mAnimation = new TranslateAnimation(0, 0, 0, 100);
                    mAnimation.setDuration(1000);
                    mAnimation.setRepeatCount(Animation.INFINITE);
                    mAnimation.setRepeatMode(Animation.REVERSE);
                    mAnimation.setInterpolator(new LinearInterpolator());
                    arrow_img.startAnimation(mAnimation);
                }
            } else if (selectedPositionFromMenu == 1) {
                MenuListViewAdapter adapter = new MenuListViewAdapter(this, 1);
                menuListView.setAdapter(adapter);

                // Without location permission, request code 103 asks for it, and
                // onRequestPermissionsResult opens the store locator if it is granted.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            103);

                } else {
                    Intent intent = new Intent(this, StoreLocatorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }
            } else if (selectedPositionFromMenu == 2) {
                MenuListViewAdapter adapter = new MenuListViewAdapter(this, 3);
                menuListView.setAdapter(adapter);
                Intent intent = new Intent(this, AboutUs.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("PageUrl", "About");
                startActivity(intent);
            } else if (selectedPositionFromMenu == 3) {
                MenuListViewAdapter adapter = new MenuListViewAdapter(this, 4);
                menuListView.setAdapter(adapter);
                Intent intent = new Intent(this, SocialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("PageUrl", "StoreLocator");
                startActivity(intent);
            } else if (selectedPositionFromMenu == 4) {
                //Restore defaults
                if (!restore_defaults_dialog_showing)
                    this.show_alert_restore_defaults();
            } else if (selectedPositionFromMenu == 10) {
                Intent intent = new Intent(this, WebActivity.class);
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
        // Slides the front layout right by 60 % of its measured width to open (100 ms), or back by
        // the same amount to close (10 ms); a width of 1000 gives 600 px. fillAfter keeps the
        // shifted picture until onAnimationEnd lays the view out at animParams.
        TranslateAnimation animation;
        int left;

        int w = frontLayout_operations.getMeasuredWidth();
        int h = frontLayout_operations.getMeasuredHeight();

        left = (int) (frontLayout_operations.getMeasuredWidth() * 0.6);
        if (!menuOut) {
            // The battery poll stops while the menu is open, and onAnimationEnd restarts it after
            // closing.
            batteryHandler.removeCallbacks(batteryCheck);
            animation = new TranslateAnimation(0, left, 0, 0);
            backLayout_operations.setVisibility(View.VISIBLE);
            mask_ll.setVisibility(View.VISIBLE);
            animParams.init(left, 0, left + w, h);
            animation.setDuration(100);
        } else {
            animation = new TranslateAnimation(0, -left, 0, 0);
            animParams.init(0, 0, w, h);
            animation.setDuration(10);
        }
        animation.setAnimationListener(this);
        animation.setFillAfter(true);
        frontLayout_operations.startAnimation(animation);
    }

    void layoutApp(boolean menuOut) {
        // Moves the view to the bounds stored by startAnimation and clears the animation, since a
        // TranslateAnimation moves only the drawing, not the view's bounds or touch area.
        frontLayout_operations.layout(animParams.left, animParams.top, animParams.right,
                animParams.bottom);
        frontLayout_operations.clearAnimation();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request 103 comes from menu item 1. An empty result array, as for a cancelled request,
        // counts as denied and shows a toast.
        switch (requestCode) {
            case 103: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, StoreLocatorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);


                } else {
                    Toast.makeText(MainActivity.this, "Please grant app specific Location permission to use Alvinor Audio", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                break;
        }
    }
}
