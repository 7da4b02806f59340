/*
 * Drives MainActivity through its buttons and checks two things: what host.speaker ends up holding
 * and what the screen shows. Each test gets a fresh host and opens the control screen through
 * openControlScreen. It then alternates taps or changes to host.speaker with timed runs, so the
 * app can exchange messages before the assertions. Helpers read a view's text, the resource name
 * behind an ImageView's drawable, and whether any TextView in a dialog contains a string. The
 * firmware tests set the version before opening the screen.
 */
package com.alvinor.bravenoutdoor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.SpeakerHost;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** The control screen's jobs, driven through its views, against the speaker and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    /**
     * Recreated in up and stopped in down, so changes a test makes to host.speaker do not carry
     * into the next test.
     */
    SpeakerHost host;
    /**
     * Set by open, and null until a test calls it.
     */
    MainActivity control;

    @Before
    public void up() throws Exception {
        host = new SpeakerHost("Patio", AlvinorDevice.speakerType.ReadyPro);
    }

    @After
    public void down() throws Exception {
        host.stop();
    }

    private void open() throws InterruptedException {
        control = host.openControlScreen();
    }

    /**
     * Each tap is followed by 2000 ms of running. This lets the command reach the speaker and the
     * screen update before the next assertion.
     */
    private void tap(int id) throws InterruptedException {
        control.findViewById(id).performClick();
        SpeakerHost.run(2000);
    }

    /** Lets the app run until the condition holds, for at most 20 s of real time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is wall-clock time, not app time. On timeout the loop simply ends, and the
        // next assertion reports the failure.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            SpeakerHost.run(200);
        }
    }

    private String text(int id) {
        return ((TextView) control.findViewById(id)).getText().toString();
    }

    private String image(int id) {
        return name(((ImageView) control.findViewById(id)).getDrawable());
    }

    private String name(Drawable drawable) {
        // getCreatedFromResId gives the resource id the drawable was loaded from. Its entry name
        // is the file name without extension, for example volume_indication_8.
        return control.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    private boolean shown(int id) {
        return control.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void connectShowsNameBatteryAndVolume() throws Exception {
        open();
        assertEquals("Patio", text(R.id.toolbar_title));
        // 83% fits a straight scale over that range: (1150 − 877) / (1205 − 877) = 273 / 328 ≈
        // 0.832.
        assertEquals("83%", text(R.id.batteryPercentage)); // raw 1150 of 877..1205
        assertEquals("ic_battery_80", image(R.id.batteryIcon));
        assertEquals("volume_indication_8", image(R.id.sound_bar));
    }

    @Test
    public void volumeUpAndDownStepTheSpeakerAndTheBar() throws Exception {
        open();
        tap(R.id.bt_volume_up);
        // From the level the bar first shows as 8, one step up gives 9, and two steps down from
        // there give 7.
        assertEquals(9, host.speaker.volume);
        assertEquals("volume_indication_9", image(R.id.sound_bar));
        tap(R.id.bt_volume_down);
        tap(R.id.bt_volume_down);
        assertEquals(7, host.speaker.volume);
        assertEquals("volume_indication_7", image(R.id.sound_bar));
    }

    @Test
    public void muteSilencesTheSpeakerAndVolumeUpUnmutesFirst() throws Exception {
        open();
        tap(R.id.bt_mute);
        assertTrue(host.speaker.muted);
        assertEquals("ic_volume_off_black_36dp", image(R.id.bt_mute));
        // While muted, a volume-up both clears muted and steps the level from 8 to 9, and the mute
        // icon changes back.
        tap(R.id.bt_volume_up);
        assertFalse(host.speaker.muted);
        assertEquals(9, host.speaker.volume);
        assertEquals("ic_volume_mute_black_36dp", image(R.id.bt_mute));
    }

    @Test
    public void playPauseForwardAndBack() throws Exception {
        open();
        // Playback starts as playing, so the button shows pause; each tap flips it.
        assertEquals("ic_av_pause_circle_fill", image(R.id.bt_play));
        tap(R.id.bt_play);
        assertFalse(host.speaker.playing);
        assertEquals("ic_av_play_circle_fill", image(R.id.bt_play));
        tap(R.id.bt_play);
        assertTrue(host.speaker.playing);
        assertEquals("ic_av_pause_circle_fill", image(R.id.bt_play));
        tap(R.id.bt_forward);
        tap(R.id.bt_forward);
        tap(R.id.bt_rewind);
        // Two forwards and one rewind are a net single step forward, and the speaker must then
        // report track 1.
        assertEquals(1, host.speaker.track);
    }

    @Test
    public void powerTurnsTheSpeakerOffAndAFailedReconnectOffersRetryOrSetup() throws Exception {
        open();
        tap(R.id.btn_pwr);
        Button power = control.findViewById(R.id.btn_pwr);
        assertEquals("OFF", power.getText().toString());
        // Compound drawables come as left, top, right and bottom, so index 1 is the icon above the
        // label.
        assertEquals("power_off", name(power.getCompoundDrawables()[1]));
        assertFalse(host.speaker.power);
        // The speaker drops the link as it powers down; the app's reconnect cannot reach it.
        assertTrue(has(ShadowDialog.getLatestDialog(), "Attempting to reconnect"));
        // Polls instead of running for a fixed time, because the second dialog only has to appear
        // at some point within waitFor's 20 s.
        waitFor(() -> has(ShadowDialog.getLatestDialog(), "Unable to Reconnect"));
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(has(latest, "Unable to Reconnect") && latest.isShowing());
        Context owner = latest.getContext(); // this screen's dialog, not one of an earlier test
        // A dialog's context may be a wrapper such as a themed context. Unwrapping getBaseContext
        // reaches the Activity, and a context that is neither would fail the cast.
        while (!(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(control, owner);
        AlertDialog dialog = (AlertDialog) latest;
        assertEquals("Setup", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(ModelActivity.mGaiaLink.isConnected());
    }

    @Test
    public void flashlightOnAReadyProTurnsTheLightOnAndOff() throws Exception {
        open();
        assertEquals("OFF", text(R.id.flashlight_button));
        // The first tap sets the speaker's led to 0x02 with the label LIGHT. The second sets 0x01
        // and turns the label back to OFF.
        tap(R.id.flashlight_button);
        assertEquals(0x02, host.speaker.led);
        assertEquals("LIGHT", text(R.id.flashlight_button));
        assertEquals("flashlight_on", name(((Button) control.findViewById(R.id.flashlight_button)).getCompoundDrawables()[1]));
        tap(R.id.flashlight_button);
        assertEquals(0x01, host.speaker.led);
        assertEquals("OFF", text(R.id.flashlight_button));
    }

    @Test
    public void batteryPollShowsANewReadingClampedToFull() throws Exception {
        open();
        host.speaker.battery = 1250; // above the 1205 of a full battery
        // The 61000 ms run gives the app's battery poll time to pick up the new value. Without
        // clamping, the same scale would give (1250 − 877) / 328 ≈ 1.137, or 114%.
        SpeakerHost.run(61000);
        assertEquals("100%", text(R.id.batteryPercentage));
        assertEquals("ic_battery_full", image(R.id.batteryIcon));
    }

    @Test
    public void batteryIconTapShowsTheSpeakersReadingAtOnce() throws Exception {
        open();
        host.speaker.battery = 1041;
        // On the same scale, (1041 − 877) / 328 = 164 / 328 = 0.5, hence 50%. The tap shows it
        // without waiting for a poll.
        tap(R.id.batteryIcon);
        assertEquals("50%", text(R.id.batteryPercentage));
    }

    @Test
    public void audioPanelSwitchesToTheAuxInputOnceTheCableIsInAndBackToBluetooth() throws Exception {
        open();
        tap(R.id.audio);
        // The first tap on audio shows both input choices.
        assertTrue(shown(R.id.auxLayout) && shown(R.id.bluetoothLayout));
        tap(R.id.auxLayout);
        // Without the cable, the aux choice only shows the prompt. The speaker stays on source 1,
        // the value the Bluetooth choice sets later.
        assertTrue(has(ShadowDialog.getLatestDialog(), "Please insert the Aux Cable."));
        assertEquals(1, host.speaker.source);
        ShadowDialog.getLatestDialog().dismiss();
        host.speaker.setAuxInserted(true);
        // The 500 ms run lets the app catch up with the cable change before the second aux tap.
        SpeakerHost.run(500);
        tap(R.id.auxLayout);
        assertEquals(0x20, host.speaker.source);
        assertEquals("ANALOG", text(R.id.strip_header));
        assertEquals("Playing From ANALOG", text(R.id.source_name));
        assertTrue(shown(R.id.auxilary));
        tap(R.id.bluetoothLayout);
        assertEquals(1, host.speaker.source);
        // Back on Bluetooth, the header shows the speaker's primarySource name instead of ANALOG.
        assertEquals(host.speaker.primarySource, text(R.id.strip_header));
        assertTrue(shown(R.id.bluetoothactive_tv));
    }

    @Test
    public void swapPlaysTheOtherPhone() throws Exception {
        host.speaker.multipleSources = 0; // dual-source mode on
        host.speaker.secondarySource = "Tablet";
        open();
        tap(R.id.led_switch);
        SpeakerHost.run(1000);
        // Source 2 is the secondary phone, named Tablet here. The extra 1000 ms run after the tap
        // covers both the switch and the playback that follows.
        assertEquals(2, host.speaker.source);
        assertTrue(host.speaker.playing);
        assertEquals("Tablet", text(R.id.strip_header));
    }

    @Test
    public void trackShowsArtistTitleAndTheArtistsCoverAndAnUnknownSongThePlaceholder() throws Exception {
        open();
        host.speaker.setTrack("Northern Lights Band", "Summer Rain");
        waitFor(() -> shown(R.id.itunesimg));
        assertEquals("Northern Lights Band", text(R.id.artist_name));
        assertEquals("Summer Rain", text(R.id.song_name));
        // The catalogue has "Summer Rain" twice: the cover is that of the announced artist.
        Bitmap cover = ((BitmapDrawable) ((ImageView) control.findViewById(R.id.albumart)).getDrawable()).getBitmap();
        // Compares the centre pixel against a fixed colour, which tells apart the covers of the
        // two entries.
        assertEquals(0xFF7832A0, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));
        assertTrue(shown(R.id.itunesimg));
        host.speaker.setTrack("Northern Lights Band", "Unheard Song");
        // An unknown song hides the marker again, and the cover falls back to the albumart
        // resource.
        waitFor(() -> !shown(R.id.itunesimg));
        assertEquals("Unheard Song", text(R.id.song_name));
        assertEquals("albumart", image(R.id.albumart));
        assertFalse(shown(R.id.itunesimg));
    }

    @Test
    public void buildNumberOver127CountsAsNewerNotOlder() throws Exception {
        // Read as a signed Java byte, 0xC8 is −56, so a signed compare would rank build 200 below
        // every build from 0 to 127. The test expects build 200 to count as newer and raise the
        // update dialog.
        host.speaker.setFirmware(1, 12, 200); // internal version bytes 0x00 0xC8
        open();
        assertTrue(has(ShadowDialog.getLatestDialog(), "App Update Available"));
    }

    @Test
    public void newerMajorVersionCountsAsNewerNotOlder() throws Exception {
        // A higher major version alone, with minor and build at 0, must also count as newer.
        host.speaker.setFirmware(2, 0, 0);
        open();
        assertTrue(has(ShadowDialog.getLatestDialog(), "App Update Available"));
    }

    /** Whether the dialog shows this text anywhere in its window. */
    private static boolean has(Dialog dialog, String text) {
        // A null dialog, as when none has been shown yet, gives false instead of throwing.
        return dialog != null && has(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Depth first, and stops at the first TextView whose text contains the string, whether visible
     * or not.
     */
    private static boolean has(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (has(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
