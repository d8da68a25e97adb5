/*
 * Runs the shared call-screen tests on SamsungS6Activity. Answering is a press then release on
 * answercall, and rejecting is a single tap on rejectcall. The answered test checks that vibration
 * and the "mp" player stop, the answer panel replaces CallParentLayout, "Bob" appears in
 * chosenfakename1 and the speaker image switches to s6_speak_on. The second test checks that
 * ending and rejecting both finish the activity.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class SamsungS6ActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return SamsungS6Activity.class;
    }

    @Override
    int photoId() {
        return R.id.imageView;
    }

    /** The call is answered when the finger lifts off the answer button. */
    @Override
    void answer(Activity a) {
        View answer = a.findViewById(R.id.answercall);
        Calls.touch(answer, MotionEvent.ACTION_DOWN);
        // CallParentLayout is still visible while the button is pressed, so the call is answered
        // only on ACTION_UP.
        assertEquals(View.VISIBLE, a.findViewById(R.id.CallParentLayout).getVisibility());
        Calls.touch(answer, MotionEvent.ACTION_UP);
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        Activity a = ringing(R.id.chosenfakename, R.id.chosenfakenumber);

        answer(a);
        assertFalse(Calls.vibrating());
        assertFalse(Calls.player(a, "mp").isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.AnswerParentLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.CallParentLayout).getVisibility());
        assertEquals("Bob", Calls.text(a, R.id.chosenfakename1));
        Calls.tap(a.findViewById(R.id.SpeakerLayout));
        assertTrue(Calls.audio().isSpeakerphoneOn());
        ImageView speaker = a.findViewById(R.id.speakerimage);
        assertEquals(R.drawable.s6_speak_on, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        endsAtTalkTime(a);
    }

    @Test
    public void endCallAndRejectClose() {
        SamsungS6Activity a = Calls.open(SamsungS6Activity.class);
        answer(a);
        Calls.tap(a.findViewById(R.id.EndCallLayout));
        assertTrue(a.isFinishing());

        SamsungS6Activity b = Calls.open(SamsungS6Activity.class);
        // Unlike the S3 screen, reject here responds to a plain tap, with no separate press and
        // release.
        Calls.tap(b.findViewById(R.id.rejectcall));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
        assertFalse(Calls.vibrating());
    }
}
