package com.alvinor.bravenoutdoor.interfaces;

/**
 * Told by the alarm rows when an alarm changed, so the alarms are saved and sent to the speaker.
 */
public interface AlarmInterface {
    void updateAlarms();
}
