/*
 * Sends an explicit broadcast to FakeCallReceiver carrying FAKENAME and FAKENUMBER and checks that
 * the receiver starts XiaomiActivity. It then builds that screen from the same intent, to show the
 * receiver passed the values on under the keys the screen reads.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FakeCallReceiverTest {
    @Test
    public void broadcastOpensXiaomiScreenWithNameAndNumber() {
        Calls.device();
        Calls.app().sendBroadcast(new Intent().setClass(Calls.app(), FakeCallReceiver.class)
                .putExtra("FAKENAME", "Bob").putExtra("FAKENUMBER", "555"));
        // The broadcast is queued on the main looper, so the looper must idle before the receiver
        // runs and the start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(Calls.app()).getNextStartedActivity();
        assertEquals(XiaomiActivity.class.getName(), call.getComponent().getClassName());
        XiaomiActivity a = Robolectric.buildActivity(XiaomiActivity.class, call).setup().get();
        assertEquals("Bob", Calls.text(a, R.id.nameTV));
        assertEquals("555", Calls.text(a, R.id.numberTV));
    }
}
