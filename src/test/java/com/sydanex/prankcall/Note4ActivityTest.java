/*
 * Runs the shared call-screen tests on Note4Activity, where answering is a press and release on
 * the jog bar's answer tab. answer checks the pressed state before lifting, so any test that
 * answers also fails if the press feedback changes. The tests check the answered layout, the
 * speaker image and the timer, then that ending or rejecting finishes the activity.
 * SamsungS5ActivityTest reuses all of this unchanged.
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

public class Note4ActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return Note4Activity.class;
    }

    @Override
    int photoId() {
        return R.id.imageView1;
    }

    /** Pressing the jog bar's answer tab hides its arrows; lifting the finger answers. */
    @Override
    void answer(Activity a) {
        View answer = a.findViewById(R.id.answercall);
        Calls.touch(answer, MotionEvent.ACTION_DOWN);
        assertEquals(View.GONE, a.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.CallLayout).getVisibility());
        Calls.touch(answer, MotionEvent.ACTION_UP);
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        Activity a = ringing(R.id.chosenfakename, R.id.chosenfakenumber);

        answer(a);
        assertFalse(Calls.vibrating());
        assertFalse(Calls.player(a, "mp").isPlaying());
        // After answering, AnswerLayout replaces the ringing CallLayout and the reject-message
        // panel stays hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.AnswerLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.CallLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.RejectMessageLayout).getVisibility());
        Calls.tap(a.findViewById(R.id.SpeakerLayout));
        assertTrue(Calls.audio().isSpeakerphoneOn());
        ImageView speaker = a.findViewById(R.id.speakerimage);
        // The speaker tap switches the image drawable to s6_speak_on, and the timer is shown while
        // the call runs.
        assertEquals(R.drawable.s6_speak_on, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.timer).getVisibility());
        endsAtTalkTime(a);
    }

    @Test
    public void endCallAndRejectClose() {
        Activity a = Calls.open(screen());
        answer(a);
        Calls.tap(a.findViewById(R.id.EndCallLayout));
        assertTrue(a.isFinishing());

        Activity b = Calls.open(screen());
        // Rejecting takes a single tap on rejectcall, unlike the two-step answer, and stops both
        // the "mp" player and vibration.
        Calls.tap(b.findViewById(R.id.rejectcall));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
        assertFalse(Calls.vibrating());
    }
}
