package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtcActivityTest {
    @Before
    public void setUp() {
        Calls.device();
        Calls.prefs("talktime", 65);
        Calls.prefs("vibratemode", "ON");
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        HtcActivity a = Calls.open(HtcActivity.class);
        assertEquals("Bob", Calls.text(a, R.id.nameTV));
        assertEquals("555", Calls.text(a, R.id.numberTV));
        assertTrue(Calls.player(a, "mp").isPlaying());
        assertTrue(Calls.vibrating());

        Calls.tap(a.findViewById(R.id.wait_answer));
        assertFalse(Calls.vibrating());
        assertFalse(Calls.player(a, "mp").isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.end_call).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mute_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.wait_answer).getVisibility());
        ImageView speaker = a.findViewById(R.id.SpeakerLayout);
        Calls.tap(speaker);
        assertTrue(Calls.audio().isSpeakerphoneOn());
        assertEquals(R.drawable.speaker_on_on, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        Calls.seconds(64);
        assertEquals("01:04", Calls.text(a, R.id.timer));
        assertFalse(a.isFinishing());
        Calls.seconds(1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void endCallAndDeclineClose() {
        HtcActivity a = Calls.open(HtcActivity.class);
        Calls.tap(a.findViewById(R.id.wait_answer));
        Calls.tap(a.findViewById(R.id.end_call));
        assertTrue(a.isFinishing());

        HtcActivity b = Calls.open(HtcActivity.class);
        Calls.tap(b.findViewById(R.id.wait_endcall));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
    }

    @Test
    public void silentUnansweredCallIsMissed() {
        Calls.audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        HtcActivity a = Calls.open(HtcActivity.class);
        assertFalse(Calls.player(a, "mp").isPlaying());
        assertFalse(Calls.vibrating());
        Calls.seconds(51);
        assertTrue(a.isFinishing());
        assertEquals("Bob 555", Calls.missedCall());
    }
}
