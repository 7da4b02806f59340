/*
 * Tests SettingsActivity and the equalizer, alarm and tutorial screens it opens. Each change is
 * checked at host.speaker, and each speaker value on the screen. Activity switching is done by
 * hand: openSettings taps the control screen's button, pauses that screen and builds
 * SettingsActivity from the intent the app recorded. openFromSettings pauses settings and builds
 * the requested child the same way, and backToSettings destroys the child and resumes settings.
 * next takes the recorded intents in order, so each screen is opened right after the tap that
 * asked for it.
 */
package com.alvinor.bravenoutdoor.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.SpeakerHost;
import com.alvinor.bravenoutdoor.adapters.AlarmItem;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The settings screen, opened from the control screen, and the screens that its rows open
 * (equalizer, alarm, tutorial), against the speaker stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    SpeakerHost host;
    /**
     * Set lazily by openSettings. showsWhatTheSpeakerHolds sets it first, so it can change speaker
     * values after the control screen connected.
     */
    MainActivity control;
    /**
     * Kept so tests can pause and resume the settings screen, and return to it after opening a
     * child.
     */
    ActivityController<SettingsActivity> settings;

    @Before
    public void up() throws Exception {
        host = new SpeakerHost("Patio", AlvinorDevice.speakerType.ReadyPro);
        // Static fields survive from one test to the next in the same JVM. Clearing them in both
        // up and down keeps each test independent of the one before.
        newProcess();
    }

    @After
    public void down() throws Exception {
        host.stop();
        newProcess();
    }

    /** Clears the process-wide state that these screens keep, as a new app process starts without it. */
    static void newProcess() {
        AlarmActivity.AlarmHolder.alarms.clear();
        SettingsActivity.voicePromptControl = "Unset";
        MainActivity.numAlarms = 0;
        MainActivity.speaker_rename = false;
    }

    @Test
    public void showsWhatTheSpeakerHolds() throws Exception {
        control = host.openControlScreen();
        // Changed at the speaker after the control screen read it.
        host.speaker.eqPreset = 5;
        // voicePrompt 2 reads as Minimal Voice Prompts, while voicePromptChoiceReachesTheSpeaker
        // shows 1 as No Voice Prompts.
        host.speaker.voicePrompt = 2;
        // multipleSources 0 and these feature bytes are the same values the switch tests below
        // read back as checked.
        host.speaker.multipleSources = 0;
        host.speaker.features = new byte[]{100, 100, 0x45};
        host.speaker.setFirmware(1, 13, 200); // internal version bytes 0x00 0xC8
        SettingsActivity screen = openSettings();
        assertEquals("Patio", text(screen.findViewById(R.id.device_name)));
        assertEquals("Rock", text(screen.findViewById(R.id.eqlevel)));
        assertEquals("Minimal Voice Prompts", text(screen.findViewById(R.id.voice)));
        // The three firmware numbers are shown joined by dots after "v ", build 200 included.
        assertEquals("v 1.13.200", text(screen.findViewById(R.id.firmware_version)));
        assertEquals("Set Alarm", text(screen.findViewById(R.id.alarm)));
        assertTrue(checked(screen.findViewById(R.id.multiple_sources_switch)));
        assertTrue(checked(screen.findViewById(R.id.google_now_switch)));
    }

    @Test
    public void renameReachesTheSpeaker() throws Exception {
        SettingsActivity screen = openSettings();
        screen.findViewById(R.id.lay_devicename).performClick();
        // The dialog's OK moves focus into the name field, which is then edited in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.change_name_ok).performClick();
        EditText name = screen.findViewById(R.id.device_name);
        assertTrue(name.isFocused());
        name.setText("Garden Party");
        // go_device_list finishes the screen, and the 500 ms run lets the new name reach the
        // speaker.
        screen.findViewById(R.id.go_device_list).performClick();
        SpeakerHost.run(500);
        assertEquals("Garden Party", host.speaker.name);
        assertTrue(screen.isFinishing());
        // Back on the control screen the user is asked to restart the speaker.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(control);
        assertEquals("Power your speaker on", text(ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)));
    }

    @Test
    public void speakersOwnNameWithAHyphenLetsTheUserLeaveButATypedOneIsRefused() throws Exception {
        // The Bluetooth device's own name is Patio-Deck, hyphen included.
        shadowOf(host.device).setName("Patio-Deck");
        SettingsActivity screen = openSettings();
        EditText name = screen.findViewById(R.id.device_name);
        name.setText("Garden-Party");
        screen.onBackPressed();
        assertFalse(screen.isFinishing()); // "Please enter valid name."
        // Set back to the device's own name, the same hyphen is accepted and the screen finishes.
        name.setText("Patio-Deck");
        screen.findViewById(R.id.go_device_list).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void presetTappedOnTheEqualizerReachesTheSpeakerAndShows() throws Exception {
        host.speaker.eqPreset = 3;
        SettingsActivity screen = openSettings();
        screen.findViewById(R.id.lay_equalizer).performClick();
        ActivityController<EqualizerActivity> equalizer = openFromSettings(EqualizerActivity.class);
        // Settings passes the current preset, 3, to the equalizer in the eqlevel extra.
        assertEquals(3, equalizer.getIntent().getIntExtra("eqlevel", 0));
        Button vocal = equalizer.get().findViewById(R.id.bt_preset_vocal);
        Button rock = equalizer.get().findViewById(R.id.bt_preset_rock);
        // The current preset's button is the disabled one: vocal for preset 3. Tapping rock sets
        // preset 5 and moves the disabled state to rock.
        assertFalse(vocal.isEnabled());
        rock.performClick();
        SpeakerHost.run(500);
        assertEquals(5, host.speaker.eqPreset);
        assertFalse(rock.isEnabled());
        assertTrue(vocal.isEnabled());
        backToSettings(equalizer);
        assertEquals("Rock", text(screen.findViewById(R.id.eqlevel)));
    }

    @Test
    public void voicePromptChoiceReachesTheSpeaker() throws Exception {
        SettingsActivity screen = openSettings();
        screen.findViewById(R.id.lay_voice).performClick();
        // List item 2 reaches the speaker as 1, so list position and speaker value differ.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        SpeakerHost.run(500);
        assertEquals(1, host.speaker.voicePrompt);
        assertEquals("No Voice Prompts", text(screen.findViewById(R.id.voice)));
    }

    @Test
    public void multipleSourcesSwitchReachesTheSpeakerAndIsReadBack() throws Exception {
        SettingsActivity screen = openSettings();
        screen.findViewById(R.id.multiple_sources_switch).performClick();
        SpeakerHost.run(500);
        assertEquals(0, host.speaker.multipleSources);
        // After the pause and resume, the speaker must still hold 0 and the switch must still show
        // it as checked.
        settings.pause().resume();
        SpeakerHost.run(1000);
        assertEquals(0, host.speaker.multipleSources);
        assertTrue(checked(screen.findViewById(R.id.multiple_sources_switch)));
    }

    @Test
    public void voiceAssistantSwitchReachesTheSpeakerAndIsReadBack() throws Exception {
        SettingsActivity screen = openSettings();
        screen.findViewById(R.id.google_now_switch).performClick();
        SpeakerHost.run(500);
        // After one tap, the speaker's feature bytes are these, the same ones
        // showsWhatTheSpeakerHolds sets to get a checked switch.
        assertArrayEquals(new byte[]{100, 100, 0x45}, host.speaker.features);
        settings.pause().resume();
        SpeakerHost.run(1000);
        assertArrayEquals(new byte[]{100, 100, 0x45}, host.speaker.features);
        assertTrue(checked(screen.findViewById(R.id.google_now_switch)));
    }

    @Test
    public void lockKeysAndFindMeReachTheSpeaker() throws Exception {
        SettingsActivity screen = openSettings();
        screen.findViewById(R.id.key_lockswitch).performClick();
        Button findMe = screen.findViewById(R.id.find_me_start_btn);
        findMe.performClick();
        SpeakerHost.run(500);
        assertTrue(host.speaker.keysLocked);
        assertTrue(host.speaker.findMe);
        // Index 2 of the relative compound drawables is the end icon. It shows cancel while
        // find-me is on and sound once it is off.
        assertEquals(R.drawable.cancel, shadowOf(findMe.getCompoundDrawablesRelative()[2]).getCreatedFromResId());
        screen.findViewById(R.id.key_lockswitch).performClick();
        findMe.performClick();
        SpeakerHost.run(500);
        assertFalse(host.speaker.keysLocked);
        assertFalse(host.speaker.findMe);
        assertEquals(R.drawable.sound, shadowOf(findMe.getCompoundDrawablesRelative()[2]).getCreatedFromResId());
    }

    @Test
    public void displayLightsSwitchShowsTheSpeakersLightsAndReachesThem() throws Exception {
        host.speaker.led = 1; // lights on
        SettingsActivity screen = openSettings();
        assertTrue(checked(screen.findViewById(R.id.ledswitch)));
        // Each tap flips the speaker's led between 1 and 0, starting from the checked state that
        // matches 1.
        screen.findViewById(R.id.ledswitch).performClick();
        SpeakerHost.run(500);
        assertEquals(0, host.speaker.led);
        screen.findViewById(R.id.ledswitch).performClick();
        SpeakerHost.run(500);
        assertEquals(1, host.speaker.led);
    }

    @Test
    public void tutorialRowOpensTheTutorial() throws Exception {
        openSettings().findViewById(R.id.tutorial_txt).performClick();
        // next fails unless the recorded intent names MyPdfViewActivity.
        next(MyPdfViewActivity.class);
    }

    @Test
    public void alarmSetOnTheAlarmScreenReachesTheSpeakerAndShows() throws Exception {
        SettingsActivity screen = openSettings();
        screen.findViewById(R.id.lay_alarm).performClick();
        ActivityController<AlarmActivity> alarm = openFromSettings(AlarmActivity.class);
        ListView list = alarm.get().findViewById(R.id.alarmList);
        assertEquals("Set Alarm", text(list.getChildAt(0).findViewById(R.id.alarm_time)));
        // The switch is turned on first. Tapping the row then opens a date picker and, once that
        // is confirmed, a time picker.
        list.getChildAt(0).findViewById(R.id.alarm_switch).performClick();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Calendar day = Calendar.getInstance();
        // January 8 of next year keeps the date ahead of today, whatever day the test runs.
        day.set(day.get(Calendar.YEAR) + 1, Calendar.JANUARY, 8); // January is month 0
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SpeakerHost.run(100);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SpeakerHost.run(500);
        // The bytes are compared in this order: 1, 0, minute 30, hour 7, the day, the zero-based
        // month, and the year cast to byte, which keeps only its low 8 bits.
        assertArrayEquals(new byte[]{1, 0, 30, 7, (byte) day.get(Calendar.DAY_OF_MONTH), (byte) day.get(Calendar.MONTH),
                (byte) day.get(Calendar.YEAR)}, host.speaker.alarm);
        String shown = shown(day, 7, 30);
        assertEquals(shown, text(list.getChildAt(0).findViewById(R.id.alarm_time)));
        // go_device_list finishes the alarm screen. After backToSettings, the settings alarm row
        // must show the same text.
        alarm.get().findViewById(R.id.go_device_list).performClick();
        assertTrue(alarm.get().isFinishing());
        backToSettings(alarm);
        assertEquals(shown, text(screen.findViewById(R.id.alarm)));
    }

    @Test
    public void alarmHeldByTheSpeakerShowsOnOpening() throws Exception {
        Calendar day = Calendar.getInstance();
        // Two days ahead, and stored on the speaker before any screen opens.
        day.add(Calendar.DAY_OF_MONTH, 2);
        byte[] held = {1, 0, 45, 18, (byte) day.get(Calendar.DAY_OF_MONTH), (byte) day.get(Calendar.MONTH),
                (byte) day.get(Calendar.YEAR)};
        host.speaker.alarm = held;
        openSettings().findViewById(R.id.lay_alarm).performClick();
        ActivityController<AlarmActivity> alarm = openFromSettings(AlarmActivity.class);
        ListView list = alarm.get().findViewById(R.id.alarmList);
        String shown = shown(day, 18, 45);
        assertEquals(shown, text(list.getChildAt(0).findViewById(R.id.alarm_time)));
        assertTrue(checked(list.getChildAt(0).findViewById(R.id.alarm_switch)));
        alarm.get().findViewById(R.id.go_device_list).performClick();
        SpeakerHost.run(500);
        // Leaving the alarm screen must leave the speaker's bytes as they were.
        assertArrayEquals(held, host.speaker.alarm);
    }

    @Test
    public void alarmSavedByAnEarlierRunShowsOnTheSettingsScreen() throws Exception {
        Calendar day = Calendar.getInstance();
        // A month ahead, written to the preferences the way an earlier run would have left it.
        day.add(Calendar.MONTH, 1);
        AlarmItem saved = new AlarmItem(18, 5, day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR), true);
        host.app.getSharedPreferences(MainActivity.alarmPreference, 0).edit()
                .putLong("Alarm", saved.getMillis(0)).putBoolean("AlarmChecked", true).commit();
        assertEquals(shown(day, 18, 5), text(openSettings().findViewById(R.id.alarm)));
        // Opening settings loads the saved alarm into the static AlarmHolder list, and its first
        // entry keeps hour 18 and minute 5.
        assertEquals(18, AlarmActivity.AlarmHolder.alarms.get(0).getHour());
        assertEquals(5, AlarmActivity.AlarmHolder.alarms.get(0).getMinute());
    }

    /** How the alarm row shows an alarm at this time of that day. */
    private static String shown(Calendar day, int hour, int minute) {
        // Cloned so the caller's Calendar keeps its own time.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // In the default locale, hour 18 and minute 5 give "6:05 PM", followed by the abbreviated
        // month, the day without a leading zero and the four-digit year.
        return new SimpleDateFormat("h:mm a, MMM d yyyy").format(c.getTime());
    }

    /** Taps the settings button of the control screen and opens the settings screen as the platform would. */
    private SettingsActivity openSettings() throws InterruptedException {
        if (control == null) {
            control = host.openControlScreen();
        }
        control.findViewById(R.id.settings_btn).performClick();
        // Pauses the control screen as the platform would when settings opens.
        // renameReachesTheSpeaker later resumes it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(control);
        settings = Robolectric.buildActivity(SettingsActivity.class, next(SettingsActivity.class)).setup();
        SpeakerHost.run(1000);
        return settings.get();
    }

    /** Opens the screen that the settings screen asked for, the settings screen paused behind it. */
    private <T extends Activity> ActivityController<T> openFromSettings(Class<T> screen) throws InterruptedException {
        // Pausing settings first mirrors the platform's order: the child is built only after the
        // screen behind it has paused.
        settings.pause();
        ActivityController<T> opened = Robolectric.buildActivity(screen, next(screen)).setup();
        SpeakerHost.run(1000);
        return opened;
    }

    private void backToSettings(ActivityController<?> screen) throws InterruptedException {
        // The child goes through pause, stop and destroy, as when it finishes. Only then is
        // settings resumed, so the row assertions that follow see the resumed screen.
        screen.pause().stop().destroy();
        settings.resume();
        SpeakerHost.run(1000);
    }

    private Intent next(Class<?> screen) {
        // getNextStartedActivity removes the intent, so each started screen can be taken only
        // once, and only in order.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(View view) {
        // Also serves for EditText fields, since EditText extends TextView.
        return ((TextView) view).getText().toString();
    }

    private static boolean checked(View view) {
        // Reads the settings switches and the alarm row switch, each as a CompoundButton.
        return ((CompoundButton) view).isChecked();
    }
}
