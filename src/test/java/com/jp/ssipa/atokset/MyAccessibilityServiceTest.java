/*
 * These Robolectric tests drive MyAccessibilityService by hand and check its effects: the
 * MyService starts it queues, the flags and names it saves in the PREF_SETTINGS preferences, the
 * broadcasts it sends and the toasts it shows. Each test begins in the same state, because connect
 * registers the activities and connects a new service. The helpers build window-state events from
 * flattened component names, and assertStarted takes the queued starts one at a time, in order.
 */
package com.jp.ssipa.atokset;

import static com.jp.ssipa.atokset.atoksetCommon.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {

    /**
     * Flattened component names ("package/.Class") for two ordinary apps, which the tests set
     * apart from the app's own CLASS_ATOKSET and from CLASS_OVERVIEW.
     */
    static final String NOTES = "com.example.notes/.EditActivity";
    static final String MAIL = "com.example.mail/.InboxActivity";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MyAccessibilityService> controller;
    private MyAccessibilityService service;

    @Before
    public void connect() {
        // Each name is registered with the shadow package manager, so each must parse with
        // unflattenFromString.
        for (String name : new String[] {NOTES, MAIL, CLASS_ATOKSET, CLASS_OVERVIEW}) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(ComponentName.unflattenFromString(name));
        }
        // The controller only runs onCreate, so the connect callback is called by hand, as the
        // system would after enabling the service.
        controller = Robolectric.buildService(MyAccessibilityService.class).create();
        service = controller.get();
        service.onServiceConnected();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
    }

    private void windowChanged(String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
    }

    private void show(String activity) {
        ComponentName cn = ComponentName.unflattenFromString(activity);
        windowChanged(cn.getPackageName(), cn.getClassName());
    }

    private void assertStarted(String status, String substat) {
        // This takes the oldest start still queued, so each call checks the next start in order
        // and the starts already taken are gone.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("com.jp.ssipa.atokset", MyService.class.getName()), intent.getComponent());
        assertEquals(status, intent.getStringExtra(SERVICE_STATUS));
        assertEquals(substat, intent.getStringExtra(SUB_STATUS));
    }

    @Test
    public void connectStartsMyServiceAndShowsForcedToast() {
        // At connect, MyService is expected to be started with STAT_BOOT, the accessibility flag
        // stays false, and the given toast is shown.
        assertStarted(STAT_BOOT, "Accessibility start");
        assertFalse(prefs().getBoolean(PREF_ACCESSIBILITY, true));
        assertEquals("AtokSet Pro サービス開始失敗", ShadowToast.getTextOfLatestToast());
        // The private mInfo field is read by reflection to check that the service asked for
        // window-state events alone.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes);
    }

    @Test
    public void followsTheActivityInFront() {
        // Drops the boot start from connect, so the first assertStarted sees the start for
        // CLASS_ATOKSET.
        shadowOf(app).clearStartedServices();
        show(CLASS_ATOKSET);
        assertStarted("CHANGE_VIEW", CLASS_ATOKSET);
        // The flag stays false when the app's own activity is in front and turns true for another
        // app's activity.
        assertFalse(prefs().getBoolean(PREF_ACCESSIBILITY, true));

        show(NOTES);
        assertStarted("CHANGE_VIEW", NOTES);
        assertTrue(prefs().getBoolean(PREF_ACCESSIBILITY, false));
        show(MAIL);
        assertStarted("CHANGE_VIEW", MAIL);
        assertEquals(MAIL, prefs().getString(PREF_FORE_ACTIVITY, null));
        // Only the third of these three broadcasts is checked to be ACTIVITY_UP_BROADCAST.
        assertEquals(3, shadowOf(app).getBroadcastIntents().size());
        assertEquals(ACTIVITY_UP_BROADCAST, shadowOf(app).getBroadcastIntents().get(2).getAction());

        // Neither the recents screen nor a window that is no activity replaces the stored name.
        show(CLASS_OVERVIEW);
        assertStarted("CHANGE_VIEW", MAIL);
        windowChanged("com.example.mail", "android.widget.PopupWindow");
        assertStarted("CHANGE_VIEW", MAIL);
        assertEquals(MAIL, prefs().getString(PREF_FORE_ACTIVITY, null));

        // An event with no class name is expected to start no MyService at all, and no "View
        // changed." toast appears because DEBUG_CHECK is unset.
        windowChanged("com.example.mail", null);
        assertEquals(5, shadowOf(app).getBroadcastIntents().size());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(ShadowToast.showedToast("View changed."));
    }

    @Test
    public void startReloadsDebugSetting() {
        // The flag is written after connect, and the start command in the next line is what has to
        // read it in.
        prefs().edit().putBoolean(DEBUG_CHECK, true).commit();
        controller.startCommand(0, 1);
        show(NOTES);
        assertTrue(ShadowToast.showedToast("View changed."));
        // With debug on, the last toast is expected to be the activity name in brackets after
        // "PRO.".
        assertEquals("PRO. [" + NOTES + "]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyEndsTracking() {
        // Showing NOTES sets the flag to true, so the false read after destroy shows that destroy
        // cleared it.
        show(NOTES);
        shadowOf(app).clearStartedServices();
        controller.destroy();
        assertFalse(prefs().getBoolean(PREF_ACCESSIBILITY, true));
        assertStarted(STAT_BOOT, "Accessibility stop");
    }
}
