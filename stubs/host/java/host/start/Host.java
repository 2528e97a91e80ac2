// Stand-in for the Android host / launcher: under Robolectric this class plays the part of the system that starts
// the app (Application from the manifest, launcher activity), keeps its activity stack, lets time pass, delivers
// pushes, location fixes and the network state, answers requests the app makes to other apps (Bluetooth enable,
// camera, gallery, crop), and lets a user act on the screen with one action a line.
package host.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The host: starts the program, keeps the activity stack like Android's task does, runs the user's action lines
 * and prints the screen after each.
 */
public class Host {

    /** One action verb. args are the words after the verb. */
    public interface Action {
        void run(Host host, String[] args) throws Exception;
    }

    /** Thrown by an action that can't be done; the message says why and the run goes on. */
    public static class CannotDo extends Exception {
        public CannotDo(String message) {
            super(message);
        }
    }

    /** App time that passes after each action, so posted work (fragment transactions, layout) is done. */
    private static final long SETTLE_MILLIS = 300;
    /** Step of app time (and real time) in idle(). */
    private static final long STEP_MILLIS = 50;

    private static final String ACTION_CROP = "com.android.camera.action.CROP";
    private static final String ACTION_PUSH_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PUSH_MESSAGE_KEY = "default";

    private enum State { CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

    /** One activity on the stack. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        State state = State.CREATED;
        Entry resultTo;
        int requestCode = -1;

        Entry(ActivityController<? extends Activity> controller) {
            this.controller = controller;
            this.activity = controller.get();
        }
    }

    /** A request the app made to another app (system dialog, camera, gallery, crop). */
    private static class SystemRequest {
        final Entry requester;
        final Intent intent;
        final int requestCode;
        final String kind;

        SystemRequest(Entry requester, Intent intent, int requestCode, String kind) {
            this.requester = requester;
            this.intent = intent;
            this.requestCode = requestCode;
            this.kind = kind;
        }
    }

    private final Application mApplication;
    private final String mPackageName;
    private final List<Entry> mStack = new ArrayList<>();
    private final List<SystemRequest> mRequests = new ArrayList<>();
    private final Map<String, Action> mActions = new LinkedHashMap<>();
    private final List<Runnable> mTickers = new ArrayList<>();
    private final List<String> mNotes = new ArrayList<>();
    private int mToastsSeen = 0;
    private boolean mNetworkOn = true;
    private String mLastOutput = "";
    /** Programs print each screen; tests read them from run()'s result. */
    private boolean mEcho = false;
    private boolean mSettling = false;
    private int mImageCount = 0;
    /** What started the program (launcher or watch launcher): `restart` starts it again. */
    private Intent mLaunch;

    public Host() {
        this(RuntimeEnvironment.getApplication());
    }

    public Host(Application application) {
        mApplication = application;
        mPackageName = application.getPackageName();
        grantManifestPermissions();
        // The manifest does not opt in to predictive back (android:enableOnBackInvokedCallback), so the back key
        // reaches the activity's onBackPressed as on a device.
        org.robolectric.shadows.ShadowApplication.setEnableOnBackInvokedCallback(false);
        // The device has Bluetooth LE, as the manifest requires (uses-feature bluetooth_le).
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The system's media provider, which the framework asks when the app hands a file: uri to the camera.
        Robolectric.setupContentProvider(HostMediaProvider.class, HostMediaProvider.AUTHORITY);
        registerBuiltInActions();
    }

    // ------------------------------------------------------------------------------------------ API

    public void registerAction(String verb, Action action) {
        mActions.put(verb.toLowerCase(Locale.ROOT), action);
    }

    public Application getApplication() {
        return mApplication;
    }

    /** The resumed activity, or null when none is resumed (app closed, or another app's screen on top). */
    public Activity getActivity() {
        Entry top = top();
        return top != null && top.state == State.RESUMED ? top.activity : null;
    }

    /** The activity on top of the app's stack, resumed or not; null when the app has no activity. */
    public Activity getTopActivity() {
        Entry top = top();
        return top == null ? null : top.activity;
    }

    /** Whether the phone's data connection is up (`network on|off`); local stand-in servers may read it. */
    public boolean isNetworkOn() {
        return mNetworkOn;
    }

    /** Work run after each step of app time (simulated devices, servers). */
    public void addTicker(Runnable ticker) {
        mTickers.add(ticker);
    }

    /** A line printed with the next screen (e.g. by a module: "device plug Kitchen is on"). */
    public void note(String line) {
        mNotes.add(line);
    }

    /** The text printed by the last run(). */
    public String getLastOutput() {
        return mLastOutput;
    }

