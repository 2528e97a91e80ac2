/*
 * Orders versions by major, then minor, as numbers, so 2.10 is newer than 2.9. equals agrees with
 * compareTo, and hashCode mixes both parts.
 */
package pl.zalbeno.utils;

/**
 * A firmware version: major, then minor, compared in that order.
 */
public class Version implements Comparable<Version> {
    private final int mMajor;
    private final int mMinor;

    public Version(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    @Override
    public int compareTo(Version another) {
        if (mMajor != another.mMajor) {
            // Returns -1 or 1 instead of subtracting, since a subtraction could overflow for
            // far-apart ints.
            return mMajor < another.mMajor ? -1 : 1;
        }
        if (mMinor != another.mMinor) {
            return mMinor < another.mMinor ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // Version 1.2 hashes to 33.
        return mMajor * 31 + mMinor;
    }

    @Override
    public String toString() {
        return mMajor + "." + mMinor;
    }
}
