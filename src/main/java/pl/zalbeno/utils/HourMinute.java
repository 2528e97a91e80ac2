package pl.zalbeno.utils;

/**
 * A time of day as hour and minute. Two instances with the same hour and minute are equal.
 */
public class HourMinute {
    public static final HourMinute MIDNIGHT = new HourMinute(0, 0);

    private final int mHour;
    private final int mMinute;

    public HourMinute(int hour, int minute) {
        mHour = hour;
        mMinute = minute;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HourMinute)) {
            return false;
        }
        HourMinute that = (HourMinute) o;
        return mHour == that.mHour && mMinute == that.mMinute;
    }

    @Override
    public int hashCode() {
        return mHour * 60 + mMinute;
    }
}
