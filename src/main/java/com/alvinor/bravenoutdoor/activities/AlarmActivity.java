/*
 * Shows and edits one alarm for a connected speaker, held at index 0 of the static list
 * AlarmHolder.alarms, and syncs it with the device over a Gaia link. onCreate sends command 592
 * with no payload, then the phone clock as 593 via setTime; a 592 packet reaching GaiaHandler
 * replaces the held alarm with the device's copy. Tapping the row while the alarm is on runs a
 * date picker and then a time picker, and setting the time calls updateAlarms, which sends the
 * alarm as 594 and saves it to shared preferences. A receiver registered between onResume and
 * onPause closes the screen once Bluetooth A2DP audio is off.
 */
package com.alvinor.bravenoutdoor.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.adapters.AlarmAdapter;
import com.alvinor.bravenoutdoor.adapters.AlarmItem;
import com.alvinor.bravenoutdoor.interfaces.AlarmInterface;
import com.alvinor.bravenoutdoor.utils.Utils;
import com.alvinor.gaia.library.Gaia;
import com.alvinor.gaia.library.GaiaLink;
import com.alvinor.gaia.library.GaiaPacket;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class AlarmActivity extends ModelActivity implements AlarmInterface {
    private String TAG = "AlarmActivity";

    /**
     * Font faces read from the app's assets in onCreate and set on the screen's text views.
     */
    Typeface berthold_akzidenz_grotesk_be_bold_condensed_tf,
            universe_55,
            universe_65_bold, universe_67_cond_bold, sf_ui_regular, helvetica_neu_bold_tf;

    ImageButton back;
    private AlarmAdapter adapter;
    private ListView layoutView;

    /**
     * Row clicks test the switch of the first held alarm rather than the clicked row, so the
     * pickers open only while that alarm is on; the clicked position is passed on and picks the
     * item the pickers write to.
     */
    AdapterView.OnItemClickListener adapterViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
        {
            // get(0) needs a non-empty list; setupAlarms fills it before it installs this
            // listener.
            final AlarmItem setAlarm = AlarmHolder.alarms.get(0);
            Log.v("Click", "OnItemClickListener " + position+" switch "+setAlarm.getSwitch());
            if(setAlarm.getSwitch()) {
                pickDateAndTime(position);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm);

        String berthold_akzidenz_grotesk_be_bold_condensed = "fonts/berthold_akzidenz_grotesk_be_bold_condensed.ttf";
        berthold_akzidenz_grotesk_be_bold_condensed_tf = Typeface.createFromAsset(getAssets(), berthold_akzidenz_grotesk_be_bold_condensed);


        String universe_55_font = "fonts/univers_55.otf";
        universe_55 = Typeface.createFromAsset(getAssets(), universe_55_font);

        String universe_67_cond_bold_font = "fonts/univers_67_cond_bold.otf";
        universe_67_cond_bold = Typeface.createFromAsset(getAssets(), universe_67_cond_bold_font);

        String sf_ui_regular_font = "fonts/sf_ui_text_regular.otf";
        sf_ui_regular = Typeface.createFromAsset(getAssets(), sf_ui_regular_font);



        // The adapter receives the static list itself; most code that changes the list then calls
        // setAlarms and notifyDataSetChanged so the row shows the new values.
        adapter = new AlarmAdapter(this, R.layout.alarm_layout, AlarmHolder.alarms, this);
        layoutView = (ListView) findViewById(R.id.alarmList);

        back = (ImageButton) findViewById(R.id.go_device_list);

        TextView alarm_text = (TextView) findViewById(R.id.alarm_text_data);
        alarm_text.setTypeface(universe_55);
        alarm_text.setTextSize(12);


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-zero day of the month means a date was picked. An enabled alarm whose
                // day is still 0 brings up a prompt instead of closing.
                AlarmItem setAlarm = AlarmHolder.alarms.get(0);

                if(setAlarm != null && setAlarm.getDay() != 0) {
                    if(setAlarm.getSwitch()) {
                        // An enabled alarm with a picked day is sent to the device and saved
                        // before the screen closes.
                        updateAlarms();
                    }
                    finish();
                } else {
                    if(setAlarm.getSwitch()){
                        openAert();
                    }else {
                        finish();
                    }
                }

        }
    });
        // Asks the device for its stored alarm; a packet coming back with the same command is
        // parsed by GaiaHandler.parseAlarms.
        sendGaiaPacket(592);
        init();
        // setupAlarms uses adapter and layoutView, so it must run after they are set above.
        setupAlarms();

    }


    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume keeps the receiver active only while the
        // screen is in the foreground, and each unregister matches an earlier register.
        unregisterReceiver(connectionReceiver);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Only connection-state changes are filtered in, so the ACTION_STATE_CHANGED case in the
        // receiver is not reached through this registration.
        registerReceiver(connectionReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
    }

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    Log.i("BluetoothState", "Received broadcast state change");
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    Log.i("BluetoothState", "Received broadcast connection state change");
                    AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
                    // Once A2DP audio no longer goes over Bluetooth, the shared
                    // MainActivity.disconnect flag is set and this screen closes.
                    if (!audioManager.isBluetoothA2dpOn()) {
                        MainActivity.disconnect = true;
                        finish();
                    }
                    break;
                default:
                    Log.i("BluetoothState", "default case");
                    break;
            }
        }
    };



    public void init() {
        // getSupportActionBar can return null; the catch keeps that from stopping the title setup
        // below.
        try {
            ActionBar actionbar = getSupportActionBar();
            actionbar.hide();
        } catch (Exception e) {
        }

        final TextView textView = (TextView) findViewById(R.id.toolbar_title);
        textView.setTypeface(universe_67_cond_bold);
        textView.setTextSize(16);
    }
    @Override
    protected Handler getGaiaHandler() {
        return new GaiaHandler(this);
    }

    public void setupAlarms() {
        // The phone clock goes to the device before the list is touched, each time the alarms are
        // set up.
        setTime();

        Log.i(TAG, "Setting up AlarmInterface");
        // An empty list first gets an item for the current time, switched off; since it is off,
        // the check below at once replaces it with the all-zero item.
        if(AlarmHolder.alarms.size() == 0)
        {
            Calendar now = Calendar.getInstance();

            int hours = now.get(Calendar.HOUR_OF_DAY);
            int minutes = now.get(Calendar.MINUTE);
            int day = now.get(Calendar.DAY_OF_MONTH);
            int month = now.get(Calendar.MONTH);
            int year = now.get(Calendar.YEAR);

            AlarmHolder.alarms.clear();
            AlarmItem newalarm = new AlarmItem(hours, minutes, day, month, year, false);
            AlarmHolder.alarms.add(newalarm);
            adapter.setAlarms(AlarmHolder.alarms);
            adapter.notifyDataSetChanged();
        }
        // Every place in this class that fills the list clears it and adds one item, so index 0 is
        // the alarm.
        final AlarmItem setAlarm = AlarmHolder.alarms.get(0);

        if(!setAlarm.getSwitch()) {
            // An all-zero item stands for "no alarm". The back button reads day 0 this way.
            AlarmItem newalarm = new AlarmItem(0, 0, 0, 0, 0, false);
            AlarmHolder.alarms.clear();
            AlarmHolder.alarms.add(newalarm);
            adapter.setAlarms(AlarmHolder.alarms);
            adapter.notifyDataSetChanged();
        }
        layoutView.setAdapter(adapter);
        layoutView.setOnItemClickListener(adapterViewListener);
    }

    /**
     * Sends the phone clock to the device as command 593 in the order second, minute, hour, day,
     * month, year. Calendar months start at 0, so March goes as 2; the clock fields all fit in a
     * signed byte, so the (byte) casts keep their values when they widen back to the int payload.
     */
    private void setTime()
    {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        int day = now.get(Calendar.DAY_OF_MONTH);
        int month = now.get(Calendar.MONTH);
        int year = now.get(Calendar.YEAR);

        Log.i(TAG, "Clock: "+Integer.toString(hour)+" "+Integer.toString(minute));

        // The device expects the year as an offset from 2000
        sendGaiaPacket(593, (byte)second, (byte)minute, (byte)hour, (byte)day, (byte)month, (byte)(year - 2000));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void updateAlarms() {
        Log.i(TAG, "Updating Alarms"+AlarmHolder.alarms);

        final AlarmItem setAlarm = AlarmHolder.alarms.get(0);
        if(!setAlarm.getSwitch()) {
            Log.v("alarm","switch off");
            AlarmItem newalarm = new AlarmItem(0, 0, 0, 0, 0, false);
            AlarmHolder.alarms.clear();
            AlarmHolder.alarms.add(newalarm);
            adapter.setAlarms(AlarmHolder.alarms);
            adapter.notifyDataSetChanged();
            layoutView.setAdapter(adapter);
        }
        if(setAlarm.getSwitch()) {
            // The on flag is always 1 here; the order is flag, 0, minute, hour, day, month, year,
            // with the year passed as the item's full value.
            sendGaiaPacket(594, setAlarm.getSwitch() ? 1 : 0, 0,
                    setAlarm.getMinute(), setAlarm.getHour(), setAlarm.getDay(), setAlarm.getMonth(), setAlarm.getYear());
        } else {
            sendGaiaPacket(594, 0, 0, 0, 0, 0, 0, 0);
        }

        SharedPreferences sharedPref = getSharedPreferences(MainActivity.alarmPreference, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Clearing and committing first removes every key in the alarm preferences file, so after
        // the second commit it holds only Alarm and AlarmChecked.
        editor.clear();
        editor.commit();
        editor.putLong("Alarm", AlarmHolder.alarms.get(0).getMillis(0));
        editor.putBoolean("AlarmChecked", AlarmHolder.alarms.get(0).getSwitch());
        Log.i(TAG, "Saved: "+Long.toString(AlarmHolder.alarms.get(0).getMillis(0)));
        editor.commit();

    }

    /**
     * The date dialog opens first and its callback stores the date and opens the time dialog; only
     * setting the time calls updateAlarms. Cancelling the date leaves the item as it was, while
     * cancelling the time keeps the new date on the item without sending or saving it.
     */
    public void pickDateAndTime(final int position) {

        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        // The time dialog is built first so the date callback can show it; false as the last
        // argument asks for a 12-hour clock.
        final TimePickerDialog timePickerDialog = new TimePickerDialog(AlarmActivity.this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Log.i(TAG, "Time Set"+hourOfDay+" "+minute);
                AlarmHolder.alarms.get(position).setTime(hourOfDay, minute);
                adapter.setAlarms(AlarmHolder.alarms);
                adapter.notifyDataSetChanged();
                layoutView.setAdapter(adapter);

                updateAlarms();
            }
        }, mHour, mMinute, false);


        DatePickerDialog datePickerDialog = new DatePickerDialog(AlarmActivity.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        AlarmHolder.alarms.get(position).setDate(dayOfMonth, monthOfYear, year);
                        timePickerDialog.show();
                    }
                }, mYear, mMonth, mDay);




        // A minimum one second before now keeps past days out of the picker while today stays
        // selectable.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        datePickerDialog.show();
    }

    /**
     * The command is logged in hex: 592 logs as 250, 593 as 251 and 594 as 252. Every command
     * goes out with the CSR vendor id.
     */
    private void sendGaiaPacket(int command, int... payload) {
        Log.i(TAG, "Sending packet with command: " + Integer.toHexString(command) +" and payload: "+ Arrays.toString(payload));
        mGaiaLink.sendCommand(Gaia.VENDOR_CSR, command, payload);
    }

    /**
     * Static and holding the activity only through a WeakReference, so it keeps no strong
     * reference to it; only PACKET messages are acted on.
     */
    private static class GaiaHandler extends Handler {

        public String TAG = "AlarmActivityHandler";
        final WeakReference<AlarmActivity> mActivity;

        public GaiaHandler(AlarmActivity activity) {
            mActivity = new WeakReference<AlarmActivity>(activity);
        }

        @Override
        public void handleMessage(Message m) {
            GaiaLink.Message msg = GaiaLink.Message.valueOf(m.what);

            switch (msg) {
                case PACKET:
                    handlePacket(m);
                    break;


                default:
                    break;
            }
        }

        private void handlePacket(Message m)
        {
            GaiaPacket packet = (GaiaPacket) m.obj;
            switch (packet.getCommand())
            {
                // A 592 packet carries the device's stored alarm and replaces the held one.
                case 592:
                    parseAlarms(packet.getPayload());
                    break;

                case Gaia.COMMAND_EVENT_NOTIFICATION:
                    // For an 0x80 event whose next byte is 0x00, the activity drops the Gaia link
                    // and shows the no-audio alert.
                    if(packet.getPayload()[0] == (byte)0x80) {
                        if (packet.getPayload()[1] == (byte)0x00) {   // No audio source connected
                            mActivity.get().show_alert_no_audio_sources();
                        }
                    }


                    break;
                default:
                    Log.d("AlarmActivity", "Received unhandled packet - command: " + Utils.getIntToHexadecimal(packet.getCommandId())+" - payload: " + Utils.getStringFromBytes(packet.getPayload()));
                    break;
            }
        }

        private void parseAlarms(byte[] payload)
        {
            // The status byte, then the bytes that updateAlarms sends with 594: on flag, 0, minute,
            // hour, day, month and the year, of which only the low byte makes the trip. The year
            // nearest to this one with that low byte is taken.
            AlarmActivity activity = mActivity.get();
            // Nothing changes if the activity is gone or the payload is shorter than the eight
            // bytes read below.
            if (activity == null || payload.length < 8) {
                return;
            }
            AlarmItem alarm = new AlarmItem(0, 0, 0, 0, 0, false);
            // The alarm counts as set only when both the on flag and the day byte are non-zero;
            // otherwise the all-zero, switched-off item is stored.
            if (payload[1] != 0 && payload[5] != 0) {
                int thisYear = Calendar.getInstance().get(Calendar.YEAR);
                // (byte)(payload[7] - thisYear) is the offset in -128..127 that matches the sent
                // low byte, so the result lies within 128 years of now. For thisYear 2024 and a
                // low byte 0xE9 (-23 signed), -23 - 2024 = -2047 narrows to 1, giving 2025.
                alarm = new AlarmItem(payload[4], payload[3], payload[5], payload[6],
                        thisYear + (byte) (payload[7] - thisYear), true);
            }
            AlarmHolder.alarms.clear();
            AlarmHolder.alarms.add(alarm);
            activity.adapter.setAlarms(AlarmHolder.alarms);
            activity.adapter.notifyDataSetChanged();
            activity.layoutView.setAdapter(activity.adapter);
        }
    }

    /**
     * Shown by the back button when the alarm is on but no day has been picked; OK only closes the
     * dialog and the screen stays open.
     */
    private void openAert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Notification");
        builder.setMessage("Please select the date and time");
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Opens the system Bluetooth settings screen with request code 100.
     */
    public void gotoSettings()
    {
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivityForResult(intentOpenBluetoothSettings, 100);
    }
    /**
     * The static list lives as long as the app process, so the alarm set here or read from the
     * device is still there when the screen opens again; setupAlarms seeds it only when it is
     * empty.
     */
    public static class AlarmHolder
    {
        public static List<AlarmItem> alarms = new ArrayList<AlarmItem>();
    }

    /**
     * Drops the Gaia link before asking; Settings closes the dialog and opens Bluetooth settings
     * through gotoSettings, while Cancel only closes it.
     */
    private void show_alert_no_audio_sources() {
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
        builder.show().setCancelable(true);

    }
}
