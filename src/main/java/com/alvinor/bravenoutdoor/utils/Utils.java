package com.alvinor.bravenoutdoor.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Utils {
    /** Low half of the Bluetooth base UUID 00000000-0000-1000-8000-00805f9b34fb. */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    private static final long BASE_UUID_MSB = 0x0000000000001000L;

    /**
     * The service UUIDs listed in a BLE advertising record (AD types 0x02 to 0x07). 16- and 32-bit
     * values are expanded onto the Bluetooth base UUID. Never null.
     */
    public static List<UUID> parseUuids(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<>();
        if (scanRecord == null) {
            return uuids;
        }
        int i = 0;
        while (i + 1 < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            int end = Math.min(i + 1 + length, scanRecord.length);
            int size = type == 0x02 || type == 0x03 ? 2 : type == 0x04 || type == 0x05 ? 4
                    : type == 0x06 || type == 0x07 ? 16 : 0;
            for (int start = i + 2; size > 0 && start + size <= end; start += size) {
                if (size == 16) {
                    ByteBuffer buffer = ByteBuffer.wrap(scanRecord, start, 16).order(ByteOrder.LITTLE_ENDIAN);
                    long lsb = buffer.getLong();
                    uuids.add(new UUID(buffer.getLong(), lsb));
                } else {
                    long value = extractIntField(scanRecord, start, size, true) & 0xFFFFFFFFL;
                    uuids.add(new UUID(BASE_UUID_MSB | (value << 32), BASE_UUID_LSB));
                }
            }
            i += 1 + length;
        }
        return uuids;
    }

    /**
     * Reads length bytes (at most 4) from offset as an unsigned number, most significant byte
     * first, or least significant first when reverse is true.
     */
    public static int extractIntField(byte[] src, int offset, int length, boolean reverse) {
        int result = 0;
        for (int n = 0; n < length; n++) {
            int index = reverse ? offset + length - 1 - n : offset + n;
            result = (result << 8) | (src[index] & 0xFF);
        }
        return result;
    }

    /** The value as "0x" and four hexadecimal digits (more if needed), for the logs. */
    public static String getIntToHexadecimal(int value) {
        return String.format("0x%04X", value);
    }

    /** The bytes as space-separated hexadecimal pairs, for the logs. */
    public static String getStringFromBytes(byte[] value) {
        if (value == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : value) {
            builder.append(builder.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
