/*
 * Runs the speaker settings screen over a Gaia link. onCreate loads typefaces and calls init() to
 * wire views and listeners. onResume then checks the link, seeds switches from intent extras and
 * sends a batch of queries through getInformation(). Replies come back through TheGaiaHandler into
 * handlePacket(), which fills the views. User actions send commands through sendGaiaPacket(). A
 * rename begins when the name row is tapped and is sent only when the user leaves through the back
 * button or onBackPressed(). Static fields (deviceName, voicePromptControl,
 * song_changed_from_settings) and MainActivity flags carry state outside a single instance.
 */
package com.alvinor.bravenoutdoor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;
import com.alvinor.bravenoutdoor.classes.Constants;
import com.alvinor.bravenoutdoor.fragments.ChangeNameDialog;
import com.alvinor.bravenoutdoor.utils.Utils;
import com.alvinor.gaia.library.Gaia;
import com.alvinor.gaia.library.GaiaLink;
import com.alvinor.gaia.library.GaiaPacket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsActivity extends ModelActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "SettingsActivity";

	/**
	 * Built once in init() with the three voice-prompt choices; each tap on the voice row calls
	 * create() on it to get a fresh dialog.
	 */
	AlertDialog.Builder builderDialog;
	/**
	 * Loaded in onCreate before init() runs, because init() applies them to its labels; init()
	 * would otherwise apply null typefaces.
	 */
	Typeface universe_55, universe_65_bold,berthold_akzidenz_grotesk_be_bold_condensed_tf,
			helvetica_neu_bold_tf,sf_ui_regular,helvetica_neu_bold,sfui_text_reg;
    /**
     * Static, so the label text outlives a single screen instance; stays "Unset" until
     * parse_voice_prompt() or the chooser sets it, and onResume shows whatever it holds.
     */
    public static String voicePromptControl = "Unset";

    /**
     * Cleared in onCreate and set to true by handleNotification() after any notification with a
     * payload.
     */
    public static boolean song_changed_from_settings = false;

    /**
     * A plain Button whose tag, not a checked state, records whether a find-me sound is running.
     */
    private Button find_me_switch;
	private Switch led_switch ,key_lock_switch;
	private Switch button_lock_switch;
	private TextView mTextViewVersionNumber,voiceControlTextView,alarmText;
	private boolean isCharging = false;
	String oldname;
	/**
	 * 0 until the name row is tapped, then 1; the back handlers send a rename only when it is 1
	 * and reset it after sending.
	 */
	int edit = 0;
	/**
	 * Static so the static hideSoftKeyboard() and showSoftKeyboard() can reach it; it is null
	 * until init() runs, so those helpers need init() first.
	 */
	public static EditText deviceName;
	private TextView text_edit_name_tap, appVersion;
	RelativeLayout parent;
	private static int softKeyboardRequested = 0;
	/**
	 * The text watcher warns once the trimmed name is longer than this, but it does not cut the
	 * text.
	 */
	private static int MAX_NAME_LENGTH = 17;

	/**
	 * Reset in onCreate and set to 1 after the first text change, so that first change can never
	 * raise the length warning.
	 */
	private static int edit_name_auth = 0;
    ImageButton power_off_button;
    TextView eq;
    String eqlevel = "Alvinor Outdoor";
    /**
     * Defaults to level 1; replaced by the raw payload byte of each 660 reply and passed to
     * EqualizerActivity as "eqlevel".
     */
    int eqSetting = 1;
    /**
     * -1 until a framing reply to command 787 arrives; the next data reply is read as belonging to
     * this key.
     */
    int lastPSKey = -1;
    /**
     * The three parts stay 0 until firmware-version replies arrive, so a firmware check made
     * before then compares 0.0.0 against the bundled values.
     */
    public int fw_major = 0;
    public int fw_minor = 0;
    public int fw_internal = 0;
    private Switch google_now_switch,multiple_sources_switch;
    /**
     * Seeded from the launching intent or from a features reply; all three go out together
     * whenever the google_now switch changes, so ble and proximity are written back as last read.
     */
    private Boolean ble = true,proximity = false,google_now = false;
    TextView version;
    private String appVersionName;
    /**
     * Set to 1 in onResume and back to 0 only when the name row is tapped; the length warning
     * needs 0, so the name written in onResume cannot trigger it.
     */
    private int on_resume = 0;

    /**
     * Registered in onResume only on the connected path and removed in onPause. The filter has
     * only ACTION_CONNECTION_STATE_CHANGED, so the other branches only log. When A2DP audio is no
     * longer routed over Bluetooth, it sets MainActivity.disconnect and closes the screen.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch(action){
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:

                    Log.i("BluetoothState", "Received broadcast connection state change");
                    AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    if(!(audioManager.isBluetoothA2dpOn())) {
                        MainActivity.disconnect = true;
                        finish();
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    Log.i("BluetoothState", "Received broadcast state change");
                    break;
                default:
                    Log.i("BluetoothState","default case");
                    break;
            }
        }
    };

    /**
     * Fonts are created before init() because init() assigns them; init() also needs
     * setContentView to have run so its findViewById calls resolve.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		edit_name_auth = 0;
		parent =(RelativeLayout)findViewById(R.id.parent);
		// Cleared on every creation so that a notification seen by an earlier instance does not
		// carry over.
		song_changed_from_settings = false;

		// Tapping empty background hides the keyboard and, through hideSoftKeyboard(), drops focus
		// from the name field.
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(SettingsActivity.this);
			}
		});


		String fontPath = "fonts/helvetica_neu_bold.ttf";
		helvetica_neu_bold_tf = Typeface.createFromAsset(getAssets(), fontPath);

		String fontPath1 = "fonts/berthold_akzidenz_grotesk_be_bold_condensed.ttf";
		berthold_akzidenz_grotesk_be_bold_condensed_tf = Typeface.createFromAsset(getAssets(), fontPath1);

		sf_ui_regular = Typeface.createFromAsset(getAssets(), "fonts/sf_ui_text_regular.otf");

        String fontPath2 = "fonts/univers_55.otf";
        universe_55 = Typeface.createFromAsset(getAssets(), fontPath2);

		String fontPath3 = "fonts/univers_65_bold.otf";
		universe_65_bold = Typeface.createFromAsset(getAssets(), fontPath3);

        String font_helvet_neue_bold = "fonts/helvetica_neu_bold.ttf";
        helvetica_neu_bold = Typeface.createFromAsset(getAssets(), font_helvet_neue_bold);

        String font_sfui_reg = "fonts/sf_ui_text_regular.otf";
        sfui_text_reg = Typeface.createFromAsset(getAssets(), font_sfui_reg);

		init();
	}


	/**
	 * Order matters: extras are applied first, then the link is checked, and only a connected link
	 * leads to queries, filled views and the receiver being registered.
	 */
	@Override
	protected void onResume() {
		super.onResume();

        // Raised before the name is written at the end of this method, so that write passes the
        // text watcher without a length warning.
        on_resume = 1;
        // When the intent has no extras, getExtras() returns null; the resulting exception is
        // swallowed and seeding is skipped.
        try {
            if(getIntent().getExtras().getBoolean("has_information",false)) {

                ble = getIntent().getExtras().getBoolean("ble",true);
                proximity = getIntent().getExtras().getBoolean("proximity",false);
                google_now = getIntent().getExtras().getBoolean("google_now",false);
                google_now_switch.setChecked(google_now);
			    // A missing "eq_level" reads as 0, which setEQLevel() shows as level 1.
			    setEQLevel(getIntent().getExtras().getInt("eq_level"));
                // Values other than 1, 2 or 3 leave voicePromptControl as it was.
                parse_voice_prompt((byte) getIntent().getExtras().getInt("voice_prompt"));
                multiple_sources_switch.setChecked(getIntent().getExtras().getBoolean("multiple_sources",false));
                // Removing the flag makes later resumes of the same intent skip this block, so
                // values updated by device replies are not overwritten by the original extras.
                getIntent().removeExtra("has_information");
            }

        } catch (Exception e) {

        }

        // Returns before the receiver is registered, so the unregister call in onPause lands in
        // its catch.
        if(!mGaiaLink.isConnected()){
            Intent intent = new Intent(this,ConnectionActivity.class);
            startActivity(intent);
            finish();
            return;
        }else if (MainActivity.disconnect) {
            finish();
            return;

        }
        else{
            // Replies to these queries arrive later through the handler; the views below are
            // filled from local state first.
            getInformation();
            try {
                mGaiaLink.getBluetoothDevice().getName();
                try {
                    // getAliasName is looked up by reflection; if it is absent, the exception is
                    // printed and only the log line is lost, because the alias is never used
                    // beyond logging.
                    Method m = mGaiaLink.getBluetoothDevice().getClass().getMethod("getAliasName");
                    if (m != null) {
                        String deviceAlias = (String) m.invoke(mGaiaLink.getBluetoothDevice());
                        Log.i(TAG, "deviceAlias: " + deviceAlias);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // oldname is the trimmed device name. The back handlers compare against it,
                // ignoring case, before validating the name and sending a rename.
                oldname = mGaiaLink.getName().trim();
                // This setText fires the text watcher, which sets edit_name_auth to 1; on_resume
                // is 1 here, so no warning appears.
                deviceName.setText(mGaiaLink.getName());
                appVersionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            appVersion.setText("v " + appVersionName);
            voiceControlTextView.setText(voicePromptControl);

            sendGaiaPacket(660);
            // Only the first stored alarm is shown, and only when its switch is on; an empty list
            // or a disabled first alarm shows "Set Alarm".
            if (!AlarmActivity.AlarmHolder.alarms.isEmpty() && AlarmActivity.AlarmHolder.alarms.get(0).getSwitch()) {
                alarmText.setText(AlarmActivity.AlarmHolder.alarms.get(0).getTime());
            } else alarmText.setText("Set Alarm");
            registerReceiver(connectionReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        }
	}

	/**
	 * Maps device levels 1 to 6 to labels and treats 0 and -1 as level 1. Any other value shows
	 * "default". For example, a 660 reply with payload[1] = 3 shows "Vocal". eqSetting itself
	 * keeps the raw value, so a reply of 0 shows level 1 but passes 0 to EqualizerActivity.
	 */
	private void setEQLevel(int level){
        if(level == 0 || level == -1){
            level = 1;
        }

        switch (level){
            case 1:
                this.eqlevel = "Alvinor Outdoor";
                break;

            case 2:
                this.eqlevel = "Treble Boost";
                break;

            case 3:
                this.eqlevel = "Vocal";
                break;

            case 4:
                this.eqlevel = "Folk";
                break;

            case 5:
                this.eqlevel = "Rock";
                break;

            case 6:
                this.eqlevel = "Bass Boost";
                break;

            default:
                Log.i(TAG,"eqSetting is: " + level);
                this.eqlevel = "default";
                break;

        }

        eq.setText(eqlevel);
    }

	/**
	 * unregisterReceiver throws when onResume returned early without registering; the catch
	 * absorbs that case.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(connectionReceiver);
		} catch (Exception e) {
		}
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Wires views, fonts and listeners; it must run after setContentView and after the typeface
	 * fields are loaded.
	 */
	public void init() {

		// getSupportActionBar() can return null when the theme has no action bar; the resulting
		// exception is swallowed.
		try {
			ActionBar actionbar = getSupportActionBar();
			actionbar.hide();
		} catch (Exception e) {
		}

		find_me_switch = (Button) findViewById(R.id.find_me_start_btn);
		// The tag "Tap for Sound" marks the idle state that the find-me click handler tests for.
		find_me_switch.setTag("Tap for Sound");
		led_switch = (Switch) findViewById(R.id.ledswitch);
		key_lock_switch = (Switch) findViewById(R.id.key_lockswitch);
        google_now_switch = (Switch) findViewById(R.id.google_now_switch);
        multiple_sources_switch = (Switch) findViewById(R.id.multiple_sources_switch);

		deviceName = (EditText) findViewById(R.id.device_name);
		text_edit_name_tap = (TextView) findViewById(R.id.text_edit_name_tap);
		appVersion = (TextView) findViewById(R.id.app_version);
        mTextViewVersionNumber = (TextView) findViewById(R.id.firmware_version);
		TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        TextView device_name_label = (TextView) findViewById(R.id.device_name_label);
        TextView features_label= (TextView)findViewById(R.id.features_label);
        TextView info_txt= (TextView)findViewById(R.id.info_txt);
        TextView eq_text = (TextView)findViewById(R.id.eq_text);
        TextView alarm_text=(TextView)findViewById(R.id.alarm_text);
        TextView voice_text = (TextView)findViewById(R.id.voice_text);
        TextView find_me_text= (TextView)findViewById(R.id.find_me_text);
        TextView tutorial_txt= (TextView)findViewById(R.id.tutorial_txt);
        TextView displaylights_label=(TextView)findViewById(R.id.displaylights_label);
        TextView clearing_ble_text =(TextView)findViewById(R.id.clearing_ble_text);
        TextView advanced_label = (TextView)findViewById(R.id.advanced_label);
        TextView text_google_now =(TextView)findViewById(R.id.google_now);


		toolbarTitle.setText("SPEAKER SETTINGS");
		toolbarTitle.setTypeface(ConnectionActivity.universe_67_cond_bold);

		toolbarTitle.setTextSize(16.0F);
		// This second setTypeface replaces the one just set, so the title ends up in
		// universe_65_bold.
		toolbarTitle.setTypeface(universe_65_bold);

        device_name_label.setTypeface(helvetica_neu_bold_tf);
		device_name_label.setTextSize(16.0F);

        features_label.setTypeface(helvetica_neu_bold_tf);

		features_label.setTextSize(16.0F);
        features_label.setTypeface(helvetica_neu_bold_tf);

        info_txt.setTypeface(helvetica_neu_bold_tf);
		info_txt.setTextSize(16.0F);

		deviceName.setTypeface(sf_ui_regular);
        text_edit_name_tap.setTypeface(sf_ui_regular);
        eq_text.setTypeface(sf_ui_regular);
        alarm_text.setTypeface(sf_ui_regular);
        voice_text.setTypeface(sf_ui_regular);
        find_me_text.setTypeface(sf_ui_regular);
        tutorial_txt.setTypeface(sf_ui_regular);
        displaylights_label.setTypeface(sf_ui_regular);
        clearing_ble_text.setTypeface(sf_ui_regular);
        text_google_now.setTypeface(sf_ui_regular);

  		advanced_label.setTypeface(helvetica_neu_bold_tf);

		advanced_label.setTextSize(16.0F);


		ImageButton back = (ImageButton) findViewById(R.id.go_device_list);
        eq =(TextView)findViewById(R.id.eqlevel);
		// On gaining focus with edit at 1, the keyboard is forced open. On losing focus, the field
		// becomes unfocusable again, so it can only be edited after another tap on the name row
		// restores focusability.
		deviceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.v("Click", hasFocus +"");
				if(hasFocus == true){
					if(edit==1 ){
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}else{
					hideSoftKeyboard(SettingsActivity.this);
					deviceName.clearFocus();
					deviceName.setClickable(false);
					deviceName.setSelected(false);
					deviceName.setFocusable(false);
				}
			}
		});

		deviceName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.v("Click", "addTextChangedListener " +deviceName.getText().toString().trim().length());
				// Warns when the trimmed text is longer than 17 characters, a text change has
				// happened before, and the name row was tapped since the last resume. For example,
				// typing an 18th character then shows the alert, and each further change over 17
				// shows it again.
				if(edit_name_auth!=0 && deviceName.getText().toString().trim().length() > MAX_NAME_LENGTH && on_resume == 0){

					hideSoftKeyboard(SettingsActivity.this);
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle("Warning");
					builder.setMessage("You have reached the maximum text length.");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();}
					});
					android.support.v7.app.AlertDialog alert = builder.show();
					alert.setCancelable(false);
				}
				// Set after the check, so the very first change (the onResume setText) never
				// warns.
				edit_name_auth = 1;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A changed name with characters other than letters, digits or spaces, or with only
				// spaces, keeps the user on this screen with an alert; the speaker's own name, kept
				// as it is, always lets the user leave. A rename is sent only after editing began
				// and the name differs from oldname, ignoring case.
				String newSpeakerName = deviceName.getText().toString().trim();

			    // The pattern matches any character other than a to z, 0 to 9 or a space, in
			    // either case. For example, "Deck_2" matches at '_' and, if it differs from
			    // oldname, shows the alert instead of leaving.
			    Pattern p = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(newSpeakerName);
				if( !newSpeakerName.equalsIgnoreCase(oldname) && (m.find() || newSpeakerName.trim().length() == 0)){
					showAlertforvalidname();
				}else{

                    Log.v("device", "in find 2222");
					// The edit check means a name that was never opened through the name row is
					// not sent, even if it differs.
					if (edit == 1 && (!oldname.equalsIgnoreCase(newSpeakerName) && newSpeakerName
							.length() > 0)) {
						onFinishUserDialog(newSpeakerName);
						edit = 0;
					}
					hideSoftKeyboard(SettingsActivity.this);
					finish();

                }
            }
		});

		// These rows are handled by this activity's onClick(View), which dispatches on the view
		// id.
		findViewById(R.id.lay_devicename).setOnClickListener(this);
		findViewById(R.id.lay_equalizer).setOnClickListener(this);
		findViewById(R.id.fw_update).setOnClickListener(this);
		findViewById(R.id.lay_alarm).setOnClickListener(this);
		findViewById(R.id.lay_voice).setOnClickListener(this);
		findViewById(R.id.tutorial_txt).setOnClickListener(this);
        findViewById(R.id.fwupdate).setOnClickListener(this);
        findViewById(R.id.clear_request).setOnClickListener(this);

		// setChecked() also fires this listener, so when an LED reply updates the switch, the
		// value is sent straight back with command 519.
		led_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
                    sendGaiaPacket(519,1);
					Log.v("chk", "checked");
				}
				else
				{
                    sendGaiaPacket(519,0);
					Log.v("chk", "not checked");
				}
			}
		});
		// Sends the same two payload pairs as the lock_keys_btn case of onCheckedChanged().
		key_lock_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					sendGaiaPacket(788,0x30,0x40);
				else
					sendGaiaPacket(788,0x31,0x40);
			}
		});

        google_now_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (isChecked) {
                    google_now = true;
                } else {
                    google_now = false;
                }
                // ON is 0x45, the byte parse_alvinor_features() decodes. The meaning is inverted
                // for ble: ble true sends OFF, while proximity true and google_now true send ON.
                // The two sides must stay in step.
                int[] alvinor_features = new int[3];

                // Payload order is the features key, 0x18, then the ble, proximity and google_now
                // bytes; the positions match payload[4], [6] and [8] in parse_alvinor_features()
                // only in order, not in offset.
                alvinor_features[0] = ble.equals(true)?Constants.OFF:Constants.ON;
                alvinor_features[1] = proximity.equals(true)?Constants.ON:Constants.OFF;
                alvinor_features[2] = google_now.equals(true)?Constants.ON:Constants.OFF;
                sendGaiaPacket(786, Constants.PSKEY_ALVINOR_FEATURES, 0X18, alvinor_features[0], alvinor_features[1], alvinor_features[2]);
            }
        });




        // Checked sends 0 and unchecked sends 1, which mirrors the 679 reply, where payload[1] of
        // 0 checks the switch. setChecked() from that reply fires this listener and sends command
        // 551 again.
        multiple_sources_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int disconnectMidAliByte;

                if (isChecked) {
                    disconnectMidAliByte = 0;
                } else {
                    disconnectMidAliByte = 1;
                }
                sendGaiaPacket(551, disconnectMidAliByte);

            }
        });
        find_me_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(SettingsActivity.this);
                // equalsIgnoreCase lets the "Tap For Sound" tag set in the else branch match the
                // initial "Tap for Sound", so the toggle keeps alternating.
                if(find_me_switch.getTag().toString().equalsIgnoreCase("Tap for Sound")) {
                    sendGaiaPacket(788, 0x89, 0x47);
                    find_me_switch.setTag("Cancel");
                    find_me_switch.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.cancel,0);

                }else{
                    sendGaiaPacket(788, 0xd3, 0x40);
                    find_me_switch.setTag("Tap For Sound");
                    find_me_switch.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.sound,0);

                }



            }
		});

        alarmText = (TextView) findViewById(R.id.alarm);

	 	alarmText = (TextView) findViewById(R.id.alarm);
        builderDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        // Item index to mode: 0 is full and sends 3, 1 is minimal and sends 2, 2 is none and sends
        // 1. These are the same values parse_voice_prompt() decodes; for example, choosing
        // "Minimal Voice Prompts" sends mode 2.
        final String[] types = new String[]{"\nFull Voice Prompts\n", "\nMinimal Voice Prompts\n", "\nNo Voice Prompts\n"};
        builderDialog.setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                int mode = 0;
                switch (which) {
                    case 0 : mode = 3; voicePromptControl = "Full Voice Prompts"; break;
                    case 1 : mode = 2; voicePromptControl = "Minimal Voice Prompts"; break;
                    case 2 : mode = 1 ; voicePromptControl = "No Voice Prompts"; break;
                }

                // The label is updated at once from the choice, without waiting for a reply from
                // the speaker.
                sendGaiaPacket(786,Constants.PSKEY_VOICE_PROMPT,0X08,mode);
                voiceControlTextView.setText(voicePromptControl);
            }
        });

        // Assigned at the end of init(), which is still before onResume first uses it.
        voiceControlTextView = (TextView) findViewById(R.id.voice);


    }


	/**
	 * Each call builds a new handler that holds the activity only weakly, so a pending message
	 * does not keep a closed screen alive.
	 */
	@Override
	protected Handler getGaiaHandler() {
		return new TheGaiaHandler(this);
	}

	@Override
	public void onClick(View v) {
		// Any fragment left under the tag "fragment_edit_name" is removed before handling the
		// click, whichever row was tapped.
		FragmentManager manager = getFragmentManager();
		Fragment frag = manager.findFragmentByTag("fragment_edit_name");
		if (frag != null) {
			manager.beginTransaction().remove(frag).commit();
		}

        hideSoftKeyboard(this);
		switch (v.getId()) {
		case R.id.lay_devicename:
            final ChangeNameDialog dialog = new ChangeNameDialog(this);

            dialog.setTitle("Renaming Your Speaker");

			// The first tap (edit 0) opens ChangeNameDialog. Later taps make the inline field
			// focusable and request focus; because edit is already 1 then, the focus listener
			// forces the keyboard open.
			if (edit == 0) {
					dialog.show();
                // Clearing on_resume enables the length warning in the text watcher for this
                // editing session.
                on_resume = 0;
			} else {
				Log.v("here", "tap to edit");
				deviceName.setFocusable(true); 
				deviceName.setFocusableInTouchMode(true);
				deviceName.setClickable(true);
				deviceName.requestFocus();
                on_resume = 0;
			}
			edit = 1;
            // Moves the cursor to the end of the current name.
            final int position = deviceName.length();
            final Editable etext = deviceName.getText();
            Selection.setSelection(etext, position);


            break;

		case R.id.lay_equalizer:
            Intent intent = new Intent(this, EqualizerActivity.class);
            intent.putExtra("eqlevel",eqSetting);
            startActivity(intent);
			break;

		case R.id.lay_alarm:
            Intent alarmIntent = new Intent(this, AlarmActivity.class);
            startActivity(alarmIntent);
			break;

		case R.id.lay_voice:
            Log.i(TAG, "voice clickable clicked!");

            AlertDialog dialog1 = builderDialog.create();

            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog1.setCanceledOnTouchOutside(true);

            // The attributes are changed and then set again after show(), so the chooser spans the
            // full width at the bottom of the screen.
            WindowManager.LayoutParams wmlp = dialog1.getWindow().getAttributes();
            wmlp.copyFrom(dialog1.getWindow().getAttributes());
            wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            wmlp.gravity = Gravity.BOTTOM;
            dialog1.show();
            dialog1.getWindow().setAttributes(wmlp);
            // The name field is made unfocusable so the chooser dialog does not bring it back into
            // editing.
            deviceName.setFocusable(false);
            deviceName.setFocusableInTouchMode(false);
            deviceName.setClickable(false);

            break;

        case R.id.tutorial_txt:
            Intent intent4 = new Intent(this, MyPdfViewActivity.class);
            startActivity(intent4);
            break;

        // Both ids lead to the same firmware check.
        case R.id.fwupdate:
        case R.id.fw_update:
          checkFirmwareUpdate();
          break;
        case R.id.clear_request :
            Intent intent2 = new Intent(this, ClearRequest.class);
            startActivity(intent2);
            break;
		}
	}

    /**
     * Reports an update when any of major, minor or internal differs from the bundled values for
     * the detected speaker type, whether the speaker is older or newer. An unrecognised type
     * leaves hasUpdate false and shows the no-updates alert.
     */
    private void checkFirmwareUpdate(){

        AlvinorDevice.speakerType type = AlvinorDevice.getTypeFromDevice(ConnectionActivity.alvinorDevices,mGaiaLink.getBluetoothDevice());
        boolean hasUpdate = false;
        if(type == AlvinorDevice.speakerType.ReadyPro){
            if(fw_major != Constants.READYPRO_FW_MAJOR || fw_minor != Constants.READYPRO_FW_MINOR || fw_internal != Constants.READYPRO_FW_INTERNAL){
                hasUpdate = true;
            }

        }else if (type == AlvinorDevice.speakerType.ReadyPrime){
            if(fw_major != Constants.READYPRIME_FW_MAJOR || fw_minor != Constants.READYPRIME_FW_MINOR || fw_internal != Constants.READYPRIME_FW_INTERNAL){
                hasUpdate = true;
            }
        }else if(type == AlvinorDevice.speakerType.ReadyElite){
            if(fw_major != Constants.READYELITE_FW_MAJOR || fw_minor != Constants.READYELITE_FW_MINOR || fw_internal != Constants.READYELITE_FW_INTERNAL){
                hasUpdate = true;
            }
        }
        if(hasUpdate){
            gotoUpdate();
        }
        else{
            show_alert_no_updates_available();
        }
    }

    private void show_alert_no_updates_available(){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Update Unavailable");
        builder.setMessage("There are no firmware updates available.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.support.v7.app.AlertDialog alert01 = builder.show();
        alert01.setCancelable(true);
    }

	/**
	 * Copies the raw resource for the speaker type into app storage under its file name, then
	 * starts UpdateActivity with that name and "has_file" set. checkFirmwareUpdate() calls this
	 * only for the three known types, so updateFile is always set by then.
	 */
	private void gotoUpdate() {

		AlvinorDevice.speakerType type = AlvinorDevice.getTypeFromDevice(ConnectionActivity.alvinorDevices,mGaiaLink.getBluetoothDevice());
		Intent updateIntent = new Intent(SettingsActivity.this, UpdateActivity.class);
		try {
		    String updateFile = "";
		    if(type == AlvinorDevice.speakerType.ReadyPro){
                updateFile = "pro_le_fw_v1_12_0_20180110.bin";
                addFileToUpdateFolder(R.raw.pro_le_fw_v1_12_0_20180110, updateFile);

            }else if(type == AlvinorDevice.speakerType.ReadyPrime){
                updateFile = "yosemite_v1_4_0_20180125.bin";
                addFileToUpdateFolder(R.raw.yosemite_v1_4_0_20180125,updateFile);
            }else if(type == AlvinorDevice.speakerType.ReadyElite){
		        updateFile = "moab_v1_4_0_20171218.bin";
		        addFileToUpdateFolder(R.raw.moab_v1_4_0_20171218,updateFile);
            }
		    updateIntent.putExtra("has_file", true);
			updateIntent.putExtra("update_file",updateFile);
			startActivity(updateIntent);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The file is written under getFilesDir(). createNewFile's result is ignored, and
	 * FileOutputStream truncates an existing file, so an earlier copy is overwritten.
	 */
	private void addFileToUpdateFolder(int updateResourceID,String filePath) throws IOException {
		File dest = new File(getFilesDir(), filePath);
		dest.createNewFile();
		OutputStream out;
		Log.i(TAG, "Creating output");
		out = new FileOutputStream(dest);

		byte[] buffer = new byte[1024];
		int length;
		InputStream in;
		Log.i(TAG, "Reading input");
		in = getResources().openRawResource(updateResourceID);
		// read() returns -1 at the end of the resource; with a 1024-byte buffer it never returns
		// 0, so the loop ends exactly at the end of the stream.
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}

		in.close();
		out.flush();
		out.close();
	}

    /**
     * Every command here goes out with the CSR vendor id.
     */
    private void sendGaiaPacket(int cmdId, int... payload) {
        // With no payload arguments, the varargs array is empty, so a command such as 660 is sent
        // with an empty payload.
        mGaiaLink.sendCommand(Gaia.VENDOR_CSR, cmdId, payload);
    }

    private void sendSpeakerName(String name){
		// pad the name so that the payload length stays even
		if(name.length() %2 ==0){
			name = name + "  ";
		}
		else{
			name = name + " ";
		}
		// The back and onBackPressed checks allow only letters, digits and spaces, so each
		// character becomes one byte and nameBytes.length equals the padded character count.
		byte[] nameBytes = name.getBytes();

		// For "Deck" the payload is the name key, 6, then the six padded name bytes, 8 bytes in
		// all. 0x312 is command 786, the same one the voice-prompt and feature writes use.
		byte[] header ={(byte) Constants.PSKEY_SPEAKER_NAME,(byte) nameBytes.length};
		byte[] payload = new byte[header.length + nameBytes.length];
		System.arraycopy(header, 0, payload, 0, header.length);
		System.arraycopy(nameBytes, 0, payload, header.length,nameBytes.length);
        mGaiaLink.sendCommand(Gaia.VENDOR_CSR,0x312,payload);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Chooses the same command pairs as the key-lock and find-me handlers in init(), by the
        // view id.
        switch (buttonView.getId()) {
            case R.id.lock_keys_btn :
                if (isChecked)
                    sendGaiaPacket(788,0x30,0x40);
                else
                    sendGaiaPacket(788,0x31,0x40);
                break;
            case R.id.find_me_start_btn :
                if (isChecked) {
                    Log.d("off", "OTHER MESSAGE: find me on");
                    sendGaiaPacket(788,0X89,0X47);
                }
                else {

                    sendGaiaPacket(788,0XD3,0X40);
                    Log.d("off", "OTHER MESSAGE: find me off");
                }
        }
	}
	
	
	private void handlePacket(Message msg) {
		final GaiaPacket packet = (GaiaPacket) msg.obj;

		// Commands with no case here and no notification id are only logged, with the id in hex.
		switch (packet.getCommand()) {
            case 660:

                // Stored raw; setEQLevel() then maps 0 or -1 to level 1 for the label only.
                eqSetting = packet.getPayload()[1];
                setEQLevel(eqSetting);
                break;

            case 679:
                // The switch change runs on the UI thread; setChecked() also fires the
                // multiple-sources listener, which sends command 551 back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(packet.getPayload()[1] == 0){
                            multiple_sources_switch.setChecked(true);
                        }else{
                            multiple_sources_switch.setChecked(false);
                        }
                    }
                });


                break;
            case 647:
                receivePacketGetLedControl(packet);
                break;
            case 787:
                // The byte casts are needed because payload bytes are signed. A reply framed by
                // 0xAA at payload[1] and 0xEE at payload[4] carries the key at payload[2]. Any
                // other 787 reply is decoded with the last key seen, so each header must arrive
                // before its data.
                if(packet.getPayload()[1] == (byte)0xAA && packet.getPayload()[4] == (byte)0xEE){
                    Log.i(TAG,"Got the start and stop byte");
                    lastPSKey = packet.getPayload()[2];
                }
                else{
                    Log.i(TAG,"PS key data is coming");
                    Log.i(TAG,"Payload: " + Arrays.toString(packet.getPayload()));
                    Log.i(TAG,"lastPSKey is: " + lastPSKey);
                    // The switch casts to byte, as the case labels do, so the keys requested as
                    // 0x98 and 0x99 in getInformation() match as -104 and -103, while 0x09 stays 9.
                    switch ((byte)lastPSKey){
                        case (byte) Constants.PSKEY_ALVINOR_FEATURES:
                            Log.i(TAG,"Alvinor features payload: " + Arrays.toString(packet.getPayload()));
                            parse_alvinor_features(packet.getPayload());
                                    break;

                        case (byte) Constants.PSKEY_VOICE_PROMPT:
                            Log.i(TAG,"Voice promt payload: " + Arrays.toString(packet.getPayload()));
                            // The voice mode is read from payload[4]; parse_voice_prompt() ignores
                            // values outside 1 to 3.
                            parse_voice_prompt(packet.getPayload()[4]);
                            voiceControlTextView.setText(voicePromptControl);
                            break;

                        case Constants.PSKEY_FW_VERSION:
                            // A 3-byte reply carries the internal number and refreshes the shown
                            // version. Any other length is read as major at payload[11] and minor
                            // at payload[12], so it must be at least 13 bytes long, and the shown
                            // text updates only on the next internal reply.
                            if(packet.getPayload().length == 3){ //internal ver
                                Log.i(TAG,"Firmware internal version: " + Arrays.toString(packet.getPayload()));
                                Log.i(TAG,"Internal: " + packet.getPayload()[2] );
                                // Joins two unsigned payload bytes high-first. For example, bytes
                                // 0x01 and 0x02 give 258.
                                fw_internal = ((packet.getPayload()[1] & 0xFF) << 8 ) | (packet.getPayload()[2] & 0xFF);
                                mTextViewVersionNumber.setText("v " +fw_major + "." + fw_minor  + "." + fw_internal);
                            }
                            else{
                                Log.i(TAG,"Firmare major and minor version: " + Arrays.toString(packet.getPayload()));
                                Log.i(TAG,"Major: " + packet.getPayload()[11]);
                                Log.i(TAG,"Minor: " + packet.getPayload()[12]);
                                fw_major = packet.getPayload()[11];
                                fw_minor = packet.getPayload()[12];
                            }
                            break;
                    }

                }

                break;
		case Gaia.COMMAND_EVENT_NOTIFICATION:
			Log.i(TAG, "Received \"Notification\" packet.");
			handleNotification(packet);
			break;

		default:
			Log.d(TAG, "Received packet - command: " + Utils.getIntToHexadecimal(packet.getCommandId())
					+ " - payload: " + Utils.getStringFromBytes(packet.getPayload()));
			break;
		}
	}


    /**
     * Updates only the static label text; callers refresh voiceControlTextView themselves.
     */
    private void parse_voice_prompt(byte voice){
        switch (voice){
            case 1: // no
                voicePromptControl = "No Voice Prompts";

                break;
            case 2: // minimal
                voicePromptControl = "Minimal Voice Prompts";
                break;
            case 3: //full
                voicePromptControl = "Full Voice Prompts";
                break;
        }

    }

    /**
     * Reads the three feature bytes at payload offsets 4, 6 and 8. Only the google_now switch is
     * refreshed, and its listener then writes all three values back with command 786.
     */
    private void parse_alvinor_features(byte[] payload){
        byte ble_byte = payload[4];
        byte proximity_byte = payload[6];
        byte google_byte = payload[8];

        if(ble_byte == Constants.ON){
            ble = false;
        }else{
            ble = true;
        }

        if(proximity_byte == Constants.ON){
            proximity = true;
        }else{
            proximity = false;
        }

        if(google_byte == Constants.ON){
            google_now = true;
        }else{
            google_now = false;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                google_now_switch.setChecked(google_now);
            }
        });



    }

    /**
     * Null packets and null payloads are dropped before the flag is set. An event byte of -128
     * (0x80 as a signed byte) with payload[1] of 0 shows the no-sources alert, which also closes
     * the link.
     */
    private void handleNotification(GaiaPacket packet) {
		if(packet == null){
			return;
		}
		else if(packet.getPayload() == null){
			return;
		}
		switch (packet.getPayload()[0]) {
            case -128:
                if(packet.getPayload()[1] == 0){
                    show_alert_no_audio_sources();
                }
                break;
		}
		song_changed_from_settings = true;
	}

	private void makeToast(int msg, int period) {
		Toast.makeText(this, msg, period).show();
	}

    /**
     * Requests, in order, keys 0x98, 0x99 and 0x09 through command 787, then 679, 660 and the
     * LED state (647). handlePacket() routes each reply.
     */
    private void getInformation() {

        sendGaiaPacket(787,Constants.PSKEY_ALVINOR_FEATURES,0x00,0x01);
        sendGaiaPacket(787,Constants.PSKEY_VOICE_PROMPT,0x00,0x01);
        sendGaiaPacket(787,Constants.PSKEY_FW_VERSION,0x00,0x01);
        sendGaiaPacket(679);
        sendGaiaPacket(660);
        askForLedState();
        mGaiaLink.registerNotification(Gaia.EventId.CHARGER_CONNECTION);

    }

	private void writeNXC(int code) {
		sendGaiaPacket(790,code,0x00);
	}

	/**
	 * The 647 reply is routed by handlePacket() to receivePacketGetLedControl().
	 */
	private void askForLedState() {
        sendGaiaPacket(647);
	}

	// Sends the new speaker name to the device
	public void onFinishUserDialog(String newname) {
		// After the name write, command 788 is sent with the pair 0x1C, 0x47, and the static
		// MainActivity.speaker_rename flag is raised.
		sendSpeakerName(newname);
		sendGaiaPacket(788,0X1C,0X47);
		MainActivity.speaker_rename = true;
	}

	/**
	 * Check the status of a packet.
	 * 
	 * @param packet
	 *            the packet containing the status
	 * @return true if the packet successfully acknowledged
	 */
	private boolean checkStatus(GaiaPacket packet) {
		// Returns true only for an acknowledgement with SUCCESS status; any other status, or a
		// packet that is not an acknowledgement, gives false.
		boolean breturn = false;

		if (packet.isAcknowledgement()) {
			Log.w(TAG, "Status " + packet.getStatus().toString() + " with the command " + packet.getCommand());
			switch (packet.getStatus()) {
			case SUCCESS:
				breturn = true;
				break;
			case NOT_SUPPORTED:
				receivePacketCommandNotSupported(packet);
				break;

			case AUTHENTICATING:

			case INCORRECT_STATE:

			case INSUFFICIENT_RESOURCES:

			case INVALID_PARAMETER:

			case NOT_AUTHENTICATED:
				break;

			default:
				Log.w(TAG, "Status " + packet.getStatus().toString() + " with the command " + packet.getCommand());
				break;
			}
		}
		return breturn;
	}

	private void receivePacketCommandNotSupported(GaiaPacket packet) {
		packet.getCommand();
	}

	private void receivePacketGetLedControl(final GaiaPacket packet) {

		// setChecked() fires the LED listener, which sends the reported state back with command
		// 519.
		if (packet.getBoolean() == true) {
            led_switch.setChecked(true);
		} else {
            led_switch.setChecked(false);
		}
	}

	private void receivePacketGetMultiPoint(final GaiaPacket packet) {
		if (packet.getBoolean() == true) {
            multiple_sources_switch.setChecked(true);
		} else {
            multiple_sources_switch.setChecked(false);
		}
	}

	/**
	 * Holds the activity weakly. PACKET messages go to handlePacket(). DISCONNECTED opens
	 * StartScan with "start_scan_process" set and closes this screen. ERROR and anything else are
	 * only logged.
	 */
	private static class TheGaiaHandler extends Handler {
		final WeakReference<SettingsActivity> mActivity;

		public TheGaiaHandler(SettingsActivity activity) {
			mActivity = new WeakReference<SettingsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final SettingsActivity parentActivity = mActivity.get();
			// msg.what is turned into a GaiaLink.Message value before the switch picks a branch.
			switch (GaiaLink.Message.valueOf(msg.what)) {
			case PACKET:
				parentActivity.handlePacket(msg);
				break;
			case DISCONNECTED:
				Log.d(TAG, "Handle a message from Gaia: " + "DISCONNECTED");
                Intent i = new Intent(parentActivity, StartScan.class);
                i.putExtra("start_scan_process", true);
                parentActivity.startActivity(i);
                parentActivity.finish();
				break;
			case ERROR:
				Log.d(TAG, "Handle a message from Gaia: " + "ERROR");
				break;
			default:
				Log.d(TAG, "Handle a message from Gaia: " + "SOMETHING ELSE");
				break;
			}
		}

	}


	/**
	 * getCurrentFocus() can be null when no view has focus; the resulting exception is swallowed.
	 * The static deviceName must already be set by init(), because it is used after the catch.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		try {
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
		deviceName.clearFocus();
		deviceName.setClickable(false);
	}


	/**
	 * Makes the name field editable and asks for focus; with edit at 1, the focus listener then
	 * forces the keyboard open.
	 */
	public static void showSoftKeyboard() {
		softKeyboardRequested = 1;
		deviceName.setFocusable(true);
		deviceName.setFocusableInTouchMode(true);
		deviceName.setClickable(true);
		deviceName.requestFocus();
	}

	/**
	 * Walks the view tree recursively and gives every view except EditText a touch listener that
	 * hides the keyboard. Returning false leaves the touch for the view's own handling.
	 */
	public void setupUI(View view) { //Hiding Keyboard On Touching Outside
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(SettingsActivity.this); return false;
				}
			});
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}


	private void showAlertforvalidname( ) {
		// The keyboard is hidden first so the alert is not covered while the user stays on the
		// screen.
		hideSoftKeyboard(SettingsActivity.this);
		final AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
		alertDialog.setTitle("Notification");
		alertDialog.setMessage("Please enter valid name.");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() { @Override public void onClick(final DialogInterface dialog,int which) { dialog.dismiss();}}); alertDialog.show();
	}

	/**
	 * Applies the same checks as the back button. super is never called, so the screen closes only
	 * through finish() once the name is accepted.
	 */
	@Override
	public void onBackPressed() {
		String newSpeakerName = deviceName.getText().toString().trim();
		Pattern p = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(newSpeakerName);
		if( !newSpeakerName.equalsIgnoreCase(oldname) && (m.find() || newSpeakerName.trim().length() == 0)){
			showAlertforvalidname();
		}else{

			Log.v("device", "in find 2222");
			if (edit == 1 && (!oldname.equalsIgnoreCase(newSpeakerName) && newSpeakerName
					.length() > 0)) {
				onFinishUserDialog(newSpeakerName);
				edit = 0;
			}
			hideSoftKeyboard(SettingsActivity.this);
			finish();

		}
	}

	public void gotoSettings() {
		Intent intentOpenBluetoothSettings = new Intent();
		intentOpenBluetoothSettings
				.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		// Opens the system Bluetooth settings screen with request code 100.
		startActivityForResult(intentOpenBluetoothSettings,100);
	}

    private void show_alert_no_audio_sources(){
        // The link is closed before the alert is built, so the dialog shows after the device
        // connection is already gone.
        mGaiaLink.disconnect();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("No Bluetooth Media Connected");
        builder.setMessage("There are no Bluetooth sources connected to your speaker. If you want to reconnect to your speaker, go to your phone Settings and select your Alvinor speaker or press play from the app or the speaker.");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                gotoSettings();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.support.v7.app.AlertDialog alert01 = builder.show();
        alert01.setCancelable(true);
    }

}
