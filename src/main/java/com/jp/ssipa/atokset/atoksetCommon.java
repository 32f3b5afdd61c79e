/*
 * Holds shared static helpers and constants: SDK-level and device-model flags computed once at
 * class load, preference keys and the settings file name, status strings passed as intent extras,
 * fixed hex byte strings, and helpers for hex decoding, a root check, logging and stack trace
 * text. debugLog always writes to Logcat and appends a timestamped line to a file in external
 * storage only when that file is already present.
 */
package com.jp.ssipa.atokset;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class atoksetCommon {

    /**
     * Parses each pair of hex digits in base 16 and casts it to a byte, so "0aff" gives {10, -1}
     * because 255 cast to byte is -1; an odd-length string drops its last digit, and a non-hex
     * digit throws NumberFormatException.
     */
    public static byte[] hex2bin(String hex) {
        int len  = hex.length()/2;
        byte[] bytes=new byte[len];
        for(int index=0;index<len;index++){
            bytes[index]=(byte)Integer.parseInt(hex.substring(2*index,2*(index+1)),16);
        }
        return bytes;
    }

    /**
     * Evaluated once, when the class is first loaded.
     */
    public static final boolean isKitKat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ;
    public static final boolean isLOLLIPOP = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ;
    public static final boolean isOREO = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ;

    public static final String modelname = Build.MODEL ;
    /**
     * The first model check matches a substring, the second requires the exact model string.
     */
    public static final boolean isGEMINI = modelname.contains("Gemini") ;
    public static final boolean isCOSMO = modelname.equals("Cosmo_Communicator") ;

    public static final int seek_shift = 0 ;

    /**
     * Hex byte strings in the form hex2bin reads; each needs an even length, or hex2bin drops the
     * final digit.
     */
    public static final String atok_sw1 = "8f251a600000000049a60e00000000000100";
    public static final String atok_sw2 = "010000008f251a600000000049a60e0000000000000000000000000090251a60000000000d530300000000000100";
    public static final String atok_sw3 = "0100000090251a60000000000d53030000000000000000000000000090251a6000000000c7750500000000000100";
    public static final String atok_sw4 = "0000000090251a6000000000c775050000000000000000000000000090251a600000000012410800000000000100";
    public static final String atok_sw5 = "0000000090251a600000000012410800000000000000000000000000";

    /**
     * Same format as ComponentName.flattenToShortString, so they can be compared directly with
     * fore_activity.
     */
    public static final String CLASS_ATOKSET = "com.jp.ssipa.atokset/.MainActivity";
    public static final String CLASS_OVERVIEW = "com.android.systemui/.recents.RecentsActivity";

    public static final int COUNT_LIMIT = 50 ;

    /**
     * PREF_SETTINGS is the name of the SharedPreferences file; the other keys index values within
     * preferences.
     */
    public static final String PREF_SETTINGS="SETTINGS_PREF";
    public static final String PREF_ACTIVITYS="ACTIVITYS_PREF";
    public static final String PREF_COUNT="COUNT_PREF";
    public static final String PREF_FORE_ACTIVITY="PREF_FORE_ACTIVITY";
    public static final String PREF_ACCESSIBILITY="PREF_ACCESSIBILITY" ;
    public static final String ACTIVITYS_NUM="ACTIVITYS_NUM";
    public static final String KEYEVENT_ID_PREF="PREF_EVENTID";

    public static final String ACTIVITY_UP_BROADCAST = "COM.JP.SSIPA.ATOKSET_UPDATE" ;
    public static final String SCANCD_SPACE_PREF="PREF_SCANCD_SPACE";
    public static final String SCANCD_ALT_PREF="PREF_SCANCD_ALT";
    public static final String SERVICE_CHECK="PREF_SERVICE";
    public static final String BOOT_CHECK="PREF_BOOT";
    public static final String BOOT_SETTINGS_CHECK="PREF_BOOT_SETTINGS";
    public static final String ACTIVITY_CHECK="PREF_ACTIVITY";
    public static final String DEBUG_CHECK="PREF_DEBUG";
    public static final String DELAY_TIMER="DELAY_TIME";
    public static final String CONTAINS_CHECK = "PREF_CONTAINS";
    public static final String ESC_MODE_CHECK = "PREF_ESC_MODE";

    /**
     * SERVICE_STATUS and SUB_STATUS are intent extra keys; the STAT_ values are passed under
     * SERVICE_STATUS.
     */
    public static final String SERVICE_STATUS="SERVICE_STATUS" ;
    public static final String STAT_BOOT="STAT_BOOT" ;
    public static final String STAT_DELETE="STAT_DELETE" ;
    public static final String STAT_LOCKOFF="STAT_LOCKOFF" ;
    public static final String STAT_SCROFF="STAT_SCROFF" ;
    public static final String STAT_ADD="STAT_ADD" ;
    public static final String SUB_STATUS="SUB_STATUS" ;
    public static final String SUB_STAT_STICKY="SUB_STAT_STICKY" ;

    /**
     * Returns true whenever exec of "su" throws no IOException; the process is destroyed at once
     * without waiting for it or reading its result.
     */
    public static boolean isRoot() {
        Process process   = null;
        try {
            process = Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            return false;
        }
        process.destroy();
        return true;
    }

    public static void debugLog(String string) {

        final String TAG = "atokset" + " ";
        Log.v(TAG, string);

        // Resolves against the primary external storage directory.
        final String path = Environment.getExternalStorageDirectory() + "/atokset.log";
        File file = new File(path);

        // Only append when the log file already exists
        file.getParentFile().mkdir();
        if (file.exists()) {
            Calendar date1 = Calendar.getInstance();
            // A line looks like "14:05:09 042 message": hours, minutes, seconds, then
            // milliseconds.
            SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss SSS");
            try {
                // true opens the file in append mode, so earlier lines are kept.
                FileOutputStream fos = new FileOutputStream(file, true);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                BufferedWriter bw = new BufferedWriter(osw);

                bw.write(sdf1.format(date1.getTime()) + " " + string + "\n");
                // Cleanup
                bw.flush();
                // Any exception raised while writing is caught and ignored, so a write failure
                // does not reach the caller.
                bw.close();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Prints the full stack trace into an in-memory StringWriter and returns it as one string.
     */
    public static String stacktraceToString(Exception p_exp) {
        StringWriter strw = new StringWriter();
        PrintWriter pw = new PrintWriter(strw);
        p_exp.printStackTrace(pw);
        pw.flush();
        return strw.toString();
    }
}
