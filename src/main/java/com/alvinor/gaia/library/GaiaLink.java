package com.alvinor.gaia.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The app's one GAIA link to a speaker over an RFCOMM socket. Commands go out on the caller's
 * thread; a reader thread turns each received frame into a PACKET message for the handler of the
 * screen in front. Link changes arrive there as CONNECTED, DISCONNECTED and ERROR (obj: GaiaError).
 */
public class GaiaLink {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID GAIA_UUID = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");

    private static GaiaLink instance;

    public enum Transport {
        BT_SPP,
        BT_GAIA
    }

    /** The msg.what of a link message is the ordinal of one of these. */
    public enum Message {
        CONNECTED,
        DISCONNECTED,
        ERROR,
        PACKET,
        STREAM;

        /** Unknown values give STREAM, so a switch on the result never meets null. */
        public static Message valueOf(int what) {
            Message[] all = values();
            return what >= 0 && what < all.length ? all[what] : STREAM;
        }
    }

    private volatile Handler receiveHandler;
    /** Link messages pass through the main thread, so each reaches the handler in front then. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Thread of the current link or connection attempt; null while there is none. */
    private volatile Thread reader;
    private volatile boolean connected;
    private BluetoothSocket socket;
    private OutputStream out;
    private BluetoothDevice device;

    public static synchronized GaiaLink getInstance() {
        if (instance == null) {
            instance = new GaiaLink();
        }
        return instance;
    }

    public static Transport getDefaultTransport() {
        return Transport.BT_SPP;
    }

    /** The handler that gets the link's messages from now on; null drops them. */
    public void setReceiveHandler(Handler handler) {
        receiveHandler = handler;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The device of the current or last link. */
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public String getBluetoothAddress() {
        BluetoothDevice d = device;
        return d == null ? "" : d.getAddress();
    }

    public String getName() {
        BluetoothDevice d = device;
        String name = d == null ? null : d.getName();
        return name == null ? "" : name;
    }

    /**
     * Opens the link on a new thread. The outcome arrives as CONNECTED or as ERROR
     * (CONNECTION_FAILED); a missing argument or a link already open give ERROR at once.
     */
    public synchronized void connect(final BluetoothDevice target, Transport transport) {
        if (target == null || transport == null) {
            post(Message.ERROR, new GaiaError(GaiaError.TYPE.ILLEGAL_ARGUMENT, null, -1));
            return;
        }
        if (reader != null) {
            post(Message.ERROR, new GaiaError(GaiaError.TYPE.ALREADY_CONNECTED, null, -1));
            return;
        }
        device = target;
        final UUID uuid = transport == Transport.BT_GAIA ? GAIA_UUID : SPP_UUID;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                runLink(target, uuid);
            }
        }, "GaiaLink");
        reader.setDaemon(true);
        reader.start();
    }

    /** Closes the link, if any, and sends DISCONNECTED. */
    public void disconnect() {
        BluetoothSocket s;
        synchronized (this) {
            if (reader == null) {
                return;
            }
            reader = null;
            connected = false;
            s = socket;
            socket = null;
            out = null;
        }
        close(s);
        post(Message.DISCONNECTED, null);
    }

    public void sendCommand(int vendor, int command, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        sendCommand(vendor, command, bytes);
    }

    /** Sends one command; a failure arrives as ERROR (SENDING_FAILED). */
    public void sendCommand(int vendor, int command, byte[] payload) {
        OutputStream o = out;
        if (o == null) {
            post(Message.ERROR, new GaiaError(GaiaError.TYPE.SENDING_FAILED, null, command));
            return;
        }
        try {
            synchronized (o) {
                o.write(GaiaPacket.frame(vendor, command, payload));
                o.flush();
            }
        } catch (IOException e) {
            post(Message.ERROR, new GaiaError(GaiaError.TYPE.SENDING_FAILED, e, command));
        }
    }

    /** Asks the speaker to send this event as notifications (0x4003) from now on. */
    public void registerNotification(Gaia.EventId event) {
        sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_REGISTER_NOTIFICATION, event.getValue());
    }

    /** Asks the speaker for the current state of this event. */
    public void getNotification(Gaia.EventId event) {
        sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_GET_NOTIFICATION, event.getValue());
    }

    private void runLink(BluetoothDevice target, UUID uuid) {
        Thread me = Thread.currentThread();
        BluetoothSocket s = null;
        try {
            s = target.createRfcommSocketToServiceRecord(uuid);
            s.connect();
            synchronized (this) {
                if (reader != me) {
                    close(s);
                    return;
                }
                socket = s;
                out = s.getOutputStream();
                connected = true;
            }
            post(Message.CONNECTED, null);
            InputStream in = s.getInputStream();
            GaiaPacket packet;
            while ((packet = GaiaPacket.read(in)) != null && reader == me) {
                post(Message.PACKET, packet);
            }
        } catch (Exception e) {
            synchronized (this) {
                if (reader == me && !connected) {
                    reader = null;
                    close(s);
                    post(Message.ERROR, new GaiaError(GaiaError.TYPE.CONNECTION_FAILED, e, -1));
                    return;
                }
            }
        }
        // The speaker ended the link.
        synchronized (this) {
            if (reader != me) {
                return;
            }
            reader = null;
            connected = false;
            socket = null;
            out = null;
        }
        close(s);
        post(Message.DISCONNECTED, null);
    }

    private void post(final Message message, final Object obj) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Handler handler = receiveHandler;
                if (handler != null) {
                    handler.obtainMessage(message.ordinal(), obj).sendToTarget();
                }
            }
        });
    }

    private static void close(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
