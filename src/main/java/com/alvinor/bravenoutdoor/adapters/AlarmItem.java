package com.alvinor.bravenoutdoor.adapters;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One speaker alarm: local date and time (month zero-based, as Calendar gives it) and its on/off
 * switch. The all-zero item stands for "no alarm".
 */
public class AlarmItem {

    private int hour;
    private int minute;
    private int day;
    private int month;
    private int year;
    private boolean on;

    public AlarmItem(int hour, int minute, int day, int month, int year, boolean on) {
        this.hour = hour;
        this.minute = minute;
        this.day = day;
        this.month = month;
        this.year = year;
        this.on = on;
    }

    public boolean getSwitch() {
        return on;
    }

    public void setSwitch(boolean on) {
        this.on = on;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public void setDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    /**
     * The text of the alarm row, for example "7:30 AM, Mar 5 2026"; "Set Alarm" when no date is set.
     */
    public String getTime() {
        if (year == 0) {
            return "Set Alarm";
        }
        return new SimpleDateFormat("h:mm a, MMM d yyyy").format(getMillis(0));
    }

    /**
     * The alarm's local time at the given second in epoch milliseconds, or 0 for no alarm.
     */
    public long getMillis(int second) {
        if (year == 0) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, second);
        return c.getTimeInMillis();
    }
}
