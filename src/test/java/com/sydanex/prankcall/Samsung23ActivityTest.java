package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Samsung23ActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return Samsung23Activity.class;
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        Samsung23Activity a = Calls.open(Samsung23Activity.class);
        assertEquals("Bob", Calls.text(a, R.id.chosenfakename));
        assertEquals("555", Calls.text(a, R.id.chosenfakenumber));
        assertTrue(Calls.player(a, "mp").isPlaying());
        assertTrue(Calls.vibrating());

        Calls.tap(a.findViewById(R.id.ParentCallLayout));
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
        Samsung23Activity a = Calls.open(Samsung23Activity.class);
        Calls.tap(a.findViewById(R.id.ParentCallLayout));
        Calls.tap(a.findViewById(R.id.EndCallLayout));
        assertTrue(a.isFinishing());

        Samsung23Activity b = Calls.open(Samsung23Activity.class);
        Calls.tap(b.findViewById(R.id.RejectParentLayout));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
    }

    @Test
    public void rejectAfterBackCloses() {
        Samsung23Activity a = Calls.open(Samsung23Activity.class);
        // as on a device, a released player throws IllegalStateException when used again
        shadowOf(Calls.player(a, "mp")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertFalse(Calls.vibrating());
        Calls.tap(a.findViewById(R.id.RejectParentLayout));
        assertTrue(a.isFinishing());
    }
}
