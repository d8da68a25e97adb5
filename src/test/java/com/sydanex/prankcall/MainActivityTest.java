/*
 * Drives MainActivity through its real views and then plays the part of BackgroundService by
 * calling checkFakeCallTime itself. This follows a call from the form through the started call
 * screen to the scheduled-calls list. Other tests cover the seeded settings lists, private mode,
 * the photo picker result and rejected input.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity a;
    DBHelper db;

    @Before
    public void setUp() {
        Calls.device();
        // setup() runs onCreate, so the service start, the seeded lists and the default talk time
        // are already in place when each test begins.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second helper on the same application, used to read and tick the database the activity
        // writes.
        db = new DBHelper(Calls.app());
    }

    private void schedule(String name, String number, String delay) {
        ((EditText) a.findViewById(R.id.nameEdit)).setText(name);
        ((EditText) a.findViewById(R.id.numberEdit)).setText(number);
        ((EditText) a.findViewById(R.id.delayEdit)).setText(delay);
        // performClick runs the schedule listener synchronously, so the row exists, or the toast
        // is shown, as soon as this returns.
        a.findViewById(R.id.scheduleButton).performClick();
    }

    /** BackgroundService's tick, run here until a screen opens or four seconds pass. */
    private Intent ring() throws InterruptedException {
        Intent call = null;
        for (int i = 0; i < 40 && call == null; i++) {
            db.checkFakeCallTime();
            call = shadowOf(Calls.app()).getNextStartedActivity();
            if (call == null) Thread.sleep(100);
        }
        return call;
    }

    private Intent opened(int buttonId) {
        a.findViewById(buttonId).performClick();
        // Starts launched from the activity are queued on the activity's shadow, so they are read
        // from there.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void startsSchedulerAndOffersSettingsLists() {
        // The first queued service start must be BackgroundService, sent from onCreate.
        assertEquals(BackgroundService.class.getName(), shadowOf(Calls.app()).getNextStartedService().getComponent().getClassName());
        // 17 rows, one per entry of the parallel phone arrays.
        assertEquals(17, ((ListView) a.findViewById(R.id.phoneList)).getAdapter().getCount());
        assertEquals("Phone: Samsung S6", Calls.text(a, R.id.chosenPhone));
        // The repeat options appear in the order onCreate seeded them.
        assertEquals(Arrays.asList("1", "2", "5", "10"), db.getRepeatIntervals());
        assertTrue(db.getTalktimeIntervals().contains("60"));
        assertEquals(15, a.sharedpreferences.getInt("talktime", 0));
        assertEquals(MoreSettingActivity.class.getName(), opened(R.id.settingsButton).getComponent().getClassName());
    }

    @Test
    public void scheduledCallRingsChosenPhoneAndIsListed() throws InterruptedException {
        ListView phones = (ListView) a.findViewById(R.id.phoneList);
        shadowOf(phones).populateItems();
        // Row 9 is "Sony", whose layout number is also 9, so the call that follows must open
        // SonyActivity.
        assertEquals("Sony", ((TextView) phones.getChildAt(9).findViewById(R.id.name)).getText().toString());
        shadowOf(phones).performItemClick(9);
        assertEquals("Phone: Sony", Calls.text(a, R.id.chosenPhone));
        schedule("Bob", "555", "1");
        // Nothing opens at scheduling time; the call waits for its delay and a tick.
        assertNull(shadowOf(Calls.app()).getNextStartedActivity());

        Intent call = ring();
        assertEquals(SonyActivity.class.getName(), call.getComponent().getClassName());
        SonyActivity screen = Robolectric.buildActivity(SonyActivity.class, call).setup().get();
        assertEquals("Bob", Calls.text(screen, R.id.nameTV));
        assertEquals("555", Calls.text(screen, R.id.numberTV));

        // The scheduled call must also appear as the first row of the scheduled-calls list.
        Intent list = opened(R.id.scheduledCallsButton);
        ScheduleActivity calls = Robolectric.buildActivity(ScheduleActivity.class, list).setup().get();
        ListView lv = (ListView) calls.findViewById(R.id.lv);
        shadowOf(lv).populateItems();
        assertEquals("Bob", ((TextView) lv.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void privateNumberRingsAsPrivateNumber() throws InterruptedException {
        // With private mode ON, scheduleCall replaces the number before storing it, and the screen
        // receives "Private number".
        Calls.prefs("privatemode", "ON");
        schedule("Bob", "555", "1");
        assertEquals("Private number", ring().getStringExtra("myfakenumber"));
    }

    @Test
    public void pickedPhotoShowsOnCallScreen() throws Exception {
        String photo = Calls.photo();
        // The test asserts below that the picked URI resolves to this file's path.
        MediaProvider.install(new String[]{"me.png", photo});
        Intent pick = opened(R.id.photoButton);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picker's answer to onActivityResult with RESULT_OK and a content URI as its
        // data.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals(photo, a.sharedpreferences.getString("imageuri", ""));

        // A call screen opened afterwards must load and show the stored photo.
        XiaomiActivity screen = Calls.open(XiaomiActivity.class);
        ImageView photoIV = (ImageView) screen.findViewById(R.id.photoIV);
        assertEquals(View.VISIBLE, photoIV.getVisibility());
        assertNotNull(photoIV.getDrawable());
    }

    @Test
    public void emptyFieldSchedulesNothing() {
        // Each call leaves a different field blank: the delay, then the name, then the number,
        // which is whitespace only and empty once trimmed.
        schedule("Bob", "555", "");
        schedule("", "555", "5");
        schedule("Bob", " ", "5");
        assertEquals("Enter the name, the number and the delay", ShadowToast.getTextOfLatestToast());
        // None of the three attempts may store a row.
        assertEquals(0, db.getScheduleCallList().size());
    }
}
