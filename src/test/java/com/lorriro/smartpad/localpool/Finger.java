package com.lorriro.smartpad.localpool;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import host.start.Host;

/** A finger on a list's rows, its events sent to the window as Android sends them. */
public final class Finger {

    private final Host mHost;
    private final ListView mList;
    private final long mDown = SystemClock.uptimeMillis();
    private float[] mAt;

    /** The finger goes down on the row at the position. */
    public Finger(Host host, ListView list, int position) {
        mHost = host;
        mList = list;
        mAt = centre(position);
        send(MotionEvent.ACTION_DOWN);
    }

    /** Long-presses the row at the position, moves to the row at another position and lifts there. */
    public static void drag(Host host, ListView list, int from, int to) {
        new Finger(host, list, from).hold().moveTo(to).lift();
    }

    /** Flings the row at the position quickly sideways. */
    public static void fling(Host host, ListView list, int position) {
        Finger finger = new Finger(host, list, position);
        for (int i = 0; i < 3; i++) {
            host.idle(10);
            finger.mAt[0] += 80;
            finger.send(MotionEvent.ACTION_MOVE);
        }
        finger.lift();
    }

    /** Stays down for the long-press time. */
    public Finger hold() {
        mHost.idle(ViewConfiguration.getLongPressTimeout() + 100);
        return this;
    }

    /** Moves in small steps to the row at the position. */
    public Finger moveTo(int position) {
        float[] to = centre(position);
        float fromY = mAt[1];
        for (int i = 1; i <= 4; i++) {
            mAt = new float[] {to[0], fromY + (to[1] - fromY) * i / 4};
            send(MotionEvent.ACTION_MOVE);
            mHost.idle(20);
        }
        return this;
    }

    public void lift() {
        send(MotionEvent.ACTION_UP);
        mHost.idle(300);
    }

    private float[] centre(int position) {
        View row = mList.getChildAt(position + mList.getHeaderViewsCount() - mList.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        return new float[] {at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f};
    }

    private void send(int action) {
        MotionEvent event = MotionEvent.obtain(mDown, SystemClock.uptimeMillis(), action, mAt[0], mAt[1], 0);
        mList.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }
}
