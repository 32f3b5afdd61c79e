/*
 * Runs the app from the command line through a JUnit entry point, so a user can watch how it
 * reacts to a sequence of windows chosen on the command line. After each step, report prints the
 * output that step added by slicing the cumulative shadow lists, then drains the queued MyService
 * starts. It runs each start on a single MyService so the notification can be printed. The
 * preferences are printed at the end with sorted keys.
 */
package com.jp.ssipa.atokset;

import static com.jp.ssipa.atokset.atoksetCommon.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;
import java.util.List;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a test: a start that plays the Android system's part under Robolectric. It installs the
 * activities in -Dactivities, connects MyAccessibilityService, sends it a window-state event for
 * each name in -Dwindows, destroys it, and prints what the app did after each step.
 * Run: mvn -q test -Dtest=SystemHost -Dactivities=pkg/.Activity,... -Dwindows=... [-Ddebug=true]
 */
@RunWith(RobolectricTestRunner.class)
public class SystemHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MyService> myService;
    /**
     * The first two count the toasts and broadcasts already printed. The third is the last start
     * id handed to MyService, and it rises by one for each start.
     */
    private int toastsSeen, broadcastsSeen, startId;

    @Test
    public void run() {
        for (String name : names("activities")) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(ComponentName.unflattenFromString(name));
        }
        SharedPreferences prefs = app.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        // Boolean.getBoolean is true only when the "debug" property equals "true". The flag is
        // written before the accessibility service is created.
        prefs.edit().putBoolean(DEBUG_CHECK, Boolean.getBoolean("debug")).commit();

        ServiceController<MyAccessibilityService> accessibility = Robolectric.buildService(MyAccessibilityService.class).create();
        accessibility.get().onServiceConnected();
        report("connect");
        for (String window : names("windows")) {
            ComponentName cn = ComponentName.unflattenFromString(window);
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            // A window given without a slash does not parse, so the whole string becomes the
            // package name and the class stays null, like an event from a window that is no
            // activity.
            event.setPackageName(cn == null ? window : cn.getPackageName());
            event.setClassName(cn == null ? null : cn.getClassName());
            accessibility.get().onAccessibilityEvent(event);
            report("window " + window);
        }
        accessibility.destroy();
        report("destroy");
        // A TreeMap sorts the keys, so the printed settings come out in the same order from run to
        // run.
        System.out.println(PREF_SETTINGS + ": " + new TreeMap<>(prefs.getAll()));
    }

    private static String[] names(String property) {
        String value = System.getProperty(property, "");
        // An unset or empty property gives no names, because splitting "" would give one empty
        // name.
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    /** Prints the toasts, broadcasts and MyService starts since the last step, running each start. */
    private void report(String step) {
        System.out.println("== " + step);
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // The shadow keeps every toast shown since the run began, so only the entries past
        // toastsSeen are new.
        for (Toast toast : toasts.subList(toastsSeen, toasts.size())) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        toastsSeen = toasts.size();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent broadcast : broadcasts.subList(broadcastsSeen, broadcasts.size())) {
            System.out.println("broadcast: " + broadcast.getAction());
        }
        broadcastsSeen = broadcasts.size();
        // Keeps pulling until the queue is empty, so every start made during the step is printed
        // and run.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("MyService start: " + start.getStringExtra(SERVICE_STATUS) + " / " + start.getStringExtra(SUB_STATUS));
            // MyService is built once and reused, so later starts reach the same instance, as with
            // a service that keeps running.
            if (myService == null) {
                myService = Robolectric.buildService(MyService.class).create();
            }
            // The intent is replayed through onStartCommand. The last foreground notification then
            // shows the title and text that this start set.
            Notification notification = shadowOf(myService.withIntent(start).startCommand(0, ++startId).get()).getLastForegroundNotification();
            System.out.println("  notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
