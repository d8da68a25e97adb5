/*
 * Runs the shared call-screen tests on MotoGXActivity, where answering and declining are drags of
 * a handle rather than taps. The overrides give CallScreenTest the activity class, the photo view
 * id and the answer gesture. drag builds that gesture from on-screen coordinates. The tests check
 * the answered state and that ending or declining finishes the activity with vibration and the
 * "mp" player stopped.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class MotoGXActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return MotoGXActivity.class;
    }

    @Override
    int photoId() {
        return R.id.userimg;
    }

    @Override
    void answer(Activity a) {
        drag(a, R.id.AnswerParentLayout);
    }

    /** Presses animatedimageview, moves onto the target's centre and lifts there (raw screen coordinates, as the code reads). */
    private static void drag(Activity a, int target) {
        View from = a.findViewById(R.id.animatedimageview);
        View to = a.findViewById(target);
        int[] start = new int[2];
        int[] end = new int[2];
        from.getLocationOnScreen(start);
        to.getLocationOnScreen(end);
        // The gesture aims at the target's centre. For a view at (100, 400) sized 200×80, the
        // finger lifts at (200, 440).
        float x = end[0] + to.getWidth() / 2f;
        float y = end[1] + to.getHeight() / 2f;
        // The press starts at the handle's centre. Move and up both go to the same target point,
        // so the release lands inside the target.
        Calls.touch(from, MotionEvent.ACTION_DOWN, start[0] + from.getWidth() / 2f, start[1] + from.getHeight() / 2f);
        Calls.touch(from, MotionEvent.ACTION_MOVE, x, y);
        Calls.touch(from, MotionEvent.ACTION_UP, x, y);
        Calls.pass(300);
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        Activity a = ringing(R.id.fakename, R.id.fakenumber);

        answer(a);
        assertFalse(Calls.vibrating());
        assertFalse(Calls.player(a, "mp").isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.incall_receive_linear).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.CallLayout).getVisibility());
        Calls.tap(a.findViewById(R.id.SpeakerLayout));
        assertTrue(Calls.audio().isSpeakerphoneOn());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_40_speak).getVisibility());
        endsAtTalkTime(a);
    }

    @Test
    public void endCallAndDeclineClose() {
        Activity a = Calls.open(screen());
        answer(a);
        Calls.tap(a.findViewById(R.id.EndCallLayout));
        assertTrue(a.isFinishing());

        Activity b = Calls.open(screen());
        drag(b, R.id.DeclineParentLayout);
        // Declining shows "END CALL" in the status text and finishes the activity, with both the
        // "mp" player and vibration stopped.
        assertEquals("END CALL", Calls.text(b, R.id.idincomingTV));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
        assertFalse(Calls.vibrating());
    }
}
