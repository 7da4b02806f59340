/*
 * Drives the side menus of ConnectionActivity and MainActivity in Robolectric, and the help-tips
 * switch of Settings_Activity. Each test taps menu rows by position, checks each row's label and
 * checks which activity the tap starts. Each test gets a new SpeakerHost for a ReadyPro named
 * Patio in up, which is stopped in down. The pick helper is the shared path: it drains earlier
 * started intents, opens the menu, checks and taps the row, then returns the next started intent,
 * or null when the tap started nothing.
 */
package com.alvinor.bravenoutdoor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.R;
import com.alvinor.bravenoutdoor.SpeakerHost;
import com.alvinor.bravenoutdoor.activities.sidemenu.AboutUs;
import com.alvinor.bravenoutdoor.activities.sidemenu.HelpActivity;
import com.alvinor.bravenoutdoor.activities.sidemenu.Settings_Activity;
import com.alvinor.bravenoutdoor.activities.sidemenu.SocialActivity;
import com.alvinor.bravenoutdoor.activities.sidemenu.StoreLocatorActivity;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;
import com.zendesk.sdk.support.SupportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The side menus of the connection and control screens, the app settings' help tips and the web screen. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    /**
     * Replaced before each test and stopped after it; its app is where tests set permissions and
     * read started activities.
     */
    SpeakerHost host;

    @Before
    public void up() throws Exception {
        host = new SpeakerHost("Patio", AlvinorDevice.speakerType.ReadyPro);
    }

    @After
    public void down() throws Exception {
        // Runs after every test, whether it passed or failed.
        host.stop();
    }

    /** Opens the screen's menu, checks the row's label, taps it and lets the menu close: what the app asked to start. */
    private static Intent pick(Activity screen, int row, String label) throws InterruptedException {
        // Empties the queue of started intents, so the intent returned at the end comes from this
        // tap; without it a leftover intent from an earlier tap or screen would be returned.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        screen.findViewById(R.id.menu).performClick();
        // Rows are read by index only after this run, once the menu has had time to open.
        SpeakerHost.run(500);
        ListView rows = screen.findViewById(R.id.menuListView);
        View item = rows.getChildAt(row);
        // The label is checked before the tap, so a row that moved fails here as a wrong label
        // rather than as a wrong screen opening.
        assertEquals(label, ((TextView) item.findViewById(R.id.categoryText)).getText().toString());
        rows.performItemClick(item, row, 0);
        SpeakerHost.run(300);
        // Null when the tap started no activity, as for the Control row while that screen is the
        // one shown.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // Compares only the target class name, not extras or flags; a null intent ends in a
        // NullPointerException rather than an assertion message.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void connectionScreenMenuRowsOpenWhatTheySay() throws Exception {
        // Location starts denied so that the Store Locator row has to ask for it first.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectionActivity speakers = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        SpeakerHost.run(1000);
        assertNull(pick(speakers, 0, "Control"));

        // While the permission is denied, the tap starts the platform's permission request, not
        // StoreLocatorActivity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, pick(speakers, 1, "Store Locator").getAction());
        // The same code 103 is passed back to onRequestPermissionsResult below.
        assertEquals(103, shadowOf(speakers).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by hand, so the activity's result handler starts
        // StoreLocatorActivity; that is why the next intent is read directly and not through pick.
        speakers.onRequestPermissionsResult(103, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertOpens(StoreLocatorActivity.class, shadowOf(speakers).getNextStartedActivity());

        Intent help = pick(speakers, 2, "Help");
        assertOpens(HelpActivity.class, help);
        // HelpActivity is built from the intent the menu produced, and setting it up starts
        // SupportActivity straight away.
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertOpens(SupportActivity.class, shadowOf(helpScreen).getNextStartedActivity());

        // The control screen's menu has no Help row, so on that screen these rows sit one place
        // higher.
        assertOpens(AboutUs.class, pick(speakers, 3, "About Us"));
        assertOpens(SocialActivity.class, pick(speakers, 4, "Social"));
        assertOpens(Settings_Activity.class, pick(speakers, 5, "Settings"));
    }

    @Test
    public void controlScreenMenuRowsOpenWhatTheySay() throws Exception {
        MainActivity control = host.openControlScreen();
        assertNull(pick(control, 0, "Control"));
        // This test denies no permission, so Store Locator opens at once with no request step.
        assertOpens(StoreLocatorActivity.class, pick(control, 1, "Store Locator"));
        assertOpens(AboutUs.class, pick(control, 2, "About Us"));
        assertOpens(SocialActivity.class, pick(control, 3, "Social"));
        // Restore Defaults starts no activity; it shows a confirmation dialog, which is identified
        // by the start of its message.
        assertNull(pick(control, 4, "Restore Defaults"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Would you like to restore this app to its default settings?"));
    }

    @Test
    public void helpTipsSwitchedOnShowTheControlScreenTips() throws Exception {
        Settings_Activity settings = Robolectric.buildActivity(Settings_Activity.class).setup().get();
        // Tapped before the control screen exists, so the tip checked below relies on the setting
        // outliving this activity.
        settings.findViewById(R.id.helptips).performClick();
        // A static flag, set before the control screen opens, so that screen starts in the
        // tutorial that the loop below steps through.
        ConnectionActivity.isTutorialClicked = true;
        MainActivity control = host.openControlScreen();
        // The tutorial's last step offers the aux button: its tip shows only with help tips on.
        for (int step : new int[]{R.id.name_remote_ok, R.id.name_remote_ok, R.id.bt_ok, R.id.bt_ok}) {
            // Four taps, with each OK id tapped twice in this order; the aux assertion below fails
            // if the tutorial takes a different sequence.
            control.findViewById(step).performClick();
        }
        assertEquals(View.VISIBLE, control.findViewById(R.id.aux).getVisibility());
        control.findViewById(R.id.aux).performClick();
        ImageView tip = control.findViewById(R.id.ivInstruction);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // Checks which drawable the tip was loaded from, not only that some image is visible.
        assertEquals(R.drawable.aux_tips, shadowOf(tip.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, control.findViewById(R.id.dismiss_aux).getVisibility());
    }
}
