/*
 * Tests the GAIA frame codec by building frames with GaiaPacket.frame and reading them back with
 * GaiaPacket.read. The tests check vendor, command and acknowledgement decoding, how an
 * acknowledgement's status comes from its first payload byte, and how read skips noise and frames
 * with a bad checksum. A stream ending between frames gives null, while one cut inside a frame
 * throws EOFException. checked() builds checksummed frames, with an optional error, for the skip
 * test.
 */
package com.alvinor.gaia.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** The GAIA frame codec that the app's link and the speaker side share. */
public class GaiaPacketTest {

    @Test
    public void frameReadsBackAndAckBitIsStripped() throws IOException {
        byte[] payload = {0, 0x04, 0x7E};
        // 0x8302 has the 0x8000 acknowledgement bit. getCommandId() keeps that bit, while
        // getCommand() drops it and gives 0x0302.
        GaiaPacket ack = GaiaPacket.read(stream(GaiaPacket.frame(Gaia.VENDOR_CSR, 0x8302, payload)));
        assertEquals(Gaia.VENDOR_CSR, ack.getVendorId());
        assertEquals(0x8302, ack.getCommandId());
        assertEquals(0x0302, ack.getCommand());
        assertTrue(ack.isAcknowledgement());
        // The first payload byte, 0, decodes as SUCCESS.
        assertEquals(GaiaPacket.Status.SUCCESS, ack.getStatus());
        assertArrayEquals(payload, ack.getPayload());

        // 0x4003 lacks the 0x8000 bit, so it reads as a command.
        GaiaPacket command = GaiaPacket.read(stream(GaiaPacket.frame(0x1234, 0x4003, new byte[]{5})));
        assertEquals(0x1234, command.getVendorId());
        assertEquals(0x4003, command.getCommand());
        assertFalse(command.isAcknowledgement());
        // A command's first payload byte is data, not a status.
        assertEquals(GaiaPacket.Status.UNKNOWN, command.getStatus());
    }

    @Test
    public void statusOfAnAckComesFromItsFirstByte() {
        // Acknowledgement status 5 decodes as INVALID_PARAMETER. Status 7, 0x80 and an empty
        // payload all give UNKNOWN.
        assertEquals(GaiaPacket.Status.INVALID_PARAMETER, new GaiaPacket(10, 0x8201, new byte[]{5}).getStatus());
        assertEquals(GaiaPacket.Status.UNKNOWN, new GaiaPacket(10, 0x8201, new byte[]{7}).getStatus());
        assertEquals(GaiaPacket.Status.UNKNOWN, new GaiaPacket(10, 0x8201, new byte[]{(byte) 0x80}).getStatus());
        assertEquals(GaiaPacket.Status.UNKNOWN, new GaiaPacket(10, 0x8201, new byte[0]).getStatus());
    }

    @Test
    public void readSkipsNoiseAndBadChecksumsAndTakesAGoodChecksum() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Three noise bytes come before the first frame.
        bytes.write(new byte[]{0x00, 0x42, 0x01});
        // This frame's checksum is off by 1, so read discards it.
        bytes.write(checked(0x0A, 0x8201, new byte[]{0}, 1));
        // This frame carries a correct checksum and is the one read returns.
        bytes.write(checked(0x0A, 0x8302, new byte[]{0, 0x04, 0x7E}, 0));
        InputStream in = stream(bytes.toByteArray());
        GaiaPacket packet = GaiaPacket.read(in);
        assertEquals(0x0302, packet.getCommand());
        assertArrayEquals(new byte[]{0, 0x04, 0x7E}, packet.getPayload());
        // The stream now ends between frames, so read gives null rather than an exception.
        assertNull(GaiaPacket.read(in));
    }

    @Test(expected = EOFException.class)
    public void streamCutInsideAFrameFails() throws IOException {
        byte[] frame = GaiaPacket.frame(0x0A, 0x0302, new byte[]{1, 2, 3});
        // The frame is cut by its last byte, so read hits the end inside the frame.
        GaiaPacket.read(stream(Arrays.copyOf(frame, frame.length - 1)));
    }

    /** A frame with the checksum flag and its checksum, off by the given value. */
    private static byte[] checked(int vendor, int command, byte[] payload, int error) {
        byte[] plain = GaiaPacket.frame(vendor, command, payload);
        // The copy is one byte longer, and that last byte is left for the checksum.
        byte[] frame = Arrays.copyOf(plain, plain.length + 1);
        // Overwrites the frame's byte 2 with the checksum flag alone.
        frame[2] = GaiaPacket.FLAG_CHECKSUM;
        int sum = 0;
        for (int i = 0; i < plain.length; i++) {
            // The XOR covers every byte before the checksum slot, including the flag just set.
            sum ^= frame[i];
        }
        // An error of 0 gives a valid checksum; 1 flips its lowest bit.
        frame[plain.length] = (byte) (sum ^ error);
        return frame;
    }

    private static InputStream stream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }
}
