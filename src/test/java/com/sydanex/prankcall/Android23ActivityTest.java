package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;

import org.junit.Test;

public class Android23ActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return Android23Activity.class;
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        Android23Activity a = Calls.open(Android23Activity.class);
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
        endsAtTalkTime(a);
    }

    @Test
    public void endCallAndRejectClose() {
        Android23Activity a = Calls.open(Android23Activity.class);
        Calls.tap(a.findViewById(R.id.answercall));
        Calls.tap(a.findViewById(R.id.EndCallLayout));
        assertTrue(a.isFinishing());

        Android23Activity b = Calls.open(Android23Activity.class);
        Calls.tap(b.findViewById(R.id.rejectcall));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
    }

    @Test
    public void vibrateModeOffDoesNotVibrate() {
        Calls.prefs("vibratemode", "OFF");
        Calls.audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Android23Activity a = Calls.open(Android23Activity.class);
        assertFalse(Calls.player(a, "mp").isPlaying());
        assertFalse(Calls.vibrating());
    }
}
