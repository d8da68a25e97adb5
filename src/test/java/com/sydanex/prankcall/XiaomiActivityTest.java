/*
 * Tests the Xiaomi call screen. The three overrides give CallScreenTest the screen class, the
 * photo view id and the tap that answers, and two tests of its own follow for the answered call
 * and for both ways of closing.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class XiaomiActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return XiaomiActivity.class;
    }

    @Override
    int photoId() {
        return R.id.photoIV;
    }

    @Override
    void answer(Activity a) {
        Calls.tap(a.findViewById(R.id.receive));
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        Activity a = ringing(R.id.nameTV, R.id.numberTV);

        // Answering must stop the vibration and swap the receive button for the in-call layout.
        answer(a);
        assertFalse(Calls.vibrating());
        assertEquals(View.VISIBLE, a.findViewById(R.id.AnswerLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.receive).getVisibility());
        Calls.tap(a.findViewById(R.id.SpeakerLayout));
        assertTrue(Calls.audio().isSpeakerphoneOn());
        endsAtTalkTime(a);
    }

    @Test
    public void endCallAndRejectClose() {
        XiaomiActivity a = Calls.open(XiaomiActivity.class);
        answer(a);
        Calls.tap(a.findViewById(R.id.end_call));
        assertTrue(a.isFinishing());

        // A second, fresh screen tests the reject path, since the first one is already finishing;
        // rejecting must also leave the player named mp stopped.
        XiaomiActivity b = Calls.open(XiaomiActivity.class);
        Calls.tap(b.findViewById(R.id.reject));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
    }
}
