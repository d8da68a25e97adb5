/*
 * Runs CallScreenTest's shared tests against Android22Activity, then adds tests for the answered
 * state and the two ways to close the screen. answerId and rejectId are separate methods so that
 * subclasses reuse the same button ids.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

public class Android22ActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return Android22Activity.class;
    }

    @Override
    int photoId() {
        return R.id.callimageview;
    }

    @Override
    void answer(Activity a) {
        Calls.tap(a.findViewById(answerId()));
    }

    int answerId() {
        return R.id.answercall;
    }

    int rejectId() {
        return R.id.rejectcall;
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        // ringing first checks the name and number views and that the ringtone plays and the phone
        // vibrates.
        Activity a = ringing(R.id.chosenfakename, R.id.chosenfakenumber);

        answer(a);
        assertFalse(Calls.vibrating());
        // The player is read from the activity's "mp" field by reflection; answering must stop it.
        assertFalse(Calls.player(a, "mp").isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.AnswerParentLayout).getVisibility());
        assertEquals("Bob", Calls.text(a, R.id.chosenfakename1));
        // Tapping the speaker must switch the real AudioManager's speakerphone on, not just change
        // the view.
        Calls.tap(a.findViewById(R.id.SpeakerLayout));
        assertTrue(Calls.audio().isSpeakerphoneOn());
        endsAtTalkTime(a);
    }

    @Test
    public void endCallAndRejectClose() {
        Activity a = Calls.open(screen());
        answer(a);
        Calls.tap(a.findViewById(R.id.EndCallLayout));
        assertTrue(a.isFinishing());

        Activity b = Calls.open(screen());
        // Rejecting before any answer must finish the screen and also stop the ringtone.
        Calls.tap(b.findViewById(rejectId()));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
    }
}
