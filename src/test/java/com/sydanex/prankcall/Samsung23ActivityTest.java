package com.sydanex.prankcall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Samsung23Activity: Android22Activity's tests, on its answer and reject areas, and Reject after Back. */
public class Samsung23ActivityTest extends Android22ActivityTest {
    @Override
    Class<? extends Activity> screen() {
        return Samsung23Activity.class;
    }

    @Override
    int answerId() {
        return R.id.ParentCallLayout;
    }

    @Override
    int rejectId() {
        return R.id.RejectParentLayout;
    }

    @Test
    public void rejectAfterBackCloses() {
        Activity a = Calls.open(screen());
        // as on a device, a released player throws IllegalStateException when used again
        shadowOf(Calls.player(a, "mp")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertFalse(Calls.vibrating());
        Calls.tap(a.findViewById(R.id.RejectParentLayout));
        assertTrue(a.isFinishing());
    }
}
