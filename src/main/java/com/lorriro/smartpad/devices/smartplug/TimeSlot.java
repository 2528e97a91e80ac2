/*
 * Describes a from–to time window and the weekdays it applies to. The weekdays are held as a bit
 * mask in which each weekday constant is a distinct power of two. Days are added and removed with
 * chainable calls, and a new slot starts with no days.
 */
package com.lorriro.smartpad.devices.smartplug;

public class TimeSlot {

    /**
     * Flags combine with OR; all seven days together give 127.
     */
    public static final int DAY_OF_WEEK_MONDAY    =  1;
    public static final int DAY_OF_WEEK_TUESDAY   =  2;
    public static final int DAY_OF_WEEK_WEDNESDAY =  4;
    public static final int DAY_OF_WEEK_THURSDAY  =  8;
    public static final int DAY_OF_WEEK_FRIDAY    = 16;
    public static final int DAY_OF_WEEK_SATURDAY  = 32;
    public static final int DAY_OF_WEEK_SUNDAY    = 64;

    private HourMinute mFrom;
    private HourMinute mTo;
    private int mDaysOfWeek;

    public TimeSlot(HourMinute from, HourMinute to) {
        setFrom(from);
        setTo(to);
        mDaysOfWeek=0;
    }

    public HourMinute getFrom() {
        return mFrom;
    }

    public void setFrom(HourMinute from) {
        if (from == null) throw new IllegalArgumentException("from is missing.");
        mFrom = from;
    }

    public HourMinute getTo() {
        return mTo;
    }

    public void setTo(HourMinute to) {
        if (to == null) throw new IllegalArgumentException("to");
        mTo = to;
    }

    public int getDaysOfWeek() {
        return mDaysOfWeek;
    }

    /**
     * Several flags can be passed at once; adding a day that is already present changes nothing.
     */
    public TimeSlot addDayOfWeek(int dayOfWeek) {
        mDaysOfWeek|=dayOfWeek;
        return this;
    }

    public TimeSlot removeDayOfWeek(int dayOfWeek) {
        mDaysOfWeek&=~dayOfWeek;
        return this;
    }

    /**
     * True only if every bit in the argument is set: with Monday and Wednesday (5), asking for
     * Monday|Tuesday (3) gives false because 5 & 3 is 1.
     */
    public boolean containsDayOfWeek(int dayOfWeek) {
        return (mDaysOfWeek & dayOfWeek) == dayOfWeek;
    }

}
