package com.alvinor.bravenoutdoor.utils;

/**
 * Service UUIDs the speakers advertise, one per model, in the lowercase form of UUID.toString().
 */
public class Consts {
    public static final String readyPro_UUID = "6b2f0001-8a3e-4c1d-9f0a-1b2c3d4e5f60";
    public static final String readyPrime_UUID = "6b2f0002-8a3e-4c1d-9f0a-1b2c3d4e5f60";
    public static final String readyElite_UUID = "6b2f0003-8a3e-4c1d-9f0a-1b2c3d4e5f60";
}
