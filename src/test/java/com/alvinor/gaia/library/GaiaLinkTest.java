/*
 * Tests the link from getInstance() against the Bluetooth device of a SpeakerHost, recording every
 * message the link sends to a Recorder handler on the main looper. Each message's place in the
 * Recorder's lists lets a test assert the exact order of errors, connects and disconnects. Tests
 * advance with SpeakerHost.run and check isConnected() alongside what was recorded. One test swaps
 * the handler while a message is still queued, to show the handler in front when the message is
 * handled is the one that receives it.
 */
package com.alvinor.gaia.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.alvinor.bravenoutdoor.SpeakerHost;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The app's one link to the speaker: its errors, its end, and where its messages go. */
@RunWith(RobolectricTestRunner.class)
public class GaiaLinkTest {
    private SpeakerHost host;
    private final GaiaLink link = GaiaLink.getInstance();
    private final Recorder screen = new Recorder();

    @Before
    public void up() throws Exception {
        host = new SpeakerHost("Patio", AlvinorDevice.speakerType.ReadyPro);
        // Messages go to whichever handler was set last, so each test's Recorder replaces the
        // previous test's.
        link.setReceiveHandler(screen);
    }

    @After
    public void down() throws Exception {
        host.stop();
    }

    @Test
    public void misuseGivesErrorsAndDisconnectEndsTheLink() throws Exception {
        // A null device gives ILLEGAL_ARGUMENT at index 0. Sending while unconnected gives
        // SENDING_FAILED at index 1, carrying the command 0x0201.
        link.connect(null, GaiaLink.Transport.BT_SPP);
        link.sendCommand(Gaia.VENDOR_CSR, 0x0201, 0);
        SpeakerHost.run(100);
        assertEquals(GaiaError.TYPE.ILLEGAL_ARGUMENT, screen.error(0).getType());
        assertEquals(GaiaError.TYPE.SENDING_FAILED, screen.error(1).getType());
        assertEquals(0x0201, screen.error(1).getCommand());

        // run(300) gives the connect time to finish, and it posts CONNECTED at index 2.
        link.connect(host.device, GaiaLink.Transport.BT_SPP);
        SpeakerHost.run(300);
        assertTrue(link.isConnected());
        // A second connect while connected only posts ALREADY_CONNECTED (index 3), and the link
        // stays up.
        link.connect(host.device, GaiaLink.Transport.BT_SPP);
        SpeakerHost.run(100);
        assertEquals(GaiaLink.Message.CONNECTED, screen.what.get(2));
        assertEquals(GaiaError.TYPE.ALREADY_CONNECTED, screen.error(3).getType());

        // DISCONNECTED lands at index 4, and a total of five shows nothing else was posted.
        link.disconnect();
        SpeakerHost.run(100);
        assertFalse(link.isConnected());
        assertEquals(GaiaLink.Message.DISCONNECTED, screen.what.get(4));
        assertEquals(5, screen.what.size());
    }

    @Test
    public void socketThatCannotConnectGivesConnectionFailed() throws Exception {
        // The shadow socket throws its connect exception once it is closed.
        host.device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        // Set on the shadow before the connect, this exception makes the link's connect fail. The
        // only message is then CONNECTION_FAILED, with no CONNECTED.
        shadow().setConnectException(new IOException("speaker off"));
        link.connect(host.device, GaiaLink.Transport.BT_SPP);
        SpeakerHost.run(300);
        assertFalse(link.isConnected());
        assertEquals(1, screen.what.size());
        assertEquals(GaiaError.TYPE.CONNECTION_FAILED, screen.error(0).getType());
    }

    @Test
    public void speakerEndingTheLinkGivesDisconnected() throws Exception {
        link.connect(host.device, GaiaLink.Transport.BT_SPP);
        SpeakerHost.run(300);
        // Closing the feeder ends the stream the link reads, and the link then posts DISCONNECTED
        // as its last message.
        shadow().getInputStreamFeeder().close();
        SpeakerHost.run(300);
        assertFalse(link.isConnected());
        assertEquals(GaiaLink.Message.DISCONNECTED, screen.what.get(screen.what.size() - 1));
    }

    @Test
    public void answerGoesToTheHandlerInFrontWhenItIsHandled() throws Exception {
        link.connect(host.device, GaiaLink.Transport.BT_SPP);
        SpeakerHost.run(300);
        // A command with no payload; the speaker answers it with the battery level.
        link.sendCommand(Gaia.VENDOR_CSR, 0x0302);
        // The answer is read and posted; a new screen takes the link before the main thread runs.
        long deadline = System.currentTimeMillis() + 5000;
        // Polls in real time, for up to five seconds, until the reader has posted the answer to
        // the main looper. Nothing runs that looper meanwhile, so the message stays queued.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertFalse("no answer was read", shadowOf(Looper.getMainLooper()).isIdle());
        Recorder next = new Recorder();
        link.setReceiveHandler(next);
        SpeakerHost.run(100);
        // The first Recorder has only CONNECTED, so the queued answer did not reach it.
        assertEquals(1, screen.what.size());
        assertEquals(GaiaLink.Message.PACKET, next.what.get(0));
        GaiaPacket answer = (GaiaPacket) next.obj.get(0);
        assertEquals(0x0302, answer.getCommand());
        // The answer has the acknowledgement bit set, and getCommand() still gives 0x0302 without
        // it.
        assertTrue(answer.isAcknowledgement());
        int battery = host.speaker.battery;
        // A status byte of 0, then the battery level in two bytes, high byte first. A battery of
        // 1150 (0x047E) gives {0, 0x04, 0x7E}.
        assertArrayEquals(new byte[]{0, (byte) (battery >> 8), (byte) battery}, answer.getPayload());
    }

    private ShadowBluetoothSocket shadow() throws IOException {
        // The tests set the connect exception and close the feeder through a shadow taken here,
        // and expect the link's own socket to see those settings.
        return Shadow.extract(host.device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }

    /** A screen's handler: keeps each link message it gets. */
    private static class Recorder extends Handler {
        final List<GaiaLink.Message> what = new ArrayList<>();
        final List<Object> obj = new ArrayList<>();

        Recorder() {
            // Bound to the main looper, so messages are handled only when the test runs that
            // looper.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Message.valueOf turns msg.what back into the link's message type.
            what.add(GaiaLink.Message.valueOf(msg.what));
            obj.add(msg.obj);
        }

        GaiaError error(int index) {
            // Checks the entry is ERROR before casting, so a message in the wrong order fails the
            // assertion rather than throwing a ClassCastException.
            assertEquals(GaiaLink.Message.ERROR, what.get(index));
            return (GaiaError) obj.get(index);
        }
    }
}
