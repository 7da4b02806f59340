/*
 * Holds app-wide constants: the ON and OFF codes, key and response identifiers used in messages
 * with the speaker, the firmware version and bundled update file for each speaker model, and two
 * battery thresholds.
 */
package com.alvinor.bravenoutdoor.classes;

import com.alvinor.bravenoutdoor.R;

public class Constants {

    /**
     * Not final, so any class can change this at runtime, and every reader sees the new value.
     */
    public static boolean updatesDisabled = false;

    public static final int OFF = 100;
    public static final int ON = 69;

    public static final int PSKEY_SPEAKER_NAME = 1;
    public static final int PSKEY_FW_VERSION = 9;
    public static final int PSKEY_EQ = 151;
    public static final int PSKEY_ALVINOR_FEATURES = 152;
    public static final int PSKEY_VOICE_PROMPT = 153;
    public static final int PSKEY_SOURCE_1 = 154;
    public static final int PSKEY_SOURCE_2 = 155;
    public static final int RESPONSE_METADATA_ARTIST = 20;
    public static final int RESPONSE_METADATA_SONG = 21;
    public static final int RESPONSE_METADATA_ARTIST_EXT = 24;
    /**
     * The extended pair runs in the opposite order to the base pair: song is 23 and artist is 24.
     */
    public static final int RESPONSE_METADATA_SONG_EXT = 23;
    public static final int PSKEY_CHARGER = 161;

    public static final int REQUEST_TWS_STATUS = 162;

    //Update information below

    //Firmware Version, update for each build!
    public static final int READYPRO_FW_MAJOR = 1;
    /**
     * Together with the MAJOR and INTERNAL values this reads as 1.12.0, which matches the version
     * in the file name below.
     */
    public static final int READYPRO_FW_MINOR = 12;
    public static final int READYPRO_FW_INTERNAL = 0;


    //File Information, update for each build!
    public static final String READYPRO_UPDATE_FILE = "pro_le_fw_v1_12_0_20180110.bin";
    /**
     * R.raw ids are generated from file names under res/raw. Replacing the firmware therefore
     * means updating the version numbers, the file-name string and this resource together.
     */
    public static final int READYPRO_UPDATE_RESOURCE = R.raw.pro_le_fw_v1_12_0_20180110;


    //Firmware Version, update for each build!
    public static final int READYPRIME_FW_MAJOR = 1;
    public static final int READYPRIME_FW_MINOR = 4;
    public static final int READYPRIME_FW_INTERNAL = 0;


    //File Information, update for each build!
    public static final String READYPRIME_UPDATE_FILE = "yosemite_v1_4_0_20180125.bin";
    public static final int READYPRIME_UPDATE_RESOURCE = R.raw.yosemite_v1_4_0_20180125;


    //Firmware Version, update for each build!
    public static final int READYELITE_FW_MAJOR = 1;
    public static final int READYELITE_FW_MINOR = 4;
    public static final int READYELITE_FW_INTERNAL = 0;


    //File Information, update for each build!
    public static final String READYELITE_UPDATE_FILE = "moab_v1_4_0_20171218.bin";
    public static final int READYELITE_UPDATE_RESOURCE = R.raw.moab_v1_4_0_20171218;

    /**
     * MAX must stay above MIN; the two bound a span of 328 (1205 - 877).
     */
    public static final int BATTERY_THRESHOLD_MAX = 1205;
    public static final int BATTERY_THRESHOLD_MIN = 877;


}
