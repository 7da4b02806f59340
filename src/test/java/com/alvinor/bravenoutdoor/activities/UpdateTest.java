/*
 * Tests the firmware update from its two entry points, the settings screen and the control
 * screen's prompt, and then UpdateActivity carrying out the transfer. Each test starts with
 * host.speaker at 1.11.0 and with the static Application_holder.fw_update_complete false, and down
 * resets that flag. startedUpdate checks that the app launched UpdateActivity and copied the
 * bundled raw image into its files under IMAGE. runUpdate builds that activity, records each new
 * step label its dialog shows in steps, and runs until it finishes, shows an error, or 10 s pass.
 * bundledImage reads the raw resource that every image comparison uses.
 */
package com.alvinor.bravenoutdoor.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.SpeakerHost;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;
import com.alvinor.bravenoutdoor.utils.Application_holder;
import com.alvinor.bravenoutdoor.views.VMUpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The firmware update: its two ways in, and UpdateActivity sending the image to the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The file name the update intent must carry, and the name the bundled image is expected under
     * in the app's files directory.
     */
    private static final String IMAGE = "pro_le_fw_v1_12_0_20180110.bin";
    SpeakerHost host;
    /**
     * Step labels in the order runUpdate saw them, with no consecutive repeats; filled only by a
     * test's runUpdate call.
     */
    final List<String> steps = new ArrayList<>();

    @Before
    public void up() throws Exception {
        host = new SpeakerHost("Patio", AlvinorDevice.speakerType.ReadyPro);
        // Below the bundled image's 1.12.0, so the app has an update to offer.
        host.speaker.setFirmware(1, 11, 0);
        Application_holder.fw_update_complete = false;
    }

    @After
    public void down() throws Exception {
        host.stop();
        Application_holder.fw_update_complete = false;
    }

    @Test
    public void updateFromSettingsSendsTheBundledImageAndTheSpeakerCommitsIt() throws Exception {
        MainActivity control = host.openControlScreen();
        control.findViewById(R.id.settings_btn).performClick();
        // Pauses the control screen by hand, as the platform would on leaving it, before
        // SettingsActivity is built from the intent the tap started.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(control);
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(host.app).getNextStartedActivity()).setup();
        SpeakerHost.run(1000);
        settings.get().findViewById(R.id.fwupdate).performClick();
        // Paused after the tap; startedUpdate then takes the UpdateActivity intent from the app's
        // started queue.
        settings.pause();
        Intent intent = startedUpdate();
        ActivityController<UpdateActivity> update = runUpdate(intent);
        assertEquals(Arrays.asList("Data transfer", "Validation", "Transfer complete", "Upgrade in progress", "Commit"), steps);
        // The speaker's version moved from 1.11.0 to the image's 1.12.0.
        assertEquals(Arrays.asList(1, 12, 0), Arrays.asList(host.speaker.fwMajor, host.speaker.fwMinor, host.speaker.fwInternal));
        assertTrue(Application_holder.fw_update_complete);
        assertTrue(update.get().isFinishing());
        // After a committed update the app's next started activity is StartScan.
        assertEquals(StartScan.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updatePromptOfTheControlScreenStartsTheUpdate() throws Exception {
        host.openControlScreen();
        // Right after the control screen opens against a 1.11.0 speaker, the prompt is the latest
        // dialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Firmware Update Required", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SpeakerHost.run(100);
        // The prompt's positive button must start the same UpdateActivity intent as the settings
        // path.
        startedUpdate();
    }

    @Test
    public void corruptImageIsRefusedAtValidationAndAbortCloses() throws Exception {
        host.openControlScreen();
        byte[] image = bundledImage();
        // Flips bits in the byte at index 100, so the file keeps its size but its content differs
        // from the image.
        image[100] ^= 0x55;
        try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "bad.bin"))) {
            out.write(image);
        }
        // Built by hand with the same two extras the app sets, pointing at bad.bin in the files
        // directory.
        Intent intent = new Intent(host.app, UpdateActivity.class).putExtra("has_file", true).putExtra("update_file", "bad.bin");
        ActivityController<UpdateActivity> update = runUpdate(intent);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) update.get().getSupportFragmentManager()
                .findFragmentByTag(VMUpdateDialog.TAG)).getDialog();
        // The run stopped after the second of the five steps seen in a full update, so the bar
        // reads 2 / 5 = 40 percent.
        assertEquals(Arrays.asList("Data transfer", "Validation"), steps);
        assertEquals(40, ((ProgressBar) dialog.findViewById(R.id.pb_update)).getProgress()); // stage 2 of 5
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_update_error_message).getVisibility());
        assertEquals("The speaker refused the update (INVALID_PARAMETER).",
                ((TextView) dialog.findViewById(R.id.tv_update_error_message)).getText().toString());
        // The error keeps the screen open; only the negative button below finishes it.
        assertFalse(update.get().isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SpeakerHost.run(500);
        assertTrue(update.get().isFinishing());
        // The minor version is still 11, so nothing was committed.
        assertEquals(11, host.speaker.fwMinor);
        assertFalse(Application_holder.fw_update_complete);
    }

    @Test
    public void updateScreenRecreatedByARotationShowsItsDialogAgain() throws Exception {
        // Started with no extras, unlike the other tests; only whether the dialog survives
        // recreate is checked.
        ActivityController<UpdateActivity> update = Robolectric.buildActivity(UpdateActivity.class, new Intent(host.app, UpdateActivity.class)).setup();
        update.recreate();
        // Read as the first fragment of the recreated activity's fragment manager.
        DialogFragment restored = (DialogFragment) update.get().getSupportFragmentManager().getFragments().get(0);
        assertTrue(restored.getDialog().isShowing());
    }

    /** The UpdateActivity intent that the app started, with the bundled image copied where it points. */
    private Intent startedUpdate() throws Exception {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("has_file", false));
        assertEquals(IMAGE, intent.getStringExtra("update_file"));
        // Byte-for-byte equal to the raw resource, so the copy is complete.
        assertArrayEquals(bundledImage(), Files.readAllBytes(new File(host.app.getFilesDir(), IMAGE).toPath()));
        return intent;
    }

    /** Opens UpdateActivity as the platform would, noting each step its dialog shows, and lets it run to its end or an error. */
    private ActivityController<UpdateActivity> runUpdate(Intent intent) throws InterruptedException {
        // Only created and started here, so the watcher is on the step view before resume and
        // visible run, and step labels from then on are recorded.
        ActivityController<UpdateActivity> update = Robolectric.buildActivity(UpdateActivity.class, intent).create().start();
        DialogFragment fragment = (DialogFragment) update.get().getSupportFragmentManager().findFragmentByTag(VMUpdateDialog.TAG);
        ((TextView) fragment.getDialog().findViewById(R.id.tv_step)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // afterTextChanged can fire more than once with the same label, so a label is
                // added only when it differs from the last one; a label that comes back after a
                // different one is added again.
                if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(s.toString())) {
                    steps.add(s.toString());
                }
            }
        });
        update.resume().visible();
        View error = fragment.getDialog().findViewById(R.id.tv_update_error_message);
        // Calls SpeakerHost.run(100) up to 100 times, 10000 ms in all, and stops early once the
        // activity finishes or the error message becomes visible.
        for (int t = 0; t < 10000 && !update.get().isFinishing() && error.getVisibility() != View.VISIBLE; t += 100) {
            SpeakerHost.run(100);
        }
        return update;
    }

    private byte[] bundledImage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = host.app.getResources().openRawResource(R.raw.pro_le_fw_v1_12_0_20180110)) {
            byte[] buffer = new byte[1024];
            // With a non-empty buffer, read returns at least one byte or -1 at the end of the
            // resource, so the > 0 test ends the loop only there.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }
}
