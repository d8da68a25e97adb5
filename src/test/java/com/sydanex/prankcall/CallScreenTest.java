package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** What every call screen's test shares: the device, a talk time of 65 s, and the missed call. */
@RunWith(RobolectricTestRunner.class)
public abstract class CallScreenTest {
    abstract Class<? extends Activity> screen();

    /** The view that shows the photo stored under imageuri. */
    abstract int photoId();

    /** Answers the ringing call the way this screen takes it. */
    abstract void answer(Activity a);

    @Before
    public void setUp() {
        Calls.device();
        Calls.prefs("talktime", 65); // over a minute, so the end check must count whole seconds
        Calls.prefs("vibratemode", "ON");
    }

    /** Opens the screen: it shows the caller's name and number, rings and vibrates. */
    Activity ringing(int nameId, int numberId) {
        Activity a = Calls.open(screen());
        assertEquals("Bob", Calls.text(a, nameId));
        assertEquals("555", Calls.text(a, numberId));
        assertTrue(Calls.player(a, "mp").isPlaying());
        assertTrue(Calls.vibrating());
        return a;
    }

    /** After the answer, the timer counts and the call ends by itself at the talk time. */
    static void endsAtTalkTime(Activity a) {
        Calls.seconds(64);
        assertEquals("01:04", Calls.text(a, R.id.timer));
        assertFalse(a.isFinishing());
        Calls.seconds(1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void storedPhotoShows() throws Exception {
        Calls.prefs("imageuri", Calls.photo());
        ImageView photo = Calls.open(screen()).findViewById(photoId());
        assertTrue(photo.isShown());
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void silentUnansweredCallIsMissed() {
        Calls.audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Activity a = Calls.open(screen());
        assertFalse(Calls.player(a, "mp").isPlaying());
        assertFalse(Calls.vibrating());
        Calls.seconds(51);
        assertTrue(a.isFinishing());
        assertEquals("Bob 555", Calls.missedCall());
    }

    @Test
    public void unsetTalkTimeLasts15SecondsAndTheClosedScreenStopsCounting() {
        Calls.app().getSharedPreferences("fakecall", Context.MODE_PRIVATE).edit().remove("talktime").commit();
        Activity a = Calls.open(screen());
        answer(a);
        Calls.seconds(14);
        assertFalse(a.isFinishing());
        Calls.seconds(1);
        assertTrue(a.isFinishing());
        Calls.close(a);
        Calls.seconds(2);
        assertEquals("00:15", Calls.text(a, R.id.timer));
    }

    /** Rung with the screen off, whose first pause is let pass, then missed: closing gives back all the call took. */
    @Test
    public void closedScreenGivesBackRingerAudioWakeLockAndLockScreen() {
        shadowOf((PowerManager) Calls.app().getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        Activity a = Calls.open(screen());
        Calls.seconds(51);
        Calls.close(a);
        assertFalse(Calls.player(a, "mp").isPlaying());
        assertFalse(Calls.vibrating());
        assertEquals(AudioManager.MODE_NORMAL, Calls.audio().getMode());
        assertFalse(Calls.audio().isSpeakerphoneOn());
        assertFalse(ReflectionHelpers.<PowerManager.WakeLock>getField(a, "partialWakeLock").isHeld());
        KeyguardManager km = (KeyguardManager) Calls.app().getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(shadowOf(km.newKeyguardLock("test")).isEnabled());
    }
}
