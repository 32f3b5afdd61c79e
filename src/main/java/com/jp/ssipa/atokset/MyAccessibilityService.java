/*
 * Runs as an accessibility service that watches window-state changes, saves the foreground
 * activity's short component name in the settings preferences, and sends each change to MyService
 * as a CHANGE_VIEW start with that name. Connecting and destroying both start MyService with
 * STAT_BOOT and write PREF_ACCESSIBILITY false. The flag turns true only after the first activity
 * change to something other than CLASS_ATOKSET clears start_check. Static fields keep the debug
 * flag, the pending-start flag, the last foreground activity and the current toast across calls.
 * getPreferences must run before toastDisplay so unforced toasts follow the stored debug setting.
 */
package com.jp.ssipa.atokset;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

public class MyAccessibilityService extends AccessibilityService {

    /**
     * Loaded from DEBUG_CHECK by getPreferences; while false, toastDisplay shows only forced
     * messages.
     */
    static boolean debug_check = false ;
    /**
     * Set on connect and cleared by the first qualifying activity change, which is also when
     * PREF_ACCESSIBILITY is written true.
     */
    static boolean start_check = false ;
    /**
     * Last foreground component in "package/.Class" form; keeps its previous value when the
     * recents screen opens, so that screen is never stored.
     */
    static String fore_activity = "" ;
    /**
     * Held so the next toastDisplay can cancel it before showing a new toast, which keeps toasts
     * from queuing up.
     */
    static Toast stoast =  null ;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        getPreferences() ;
        atoksetCommon.debugLog("Accessibility onStart for get pref") ;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        atoksetCommon.debugLog("Accessibility onServiceConnected") ;

        // Subscribes only to window state changes; onAccessibilityEvent still checks the type
        // before acting.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // This flag exists only from API 16, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        setServiceInfo(info);

        // Reloads the debug flag before any toast, then starts MyService and marks the start as
        // pending.
        getPreferences() ;
        startMyService(atoksetCommon.STAT_BOOT, "Accessibility start") ;
        start_check = true;
        // Stays false until onAccessibilityEvent confirms a change to another activity.
        setPreferences(atoksetCommon.PREF_ACCESSIBILITY, false) ;

        toastDisplay("AtokSet Pro サービス開始失敗", true) ;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();

        if ( eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ) {

            // Both names are needed to build the ComponentName below.
            if (event.getPackageName() == null || event.getClassName() == null) {
                return;
            }

            toastDisplay("View changed.", false) ;
            // Sent for every window change with names, including windows that are not activities,
            // before the activity lookup.
            Intent intentBroadcast = new Intent(atoksetCommon.ACTIVITY_UP_BROADCAST) ;
            sendBroadcast(intentBroadcast);

            ComponentName cn = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());

            // Windows that are not activities make the lookup return null, so fore_activity is
            // left unchanged, yet CHANGE_VIEW below is still sent with the previous value.
            ActivityInfo activity = tryGetActivity(cn);
            if (activity != null) {
                // For example, opening recents gives
                // "com.android.systemui/.recents.RecentsActivity", which equals CLASS_OVERVIEW and
                // is skipped.
                if (!cn.flattenToShortString().equals(atoksetCommon.CLASS_OVERVIEW)) {
                    fore_activity = cn.flattenToShortString() ;
                }
                // Compares fore_activity rather than cn, so after a recents event it tests the
                // previously stored activity.
                if (start_check && !fore_activity.equals(atoksetCommon.CLASS_ATOKSET)) {
                    toastDisplay("AtokSet Pro サービス開始完了", true) ;
                    atoksetCommon.debugLog("AtokSet Pro サービス開始完了") ;
                    start_check = false;
                    setPreferences(atoksetCommon.PREF_ACCESSIBILITY, true) ;
                }
                SharedPreferences spin = getSharedPreferences(atoksetCommon.PREF_SETTINGS, MODE_PRIVATE);
                SharedPreferences.Editor activity_edit = spin.edit();
                activity_edit.putString(atoksetCommon.PREF_FORE_ACTIVITY, fore_activity);

                // commit writes synchronously, so the value is saved before MyService is started
                // below.
                activity_edit.commit();
                toastDisplay("PRO. [" + fore_activity + "]", false);
            }


            // change view
            startMyService("CHANGE_VIEW",fore_activity) ;
        }
    }

    /**
     * Returns null when the package manager has no activity under that component name.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onInterrupt() {
        atoksetCommon.debugLog("Accessibility onInterrupt") ;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Toast.makeText(this, "AtokSet Pro サービス停止", Toast.LENGTH_SHORT).show();
        // Clears the flag, then starts MyService again with STAT_BOOT and "Accessibility stop" as
        // the sub-status.
        setPreferences(atoksetCommon.PREF_ACCESSIBILITY, false) ;
        startMyService(atoksetCommon.STAT_BOOT, "Accessibility stop") ;
        atoksetCommon.debugLog("Accessibility onDestroy") ;
    }

    public void getPreferences() {
        SharedPreferences pref = getSharedPreferences(atoksetCommon.PREF_SETTINGS, MODE_PRIVATE);

        debug_check = pref.getBoolean(atoksetCommon.DEBUG_CHECK, false);

    }

    public void setPreferences(String prefstr, boolean value) {
        SharedPreferences pref = getSharedPreferences(atoksetCommon.PREF_SETTINGS, MODE_PRIVATE);

        SharedPreferences.Editor editor_mine = pref.edit();
        editor_mine.putBoolean(prefstr, value);
        editor_mine.commit();

    }

    /**
     * forcemode bypasses debug_check; every shown toast uses LENGTH_LONG.
     */
    public void toastDisplay(String msg, boolean forcemode) {
        if (!debug_check && !forcemode) return ;
        if (stoast != null) {
            stoast.cancel();
        }
        stoast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        stoast.show();
    }

    /**
     * status and substat travel as the SERVICE_STATUS and SUB_STATUS extras; from Oreo on the
     * service is started as a foreground service.
     */
    public void startMyService(String status, String substat) {
        Intent intent = new Intent(this, MyService.class) ;
        intent.putExtra(atoksetCommon.SERVICE_STATUS, status) ;
        intent.putExtra(atoksetCommon.SUB_STATUS, substat) ;
        if (atoksetCommon.isOREO) {
            startForegroundService(intent);
        }else{
            //Android Oreo以外
            startService(intent);
        }
    }
}
