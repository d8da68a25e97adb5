package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

public class Samsung40ActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return Samsung40Activity.class;
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        Samsung40Activity a = Calls.open(Samsung40Activity.class);
        assertEquals("Bob", Calls.text(a, R.id.chosenfakename));
        assertEquals("555", Calls.text(a, R.id.chosenfakenumber));
        assertTrue(Calls.player(a, "mp").isPlaying());
        assertTrue(Calls.vibrating());

        Calls.tap(a.findViewById(R.id.ParentLayout));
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
        Samsung40Activity a = Calls.open(Samsung40Activity.class);
        Calls.tap(a.findViewById(R.id.ParentLayout));
        Calls.tap(a.findViewById(R.id.EndCallLayout));
        assertTrue(a.isFinishing());

        Samsung40Activity b = Calls.open(Samsung40Activity.class);
        Calls.tap(b.findViewById(R.id.rejectcall));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
    }
}
