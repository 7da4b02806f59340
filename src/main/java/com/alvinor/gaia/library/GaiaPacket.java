package com.alvinor.gaia.library;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A GAIA frame: start byte 0xFF, version 0x01, flags, payload length, vendor id (2 bytes), command
 * id (2 bytes), payload, and a checksum byte when flag bit 0 is set (XOR of all bytes before it).
 * The same codec serves the app and the speaker side.
 */
public class GaiaPacket {

    public static final int SOF = 0xFF;
    public static final int VERSION = 0x01;
    public static final int FLAG_CHECKSUM = 0x01;
    /** Bit of the command id that marks an acknowledgement. */
    public static final int ACK_MASK = 0x8000;

    /** Status of an acknowledgement, read from its first payload byte (the ordinal). */
    public enum Status {
        SUCCESS,
        NOT_SUPPORTED,
        NOT_AUTHENTICATED,
        INSUFFICIENT_RESOURCES,
        AUTHENTICATING,
        INVALID_PARAMETER,
        INCORRECT_STATE,
        UNKNOWN
    }

    public interface InfoListener {
        void sendInfo(int info);
    }

    private final int vendorId;
    private final int commandId;
    private final byte[] payload;

    public GaiaPacket(int vendorId, int commandId, byte[] payload) {
        this.vendorId = vendorId;
        this.commandId = commandId;
        this.payload = payload == null ? new byte[0] : payload;
    }

    public int getVendorId() {
        return vendorId;
    }

    /** The command id as sent, with the acknowledgement bit. */
    public int getCommandId() {
        return commandId;
    }

    /** The command id without the acknowledgement bit. */
    public int getCommand() {
        return commandId & ~ACK_MASK;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isAcknowledgement() {
        return (commandId & ACK_MASK) != 0;
    }

    public Status getStatus() {
        if (!isAcknowledgement() || payload.length == 0 || payload[0] < 0
                || payload[0] >= Status.UNKNOWN.ordinal()) {
            return Status.UNKNOWN;
        }
        return Status.values()[payload[0]];
    }

    /** The first value byte (after the status of an acknowledgement) is not 0. */
    public boolean getBoolean() {
        int index = isAcknowledgement() ? 1 : 0;
        return payload.length > index && payload[index] != 0;
    }

    /** Encodes one frame without checksum. */
    public static byte[] frame(int vendorId, int commandId, byte[] payload) {
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) SOF;
        frame[1] = VERSION;
        frame[2] = 0;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (vendorId >> 8);
        frame[5] = (byte) vendorId;
        frame[6] = (byte) (commandId >> 8);
        frame[7] = (byte) commandId;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        return frame;
    }

    /**
     * Reads the next frame, skipping bytes up to a start byte and frames whose checksum is wrong.
     *
     * @return the packet, or null at the end of the stream
     */
    public static GaiaPacket read(InputStream in) throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            if (b != SOF) {
                continue;
            }
            byte[] header = new byte[8];
            header[0] = (byte) SOF;
            readFully(in, header, 1, 7);
            if (header[1] != VERSION) {
                continue;
            }
            boolean checked = (header[2] & FLAG_CHECKSUM) != 0;
            byte[] payload = new byte[header[3] & 0xFF];
            readFully(in, payload, 0, payload.length);
            GaiaPacket packet = new GaiaPacket((header[4] & 0xFF) << 8 | header[5] & 0xFF,
                    (header[6] & 0xFF) << 8 | header[7] & 0xFF, payload);
            if (!checked) {
                return packet;
            }
            int checksum = 0;
            for (byte h : header) {
                checksum ^= h;
            }
            for (byte p : payload) {
                checksum ^= p;
            }
            int expected = in.read();
            if (expected < 0) {
                return null;
            }
            if ((checksum & 0xFF) == expected) {
                return packet;
            }
        }
    }

    private static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(buffer, offset, length);
            if (n < 0) {
                throw new EOFException("GAIA frame cut short");
            }
            offset += n;
            length -= n;
        }
    }
}
