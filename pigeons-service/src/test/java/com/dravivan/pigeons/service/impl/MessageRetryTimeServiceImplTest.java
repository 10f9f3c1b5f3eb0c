/*
 * Checks the retry schedule of MessageRetryTimeServiceImpl without a Spring context. Levels 1 to 7
 * wait 2, 10 and 15 minutes, then 1, 2, 5 and 10 hours, each result rounded to a whole minute or
 * hour. getNextDeliverTime gives null for levels 0 and 8, and getDeliverTime for 1 and 9.
 */
package com.dravivan.pigeons.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MessageRetryTimeServiceImplTest {

    private final MessageRetryTimeServiceImpl service = new MessageRetryTimeServiceImpl();

    /** Asserts the wait after level is the given amount, rounded to the nearest whole unit. */
    private void assertWait(int level, long amount, TimeUnit unit) {
        // before is read ahead of the call, so the tolerance is half a unit plus one second. For
        // level 1 the target is before + 120000 ms, and the result must lie within 30000 + 1000 ms
        // of it.
        long before = System.currentTimeMillis();
        Date next = service.getNextDeliverTime(level);
        long target = before + unit.toMillis(amount);
        long half = unit.toMillis(1) / 2;
        assertTrue("level " + level + " gives " + next, Math.abs(next.getTime() - target) <= half + 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(next);
        // Zero milliseconds and seconds show rounding to the minute; for hours, zero minutes as
        // well.
        assertEquals(0, calendar.get(Calendar.MILLISECOND));
        assertEquals(0, calendar.get(Calendar.SECOND));
        if (unit == TimeUnit.HOURS) {
            assertEquals(0, calendar.get(Calendar.MINUTE));
        }
    }

    @Test
    public void levelsWaitOnTheirScheduleRounded() {
        assertWait(1, 2, TimeUnit.MINUTES);
        assertWait(2, 10, TimeUnit.MINUTES);
        assertWait(3, 15, TimeUnit.MINUTES);
        assertWait(4, 1, TimeUnit.HOURS);
        assertWait(5, 2, TimeUnit.HOURS);
        assertWait(6, 5, TimeUnit.HOURS);
        assertWait(7, 10, TimeUnit.HOURS);
    }

    @Test
    public void retriesEndOutsideLevelsOneToSeven() {
        assertNull(service.getNextDeliverTime(0));
        assertNull(service.getNextDeliverTime(8));
        // getDeliverTime is checked separately and also returns null for 1 and 9.
        assertNull(service.getDeliverTime(1));
        assertNull(service.getDeliverTime(9));
    }
}
