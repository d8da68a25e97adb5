/*
 * Runs CallScreenTest's shared tests on LGG2Activity. It adds checks that answering swaps the
 * incoming layout for the in-call layout with its timer, and that both the in-call end control and
 * the ringing decline control close the screen.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

public class LGG2ActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return LGG2Activity.class;
    }

    @Override
    int photoId() {
        return R.id.photoIV;
    }

    @Override
    void answer(Activity a) {
        Calls.tap(a.findViewById(R.id.answerCall));
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        Activity a = ringing(R.id.nameTV, R.id.numberTV);

        answer(a);
        assertFalse(Calls.vibrating());
        // Answering shows incall_receive_linear and hides receive_layout with GONE.
        assertEquals(View.VISIBLE, a.findViewById(R.id.incall_receive_linear).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.receive_layout).getVisibility());
        assertFalse(Calls.player(a, "mp").isPlaying());
        Calls.tap(a.findViewById(R.id.SpeakerLayout));
        assertTrue(Calls.audio().isSpeakerphoneOn());
        // The timer must be visible in the in-call layout, since endsAtTalkTime reads its text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.timer).getVisibility());
        endsAtTalkTime(a);
    }

    @Test
    public void endCallAndRejectClose() {
        LGG2Activity a = Calls.open(LGG2Activity.class);
        answer(a);
        Calls.tap(a.findViewById(R.id.EndCallLayout));
        assertTrue(a.isFinishing());

        LGG2Activity b = Calls.open(LGG2Activity.class);
        // endcall_layout is the decline control while ringing, distinct from EndCallLayout, which
        // ends an answered call.
        Calls.tap(b.findViewById(R.id.endcall_layout));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
    }
}
