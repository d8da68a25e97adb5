/*
 * Calls checkFakeCallTime directly, with each call standing for one tick of the service. The tests
 * read which screen opened from Robolectric's queue of started activities. They read the Due
 * column with SQL to see which rows are still pending (0) and which are rung or retired (1).
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The scheduler: DBHelper.checkFakeCallTime, run once a second by BackgroundService. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    DBHelper db;

    @Before
    public void setUp() {
        db = new DBHelper(Calls.app());
    }

    /** A time in the stored form, offset from now, taken early in a second so a pass falls in it. */
    static String at(int seconds) {
        while (System.currentTimeMillis() % 1000 > 200) Thread.yield();
        // The loop waits until at most 200 ms of the current second have passed, so the passes
        // that follow fall in the same second. At 12:00:00.150, at(2) gives "…12:0:2".
        return new SimpleDateFormat("dd/MM/yyyy H:m:s").format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    static Intent nextScreen() {
        // Each call returns the next queued start and removes it, so a following null means
        // nothing else was opened.
        return shadowOf(Calls.app()).getNextStartedActivity();
    }

    int due(String name) {
        // The name must match an inserted row; with no match, moveToFirst fails and getInt throws.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT Due FROM Table_Schedule WHERE Name = ?", new String[]{name});
        c.moveToFirst();
        return c.getInt(0);
    }

    @Test
    public void ringsChosenScreenAtScheduledSecondAndSkipsMessages() {
        // Layout number 9 maps to SonyActivity.
        Calls.prefs("selectedlayout", 9);
        // The message row is due in the same second but must neither open a screen nor be marked
        // due.
        db.addScheduleCall("Text", "1", at(0), at(0), "message");
        db.addScheduleCall("Bob", "555", at(0), at(0), "call");
        db.checkFakeCallTime();
        Intent call = nextScreen();
        assertEquals(SonyActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Bob", call.getStringExtra("myfakename"));
        assertEquals("555", call.getStringExtra("myfakenumber"));
        assertNull(nextScreen());
        assertEquals(1, due("Bob"));
        assertEquals(0, due("Text"));
    }

    @Test
    public void repeatRingsSameScreenAfterIntervalUntilCount() {
        // Layout number 0 maps to SamsungS6Activity.
        Calls.prefs("selectedlayout", 0);
        Calls.prefs("repeatinterval", 1);
        // A count of 2 means two rings in all: the first ring and one repeat.
        Calls.prefs("repeatcount", 2);
        db.addScheduleCall("Bob", "555", at(0), at(0), "call");
        db.checkFakeCallTime();
        assertEquals(SamsungS6Activity.class.getName(), nextScreen().getComponent().getClassName());
        // A stored interval of 1 minute waits 1 * 60 + 60 passes.
        for (int pass = 1; pass < 120; pass++) db.checkFakeCallTime();
        // Passes 1 to 119 open nothing, and the row stays pending while a repeat is left.
        assertNull(nextScreen());
        assertEquals(0, due("Bob"));
        // The 120th pass rings the repeat; with the count reached, the row is retired.
        db.checkFakeCallTime();
        assertEquals(SamsungS6Activity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(1, due("Bob"));
    }

    /** An interval picked with the count left unset rings once more, then stops. */
    @Test
    public void repeatWithCountUnsetRetiresAfterOneRepeat() {
        Calls.prefs("repeatinterval", 1);
        db.addScheduleCall("Bob", "555", at(0), at(0), "call");
        // 121 passes cover the first ring at pass 0 and the repeat at pass 120.
        for (int pass = 0; pass <= 120; pass++) db.checkFakeCallTime();
        assertEquals(1, due("Bob"));
    }

    @Test
    public void callWhoseTimePassedUnrungIsRetired() {
        // Late fell due two minutes ago and was never rung, so it is retired without opening a
        // screen. Soon is still a minute away and stays pending.
        db.addScheduleCall("Late", "1", at(-200), at(-120), "call");
        db.addScheduleCall("Soon", "2", at(0), at(60), "call");
        db.checkFakeCallTime();
        assertNull(nextScreen());
        assertEquals(1, due("Late"));
        assertEquals(0, due("Soon"));
    }
}
