/*
 * Tests Utils.parseUuids on hand-built Bluetooth advertising records, then
 * AlvinorDevice.isAlvinorUUID on the UUIDs found and on ParcelUuids, and Utils.extractIntField on
 * a three-byte field. A record is built as a series of AD structures, each a length byte counting
 * the type byte plus the data, then the type, then the data. uuid128, base and join build these
 * records and the expected UUIDs.
 */
package com.alvinor.bravenoutdoor.utils;

import static org.junit.Assert.assertEquals;

import android.os.ParcelUuid;

import com.alvinor.bravenoutdoor.classes.AlvinorDevice;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The scan's reading of advertising records, the model match it feeds, and the battery field. */
public class UtilsTest {

    @Test
    public void parseUuidsReadsEveryListTypeUpToAZeroLengthStructure() {
        // Types 0x01 (flags) and 0x09 (name) add no UUIDs. 0x02 holds two 16-bit UUIDs stored low
        // byte first (0x0D, 0x18 reads as 180d), 0x05 holds one 32-bit UUID, and 0x06 and 0x07
        // each hold one 128-bit UUID. The zero length byte ends parsing, so the trailing 180a is
        // never read.
        byte[] record = join(new byte[]{2, 0x01, 0x06},
                new byte[]{5, 0x02, 0x0D, 0x18, 0x0F, 0x18},
                new byte[]{5, 0x05, 0x78, 0x56, 0x34, 0x12},
                uuid128(0x06, Consts.readyElite_UUID),
                new byte[]{3, 0x09, 'S', 'p'},
                uuid128(0x07, Consts.readyPro_UUID),
                new byte[]{0},
                new byte[]{3, 0x03, 0x0A, 0x18});
        // The 32-bit 0x12345678 fills the first eight hex digits of the Bluetooth base UUID, just
        // as a 16-bit value fills digits five to eight.
        assertEquals(Arrays.asList(base("180d"), base("180f"), UUID.fromString("12345678-0000-1000-8000-00805f9b34fb"),
                UUID.fromString(Consts.readyElite_UUID), UUID.fromString(Consts.readyPro_UUID)), Utils.parseUuids(record));
    }

    @Test
    public void parseUuidsDropsACutUuidAndNeverGivesNull() {
        byte[] record = join(new byte[]{3, 0x03, 0x0A, 0x18}, uuid128(0x07, Consts.readyPro_UUID));
        // Dropping the last byte leaves 16 of the 17 bytes the 128-bit structure's length claims,
        // so that structure is skipped whole and 180a alone remains.
        assertEquals(Collections.singletonList(base("180a")), Utils.parseUuids(Arrays.copyOf(record, record.length - 1)));
        assertEquals(Collections.emptyList(), Utils.parseUuids(null));
    }

    @Test
    public void scannedUuidsGiveTheirModel() {
        // UUID.fromString reads the upper-case string as the same UUID as the lower-case constant.
        List<UUID> found = Utils.parseUuids(join(uuid128(0x07, Consts.readyPrime_UUID.toUpperCase()),
                new byte[]{3, 0x03, 0x0A, 0x18}));
        assertEquals(AlvinorDevice.speakerType.ReadyPrime, AlvinorDevice.isAlvinorUUID(found.get(0)));
        // 180a is not a model UUID, so it maps to UNKNOWN.
        assertEquals(AlvinorDevice.speakerType.UNKNOWN, AlvinorDevice.isAlvinorUUID(found.get(1)));
        // The ParcelUuid overload gives the same model match as the UUID one.
        assertEquals(AlvinorDevice.speakerType.ReadyElite,
                AlvinorDevice.isAlvinorUUID(ParcelUuid.fromString(Consts.readyElite_UUID.toUpperCase())));
        assertEquals(AlvinorDevice.speakerType.UNKNOWN,
                AlvinorDevice.isAlvinorUUID(ParcelUuid.fromString("6b2f0004-8a3e-4c1d-9f0a-1b2c3d4e5f60")));
    }

    @Test
    public void extractIntFieldReadsBothByteOrdersUnsigned() {
        byte[] battery = {0, 0x04, (byte) 0xFE};
        // Bytes 1 and 2 read as 0x04 then 0xFE give 0x04FE (1278).
        assertEquals(0x04FE, Utils.extractIntField(battery, 1, 2, false));
        // With the byte order reversed the result is 0xFE04 (65028). It stays positive, so the
        // 0xFE byte is not sign-extended.
        assertEquals(0xFE04, Utils.extractIntField(battery, 1, 2, true));
    }

    /** An AD structure of this type holding the UUID in little-endian order. */
    private static byte[] uuid128(int type, String uuid) {
        UUID u = UUID.fromString(uuid);
        // The 17 counts the type byte plus 16 UUID bytes, making 18 bytes in all.
        byte[] structure = {17, (byte) type, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 8; i++) {
            // Positions 2 to 9 take the low half lowest byte first, and positions 10 to 17 take
            // the high half, so the whole UUID is stored byte-reversed.
            structure[2 + i] = (byte) (u.getLeastSignificantBits() >> (8 * i));
            structure[10 + i] = (byte) (u.getMostSignificantBits() >> (8 * i));
        }
        return structure;
    }

    private static UUID base(String short16) {
        // For example, "180d" gives 0000180d-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    private static byte[] join(byte[]... parts) {
        // Parts are appended in argument order, growing the array once for each part.
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }
}
