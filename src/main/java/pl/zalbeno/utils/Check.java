package pl.zalbeno.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Runtime checks.
 */
public final class Check {
    private Check() {
    }

    /**
     * Argument checks: each one rejects a bad argument with an IllegalArgumentException naming it.
     */
    public static final class Argument {
        private Argument() {
        }

        public static void isNotNull(Object value, String name) {
            if (value == null) {
                throw new IllegalArgumentException(name + " must not be null.");
            }
        }

        public static void isNotNegative(long value, String name) {
            if (value < 0) {
                throw new IllegalArgumentException(name + " must not be negative.");
            }
        }
    }

    /**
     * Returns whether a running task has an activity of the given class at its root or on its top.
     */
    @SuppressWarnings("deprecation")
    public static boolean isActivityRunning(Class<?> activityClass, Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (isClass(task.baseActivity, activityClass) || isClass(task.topActivity, activityClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the application runs anything besides the given activity: a task of the
     * application's package that holds more than one activity or is rooted in another activity.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAppRunning(Class<?> activityClass, Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.baseActivity != null && context.getPackageName().equals(task.baseActivity.getPackageName())
                    && (task.numActivities > 1 || !isClass(task.baseActivity, activityClass))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClass(ComponentName component, Class<?> cls) {
        return component != null && cls.getName().equals(component.getClassName());
    }
}
