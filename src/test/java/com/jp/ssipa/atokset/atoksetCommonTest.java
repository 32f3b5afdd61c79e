/*
 * Checks three helpers in atoksetCommon. hex2bin decodes two hex digits per byte, and a bad digit
 * throws. debugLog writes only to a log file that already exists. stacktraceToString keeps the
 * "Caused by" section of a chained exception.
 */
package com.jp.ssipa.atokset;

import static org.junit.Assert.*;

import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class atoksetCommonTest {

    @Test
    public void hex2binDecodesPairs() {
        // "0a" gives 10, "ff" gives 255, which wraps to -1 as a byte, and the unpaired trailing
        // "1" adds no byte.
        assertArrayEquals(new byte[] {10, -1}, atoksetCommon.hex2bin("0aff1"));
        assertThrows(NumberFormatException.class, () -> atoksetCommon.hex2bin("0g"));
    }

    @Test
    public void debugLogAppendsOnlyToExistingFile() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "atokset.log");
        atoksetCommon.debugLog("first");
        // With no log file present, the call creates none.
        assertFalse(log.exists());

        assertTrue(log.createNewFile());
        atoksetCommon.debugLog("second");
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(1, lines.size());
        // The line ends in a space and the message, so something is written before the message.
        assertTrue(lines.get(0).endsWith(" second"));
    }

    @Test
    public void stacktraceToStringIncludesCause() {
        String trace = atoksetCommon.stacktraceToString(new Exception("outer", new IllegalStateException("inner")));
        assertTrue(trace.contains("Caused by: java.lang.IllegalStateException: inner"));
    }
}
