/*
 * Runs the shared call-screen tests on Samsung5360Activity, where one tap on ParentLayout answers
 * and one on RejectParentLayout rejects. The first test checks the answered state: vibration and
 * the "mp" player off, the answer panel replacing CallLayout, then speakerphone and the timer. The
 * second test checks that ending or rejecting finishes the activity.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

public class Samsung5360ActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return Samsung5360Activity.class;
    }

    @Override
    int photoId() {
        return R.id.photoIV;
    }

    @Override
    void answer(Activity a) {
        Calls.tap(a.findViewById(R.id.ParentLayout));
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        Activity a = ringing(R.id.nameTV, R.id.numberTV);

        answer(a);
        assertFalse(Calls.vibrating());
        assertEquals(View.VISIBLE, a.findViewById(R.id.AnswerParentLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.CallLayout).getVisibility());
        assertFalse(Calls.player(a, "mp").isPlaying());
        Calls.tap(a.findViewById(R.id.SpeakerLayout));
        assertTrue(Calls.audio().isSpeakerphoneOn());
        assertEquals(View.VISIBLE, a.findViewById(R.id.timer).getVisibility());
        endsAtTalkTime(a);
    }

    @Test
    public void endCallAndRejectClose() {
        // Opens the concrete class rather than screen(), so this test always runs on
        // Samsung5360Activity even in a subclass that overrides screen().
        Samsung5360Activity a = Calls.open(Samsung5360Activity.class);
        answer(a);
        Calls.tap(a.findViewById(R.id.EndCallLayout));
        assertTrue(a.isFinishing());

        Samsung5360Activity b = Calls.open(Samsung5360Activity.class);
        Calls.tap(b.findViewById(R.id.RejectParentLayout));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
    }
}
