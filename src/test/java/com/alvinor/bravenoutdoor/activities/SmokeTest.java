package com.alvinor.bravenoutdoor.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    SpeakerHost host;

    @Before
    public void up() throws Exception {
        host = new SpeakerHost("Patio", AlvinorDevice.speakerType.ReadyPro);
    }

    @After
    public void down() throws Exception {
        host.stop();
    }

    @Test
    public void volumeUpTapRaisesTheSpeakerAndTheScreen() throws Exception {
        MainActivity control = host.openControlScreen();
        assertEquals("Patio", ((TextView) control.findViewById(R.id.toolbar_title)).getText().toString());
        control.findViewById(R.id.bt_volume_up).performClick();
        SpeakerHost.run(500);
        assertEquals(9, host.speaker.volume);
    }

    @Test
    public void secondRunConnectsAgain() throws Exception {
        MainActivity control = host.openControlScreen();
        control.findViewById(R.id.bt_volume_up).performClick();
        SpeakerHost.run(500);
        assertEquals(9, host.speaker.volume);
    }
}
