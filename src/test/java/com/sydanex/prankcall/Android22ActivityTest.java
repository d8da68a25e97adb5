package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Android22ActivityTest {
    @Before
    public void setUp() {
        Calls.device();
        Calls.prefs("talktime", 65);
        Calls.prefs("vibratemode", "ON");
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        Android22Activity a = Calls.open(Android22Activity.class);
        assertEquals("Bob", Calls.text(a, R.id.chosenfakename));
        assertEquals("555", Calls.text(a, R.id.chosenfakenumber));
        assertTrue(Calls.player(a, "mp").isPlaying());
        assertTrue(Calls.vibrating());

        Calls.tap(a.findViewById(R.id.answercall));
        assertFalse(Calls.vibrating());
        assertFalse(Calls.player(a, "mp").isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.AnswerParentLayout).getVisibility());
        assertEquals("Bob", Calls.text(a, R.id.chosenfakename1));
        Calls.tap(a.findViewById(R.id.SpeakerLayout));
        assertTrue(Calls.audio().isSpeakerphoneOn());
        Calls.seconds(64);
        assertEquals("01:04", Calls.text(a, R.id.timer));
        assertFalse(a.isFinishing());
        Calls.seconds(1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void endCallAndRejectClose() {
        Android22Activity a = Calls.open(Android22Activity.class);
        Calls.tap(a.findViewById(R.id.answercall));
        Calls.tap(a.findViewById(R.id.EndCallLayout));
        assertTrue(a.isFinishing());

        Android22Activity b = Calls.open(Android22Activity.class);
        Calls.tap(b.findViewById(R.id.rejectcall));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
    }

    @Test
    public void silentUnansweredCallIsMissed() {
        Calls.audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Android22Activity a = Calls.open(Android22Activity.class);
        assertFalse(Calls.player(a, "mp").isPlaying());
        assertFalse(Calls.vibrating());
        Calls.seconds(51);
        assertTrue(a.isFinishing());
        assertEquals("Bob 555", Calls.missedCall());
    }
}
