/*
 * Inherits every test, and overrides only screen(), so Android23Activity must keep
 * Android22Activity's view ids for those tests to find their views.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.media.AudioManager;

import org.junit.Test;

/** Android23Activity: Android22Activity's tests, and vibrate mode with Vibrate OFF neither rings nor vibrates. */
public class Android23ActivityTest extends Android22ActivityTest {
    @Override
    Class<? extends Activity> screen() {
        return Android23Activity.class;
    }

    @Test
    public void vibrateModeOffDoesNotVibrate() {
        Calls.prefs("vibratemode", "OFF");
        // setUp's device() left the ringer in normal mode; vibrate mode is set here before the
        // screen opens, because the screen reads the ringer mode on open.
        Calls.audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Activity a = Calls.open(screen());
        assertFalse(Calls.player(a, "mp").isPlaying());
        assertFalse(Calls.vibrating());
    }
}
