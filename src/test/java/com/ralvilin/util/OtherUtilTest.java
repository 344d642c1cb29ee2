/*
 * Pins the exact text of OtherUtil's duration, size and speed formatters at each unit boundary.
 */
package com.ralvilin.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OtherUtilTest {
    @Test
    public void formatDurationAddsHoursFromAnHour() {
        // Minutes and seconds are not zero-padded, so 60 s gives "1:0". An hours field appears
        // only from 3600 s.
        assertEquals("0:59", OtherUtil.FormatDuration(59));
        assertEquals("1:0", OtherUtil.FormatDuration(60));
        assertEquals("59:59", OtherUtil.FormatDuration(3599));
        assertEquals("1:0:0", OtherUtil.FormatDuration(3600));
    }

    @Test
    public void formatFileSizeAtEachUnit() {
        assertEquals("1023B", OtherUtil.FormatFileSize(1023));
        assertEquals("1KB", OtherUtil.FormatFileSize(1024));
        // 1048575 bytes is 1023.999 KB but shows as 1023KB, so KB values are truncated, with no
        // decimals.
        assertEquals("1023KB", OtherUtil.FormatFileSize(1024 * 1024 - 1));
        // From one megabyte on, values carry two decimals.
        assertEquals("1.00MB", OtherUtil.FormatFileSize(1024 * 1024));
        assertEquals("1.00GB", OtherUtil.FormatFileSize(1024L * 1024 * 1024));
    }

    @Test
    public void formatSpeedStopsAtMegabytes() {
        assertEquals("1023B/s", OtherUtil.FormatSpeed(1023));
        assertEquals("1KB/s", OtherUtil.FormatSpeed(1024));
        assertEquals("1.00MB/s", OtherUtil.FormatSpeed(1024 * 1024));
        // Speed has no GB step, so 1 GB/s is written as 1024.00MB/s.
        assertEquals("1024.00MB/s", OtherUtil.FormatSpeed(1024L * 1024 * 1024));
    }
}
