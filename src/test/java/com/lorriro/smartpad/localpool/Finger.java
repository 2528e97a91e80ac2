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
    private final View mRoot;
    private long mDown;

    public Finger(Host host, ListView list) {
        mHost = host;
        mRoot = list.getRootView();
    }

    /** Long-presses the row at the position, moves to the row at another position and lifts there. */
    public static void drag(Host host, ListView list, int from, int to) {
        Finger finger = new Finger(host, list);
        float[] start = centre(list, from);
        float[] end = centre(list, to);
        finger.send(MotionEvent.ACTION_DOWN, start[0], start[1]);
        host.idle(ViewConfiguration.getLongPressTimeout() + 100);
        for (int i = 1; i <= 4; i++) {
            finger.send(MotionEvent.ACTION_MOVE, start[0], start[1] + (end[1] - start[1]) * i / 4);
            host.idle(20);
        }
        finger.send(MotionEvent.ACTION_UP, end[0], end[1]);
        host.idle(300);
    }

    /** Flings the row at the position quickly sideways. */
    public static void fling(Host host, ListView list, int position) {
        Finger finger = new Finger(host, list);
        float[] start = centre(list, position);
        finger.send(MotionEvent.ACTION_DOWN, start[0] - 100, start[1]);
        for (int i = 1; i <= 3; i++) {
            host.idle(10);
            finger.send(i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, start[0] - 100 + 80 * i, start[1]);
        }
        host.idle(300);
    }

    private static float[] centre(ListView list, int position) {
        View row = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        return new float[] {at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f};
    }

    private void send(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDown = now;
        }
        MotionEvent event = MotionEvent.obtain(mDown, now, action, x, y, 0);
        mRoot.dispatchTouchEvent(event);
        event.recycle();
    }
}
