/*
 * Runs the real BackgroundService, not checkFakeCallTime called by hand, to check that the
 * service's own ticking rings a call. It polls up to 50 times at 100 ms for a started screen and
 * then stops the service.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    @Test
    public void startedServiceRingsScheduledCallWhenItsSecondComes() throws InterruptedException {
        // Layout number 5 maps to GoogleNexusActivity, which the first assertion checks.
        Calls.prefs("selectedlayout", 5);
        // The call falls due 2 seconds from now in wall-clock time, so the wait below uses real
        // sleeps.
        new DBHelper(Calls.app()).addScheduleCall("Bob", "555", DBHelperTest.at(0), DBHelperTest.at(2), "call");
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        Intent call = null;
        for (int i = 0; i < 50 && call == null; i++) {
            Thread.sleep(100);
            call = DBHelperTest.nextScreen();
        }
        // The service is destroyed before the assertions so that it stops even when they fail.
        service.destroy();
        assertEquals(GoogleNexusActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Bob", call.getStringExtra("myfakename"));
    }
}
