/*
 * Stand-in for the speaker device (not a rebuild of its firmware). It takes the speaker's end of
 * the RFCOMM link, reads GAIA frames and answers each command from its own state, and pushes the
 * event notifications (0x4003) that the app's screens decode. A host (a test) wires it to the
 * socket's streams, reads its state and pushes events (a new track, the aux cable).
 */
package standin.speaker;

import com.alvinor.bravenoutdoor.classes.AlvinorDevice;
import com.alvinor.bravenoutdoor.classes.Constants;
import com.alvinor.bravenoutdoor.utils.Consts;
import com.alvinor.gaia.library.Gaia;
import com.alvinor.gaia.library.GaiaPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeakerStandIn {

    /** Vendor events that the screens decode (payload[0] of 0x4003). */
    public static final int EVENT_SYNC = 19;
    public static final int EVENT_SOURCE_NAME = 0x77;
    public static final int EVENT_LED = 0x87;

    /** Value of the source byte of the sync event when the aux input plays. */
    public static final int SOURCE_AUX = 0x20;

    private static final int MAX_VOLUME = 15;

    public final AlvinorDevice.speakerType model;
    public volatile String name;
    public volatile int volume = 8;
    public volatile boolean muted;
    public volatile boolean playing = true;
    public volatile boolean power = true;
    /** 0 none, 1 primary, 2 secondary, SOURCE_AUX. */
    public volatile int source = 1;
    public volatile String primarySource = "Phone";
    /** Name of the second connected phone, or null. */
    public volatile String secondarySource;
    public volatile boolean auxInserted;
    public volatile String artist = "";
    public volatile String title = "";
    public volatile int track;
    /** Raw battery reading as the app reads it (877 empty to 1205 full). */
    public volatile int battery = 1150;
    public volatile boolean charging;
    /** Equalizer preset, 1 to 6. */
    public volatile int eqPreset = 1;
    /** LED byte as last set: 0x02 on, 0x01 or 0x00 off. */
    public volatile int led = 0x01;
    /** Multiple-sources byte: 0 on, 1 off. */
    public volatile int multipleSources = 1;
    /** BLE, proximity and voice-assistant bytes of PS key 0x98 (0x45 or 100). */
    public volatile byte[] features = {100, 100, 100};
    /** 1 none, 2 minimal, 3 full. */
    public volatile int voicePrompt = 3;
    public volatile int fwMajor;
    public volatile int fwMinor;
    public volatile int fwInternal;
    public volatile boolean keysLocked;
    public volatile boolean findMe;
    /** Alarm bytes as the app last wrote them with 0x0252 (on, 0, minute, hour, day, month, year). */
    public volatile byte[] alarm = new byte[7];
    public volatile int lastUserEvent;
    public volatile int lastAvCommand;
    /** Standard events registered by the app (0x4001). */
    public final Set<Integer> notifications = new HashSet<>();
    /** PS keys written by the app that have no state field above. */
    public final Map<Integer, byte[]> psKeys = new HashMap<>();

    private final UpgradeHandler upgradeHandler = new UpgradeHandler();
    /** One long-lived thread writes every frame, so the pipe that a test may use never sees its writer die. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SpeakerStandIn-writer");
        thread.setDaemon(true);
        return thread;
    });
    private volatile OutputStream toApp;

    public SpeakerStandIn(String name, AlvinorDevice.speakerType model) {
        this.name = name;
        this.model = model;
        if (model == AlvinorDevice.speakerType.ReadyPrime) {
            setFirmware(Constants.READYPRIME_FW_MAJOR, Constants.READYPRIME_FW_MINOR, Constants.READYPRIME_FW_INTERNAL);
        } else if (model == AlvinorDevice.speakerType.ReadyElite) {
            setFirmware(Constants.READYELITE_FW_MAJOR, Constants.READYELITE_FW_MINOR, Constants.READYELITE_FW_INTERNAL);
        } else {
            setFirmware(Constants.READYPRO_FW_MAJOR, Constants.READYPRO_FW_MINOR, Constants.READYPRO_FW_INTERNAL);
        }
    }

    public void setFirmware(int major, int minor, int internal) {
        fwMajor = major;
        fwMinor = minor;
        fwInternal = internal;
    }

    /** The service UUID of this model, or null for an unknown model. */
    public String serviceUuid() {
        switch (model) {
            case ReadyPro:
                return Consts.readyPro_UUID;
            case ReadyPrime:
                return Consts.readyPrime_UUID;
            case ReadyElite:
                return Consts.readyElite_UUID;
            default:
                return null;
        }
    }

    /** BLE advertising data: flags, then the complete list of 128-bit service UUIDs (little-endian). */
    public byte[] advertisingRecord() {
        byte[] flags = {2, 0x01, 0x06};
        String uuid = serviceUuid();
        if (uuid == null) {
            return flags;
        }
        UUID u = UUID.fromString(uuid);
        byte[] record = Arrays.copyOf(flags, flags.length + 18);
        record[3] = 17;
        record[4] = 0x07;
        for (int i = 0; i < 8; i++) {
            record[5 + i] = (byte) (u.getLeastSignificantBits() >> (8 * i));
            record[13 + i] = (byte) (u.getMostSignificantBits() >> (8 * i));
        }
        return record;
    }

    /** Takes the speaker's end of the link: reads frames from the app on a daemon thread and answers them. */
    public void attach(final InputStream fromApp, OutputStream toApp) {
        this.toApp = toApp;
        Thread thread = new Thread(() -> {
            try {
                GaiaPacket packet;
                while ((packet = GaiaPacket.read(fromApp)) != null) {
                    handle(packet);
                }
            } catch (IOException ignored) {
                // The link is gone.
            }
        }, "SpeakerStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** A new track plays: pushes its artist and title. */
    public synchronized void setTrack(String artist, String title) {
        this.artist = artist;
        this.title = title;
        pushTrack();
    }

    /** The aux cable is plugged in or out. */
    public synchronized void setAuxInserted(boolean inserted) {
        auxInserted = inserted;
        if (!inserted && source == SOURCE_AUX) {
            source = 1;
        }
        pushSync();
    }

    /** Sends an event notification (0x4003) with this event byte and data. */
    public void pushEvent(int event, byte... data) {
        byte[] payload = new byte[data.length + 1];
        payload[0] = (byte) event;
        System.arraycopy(data, 0, payload, 1, data.length);
        send(Gaia.VENDOR_CSR, Gaia.COMMAND_EVENT_NOTIFICATION, payload);
    }

    synchronized void handle(GaiaPacket packet) {
        if (packet.isAcknowledgement()) {
            return;
        }
        int vendor = packet.getVendorId();
        int command = packet.getCommand();
        byte[] in = packet.getPayload();
        int arg = in.length > 0 ? in[0] & 0xFF : 0;
        if (command >= 0x0600 && command <= 0x06FF) {
            byte[] answer = upgradeHandler.handle(command, in);
            if (command == 0x0642 && in.length > 0 && in[0] == 0x04 && answer[0] == 0) {
                int[] v = upgradeHandler.getVersion();
                setFirmware(v[0], v[1], v[2]);
            }
            send(vendor, command | GaiaPacket.ACK_MASK, answer);
            return;
        }
        switch (command) {
            case 0x0201: // volume: 0 up, 1 down
                volume = Math.max(0, Math.min(MAX_VOLUME, volume + (arg == 0 ? 1 : -1)));
                ack(vendor, command);
                pushSync();
                break;
            case 0x021F:
                avControl(arg);
                ack(vendor, command);
                pushSync();
                break;
            case 0x0204:
                power = in.length == 0 ? !power : arg != 0;
                ack(vendor, command);
                if (!power) {
                    hangUp();
                }
                break;
            case 0x0207:
                led = arg;
                ack(vendor, command);
                pushEvent(EVENT_LED, (byte) led);
                break;
            case 0x0287:
                ack(vendor, command, led);
                break;
            case 0x0214:
                eqPreset = arg;
                ack(vendor, command);
                break;
            case 0x0294:
                ack(vendor, command, eqPreset);
                break;
            case 0x0227:
                multipleSources = arg;
                ack(vendor, command);
                break;
            case 0x02A7:
                ack(vendor, command, multipleSources);
                break;
            case 0x0250:
                reply(vendor, command, alarm);
                break;
            case 0x0251: // the clock
                ack(vendor, command);
                break;
            case 0x0252:
                alarm = in;
                ack(vendor, command);
                break;
            case 0x0302:
                ack(vendor, command, battery >> 8, battery);
                break;
            case 0x0304:
                reply(vendor, command, (fwMajor + "." + fwMinor + "." + fwInternal).getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x0312:
                writePsKey(arg, in.length > 2 ? Arrays.copyOfRange(in, 2, in.length) : new byte[0]);
                ack(vendor, command);
                break;
            case 0x0313:
                readPsKey(vendor, arg);
                break;
            case 0x0314:
                ack(vendor, command);
                userEvent(arg);
                break;
            case Gaia.COMMAND_REGISTER_NOTIFICATION:
                notifications.add(arg);
                ack(vendor, command);
                break;
            case Gaia.COMMAND_GET_NOTIFICATION:
                ack(vendor, command, arg, eventValue(arg));
                break;
            default:
                send(vendor, command | GaiaPacket.ACK_MASK, new byte[]{(byte) GaiaPacket.Status.NOT_SUPPORTED.ordinal()});
                break;
        }
    }

    private void avControl(int operation) {
        lastAvCommand = operation;
        switch (operation) {
            case 65:
                volume = Math.min(MAX_VOLUME, volume + 1);
                break;
            case 66:
                volume = Math.max(0, volume - 1);
                break;
            case 67:
                muted = !muted;
                break;
            case 68:
                playing = true;
                break;
            case 69:
            case 70:
                playing = false;
                break;
            case 75:
                track++;
                playing = true;
                break;
            case 76:
                track = Math.max(0, track - 1);
                playing = true;
                break;
            default:
                break;
        }
    }

    private void userEvent(int event) {
        lastUserEvent = event;
        switch (event) {
            case 51: // the app starts: send the whole state
                pushSync();
                pushSourceName();
                pushTrack();
                pushStandardEvent(Gaia.EventId.CHARGER_CONNECTION, charging ? 1 : 0);
                break;
            case 58: // play the aux input
                if (auxInserted) {
                    source = SOURCE_AUX;
                    pushSync();
                }
                break;
            case 60: // play Bluetooth
                if (source == SOURCE_AUX || source == 0) {
                    source = 1;
                }
                pushSync();
                break;
            case 85: // swap: pause
                playing = false;
                pushSync();
                break;
            case 86: // swap: the other phone
                boolean swapped = secondarySource != null && (source == 1 || source == 2);
                if (swapped) {
                    source = 3 - source;
                }
                // The sync goes first: the app files the name under the source that it last reported.
                pushSync();
                if (swapped) {
                    pushSourceName();
                }
                break;
            case 84: // swap: play
                playing = true;
                pushSync();
                break;
            case 0x30:
                keysLocked = true;
                break;
            case 0x31:
                keysLocked = false;
                break;
            case 0x89:
                findMe = true;
                break;
            case 0xD3:
                findMe = false;
                break;
            default:
                break;
        }
    }

    private void writePsKey(int key, byte[] data) {
        switch (key) {
            case Constants.PSKEY_SPEAKER_NAME:
                name = new String(data, StandardCharsets.UTF_8).trim();
                break;
            case Constants.PSKEY_ALVINOR_FEATURES:
                features = Arrays.copyOf(data, 3);
                break;
            case Constants.PSKEY_VOICE_PROMPT:
                voicePrompt = data.length > 0 ? data[0] : voicePrompt;
                break;
            default:
                psKeys.put(key, data);
                break;
        }
    }

    /**
     * Answers a PS key read with a marker (status, 0xAA, key, 0, 0xEE) and then the data
     * (status, key, 0, length, data). Words are sent low byte first, so the 0x98 flags sit at 4,
     * 6 and 8. The firmware key has two data packets: one with major and minor at 11 and 12,
     * then (status, internal high, internal low).
     */
    private void readPsKey(int vendor, int key) {
        int command = 0x0313;
        ack(vendor, command, 0xAA, key, 0x00, 0xEE);
        byte[] data;
        switch (key) {
            case Constants.PSKEY_SPEAKER_NAME:
                data = name.getBytes(StandardCharsets.UTF_8);
                break;
            case Constants.PSKEY_FW_VERSION:
                data = new byte[]{0, 0, 0, 0, 0, 0, 0, (byte) fwMajor, (byte) fwMinor};
                break;
            case Constants.PSKEY_ALVINOR_FEATURES:
                data = new byte[]{features[0], 0, features[1], 0, features[2], 0};
                break;
            case Constants.PSKEY_VOICE_PROMPT:
                data = new byte[]{(byte) voicePrompt, 0};
                break;
            case Constants.PSKEY_CHARGER:
                data = new byte[]{(byte) (charging ? 1 : 0), 0};
                break;
            default:
                data = psKeys.containsKey(key) ? psKeys.get(key) : new byte[0];
                break;
        }
        byte[] answer = new byte[data.length + 4];
        answer[1] = (byte) key;
        answer[3] = (byte) data.length;
        System.arraycopy(data, 0, answer, 4, data.length);
        send(vendor, command | GaiaPacket.ACK_MASK, answer);
        if (key == Constants.PSKEY_FW_VERSION) {
            ack(vendor, command, fwInternal >> 8, fwInternal);
        }
    }

    private int eventValue(int event) {
        if (event == Gaia.EventId.CHARGER_CONNECTION.getValue()) {
            return charging ? 1 : 0;
        } else if (event == Gaia.EventId.USER_ACTION.getValue()) {
            return lastUserEvent;
        } else if (event == Gaia.EventId.AV_COMMAND.getValue()) {
            return lastAvCommand;
        }
        return 0;
    }

    /** Event 19: volume, source, paused, muted, aux cable. */
    private void pushSync() {
        pushEvent(EVENT_SYNC, (byte) volume, (byte) source, (byte) (playing ? 0 : 1), (byte) (muted ? 1 : 0),
                (byte) (auxInserted ? 1 : 0));
    }

    private void pushTrack() {
        pushEvent(Constants.RESPONSE_METADATA_ARTIST, artist.getBytes(StandardCharsets.UTF_8));
        pushEvent(Constants.RESPONSE_METADATA_SONG, title.getBytes(StandardCharsets.UTF_8));
    }

    private void pushSourceName() {
        String playingName = source == 2 ? secondarySource : primarySource;
        if (playingName != null) {
            pushEvent(EVENT_SOURCE_NAME, playingName.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void pushStandardEvent(Gaia.EventId event, int value) {
        if (notifications.contains(event.getValue())) {
            pushEvent(event.getValue(), (byte) value);
        }
    }

    /** Acknowledges with SUCCESS and these value bytes. */
    private void ack(int vendor, int command, int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        reply(vendor, command, data);
    }

    /** Acknowledges with SUCCESS followed by the data. */
    private void reply(int vendor, int command, byte[] data) {
        byte[] payload = new byte[data.length + 1];
        System.arraycopy(data, 0, payload, 1, data.length);
        send(vendor, command | GaiaPacket.ACK_MASK, payload);
    }

    /** Turned off: ends the link once the frames already queued are out, as a speaker that powers down. */
    private void hangUp() {
        final OutputStream out = toApp;
        toApp = null;
        if (out != null) {
            writer.execute(() -> {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // Already closed.
                }
            });
        }
    }

    private void send(int vendor, int commandId, byte[] payload) {
        final OutputStream out = toApp;
        if (out == null) {
            return;
        }
        final byte[] frame = GaiaPacket.frame(vendor, commandId, payload);
        writer.execute(() -> {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException ignored) {
                // Nobody reads the link now; the frame is lost as on a real link.
            }
        });
    }
}
