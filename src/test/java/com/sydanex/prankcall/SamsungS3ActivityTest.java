/*
 * Runs the shared call-screen tests on SamsungS3Activity, whose answer and reject buttons act when
 * the finger lifts, not on the press. After answering, the tests check the answer panel, the
 * caller name "Bob" shown in chosenfakename1 and the speaker's background drawable. They then
 * check that ending or rejecting finishes the activity.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class SamsungS3ActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return SamsungS3Activity.class;
    }

    @Override
    int photoId() {
        return R.id.imageView1;
    }

    /** The answer button lights up on press; lifting the finger answers. */
    @Override
    void answer(Activity a) {
        View answer = a.findViewById(R.id.answercall);
        Calls.touch(answer, MotionEvent.ACTION_DOWN);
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
        // Here the speaker state is read from the view's background drawable, whereas the S6 and
        // Note4 screens check the image drawable.
        assertEquals(R.drawable.gs3_call_btn_focus_switch_on,
                shadowOf(a.findViewById(R.id.speakerimage).getBackground()).getCreatedFromResId());
        endsAtTalkTime(a);
    }

    @Test
    public void endCallAndRejectClose() {
        SamsungS3Activity a = Calls.open(SamsungS3Activity.class);
        answer(a);
        Calls.tap(a.findViewById(R.id.EndCallLayout));
        assertTrue(a.isFinishing());

        SamsungS3Activity b = Calls.open(SamsungS3Activity.class);
        // Pressing reject alone must not finish the activity. Only ACTION_UP does, and it also
        // stops the "mp" player and vibration.
        Calls.touch(b.findViewById(R.id.rejectcall), MotionEvent.ACTION_DOWN);
        assertFalse(b.isFinishing());
        Calls.touch(b.findViewById(R.id.rejectcall), MotionEvent.ACTION_UP);
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
        assertFalse(Calls.vibrating());
    }
}
