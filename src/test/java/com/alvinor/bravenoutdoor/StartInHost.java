/*
 * Walks one app start from end to end and prints the visible text of each screen it reaches. start
 * builds a SpeakerHost and launches IntroductionActivity, then lets the app run. It asks the host
 * for the screen the app moved to, lets that screen run, and connects from it. print turns a
 * screen's view tree into a single line of bracketed entries.
 */
package com.alvinor.bravenoutdoor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinor.bravenoutdoor.activities.IntroductionActivity;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host's part (SpeakerHost), then the launcher, IntroductionActivity, and the
 * app's own flow (scan, ConnectionActivity, connect) until MainActivity controls the speaker.
 * Prints what each screen it reaches shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartInHost {

    @Test
    public void start() throws Exception {
        SpeakerHost host = new SpeakerHost("Patio Speaker", AlvinorDevice.speakerType.ReadyPro);
        Activity screen = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        print(screen);
        SpeakerHost.run(11000);
        // The second print of the same screen shows what it displays after 11000 ms of running.
        print(screen);
        // follow returns the screen the app opened next. The 6000 ms run that follows gives that
        // screen time before it is printed and connected from.
        screen = host.follow();
        SpeakerHost.run(6000);
        print(screen);
        // connectFrom returns the screen the connection leads to, and that screen is printed last.
        screen = host.connectFrom(screen);
        print(screen);
        host.stop();
    }

    static void print(Activity screen) {
        StringBuilder text = new StringBuilder();
        // Starting at the decor view covers the whole window, toolbar included.
        collect(screen.getWindow().getDecorView(), text);
        System.out.println("== " + screen.getClass().getSimpleName() + ":" + text);
    }

    /**
     * Walks the tree depth first, in child order. A view that is not VISIBLE is skipped along with
     * its whole subtree.
     */
    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An ImageView adds an entry only if it has an id, it has a drawable loaded from a
        // resource, and that resource's name starts with volume_indication. The volume bar
        // therefore shows as, for example, [volume: volume_indication_8].
        if (view instanceof ImageView && view.getId() > 0 && ((ImageView) view).getDrawable() != null) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (image > 0 && view.getResources().getResourceEntryName(image).startsWith("volume_indication")) {
                text.append(" [volume: ").append(view.getResources().getResourceEntryName(image)).append(']');
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Empty TextViews add nothing. Others add their text with newlines turned into spaces
            // and the ends trimmed.
            text.append(" [").append(((TextView) view).getText().toString().replace('\n', ' ').trim()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
