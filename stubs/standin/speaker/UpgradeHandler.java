package standin.speaker;

import java.util.zip.CRC32;

/**
 * Stand-in for the speaker's firmware-upgrade side (not the real device). It takes an image over
 * UPGRADE_CONNECT (0x0640), UPGRADE_CONTROL (0x0642) and UPGRADE_DISCONNECT (0x0641), checks
 * that it arrived whole and commits it, after which getVersion() reports the image's version.
 *
 * UPGRADE_CONTROL payloads start with an opcode: 0x01 START + image size (4 bytes, big-endian),
 * 0x02 DATA + offset (4 bytes) + bytes, 0x03 VALIDATE, 0x04 COMMIT, 0x05 ABORT; the answer is
 * the status and the opcode. An image is "AVFW", major, minor, internal (2 bytes), body length
 * (4 bytes), the body, and the CRC-32 of all bytes before it (4 bytes); numbers big-endian.
 */
public class UpgradeHandler {
    static final byte SUCCESS = 0;
    static final byte NOT_SUPPORTED = 1;
    static final byte INVALID_PARAMETER = 5;
    static final byte INCORRECT_STATE = 6;

    private static final int MAX_IMAGE_SIZE = 64 * 1024;
    private static final int HEADER_SIZE = 12;

    private boolean connected;
    /** The image being received, null before START. */
    private byte[] received;
    private int count;
    private boolean validated;
    private int[] version = {1, 0, 0};

    /** Answers one upgrade command (0x06xx) with the acknowledgement payload, status byte first. */
    public byte[] handle(int commandId, byte[] payload) {
        switch (commandId) {
            case 0x0640:
                connected = true;
                received = null;
                return new byte[]{SUCCESS};
            case 0x0641:
                // Leaving the upgrade drops whatever was not committed.
                connected = false;
                received = null;
                return new byte[]{SUCCESS};
            case 0x0642:
                if (payload.length == 0) {
                    return new byte[]{INVALID_PARAMETER};
                }
                return new byte[]{control(payload[0], payload), payload[0]};
            default:
                return new byte[]{NOT_SUPPORTED};
        }
    }

    private byte control(int opcode, byte[] payload) {
        if (!connected) {
            return INCORRECT_STATE;
        }
        switch (opcode) {
            case 0x01:
                int size = payload.length == 5 ? readInt(payload, 1) : -1;
                if (size < HEADER_SIZE + 4 || size > MAX_IMAGE_SIZE) {
                    return INVALID_PARAMETER;
                }
                received = new byte[size];
                count = 0;
                validated = false;
                return SUCCESS;
            case 0x02:
                if (received == null || validated) {
                    return INCORRECT_STATE;
                }
                int length = payload.length - 5;
                if (length <= 0 || readInt(payload, 1) != count || count + length > received.length) {
                    return INVALID_PARAMETER;
                }
                System.arraycopy(payload, 5, received, count, length);
                count += length;
                return SUCCESS;
            case 0x03:
                if (received == null) {
                    return INCORRECT_STATE;
                }
                validated = count == received.length && isWhole(received);
                return validated ? SUCCESS : INVALID_PARAMETER;
            case 0x04:
                if (received == null || !validated) {
                    return INCORRECT_STATE;
                }
                version = new int[]{received[4] & 0xFF, received[5] & 0xFF,
                        (received[6] & 0xFF) << 8 | received[7] & 0xFF};
                received = null;
                return SUCCESS;
            case 0x05:
                received = null;
                return SUCCESS;
            default:
                return INVALID_PARAMETER;
        }
    }

    /** The magic, the body length against the size, and the checksum. */
    private static boolean isWhole(byte[] image) {
        if (image[0] != 'A' || image[1] != 'V' || image[2] != 'F' || image[3] != 'W'
                || readInt(image, 8) != image.length - HEADER_SIZE - 4) {
            return false;
        }
        CRC32 crc = new CRC32();
        crc.update(image, 0, image.length - 4);
        return (int) crc.getValue() == readInt(image, image.length - 4);
    }

    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
                | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
    }

    /** The firmware version {major, minor, internal}: 1.0.0 until an image is committed. */
    public int[] getVersion() {
        return version;
    }
}
