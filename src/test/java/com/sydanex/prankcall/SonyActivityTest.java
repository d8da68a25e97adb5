/*
 * Runs the shared call-screen tests on SonyActivity, where sony_answer, sony_decline and
 * sony_endcall each act on a tap. After answering, the end-call layout is shown and sony_handle is
 * hidden. Vibration and the "mp" player stop, and the speaker and timer work. Ending or declining
 * then finishes the activity with the "mp" player stopped.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

public class SonyActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return SonyActivity.class;
    }

    @Override
    int photoId() {
        return R.id.photoIV;
    }

    @Override
    void answer(Activity a) {
        Calls.tap(a.findViewById(R.id.sony_answer));
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        Activity a = ringing(R.id.nameTV, R.id.numberTV);

        answer(a);
        assertFalse(Calls.vibrating());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sony_endcall_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.sony_handle).getVisibility());
        assertFalse(Calls.player(a, "mp").isPlaying());
        Calls.tap(a.findViewById(R.id.SpeakerLayout));
        assertTrue(Calls.audio().isSpeakerphoneOn());
        assertEquals(View.VISIBLE, a.findViewById(R.id.timer).getVisibility());
        endsAtTalkTime(a);
    }

    @Test
    public void endCallAndRejectClose() {
        Activity a = Calls.open(screen());
        answer(a);
        Calls.tap(a.findViewById(R.id.sony_endcall));
        assertTrue(a.isFinishing());

        Activity b = Calls.open(screen());
        // Declining needs no answer first: a single tap on sony_decline finishes the ringing
        // screen.
        Calls.tap(b.findViewById(R.id.sony_decline));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
    }
}
