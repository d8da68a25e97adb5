/*
 * Runs CallScreenTest's shared tests on HtcActivity. It adds checks of what the screen swaps in
 * when a call is answered, the speaker image, and the closes before and after answering.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class HtcActivityTest extends CallScreenTest {
    @Override
    Class<? extends Activity> screen() {
        return HtcActivity.class;
    }

    @Override
    int photoId() {
        return R.id.photoIV;
    }

    @Override
    void answer(Activity a) {
        // This screen answers through the wait_answer view, which the tests below expect to vanish
        // once tapped.
        Calls.tap(a.findViewById(R.id.wait_answer));
    }

    @Test
    public void answeredCallRunsUntilTalkTime() {
        Activity a = ringing(R.id.nameTV, R.id.numberTV);

        answer(a);
        assertFalse(Calls.vibrating());
        assertFalse(Calls.player(a, "mp").isPlaying());
        // Answering shows the end-call and mute controls and removes the answer button with GONE,
        // so it takes no space.
        assertEquals(View.VISIBLE, a.findViewById(R.id.end_call).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mute_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.wait_answer).getVisibility());
        ImageView speaker = a.findViewById(R.id.SpeakerLayout);
        Calls.tap(speaker);
        assertTrue(Calls.audio().isSpeakerphoneOn());
        // The speaker icon must change to the speaker_on_on drawable. The check uses the resource
        // id the shadow records for the drawable.
        assertEquals(R.drawable.speaker_on_on, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        // With the 65-second talk time from setUp, the timer reads 01:04 after 64 seconds and the
        // screen closes on the 65th.
        endsAtTalkTime(a);
    }

    @Test
    public void endCallAndDeclineClose() {
        HtcActivity a = Calls.open(HtcActivity.class);
        answer(a);
        Calls.tap(a.findViewById(R.id.end_call));
        assertTrue(a.isFinishing());

        HtcActivity b = Calls.open(HtcActivity.class);
        // wait_endcall declines while ringing; it must finish the screen and stop the ringtone.
        Calls.tap(b.findViewById(R.id.wait_endcall));
        assertTrue(b.isFinishing());
        assertFalse(Calls.player(b, "mp").isPlaying());
    }
}
