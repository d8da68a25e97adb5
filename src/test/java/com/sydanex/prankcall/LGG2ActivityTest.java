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
public class LGG2ActivityTest {
    @Before
    public void setUp() {
        Calls.device();
        Calls.prefs("talktime", 65);
        Calls.prefs("vibratemode", "ON");
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        LGG2Activity a = Calls.open(LGG2Activity.class);
        assertEquals("Bob", Calls.text(a, R.id.nameTV));
        assertEquals("555", Calls.text(a, R.id.numberTV));
        assertTrue(Calls.player(a, "mp").isPlaying());
        assertTrue(Calls.vibrating());

        Calls.tap(a.findViewById(R.id.answerCall));
        assertFalse(Calls.vibrating());
        assertEquals(View.VISIBLE, a.findViewById(R.id.incall_receive_linear).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.receive_layout).getVisibility());
        assertFalse(Calls.player(a, "mp").isPlaying());
        Calls.tap(a.findViewById(R.id.SpeakerLayout));
        assertTrue(Calls.audio().isSpeakerphoneOn());
        assertEquals(View.VISIBLE, a.findViewById(R.id.timer).getVisibility());
        Calls.seconds(64);
        assertEquals("01:04", Calls.text(a, R.id.timer));
        assertFalse(a.isFinishing());
        Calls.seconds(1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void endCallAndRejectClose() {
        LGG2Activity a = Calls.open(LGG2Activity.class);
        Calls.tap(a.findViewById(R.id.answerCall));
        Calls.tap(a.findViewById(R.id.EndCallLayout));
        assertTrue(a.isFinishing());

        LGG2Activity b = Calls.open(LGG2Activity.class);
        Calls.tap(b.findViewById(R.id.endcall_layout));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
    }

    @Test
    public void silentUnansweredCallIsMissed() {
        Calls.audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        LGG2Activity a = Calls.open(LGG2Activity.class);
        assertFalse(Calls.player(a, "mp").isPlaying());
        assertFalse(Calls.vibrating());
        Calls.seconds(51);
        assertTrue(a.isFinishing());
        assertEquals("Bob 555", Calls.missedCall());
    }
}
