/*
 * Pairs a Bluetooth device with its speaker model and the signal strength it was found at. Static
 * helpers classify service UUIDs against the model UUIDs in Consts, and look up wrapped devices in
 * a set by comparing BluetoothDevice with equals, scanning linearly. They also map a model to a
 * display name or an integer code.
 */
package com.alvinor.bravenoutdoor.classes;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.alvinor.bravenoutdoor.utils.Consts;

import java.util.Set;
import java.util.UUID;

public class AlvinorDevice {

    public enum speakerType {
        ReadyPro,
        ReadyPrime,
        ReadyElite,
        UNKNOWN
    }

    private BluetoothDevice device;
    private speakerType type;
    private int rssi;

    public AlvinorDevice(BluetoothDevice device, speakerType type, int rssi) {
        this.device = device;
        this.type = type;
        this.rssi = rssi;
    }

    public speakerType getType() {
        return this.type;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Requires the UUID's full string to equal a model constant exactly; anything else is UNKNOWN.
     */
    public static speakerType isAlvinorUUID(ParcelUuid uuid) {
        return uuid.getUuid().toString().equals(Consts.readyPro_UUID) ? AlvinorDevice.speakerType.ReadyPro :
                uuid.getUuid().toString().equals(Consts.readyPrime_UUID) ? AlvinorDevice.speakerType.ReadyPrime :
                        uuid.getUuid().toString().equals(Consts.readyElite_UUID) ? AlvinorDevice.speakerType.ReadyElite :
                                AlvinorDevice.speakerType.UNKNOWN;
    }

    /**
     * Matches when a model constant appears anywhere in the UUID's string. Models are tested in
     * the order Pro, Prime, Elite, and the first hit wins.
     */
    public static speakerType isAlvinorUUID(UUID uuid) {
        return uuid.toString().contains(Consts.readyPro_UUID) ? AlvinorDevice.speakerType.ReadyPro :
                uuid.toString().contains(Consts.readyPrime_UUID) ? AlvinorDevice.speakerType.ReadyPrime :
                        uuid.toString().contains(Consts.readyElite_UUID) ? AlvinorDevice.speakerType.ReadyElite :
                                AlvinorDevice.speakerType.UNKNOWN;
    }

    public static AlvinorDevice.speakerType getTypeFromDevice(Set<AlvinorDevice> alvinorDevices, BluetoothDevice device) {
        for (AlvinorDevice info: alvinorDevices) {
            if (info.getDevice().equals(device)) {
                return info.getType();
            }
        }
        // Also returned for an empty set or a device that was never added.
        return AlvinorDevice.speakerType.UNKNOWN;
    }

    public static int getRssiFromDevice(Set<AlvinorDevice> alvinorDevices, BluetoothDevice device) {
        for (AlvinorDevice info: alvinorDevices) {
            if (info.getDevice().equals(device)) {
                return info.getRssi();
            }
        }
        // Returns 0 when the device is absent, which callers cannot tell apart from a stored RSSI
        // of 0.
        return 0;
    }

    /**
     * Switching on a null type throws NullPointerException; every enum value has its own case, so
     * default is reached only by values added later.
     */
    public static String getSpeakerTypeString(AlvinorDevice.speakerType type) {
        String returnType;
        switch (type) {
            case ReadyPro:
                returnType = "Ready Pro";
                break;
            case ReadyPrime:
                returnType = "Ready Prime";
                break;
            case ReadyElite:
                returnType = "Ready Elite";
                break;
            case UNKNOWN:
                returnType = "UNKNOWN";
                break;
            default:
                returnType = "UNKNOWN";
                break;
        }
        return returnType;
    }

    /**
     * Codes follow the declaration order: ReadyPro is 0, ReadyPrime 1 and ReadyElite 2, while
     * UNKNOWN gives -1.
     */
    public static int getSpeakerTypeInt(AlvinorDevice.speakerType type) {
        int returnType;
        switch (type) {
            case ReadyPro:
                returnType = 0;
                break;
            case ReadyPrime:
                returnType = 1;
                break;
            case ReadyElite:
                returnType = 2;
                break;
            case UNKNOWN:
                returnType = -1;
                break;
            default:
                returnType = -1;
                break;
        }
        return returnType;
    }

    public static boolean isDeviceInSet(Set<AlvinorDevice> alvinorDevices, BluetoothDevice device) {
        for (AlvinorDevice info: alvinorDevices) {
            if (info.getDevice().equals(device)) {
                return true;
            }
        }

        return false;
    }
}
