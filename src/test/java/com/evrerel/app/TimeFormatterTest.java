package com.evrerel.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The control bar's times: minutes and two-digit seconds, partial seconds dropped. */
public class TimeFormatterTest {
    @Test
    public void formatsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("75:00", TimeFormatter.format(75 * 60000));
    }
}