    /** Starts the launcher activity of the manifest (MAIN / LAUNCHER), as the home screen does. */
    public void startLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(mPackageName);
        List<ResolveInfo> found = mApplication.getPackageManager().queryIntentActivities(intent, 0);
        if (found == null || found.isEmpty()) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest of " + mPackageName);
        }
        ActivityInfo info = found.get(0).activityInfo;
        intent.setPackage(null);
        intent.setComponent(new ComponentName(info.packageName, info.name));
        startActivity(intent);
    }

    /** Starts an activity of the app in a new task, as a launcher or a notification does. */
    public void startActivity(Intent intent) {
        if (mLaunch == null) {
            mLaunch = new Intent(intent);
        }
        Intent launch = new Intent(intent);
        // The flag is only set on the copy. launchOwn does not read it and pushes the activity
        // onto the one stack unless clear-top or single-top applies. On Android, NEW_TASK looks
        // for a task that already holds the activity and can bring that task forward without
        // adding a new instance.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        guard(() -> launchOwn(launch, -1, null));
        settle();
        idle(SETTLE_MILLIS);
    }

    /**
     * App time passes: the main looper clock moves in small steps and the same real time passes, so real threads
     * (Timer, Volley, AsyncTask) progress; started and finished activities are handled after each step.
     */
    public void idle(long millis) {
        long left = Math.max(millis, 0);
        do {
            long step = Math.min(STEP_MILLIS, left);
            guard(() -> ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS));
            if (step > 0) {
                try {
                    Thread.sleep(step);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            guard(() -> ShadowLooper.idleMainLooper());
            settle();
            for (Runnable ticker : new ArrayList<>(mTickers)) {
                guard(ticker::run);
            }
            left -= step;
        } while (left > 0);
    }

    /** Runs one action line, then prints the screen; returns the printed text. */
    public String run(String line) {
        StringBuilder out = new StringBuilder();
        out.append("> ").append(line.trim()).append('\n');
        try {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                runAction(trimmed);
            }
        } catch (CannotDo e) {
            mNotes.add("can't: " + e.getMessage());
        } catch (Throwable t) {
            mNotes.add("error: " + describe(t));
        }
        for (String note : mNotes) {
            out.append("  * ").append(note).append('\n');
        }
        mNotes.clear();
        out.append(screen());
        mLastOutput = out.toString();
        if (mEcho) {
            System.out.print(mLastOutput);
            System.out.println();
            System.out.flush();
        }
        return mLastOutput;
    }

    /** Runs every action line of a file ('#' comments and blank lines skipped). */
    public void runFile(String path) throws IOException {
        List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            run(trimmed);
        }
    }

    /** The current screen as text: activity, fragments, menu, texts, dialogs, system requests, notifications. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        try {
            guard(this::settle);
            Entry top = top();
            if (top == null) {
                out.append("activity: (none: the app shows no screen)\n");
            } else {
                out.append("activity: ").append(top.activity.getClass().getName());
                if (top.state != State.RESUMED) {
                    out.append(" (").append(top.state.name().toLowerCase(Locale.ROOT)).append(')');
                }
                out.append('\n');
                String fragments = fragmentsText(top.activity);
                if (!fragments.isEmpty()) {
                    out.append("fragments: ").append(fragments).append('\n');
                }
                ActionMode mode = actionMode(top.activity);
                if (mode != null) {
                    out.append("action mode: ").append(menuText(mode.getMenu())).append('\n');
                } else {
                    String menu = optionsMenuText(top.activity);
                    if (!menu.isEmpty()) {
                        out.append("menu: ").append(menu).append('\n');
                    }
                }
                List<View> windows = windows(top.activity);
                for (int i = 0; i < windows.size(); i++) {
                    View root = windows.get(i);
                    if (i > 0) {
                        out.append(ScreenReader.isSubWindow(root) ? "popup:\n" : "dialog:\n");
                    }
                    for (String text : ScreenReader.texts(root)) {
                        out.append("  ").append(text).append('\n');
                    }
                }
            }
            for (SystemRequest request : mRequests) {
                out.append("system request (another app): ").append(requestText(request)).append('\n');
            }
            for (String notification : notificationTexts()) {
                out.append("notification: ").append(notification).append('\n');
            }
            List<Toast> toasts = shadowOf(mApplication).getShownToasts();
            for (int i = mToastsSeen; i < toasts.size(); i++) {
                out.append("toast: ").append(oneLine(toastText(toasts.get(i)))).append('\n');
            }
            mToastsSeen = toasts.size();
        } catch (Throwable t) {
            out.append("(screen could not be read: ").append(describe(t)).append(")\n");
        }
        return out.toString();
    }

    // -------------------------------------------------------------------------------------- actions

    private void runAction(String line) throws Exception {
        int space = line.indexOf(' ');
        String verb = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        Action action = mActions.get(verb);
        if (action == null) {
            mNotes.add("not yet: " + line);
            return;
        }
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        action.run(this, args);
    }

    private void registerBuiltInActions() {
        registerAction("tap", (host, args) -> tap(join(args), false));
        registerAction("longtap", (host, args) -> tap(join(args), true));
        registerAction("type", (host, args) -> {
            if (args.length < 1) {
                throw new CannotDo("type needs @id/name and the text");
            }
            type(args[0], join(args, 1));
        });
        registerAction("menu", (host, args) -> menu(join(args)));
        registerAction("back", (host, args) -> back());
        registerAction("swipe", (host, args) -> swipe(args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT), join(args, 1)));
        registerAction("drag", (host, args) -> {
            String[] ends = join(args).split(" onto ", 2);
            if (ends.length != 2) {
                throw new CannotDo("drag TEXT onto TEXT");
            }
            drag(ends[0], ends[1]);
        });
        registerAction("slide", (host, args) -> {
            if (args.length != 2) {
                throw new CannotDo("slide @id/name VALUE");
            }
            slide(args[0], Integer.parseInt(args[1]));
        });
        registerAction("touch", (host, args) -> {
            if (args.length != 3) {
                throw new CannotDo("touch @id/name X Y (fractions of the view, 0 to 1)");
            }
            View view = visibleById(args[0]);
            touchAt(view, view.getWidth() * Float.parseFloat(args[1]), view.getHeight() * Float.parseFloat(args[2]));
        });
        registerAction("wait", (host, args) -> {
            double seconds = args.length == 0 ? 1 : Double.parseDouble(args[0]);
            idle((long) (seconds * 1000));
        });
        registerAction("network", (host, args) -> {
            if (args.length != 1 || !("on".equalsIgnoreCase(args[0]) || "off".equalsIgnoreCase(args[0]))) {
                throw new CannotDo("network on|off");
            }
            setNetwork("on".equalsIgnoreCase(args[0]));
        });
        registerAction("location", (host, args) -> {
            if (args.length != 2) {
                throw new CannotDo("location LAT LON");
            }
            location(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
        });
        registerAction("push", (host, args) -> push(join(args)));
        registerAction("pick-image", (host, args) -> pickImage(join(args)));
        registerAction("screen", (host, args) -> saveScreen(args.length == 0 ? "screen" : join(args)));
        registerAction("restart", (host, args) -> restart());
    }

    /**
     * The user closes the app and opens it from the launcher again: the app's process ends (its files and
     * preferences, the simulated devices and the servers stay), the Application starts anew, then what started
     * the program.
     */
    private void restart() throws CannotDo {
        if (mLaunch == null) {
            throw new CannotDo("the program was never started");
        }
        endProcess();
        mNotes.add("the app's process ended");
        // The same Application object gets onCreate a second time; Android runs the new process
        // with a new Application instance, so fields the Application set in the earlier run stay
        // here unless onCreate replaces them or endProcess clears them.
        guard(mApplication::onCreate);
        startActivity(mLaunch);
    }

    private void tap(String target, boolean longTap) throws Exception {
        if (target.isEmpty()) {
            throw new CannotDo("tap what?");
        }
        if (!mRequests.isEmpty()) {
            answerRequestByTap(mRequests.get(0), target);
            idle(SETTLE_MILLIS);
            return;
        }
        Entry top = top();
        View view = null;
        View root = null;
        boolean covered = false;
        if (top != null && top.state == State.RESUMED) {
            List<View> windows = windows(top.activity);
            View found = null;
            int foundIn = -1;
            for (int pass = 0; pass < 3 && found == null; pass++) {
                for (int i = windows.size() - 1; i >= 0 && found == null; i--) {
                    found = ScreenReader.find(windows.get(i), target, pass, mApplication);
                    foundIn = i;
                }
            }
            if (found != null) {
                int topWindow = windows.size() - 1;
                if (foundIn < topWindow && !ScreenReader.isSubWindow(windows.get(topWindow))) {
                    covered = true;
                } else {
                    view = found;
                    root = windows.get(foundIn);
                }
            }
        }
        if (view == null) {
            if (!longTap && tapNotification(target)) {
                idle(SETTLE_MILLIS);
                return;
            }
            if (covered) {
                throw new CannotDo("\"" + target + "\" is covered by a dialog");
            }
            if (top == null) {
                throw new CannotDo("no screen: the app shows no activity");
            }
            throw new CannotDo("no visible \"" + target + "\" on the screen");
        }
        touch(root, view, target, longTap);
        idle(SETTLE_MILLIS);
    }

    /**
     * A tap lands on the centre of the view: the topmost view there that takes touches gets it (a clickable view
     * clicks; a list row is an item click of its list), as Android's touch dispatch does. A view that is not laid
     * out in the window (scrolled out) is tapped as if scrolled to: it or its nearest clickable parent.
     */
    private void touch(View root, View view, String target, boolean longTap) throws CannotDo {
        List<View> chain = ScreenReader.touched(root, view);
        if (chain == null) {
            chain = new ArrayList<>();
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                chain.add(v);
            }
        }
        for (int i = 0; i < chain.size(); i++) {
            View v = chain.get(i);
            if (v instanceof android.support.v7.widget.RecyclerView) {
                // A RecyclerView takes its rows' touches in its own onTouchEvent: a finger's events go to the window.
                fingerTouch(root, view, longTap);
                return;
            }
            if (v instanceof AbsListView) {
                AbsListView list = (AbsListView) v;
                View row = null;
                for (int j = i - 1; j >= 0 && row == null; j--) {
                    if (chain.get(j).getParent() == list) {
                        row = chain.get(j);
                    }
                }
                if (row == null) {
                    continue;
                }
                itemClick(list, row, target, longTap);
                return;
            }
            if (v.isClickable() || v.isLongClickable()) {
                if (!v.isEnabled()) {
                    throw new CannotDo("\"" + target + "\" is disabled");
                }
                if (longTap) {
                    if (!v.isLongClickable() || !v.performLongClick()) {
                        throw new CannotDo("\"" + target + "\" does not react to a long tap");
                    }
                } else {
                    if (!v.isClickable()) {
                        throw new CannotDo("\"" + target + "\" does not react to a tap");
                    }
                    // The view is clicked directly with performClick, with no touch events. Unlike
                    // a finger on a device, this calls no OnTouchListener and never sets the
                    // pressed state. Only RecyclerView rows get real touch events, through
                    // fingerTouch.
                    v.performClick();
                }
                return;
            }
        }
        throw new CannotDo("\"" + target + "\" does not react to a " + (longTap ? "long tap" : "tap"));
    }

    /**
     * A finger on the centre of the view (a view not inside the window is first scrolled to): down, then up at once
     * or after the long-press time, sent to the window as Android sends them.
     */
    private void fingerTouch(View root, View view, boolean longTap) {
        if (ScreenReader.touched(root, view) == null) {
            view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
            idle(SETTLE_MILLIS);
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        if (longTap) {
            idle(android.view.ViewConfiguration.getLongPressTimeout() + STEP_MILLIS);
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A finger moves across the middle of the top window, or from the middle of the view showing TEXT (left: from
     * right to left; up: from bottom to top), in small steps of app time, as a quick swipe.
     */
    private void swipe(String direction, String target) throws Exception {
        int dx = "left".equals(direction) ? -1 : "right".equals(direction) ? 1 : 0;
        int dy = "up".equals(direction) ? -1 : "down".equals(direction) ? 1 : 0;
        if (dx == 0 && dy == 0) {
            throw new CannotDo("swipe left|right|up|down [TEXT]");
        }
        Entry top = requireResumed();
        List<View> windows = windows(top.activity);
        View root = windows.get(windows.size() - 1);
        float fromX = root.getWidth() * (0.5f - 0.3f * dx);
        float fromY = root.getHeight() * (0.5f - 0.3f * dy);
        if (!target.isEmpty()) {
            float[] centre = centreOf(root, target);
            fromX = centre[0] - root.getWidth() * 0.3f * dx;
            fromY = centre[1] - root.getHeight() * 0.3f * dy;
        }
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        int steps = 6;
        for (int i = 1; i <= steps; i++) {
            idle(10);
            float x = fromX + root.getWidth() * 0.6f * dx * i / steps;
            float y = fromY + root.getHeight() * 0.6f * dy * i / steps;
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    i < steps ? android.view.MotionEvent.ACTION_MOVE : android.view.MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(SETTLE_MILLIS);
    }

    /** A finger puts a seek bar's thumb on the value: down and up on the bar at the place of that value. */
    private void slide(String id, int value) throws Exception {
        View view = visibleById(id);
        if (!(view instanceof android.widget.AbsSeekBar)) {
            throw new CannotDo(id + " is a " + view.getClass().getSimpleName() + ", not a slider");
        }
        android.widget.AbsSeekBar bar = (android.widget.AbsSeekBar) view;
        if (!bar.isEnabled()) {
            throw new CannotDo(id + " is disabled");
        }
        if (value < bar.getMin() || value > bar.getMax()) {
            throw new CannotDo(id + " goes from " + bar.getMin() + " to " + bar.getMax());
        }
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * (value - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        touchAt(bar, x, bar.getHeight() / 2f);
    }

    /** The visible view with that id in the top window that has it. */
    private View visibleById(String id) throws CannotDo {
        List<View> windows = windows(requireResumed().activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = ScreenReader.findById(windows.get(i), id, mApplication);
            if (view != null) {
                return view;
            }
        }
        throw new CannotDo("no visible " + id);
    }

    /** A finger down and up at (x, y) inside the view (scrolled to first if it is out of the window). */
    private void touchAt(View view, float x, float y) {
        View root = view.getRootView();
        if (ScreenReader.touched(root, view) == null) {
            view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
            idle(SETTLE_MILLIS);
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN,
                location[0] + x, location[1] + y, 0));
        idle(STEP_MILLIS);
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, location[0] + x, location[1] + y, 0));
        idle(SETTLE_MILLIS);
    }

    /**
     * A finger is held on the view showing FROM for the long-press time, moves in small steps to the view showing
     * TO and is lifted there, as a drag and drop.
     */
    private void drag(String from, String to) throws Exception {
        Entry top = requireResumed();
        List<View> windows = windows(top.activity);
        View root = windows.get(windows.size() - 1);
        float[] start = centreOf(root, from);
        float[] end = centreOf(root, to);
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, start[0], start[1], 0));
        idle(android.view.ViewConfiguration.getLongPressTimeout() + STEP_MILLIS);
        int steps = 6;
        for (int i = 1; i <= steps; i++) {
            idle(STEP_MILLIS);
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    i < steps ? android.view.MotionEvent.ACTION_MOVE : android.view.MotionEvent.ACTION_UP,
                    start[0] + (end[0] - start[0]) * i / steps, start[1] + (end[1] - start[1]) * i / steps, 0));
        }
        idle(SETTLE_MILLIS);
    }

    /** The centre, in the window, of the view showing TEXT (or @id/name) in that window. */
    private float[] centreOf(View root, String target) throws CannotDo {
        View view = null;
        for (int pass = 0; pass < 3 && view == null; pass++) {
            view = ScreenReader.find(root, target, pass, mApplication);
        }
        if (view == null || ScreenReader.touched(root, view) == null) {
            throw new CannotDo("no visible \"" + target + "\" on the screen");
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[] {location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    private void itemClick(AbsListView list, View row, String target, boolean longTap) throws CannotDo {
        int position = list.getPositionForView(row);
        if (position == AdapterView.INVALID_POSITION) {
            throw new CannotDo("\"" + target + "\" is not in a list row");
        }
        if (!list.isEnabled() || (list.getAdapter() != null && !list.getAdapter().isEnabled(position))) {
            throw new CannotDo("\"" + target + "\" is disabled");
        }
        long id = list.getItemIdAtPosition(position);
        if (!longTap) {
            list.performItemClick(row, position, id);
            return;
        }
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        boolean handled = listener != null && listener.onItemLongClick(list, row, position, id);
        if (!handled) {
            handled = list.showContextMenuForChild(row);
        }
        if (!handled) {
            throw new CannotDo("\"" + target + "\" does not react to a long tap");
        }
    }

    private void type(String id, String text) throws Exception {
        Entry top = requireResumed();
        View view = null;
        List<View> windows = windows(top.activity);
        for (int i = windows.size() - 1; i >= 0 && view == null; i--) {
            view = ScreenReader.findById(windows.get(i), id, mApplication);
        }
        if (view == null) {
            throw new CannotDo("no visible " + id);
        }
        android.widget.NumberPicker picker = view instanceof android.widget.NumberPicker ? (android.widget.NumberPicker) view : null;
        if (picker != null) {
            // A picker's own text field: the user types a shown value ("07") in it, then leaves it.
            view = picker.findViewById(android.content.res.Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        }
        if (!(view instanceof TextView)) {
            throw new CannotDo(id + " is a " + view.getClass().getSimpleName() + ", not a text field");
        }
        if (!view.isEnabled()) {
            throw new CannotDo(id + " is disabled");
        }
        TextView field = (TextView) view;
        field.requestFocus();
        // The whole text goes in with one setText call, so a TextWatcher sees one change instead
        // of one per key as with a keyboard. IME_ACTION_DONE is then sent whatever imeOptions the
        // field declares.
        field.setText(text);
        if (field instanceof android.widget.EditText) {
            ((android.widget.EditText) field).setSelection(field.getText().length());
        }
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        if (picker != null) {
            field.clearFocus();
        }
        idle(SETTLE_MILLIS);
    }

    private void menu(String target) throws Exception {
        if (target.isEmpty()) {
            throw new CannotDo("menu what?");
        }
        Entry top = requireResumed();
        Activity activity = top.activity;
        ActionMode mode = actionMode(activity);
        if (mode != null) {
            MenuItem item = findMenuItem(mode.getMenu(), target);
            if (item == null) {
                throw new CannotDo("no \"" + target + "\" in the action mode's menu (" + menuText(mode.getMenu()) + ")");
            }
            mode.getMenu().performIdentifierAction(item.getItemId(), 0);
            idle(SETTLE_MILLIS);
            return;
        }
        Menu menu = createOptionsMenu(activity);
        MenuItem item = menu == null ? null : findMenuItem(menu, target);
        if (item == null) {
            throw new CannotDo("no \"" + target + "\" in the options menu" + (menu == null || menuText(menu).isEmpty() ? " (it has no items)" : " (" + menuText(menu) + ")"));
        }
        if (!item.isEnabled()) {
            throw new CannotDo("menu item \"" + item.getTitle() + "\" is disabled");
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle(SETTLE_MILLIS);
    }

    private void back() throws Exception {
        if (!mRequests.isEmpty()) {
            SystemRequest request = mRequests.remove(0);
            deliverResult(request, Activity.RESULT_CANCELED, null);
            idle(SETTLE_MILLIS);
            return;
        }
        Entry top = requireResumed();
        List<View> windows = windows(top.activity);
        View root = windows.get(windows.size() - 1);
        if (root.isAttachedToWindow()) {
            // the back key goes to the top window: a dialog cancels, a popup closes, an action mode ends, else the
            // activity's onBackPressed (fragment back stack, then finish)
            long now = SystemClock.uptimeMillis();
            root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        } else {
            android.app.Dialog dialog = null;
            for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (shown.isShowing() && shown.getWindow() != null && shown.getWindow().peekDecorView() == root) {
                    dialog = shown;
                }
            }
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                top.activity.onBackPressed();
            }
        }
        idle(SETTLE_MILLIS);
    }

    private void setNetwork(boolean on) {
        mNetworkOn = on;
        ConnectivityManager cm = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, on,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
        shadowOf(cm).setDefaultNetworkActive(on);
        Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        changed.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on);
        changed.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE);
        broadcast(changed);
        mNotes.add("the phone's data connection is " + (on ? "on" : "off"));
        idle(SETTLE_MILLIS);
    }

    private void location(double latitude, double longitude) {
        LocationManager lm = (LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE);
        // One fix with the same coordinates is simulated for both the GPS and the network
        // provider, one right after the other. On a device, each provider reports on its own
        // schedule.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(LocationManager.GPS_PROVIDER.equals(provider) ? 5f : 30f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        }
        mNotes.add(String.format(Locale.ROOT, "location fix %.6f, %.6f (gps, network)", latitude, longitude));
        idle(SETTLE_MILLIS);
    }

    private void push(String message) throws CannotDo {
        if (message.isEmpty()) {
            throw new CannotDo("push needs a message");
        }
        Intent intent = new Intent(ACTION_PUSH_RECEIVE);
        intent.addCategory(mPackageName);
        intent.setPackage(mPackageName);
        intent.putExtra(PUSH_MESSAGE_KEY, message);
        List<ResolveInfo> receivers = mApplication.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            throw new CannotDo("the app declares no receiver for " + ACTION_PUSH_RECEIVE);
        }
        for (ResolveInfo receiver : receivers) {
            Intent one = new Intent(intent);
            one.setComponent(new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name));
            sendQuietly(one);
        }
        mNotes.add("push delivered: " + message);
        idle(SETTLE_MILLIS);
    }

    private void pickImage(String path) throws Exception {
        SystemRequest request = null;
        for (SystemRequest r : mRequests) {
            if ("pick".equals(r.kind) || "capture".equals(r.kind)) {
                request = r;
                break;
            }
        }
        if (request == null) {
            throw new CannotDo("no camera or gallery request is open");
        }
        File source = new File(path);
        if (!source.isFile()) {
            throw new CannotDo("no image file " + source.getAbsolutePath());
        }
        Bitmap bitmap = decode(source);
        if (bitmap == null) {
            throw new CannotDo("not an image: " + source.getAbsolutePath());
        }
        mRequests.remove(request);
        Intent data = new Intent();
        if ("capture".equals(request.kind)) {
            Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                writeJpeg(bitmap, output);
                data = null;
            } else {
                data.putExtra("data", Bitmap.createScaledBitmap(bitmap, Math.min(bitmap.getWidth(), 160),
                        Math.max(1, Math.min(bitmap.getWidth(), 160) * bitmap.getHeight() / bitmap.getWidth()), true));
            }
        } else {
            File gallery = new File(System.getProperty("java.io.tmpdir"), "host-gallery");
            gallery.mkdirs();
            File copy = new File(gallery, (++mImageCount) + "_" + source.getName());
            Files.copy(source.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Uri uri = Uri.fromFile(copy);
            registerFile(uri, copy);
            data.setData(uri);
        }
        mNotes.add(("capture".equals(request.kind) ? "camera" : "gallery") + " returns " + source.getName());
        deliverResult(request, Activity.RESULT_OK, data);
        idle(SETTLE_MILLIS);
    }

    private void saveScreen(String name) throws Exception {
        Entry top = top();
        if (top == null) {
            throw new CannotDo("no screen to save: the app shows no activity");
        }
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_") + ".png");
        Bitmap bitmap = ScreenReader.draw(windows(top.activity));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mNotes.add("screen saved: " + file.getPath());
    }

    // ----------------------------------------------------------------------- system requests

    private void answerRequestByTap(SystemRequest request, String target) throws Exception {
        String answer = target.trim().toLowerCase(Locale.ROOT);
        if ("enable-bluetooth".equals(request.kind)) {
            if ("allow".equals(answer)) {
                mRequests.remove(request);
                BluetoothAdapter adapter = ((BluetoothManager) mApplication.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                shadowOf(adapter).setEnabled(true);
                shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
                Intent changed = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
                changed.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON);
                changed.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
                broadcast(changed);
                mNotes.add("Bluetooth turned on");
                deliverResult(request, Activity.RESULT_OK, null);
                return;
            }
            if ("deny".equals(answer)) {
                mRequests.remove(request);
                deliverResult(request, Activity.RESULT_CANCELED, null);
                return;
            }
            throw new CannotDo("the Bluetooth request is on top: tap Allow or Deny");
        }
        if ("crop".equals(request.kind)) {
            if ("save".equals(answer)) {
                mRequests.remove(request);
                cropAndSave(request);
                return;
            }
            if ("cancel".equals(answer)) {
                mRequests.remove(request);
                deliverResult(request, Activity.RESULT_CANCELED, null);
                return;
            }
            throw new CannotDo("the crop screen is on top: tap Save or Cancel");
        }
        if ("pick".equals(request.kind) || "capture".equals(request.kind)) {
            throw new CannotDo("the " + ("pick".equals(request.kind) ? "gallery" : "camera")
                    + " is on top: answer with pick-image PATH, or back");
        }
        throw new CannotDo("another app is on top (" + intentText(request.intent) + "): back returns");
    }

    private void cropAndSave(SystemRequest request) throws Exception {
        File source = fileOf(request.intent.getData());
        Bitmap bitmap = source == null ? null : decode(source);
        if (bitmap == null) {
            mNotes.add("crop: the picture could not be read");
            deliverResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        int outX = request.intent.getIntExtra("outputX", side);
        int outY = request.intent.getIntExtra("outputY", side);
        Bitmap scaled = Bitmap.createScaledBitmap(square, Math.max(1, outX), Math.max(1, outY), true);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = new Intent();
        if (output != null) {
            writeJpeg(scaled, output);
            data.setData(output);
        } else {
            data.putExtra("data", scaled);
        }
        mNotes.add("crop saved " + outX + "x" + outY);
        deliverResult(request, Activity.RESULT_OK, data);
    }

    /** The file behind a file: uri, or a content: uri the host's media provider handed out; else null. */
    private static File fileOf(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        return HostMediaProvider.fileFor(uri);
    }

    /** Decodes an image file (read into memory: Robolectric's decodeFile needs java.io opened on Java 17). */
    private static Bitmap decode(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
    }

    private void writeJpeg(Bitmap bitmap, Uri uri) throws IOException {
        File file = fileOf(uri);
        if (file == null) {
            throw new IOException("can't write to " + uri);
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        registerFile(uri, file);
    }

    /** Lets the app's ContentResolver open a file: uri the host made. */
    private void registerFile(Uri uri, File file) {
        shadowOf(mApplication.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private void deliverResult(SystemRequest request, int resultCode, Intent data) {
        Entry entry = request.requester;
        if (entry == null || entry.state == State.DESTROYED || !mStack.contains(entry)) {
            mNotes.add("the result has no receiver: the activity that asked is gone");
            return;
        }
        guard(() -> {
            if (entry.state == State.STOPPED) {
                entry.controller.restart();
                entry.state = State.STARTED;
            }
            ShadowActivity shadow = shadowOf(entry.activity);
            shadow.internalCallDispatchActivityResult(null, request.requestCode, resultCode, data);
        });
        settle();
    }

    private String requestText(SystemRequest request) {
        String app = String.valueOf(mApplication.getApplicationInfo().loadLabel(mApplication.getPackageManager()));
        switch (request.kind) {
            case "enable-bluetooth":
                return "Bluetooth permission request: \"" + app + " wants to turn on Bluetooth.\" [Deny] [Allow]";
            case "pick":
                return "gallery: choose an image (pick-image PATH; back cancels)";
            case "capture":
                return "camera: take a photo (pick-image PATH; back cancels)";
            case "crop":
                return "crop picture " + request.intent.getIntExtra("outputX", 0) + "x"
                        + request.intent.getIntExtra("outputY", 0) + ": [Cancel] [Save]";
            default:
                return intentText(request.intent) + " (back returns)";
        }
    }

    private static String intentText(Intent intent) {
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            out.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            out.append(" (").append(intent.getType()).append(')');
        }
        return out.toString();
    }

    private static String requestKind(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_CHOOSER.equals(action)) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return inner == null ? "other" : requestKind(inner);
        }
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
            return "enable-bluetooth";
        }
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            return "capture";
        }
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            return "pick";
        }
        if (ACTION_CROP.equals(action)) {
            return "crop";
        }
        return "other";
    }

    // --------------------------------------------------------------------------- notifications

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (StatusBarNotification sbn : activeNotifications()) {
            Bundle extras = sbn.getNotification().extras;
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            if (text == null) {
                text = extras.getCharSequence(Notification.EXTRA_TEXT);
            }
            texts.add((title == null ? "" : title) + (text == null || text.length() == 0 ? "" : " | " + oneLine(text.toString())));
        }
        return texts;
    }

    private StatusBarNotification[] activeNotifications() {
        NotificationManager nm = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] active = nm.getActiveNotifications();
        return active == null ? new StatusBarNotification[0] : active;
    }

    /** The user taps a notification: the system fires its content PendingIntent. */
    private boolean tapNotification(String target) throws CannotDo {
        StatusBarNotification hit = null;
        for (int pass = 0; pass < 2 && hit == null; pass++) {
            for (StatusBarNotification sbn : activeNotifications()) {
                Bundle extras = sbn.getNotification().extras;
                for (String key : new String[] {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT}) {
                    CharSequence value = extras.getCharSequence(key);
                    if (value != null && ScreenReader.matches(value.toString(), target, pass)) {
                        hit = sbn;
                        break;
                    }
                }
                if (hit != null) {
                    break;
                }
            }
        }
        if (hit == null) {
            return false;
        }
        Notification notification = hit.getNotification();
        PendingIntent content = notification.contentIntent;
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            NotificationManager nm = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(hit.getTag(), hit.getId());
        }
        if (content == null) {
            throw new CannotDo("the notification has no action");
        }
        Intent intent = shadowOf(content).getSavedIntent();
        if (!shadowOf(content).isActivity() || intent == null) {
            try {
                content.send();
            } catch (PendingIntent.CanceledException e) {
                throw new CannotDo("the notification's action was cancelled");
            }
            return true;
        }
        mNotes.add("notification tapped: " + target);
        Intent launch = new Intent(intent);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        guard(() -> launchOwn(launch, -1, null));
        settle();
        return true;
    }

    // --------------------------------------------------------------------------- activity stack

    private Entry top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    private Entry requireResumed() throws CannotDo {
        if (!mRequests.isEmpty()) {
            throw new CannotDo("another app is on top: " + requestText(mRequests.get(0)));
        }
        Entry top = top();
        if (top == null) {
            throw new CannotDo("no screen: the app shows no activity");
        }
        if (top.state != State.RESUMED) {
            throw new CannotDo(top.activity.getClass().getSimpleName() + " is not resumed");
        }
        return top;
    }

    /**
     * Handles what the app asked for since the last call: started activities (own ones are brought up, others
     * become system requests), finished activities are torn down, and the top one is resumed.
     */
    private void settle() {
        if (mSettling) {
            return;
        }
        mSettling = true;
        try {
            // Settling stops after 50 rounds even if activities keep starting or finishing;
            // Android's task handling has no such round limit.
            for (int round = 0; round < 50; round++) {
                boolean changed = false;
                List<ShadowActivity.IntentForResult> started = drainStartedActivities();
                for (ShadowActivity.IntentForResult one : started) {
                    changed = true;
                    Entry requester = top();
                    guard(() -> handleStart(one.intent, one.requestCode, requester));
                }
                for (Entry entry : new ArrayList<>(mStack)) {
                    if (entry.activity.isFinishing() && entry.state != State.DESTROYED) {
                        changed = true;
                        tearDown(entry);
                    }
                }
                Entry top = top();
                if (top != null && mRequests.isEmpty() && top.state != State.RESUMED && !top.activity.isFinishing()) {
                    changed = true;
                    bringUp(top);
                }
                updateTasks();
                if (!changed) {
                    break;
                }
            }
        } finally {
            mSettling = false;
        }
    }

    @SuppressWarnings("unchecked")
    private List<ShadowActivity.IntentForResult> drainStartedActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        try {
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
            Method clear = ShadowInstrumentation.class.getDeclaredMethod("clearNextStartedActivities");
            next.setAccessible(true);
            clear.setAccessible(true);
            ShadowActivity.IntentForResult one;
            while ((one = (ShadowActivity.IntentForResult) next.invoke(shadow)) != null) {
                started.add(one);
            }
            clear.invoke(shadow);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read started activities from Robolectric", e);
        }
        Collections.reverse(started);
        return started;
    }

    private boolean isOwn(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = mApplication.getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null || !mPackageName.equals(info.activityInfo.packageName)) {
                return false;
            }
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            return true;
        }
        return mPackageName.equals(component.getPackageName());
    }

    private void handleStart(Intent intent, int requestCode, Entry requester) throws Exception {
        if (isOwn(intent)) {
            launchOwn(intent, requestCode, requester);
            return;
        }
        if (requestCode >= 0) {
            String kind = requestKind(intent);
            SystemRequest request = new SystemRequest(requester, intent, requestCode, kind);
            mRequests.add(request);
            // The other app's screen covers the app: a system dialog only pauses it, a full screen app stops it.
            if (requester != null && requester.state == State.RESUMED) {
                requester.controller.pause();
                requester.state = State.PAUSED;
                if (!"enable-bluetooth".equals(kind)) {
                    stop(requester);
                }
            }
            mNotes.add("the app asks another app: " + requestText(request));
        } else {
            // An activity of another app started without a request code is only noted. The app's
            // top activity stays resumed and nothing covers it, while on Android the other app's
            // screen comes on top and pauses and stops it.
            mNotes.add("the app opens another app (not simulated): " + intentText(intent));
        }
    }

    private void launchOwn(Intent intent, int requestCode, Entry requester) throws Exception {
        ComponentName component = intent.getComponent();
        ActivityInfo info = mApplication.getPackageManager().getActivityInfo(component, 0);
        Entry existing = null;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        Entry top = top();
        // With FLAG_ACTIVITY_CLEAR_TOP this takes the topmost live instance of the class, and the
        // code below always hands it the intent through newIntent. On Android, a
        // standard-launch-mode activity started with CLEAR_TOP but without
        // FLAG_ACTIVITY_SINGLE_TOP is finished and created anew. singleInstance is handled like
        // singleTask inside this one stack, while Android keeps a singleInstance activity alone in
        // its own task.
        if (clearTop) {
            for (Entry entry : mStack) {
                if (entry.activity.getClass().getName().equals(component.getClassName()) && !entry.activity.isFinishing()) {
                    existing = entry;
                }
            }
        } else if ((info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
                && top != null && top.activity.getClass().getName().equals(component.getClassName()) && !top.activity.isFinishing()) {
            existing = top;
        }
        if (existing != null) {
            int index = mStack.indexOf(existing);
            for (Entry above : new ArrayList<>(mStack.subList(index + 1, mStack.size()))) {
                above.activity.finish();
                tearDown(above);
            }
            if (existing.state == State.RESUMED) {
                existing.controller.pause();
                existing.state = State.PAUSED;
            }
            existing.controller.newIntent(intent);
            mNotes.add(component.getShortClassName() + " gets a new intent");
            return;
        }

        Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        if (top != null && top.state == State.RESUMED) {
            top.controller.pause();
            top.state = State.PAUSED;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Entry entry = new Entry(controller);
        entry.requestCode = requestCode;
        entry.resultTo = requestCode >= 0 ? requester : null;
        mStack.add(entry);
        updateTasks();
        mNotes.add("started " + cls.getSimpleName());
        try {
            controller.create();
            if (!entry.activity.isFinishing()) {
                controller.start();
                entry.state = State.STARTED;
                controller.postCreate(null);
            }
            if (!entry.activity.isFinishing()) {
                controller.resume();
                entry.state = State.RESUMED;
                controller.postResume();
                controller.visible();
                controller.windowFocusChanged(true);
            }
        } catch (Throwable t) {
            mNotes.add("app crashed starting " + cls.getSimpleName() + ": " + describe(t));
            mStack.remove(entry);
            entry.state = State.DESTROYED;
            updateTasks();
            return;
        }
        if (entry.activity.isFinishing()) {
            tearDown(entry);
            return;
        }
        // The new screen covers the one below it.
        if (top != null && mStack.contains(top) && top.state == State.PAUSED) {
            if (!top.activity.isFinishing()) {
                top.controller.saveInstanceState(new Bundle());
            }
            stop(top);
        }
    }

    private void stop(Entry entry) {
        if (entry.state == State.PAUSED || entry.state == State.STARTED) {
            guard(() -> entry.controller.stop());
            entry.state = State.STOPPED;
        }
    }

    private void tearDown(Entry entry) {
        String name = entry.activity.getClass().getSimpleName();
        if (entry.state == State.RESUMED) {
            guard(() -> entry.controller.pause());
            entry.state = State.PAUSED;
        }
        stop(entry);
        guard(() -> entry.controller.destroy());
        entry.state = State.DESTROYED;
        mStack.remove(entry);
        mNotes.add("finished " + name);
        if (entry.resultTo != null && entry.requestCode >= 0 && mStack.contains(entry.resultTo)) {
            ShadowActivity shadow = shadowOf(entry.activity);
            int code = shadow.getResultCode();
            Intent data = shadow.getResultIntent();
            Entry to = entry.resultTo;
            guard(() -> {
                if (to.state == State.STOPPED) {
                    to.controller.restart();
                    to.state = State.STARTED;
                }
                shadowOf(to.activity).internalCallDispatchActivityResult(null, entry.requestCode, code, data);
            });
        }
        updateTasks();
        if (mStack.isEmpty()) {
            mNotes.add("the app has no activity left (closed)");
        }
    }

    private void bringUp(Entry entry) {
        guard(() -> {
            if (entry.state == State.STOPPED) {
                entry.controller.restart();
                entry.state = State.STARTED;
            }
            if (entry.state == State.CREATED) {
                entry.controller.start();
                entry.state = State.STARTED;
            }
            if (!entry.activity.isFinishing()) {
                entry.controller.resume();
                entry.state = State.RESUMED;
                entry.controller.postResume();
                entry.controller.windowFocusChanged(true);
            }
        });
        if (entry.state != State.RESUMED && !entry.activity.isFinishing()) {
            // resume() threw: nothing more to do for it
            entry.state = State.RESUMED;
        }
    }

    /** The running task list the app reads through ActivityManager.getRunningTasks. */
    private void updateTasks() {
        ActivityManager am = (ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        // At most one task is reported, and it counts every entry of the stack. Android lists a
        // singleInstance activity, or one started into a task of another affinity, as a task of
        // its own.
        if (!mStack.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = new ComponentName(mPackageName, mStack.get(0).activity.getClass().getName());
            task.topActivity = new ComponentName(mPackageName, top().activity.getClass().getName());
            task.numActivities = mStack.size();
            tasks.add(task);
        }
        shadowOf(am).setTasks(tasks);
    }

    // ------------------------------------------------------------------------------ screen parts

    /** The windows of the activity, bottom first: its decor, then dialogs and popups it shows. */
    private List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        windows.add(decor);
        List<View> decors = new ArrayList<>();
        for (Entry entry : mStack) {
            if (entry.activity.getWindow() != null) {
                decors.add(entry.activity.getWindow().peekDecorView());
            }
        }
        List<View> roots = new ArrayList<>();
        try {
            roots.addAll(android.view.WindowManagerGlobal.getInstance().getWindowViews());
        } catch (Throwable ignored) {
            // fall back to the dialogs Robolectric saw
        }
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                View root = dialog.getWindow().getDecorView();
                if (!roots.contains(root)) {
                    roots.add(root);
                }
            }
        }
        for (View root : roots) {
            if (root == decor || decors.contains(root) || root.getVisibility() != View.VISIBLE) {
                continue;
            }
            Activity owner = ownerActivity(root.getContext());
            if (owner == activity || (owner == null && root.isAttachedToWindow())) {
                windows.add(root);
            }
        }
        return windows;
    }

    private static Activity ownerActivity(Context context) {
        Context c = context;
        for (int i = 0; i < 20 && c != null; i++) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            if (!(c instanceof ContextWrapper)) {
                return null;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private static String fragmentsText(Activity activity) {
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        return fragmentsText(fragments);
    }

    private static String fragmentsText(List<Fragment> fragments) {
        StringBuilder out = new StringBuilder();
        for (Fragment fragment : fragments) {
            if (fragment == null || !fragment.isAdded() || !fragment.isVisible()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(fragment.getClass().getSimpleName());
            String children = fragmentsText(fragment.getChildFragmentManager().getFragments());
            if (!children.isEmpty()) {
                out.append(" [").append(children).append(']');
            }
        }
        return out.toString();
    }

    /** The action mode the app started on this activity's window, if one is open. */
    private static ActionMode actionMode(Activity activity) {
        View decor = activity.getWindow().peekDecorView();
        if (decor == null) {
            return null;
        }
        try {
            Field field = decor.getClass().getDeclaredField("mPrimaryActionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(decor);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The options menu as the window builds it: the activity's and its fragments' items. */
    private static Menu createOptionsMenu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        if (!activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)) {
            return null;
        }
        if (!activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            return null;
        }
        return menu;
    }

    private static String optionsMenuText(Activity activity) {
        try {
            Menu menu = createOptionsMenu(activity);
            return menu == null ? "" : menuText(menu);
        } catch (Throwable t) {
            return "";
        }
    }

    private static String menuText(Menu menu) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(" | ");
            }
            out.append(item.getTitle());
            if (item.isCheckable()) {
                out.append(item.isChecked() ? " [checked]" : " [unchecked]");
            }
            if (!item.isEnabled()) {
                out.append(" [disabled]");
            }
        }
        return out.toString();
    }

    private MenuItem findMenuItem(Menu menu, String target) {
        if (target.startsWith("@")) {
            int id = ScreenReader.resolveId(target, mApplication);
            MenuItem item = id == 0 ? null : menu.findItem(id);
            return item != null && item.isVisible() ? item : null;
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && item.getTitle() != null && ScreenReader.matches(item.getTitle().toString(), target, pass)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static String toastText(Toast toast) {
        try {
            ShadowToast shadow = Shadow.extract(toast);
            Field field = ShadowToast.class.getDeclaredField("text");
            field.setAccessible(true);
            Object text = field.get(shadow);
            if (text != null) {
                return text.toString();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // read the view below
        }
        View view = toast.getView();
        if (view != null) {
            List<String> texts = ScreenReader.texts(view);
            return String.join(" ", texts);
        }
        return "";
    }

    // -------------------------------------------------------------------------------- helpers

    private interface Step {
        void run() throws Exception;
    }

    /** Runs app work; an exception the app throws is printed with the next screen and the run goes on. */
    private void guard(Step step) {
        try {
            step.run();
        } catch (Throwable t) {
            mNotes.add("app error: " + describe(t));
        }
    }

    /** A system broadcast, sent only when someone listens (Robolectric prints a line for unheard ones). */
    @SuppressWarnings("deprecation")
    private void broadcast(Intent intent) {
        List<ResolveInfo> declared = mApplication.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (shadowOf(mApplication).hasReceiverForIntent(intent) || (declared != null && !declared.isEmpty())) {
            sendQuietly(intent);
        }
    }

    /** Robolectric writes a line to System.err for each broadcast; the host's own ones are sent without it. */
    private void sendQuietly(Intent intent) {
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(OutputStream.nullOutputStream()));
        try {
            mApplication.sendBroadcast(intent);
        } finally {
            System.setErr(err);
        }
    }

    /**
     * Every permission the manifest requests is granted at start, dangerous ones included. On
     * Android with runtime permissions, dangerous permissions stay denied until the user grants
     * them.
     */
    private void grantManifestPermissions() {
        try {
            PackageInfo info = mApplication.getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(mApplication).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to grant
        }
    }

    static String describe(Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause
                && (cause instanceof java.lang.reflect.InvocationTargetException || cause instanceof UncheckedIOException
                || (cause instanceof RuntimeException && cause.getMessage() != null && cause.getMessage().equals(String.valueOf(cause.getCause()))))) {
            cause = cause.getCause();
        }
        StringBuilder out = new StringBuilder(cause.toString());
        int shown = 0;
        for (StackTraceElement element : cause.getStackTrace()) {
            if (shown == 4) {
                break;
            }
            out.append("\n      at ").append(element);
            shown++;
        }
        return out.toString();
    }

    private static String oneLine(String text) {
        return text.replace("\r", "").replace("\n", " / ");
    }

    private static String join(String[] args) {
        return join(args, 0);
    }

    private static String join(String[] args, int from) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < args.length; i++) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(args[i]);
        }
        return out.toString();
    }

    /**
     * The app's process ends (tests: after each one). Robolectric runs every test in one JVM, so the static state
     * a process would lose is dropped here: the app's singletons, caches and the global GATT queue.
     */
    public void endProcess() {
        for (Entry entry : new ArrayList<>(mStack)) {
            // Each activity is driven through pause, stop and destroy before the stack is dropped.
            // When Android kills an app's process, no further lifecycle callbacks run, so onPause,
            // onStop and onDestroy code runs here that would not run on a device.
            guard(() -> entry.controller.pause().stop().destroy());
        }
        mStack.clear();
        mRequests.clear();
        for (String queue : new String[]{"mScheduledCharacteristics", "mScheduledRssi", "mRequests"}) {
            guard(() -> {
                Object value = staticField("pl.zalbeno.bluetoothle.BluetoothLeDevice$GattScheduler", queue).get(null);
                if (value instanceof Map) {
                    // the process's polling timers end with it
                    for (Object timers : ((Map<?, ?>) value).values()) {
                        for (Object timer : timers instanceof Map ? ((Map<?, ?>) timers).values() : List.of(timers)) {
                            ((java.util.concurrent.Future<?>) timer).cancel(false);
                        }
                    }
                    ((Map<?, ?>) value).clear();
                } else {
                    ((java.util.Collection<?>) value).clear();
                }
            });
        }
        String[][] statics = {
                {"com.lorriro.smartpad.app.SmartPadApp", "mInstance"},
                {"com.lorriro.smartpad.settings.SmartSettingsProvider", "mSmartPadSettings"},
                {"com.lorriro.smartpad.services.update.UpdateController", "mPendingUpdateAddress"},
                {"com.lorriro.smartpad.notification.NotificationController", "LAST_MESSAGE"},
                {"com.lorriro.smartpad.utils.ToastHelper", "mLastToast"},
                {"com.google.android.gms.gcm.GoogleCloudMessaging", "sInstance"},
                {"com.lorriro.smartpad.ui.ConnectionStatePresenter", "mInstance"},
                {"com.lorriro.smartpad.services.geocoding.LocationNameService", "mInstance"},
                {"com.lorriro.smartpad.services.weather.LocalWeatherService", "mInstance"},
                {"com.lorriro.smartpad.services.update.FirmwareService", "mInstance"},
                {"pl.zalbeno.bluetoothle.BluetoothLeDevice$GattScheduler", "mPendingRequest"}};
        for (String[] field : statics) {
            guard(() -> staticField(field[0], field[1]).set(null, null));
        }
        for (String cache : new String[]{"mSmartPlugSettingsCache", "mSmartClimSettingsCache",
                "mSmartMotionSettingsCache", "mSmartLiteSettingsCache", "mSmartWatSettingsCache",
                "mSmartLiteGroupSettingsCache"}) {
            guard(() -> ((Map<?, ?>) staticField("com.lorriro.smartpad.settings.SmartSettingsProvider", cache).get(null)).clear());
        }
    }

    private static Field staticField(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the actions file named by the system property `actions`, or just shows the first screen after 4 s. */
    public void runProgram() throws IOException {
        mEcho = true;
        String actions = System.getProperty("actions");
        if (actions == null || actions.trim().isEmpty()) {
            idle(4000);
            run("# first screen after 4 s");
            return;
        }
        run("# start");
        runFile(actions.trim());
    }
}
