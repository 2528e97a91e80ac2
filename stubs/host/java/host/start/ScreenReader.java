// Stand-in for the Android host / launcher: what the user sees on the phone's screen. Reads the app's windows
// (activity, dialogs, popups) as text in on-screen order (a WebView as the page it loads), finds what a user taps,
// and draws the windows into a PNG.
package host.start;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Shadows;

/** Reads and draws the app's windows. */
final class ScreenReader {

    /** WebView -> {url, page text}: Robolectric's WebView loads nothing, so the host loads each page once. */
    private static final Map<WebView, String[]> sPages = new WeakHashMap<>();

    private ScreenReader() {
    }

    /** Each visible text of the window, in on-screen order, with its markers. */
    static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views, root);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            String text = describe(view);
            if (text != null) {
                texts.add(text);
            }
        }
        return texts;
    }

    /** Whether the window is a popup (sub-window: spinner drop-down, popup menu) rather than a dialog. */
    static boolean isSubWindow(View root) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (params instanceof WindowManager.LayoutParams) {
            int type = ((WindowManager.LayoutParams) params).type;
            return type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
        }
        return false;
    }

    /**
     * The first visible view matching target: pass 0 exact text, pass 1 text containing it (any case), pass 2 its
     * content description. "@id/name" (or "@android:id/name") finds by id in pass 0; "@id/name TEXT" the view of
     * that id in the list row that shows TEXT (pass 0 exact, pass 1 containing it).
     */
    static View find(View root, String target, int pass, Context context) {
        int space = target.indexOf(' ');
        if (target.startsWith("@") && space > 0) {
            return pass < 2 ? findInRow(root, target.substring(0, space), target.substring(space + 1), pass, context) : null;
        }
        if (target.startsWith("@")) {
            return pass == 0 ? findById(root, target, context) : null;
        }
        List<View> views = new ArrayList<>();
        collect(root, views, root);
        for (View view : views) {
            if (pass < 2 && view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && matches(text.toString(), target, pass)) {
                    return view;
                }
            }
            if (pass == 2) {
                CharSequence description = view.getContentDescription();
                if (description != null && matches(description.toString(), target, 1)) {
                    return view;
                }
            }
        }
        return null;
    }

    static View findById(View root, String target, Context context) {
        int id = resolveId(target, context);
        if (id == 0) {
            return null;
        }
        List<View> views = new ArrayList<>();
        collect(root, views, root);
        for (View view : views) {
            if (view.getId() == id) {
                return view;
            }
        }
        return null;
    }

    private static View findInRow(View root, String id, String rowText, int pass, Context context) {
        int resolved = resolveId(id, context);
        List<View> views = new ArrayList<>();
        collect(root, views, root);
        for (View view : views) {
            if (resolved == 0 || view.getId() != resolved) {
                continue;
            }
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)
                    && !(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            if (!(row.getParent() instanceof View)) {
                continue;
            }
            List<View> inRow = new ArrayList<>();
            collect(row, inRow, root);
            for (View text : inRow) {
                if (text instanceof TextView && matches(String.valueOf(((TextView) text).getText()), rowText, pass)) {
                    return view;
                }
            }
        }
        return null;
    }

    static boolean matches(String value, String target, int pass) {
        String v = value.trim();
        String t = target.trim();
        if (pass == 0) {
            return v.equals(t);
        }
        return !t.isEmpty() && v.toLowerCase(Locale.ROOT).contains(t.toLowerCase(Locale.ROOT));
    }

    /** "@id/name" in the app's package, "@android:id/name" in the framework's; 0 when unknown. */
    static int resolveId(String target, Context context) {
        String ref = target.startsWith("@") ? target.substring(1) : target;
        String pkg = context.getPackageName();
        if (ref.startsWith("android:")) {
            pkg = "android";
            ref = ref.substring("android:".length());
        } else if (ref.startsWith("+")) {
            ref = ref.substring(1);
        }
        if (ref.startsWith("id/")) {
            ref = ref.substring(3);
        }
        return context.getResources().getIdentifier(ref, "id", pkg);
    }

    /**
     * The views a finger put on the centre of the given view touches, topmost first (deepest child first, later
     * siblings before earlier ones), as Android's touch dispatch visits them. Null when the view is not laid out
     * inside the window (e.g. scrolled out of it): the caller then goes by the view's parents.
     */
    static List<View> touched(View root, View view) {
        if (root.getWidth() <= 0 || root.getHeight() <= 0 || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int x = location[0] + view.getWidth() / 2;
        int y = location[1] + view.getHeight() / 2;
        if (x < 0 || y < 0 || x >= root.getWidth() || y >= root.getHeight()) {
            return null;
        }
        List<View> hits = new ArrayList<>();
        hit(root, x, y, hits);
        return hits;
    }

    private static void hit(View view, int x, int y, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        if (x < location[0] || y < location[1] || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                hit(group.getChildAt(i), x, y, out);
            }
        }
        out.add(view);
    }

    // --------------------------------------------------------------------------------- reading

    /** Visible views, depth first; the children of a group in on-screen order (top, then left). */
    private static void collect(View view, List<View> out, View root) {
        if (view.getVisibility() != View.VISIBLE || isOffScreenSideways(view, root)) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            List<View> children = new ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++) {
                children.add(group.getChildAt(i));
            }
            // stable sort keeps the layout order for children at the same place
            children.sort((a, b) -> a.getTop() != b.getTop() ? Integer.compare(a.getTop(), b.getTop())
                    : Integer.compare(a.getLeft(), b.getLeft()));
            for (View child : children) {
                collect(child, out, root);
            }
        }
    }

    /** A page of a horizontal pager or a view slid out of the window to the side is not seen. */
    private static boolean isOffScreenSideways(View view, View root) {
        int width = root.getWidth();
        if (width <= 0 || view.getWidth() <= 0 || view == root) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[0] >= width || location[0] + view.getWidth() <= 0;
    }

    private static String describe(View view) {
        StringBuilder markers = new StringBuilder();
        if (view instanceof Checkable) {
            markers.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
        }
        if (!view.isEnabled()) {
            markers.append(" [disabled]");
        }
        if (isSelectedHere(view)) {
            markers.append(" [selected]");
        }
        if (view instanceof WebView) {
            return "[web " + idName(view) + "] " + page((WebView) view) + markers;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            String text = String.valueOf(edit.getText());
            if (edit.getTransformationMethod() instanceof PasswordTransformationMethod) {
                text = text.replaceAll(".", "\u2022");
            }
            String shown = text.isEmpty() && edit.getHint() != null ? "(hint: " + edit.getHint() + ")" : text;
            return "[edit " + idName(view) + "]" + (shown.isEmpty() ? "" : " " + oneLine(shown)) + markers;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.toString().trim().isEmpty()) {
                return markers.indexOf("[checked]") >= 0 || markers.indexOf("[unchecked]") >= 0
                        ? "[" + view.getClass().getSimpleName().toLowerCase(Locale.ROOT) + " " + idName(view) + "]" + markers : null;
            }
            return oneLine(text.toString()) + markers;
        }
        if (view instanceof AbsSeekBar) {
            ProgressBar bar = (ProgressBar) view;
            return "[slider " + idName(view) + " " + bar.getProgress() + "/" + bar.getMax() + "]" + markers;
        }
        if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            return bar.isIndeterminate() ? null : "[progress " + idName(view) + " " + bar.getProgress() + "/" + bar.getMax() + "]" + markers;
        }
        if ((view.isClickable() || view.isLongClickable()) && view.getId() != View.NO_ID && !(view instanceof ViewGroup && hasText(view))) {
            CharSequence description = view.getContentDescription();
            return "[button " + idName(view) + (description == null ? "" : " \"" + description + "\"") + "]" + markers;
        }
        return null;
    }

    /**
     * Selected, and the selection is its own or its list row's: a group's setSelected passes down to all its
     * children, which are not each marked then.
     */
    private static boolean isSelectedHere(View view) {
        if (!view.isSelected()) {
            return false;
        }
        View origin = view;
        while (origin.getParent() instanceof View && ((View) origin.getParent()).isSelected()) {
            origin = (View) origin.getParent();
        }
        return origin == view || origin.getParent() instanceof android.widget.AdapterView;
    }

    private static boolean hasText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text != null && text.length() > 0;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            return "(no id)";
        }
        try {
            Resources resources = view.getResources();
            String pkg = resources.getResourcePackageName(id);
            return ("android".equals(pkg) ? "@android:id/" : "@id/") + resources.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return "#" + Integer.toHexString(id);
        }
    }

    /**
     * The URL the WebView last loaded and the text of that page, fetched once with the cookies CookieManager holds
     * for it, as the system WebView would show it. Only pages on 127.0.0.1 are fetched.
     */
    private static String page(WebView view) {
        String url = Shadows.shadowOf(view).getLastLoadedUrl();
        if (url == null) {
            return "(blank)";
        }
        String[] page = sPages.get(view);
        if (page == null || !page[0].equals(url)) {
            page = new String[] {url, url.startsWith("http://127.0.0.1") ? fetchText(url) : ""};
            sPages.put(view, page);
        }
        return url + (page[1].isEmpty() ? "" : " | " + page[1]);
    }

    private static String fetchText(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            String html = new String(body.toByteArray(), StandardCharsets.UTF_8);
            return html.replaceAll("(?is)<head>.*</head>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        } catch (IOException e) {
            return "(page not loaded: " + e.getMessage() + ")";
        }
    }

    private static String oneLine(String text) {
        return text.replace("\r", "").replace("\n", " / ");
    }

    // --------------------------------------------------------------------------------- drawing

    /** Draws the windows bottom first (activity, then a dimmed dialog or a popup on top). */
    static Bitmap draw(List<View> windows) {
        View base = windows.get(0);
        DisplayMetrics metrics = base.getResources().getDisplayMetrics();
        int width = base.getWidth() > 0 ? base.getWidth() : metrics.widthPixels;
        int height = base.getHeight() > 0 ? base.getHeight() : metrics.heightPixels;
        layoutIfNeeded(base, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        base.draw(canvas);
        for (int i = 1; i < windows.size(); i++) {
            View root = windows.get(i);
            WindowManager.LayoutParams params = root.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? (WindowManager.LayoutParams) root.getLayoutParams() : null;
            layoutIfNeeded(root, width, height);
            int x;
            int y;
            if (isSubWindow(root) && params != null) {
                x = params.x;
                y = params.y;
            } else {
                if (params == null || (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    float dim = params == null ? 0.6f : params.dimAmount;
                    canvas.drawColor(Color.argb(Math.round(255 * dim), 0, 0, 0));
                }
                x = (width - root.getWidth()) / 2;
                y = (height - root.getHeight()) / 2;
            }
            canvas.save();
            canvas.translate(x, y);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    private static void layoutIfNeeded(View root, int width, int height) {
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            return;
        }
        boolean full = root.getLayoutParams() == null || root.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, full ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
        root.measure(widthSpec, heightSpec);
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }
}
