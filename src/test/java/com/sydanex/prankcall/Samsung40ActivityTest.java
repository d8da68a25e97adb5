/*
 * Reuses Android22ActivityTest's tests on Samsung40Activity, overriding the screen and the answer
 * view, and adds a case where the default ringtone can't be loaded.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** Samsung40Activity: Android22Activity's tests; the whole answer area ParentLayout answers. */
public class Samsung40ActivityTest extends Android22ActivityTest {
    @Override
    Class<? extends Activity> screen() {
        return Samsung40Activity.class;
    }

    @Override
    int answerId() {
        return R.id.ParentLayout;
    }

    /** A device whose ringtone can't be played: the call still vibrates, and answers. */
    @Test
    public void callWithUnplayableRingtoneVibratesAndAnswers() {
        // Registering an IOException for the default ringtone uri makes loading it fail. The
        // activity then holds no "mp1" player, yet it still vibrates, and tapping the answer area
        // still shows AnswerParentLayout.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Calls.app(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new IOException());
        Activity a = Calls.open(screen());
        assertNull(Calls.player(a, "mp1"));
        assertTrue(Calls.vibrating());
        Calls.tap(a.findViewById(answerId()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.AnswerParentLayout).getVisibility());
    }
}
