/*
 * Holds the latest value of a named item as an immutable CapturedValue snapshot and tells one
 * listener when it changes. Subclasses push new values through setValue or clear them with
 * resetValue; both go through setCapturedValue, which compares against the current snapshot under
 * mSyncRoot and, only on a difference, replaces it and calls the listener. The read and
 * notification methods do nothing here so subclasses can override them.
 */
package pl.zalbeno.bluetoothle;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public abstract class ObservableValue<T> implements ISupportNotifications {

    public interface OnValueChangedListener<T> {
        void onValueChanged(ObservableValue.CapturedValue<T> value);
    }

    /**
     * Immutable pair of name and value that keeps "no value yet" apart from a stored null.
     */
    public static class CapturedValue<T> {
        private final String mName;
        private final boolean mHasValue;
        private final T mValue;

        public CapturedValue(String name) {
            if (name == null) {
                throw new IllegalArgumentException("name is missing.");
            }

            mName = name;
            mHasValue = false;
            mValue = null;
        }
        public CapturedValue(String name, T value) {
            if (name == null) {
                throw new IllegalArgumentException("name is missing.");
            }

            mName = name;
            mHasValue = true;
            mValue = value;
        }

        public String getName() {
            return mName;
        }

        public boolean hasValue() {
            return mHasValue;
        }

        public T getValue() {
            if (!mHasValue) {
                throw new IllegalStateException(String.format("%s has no value.", mName));
            }

            return mValue;
        }

        /**
         * A snapshot without a value matches nothing, not even null; with a value, a null argument
         * matches only a stored null, and otherwise the argument's equals decides.
         */
        public boolean equalsValue(T value) {
            if (mHasValue) {
                if (value == null) {
                    return mValue == null;
                }
                else {
                    return value.equals(mValue);
                }
            }
            else {
                return false;
            }
        }

        /**
         * This overload compares by content: two snapshots without values are equal, a snapshot
         * without a value never equals one holding null, and two holding null are equal. It does
         * not override Object.equals.
         */
        public boolean equals(CapturedValue<T> other) {
            if (other != null) {
                if (!other.mHasValue) {
                    return !mHasValue;
                }
                else {
                    return equalsValue(other.mValue);
                }
            }
            else {
                return false;
            }
        }

        @Override
        public String toString() {
            if (mHasValue) {
                return mValue == null ? "null" : mValue.toString();
            }
            else {
                return  "<no value>";
            }
        }
    }

    private static final String TAG = Debug.getClassTag(ObservableValue.class);

    private final Object mSyncRoot;
    /**
     * The no-value snapshot built at construction; it is the starting state and the only place the
     * name returned by getName is kept.
     */
    private final CapturedValue<T> mMissingValue;

    private CapturedValue<T> mValue;
    private OnValueChangedListener<T> mValueChangedListener;

    protected ObservableValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is missing.");
        }

        mSyncRoot = new Object();
        mMissingValue = new CapturedValue<>(name);

        mValue = mMissingValue;
        mValueChangedListener = null;
    }

    @Override
    public String getName() {
        return mMissingValue.getName();
    }

    /**
     * Returns the current snapshot without taking the lock; since snapshots are immutable, the
     * caller gets a name and value that belong together.
     */
    public CapturedValue<T> captureValue() {
        return mValue;
    }

    public void resetValue() {
        Log.d(TAG, String.format("%s.resetValue()", getName()));
        // When the value is already missing, the new empty snapshot equals the current one, so no
        // listener is called.
        setCapturedValue(new CapturedValue<T>(getName()));
    }

    protected void setValue(T value) {
        Log.d(TAG, String.format("%s.setValue(%s)", getName(), value == null ? "null" : value.toString()));
        setCapturedValue(new CapturedValue<>(getName(), value));
    }
    /**
     * For example, two setValue(5) calls in a row notify once; setValue(null) after a reset
     * notifies, since a stored null differs from no value.
     */
    private void setCapturedValue(CapturedValue<T> value) {
        OnValueChangedListener<T> listener = null;

        synchronized (mSyncRoot) {
            if (!mValue.equals(value)) {
                Log.d(TAG, String.format("%s has changed", getName()));
                mValue = value;

                if (mValueChangedListener != null) {
                    Log.d(TAG, String.format("%s notifying listener", getName()));
                    listener = mValueChangedListener;
                }
                else {
                    Log.d(TAG, String.format("%s listener not found", getName()));
                }
            }
        }

        // The listener is called after leaving the lock, so other threads setting values or the
        // listener do not wait while it runs; it receives the same snapshot that was stored.
        if (listener != null) {
            listener.onValueChanged(value);
        }
    }

    /**
     * Does nothing by default; characteristic-backed subclasses override these methods to talk to
     * the device.
     */
    public void read() {

    }
    @Override
    public void enableNotification() {

    }
    @Override
    public void enableNotification(int delay) {

    }
    @Override
    public void disableNotification() {

    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops notifications.
     */
    public void setOnValueChangedListener(OnValueChangedListener<T> listener) {
        Log.d(TAG, String.format("%s.setOnValueChangedListener(%s)", getName(), listener == null ? "null" : "not null"));

        synchronized (mSyncRoot) {
            mValueChangedListener = listener;
        }
    }
}
