package com.alvinor.bravenoutdoor.utils;

/**
 * Process-wide flags and values passed between screens.
 */
public class Application_holder {
    /** Set from the introduction screen to skip the firmware version check. */
    public static boolean fw_check_bypass = false;
    /** Set when a firmware update has finished, so the scan screen skips its scan once. */
    public static boolean fw_update_complete = false;
    /** The id of the video YoutubeActivity plays. */
    public static String YOUTUBE_VIDEO_CODE;
}
