/*
 * Checks the scheduled-calls list. setUp stores two calls in the database, builds the activity,
 * then lays out the ListView so that its rows can be read. The tests cover row contents and order,
 * deleting one call by long press, and delete-all with both its cancel and confirm paths. Each
 * change is checked against both the list and the database.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    ScheduleActivity a;
    ListView lv;

    @Before
    public void setUp() {
        DBHelper db = new DBHelper(Calls.app());
        // Dates are stored day/month/year with unpadded fields, as in "9:7:30". Bob, added second
        // and dated later, is expected at row 0.
        db.addScheduleCall("Ann", "111", "05/03/2026 9:7:30", "05/03/2026 9:8:0", "call");
        db.addScheduleCall("Bob", "555", "24/12/2026 18:45:0", "24/12/2026 18:46:0", "call");
        a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        lv = (ListView) a.findViewById(R.id.lv);
        shadowOf(lv).populateItems();
    }

    private String row(int position, int id) {
        return ((TextView) lv.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void storedCallsShowNameDateTimeAndPhoneIcon() {
        assertEquals(2, lv.getChildCount());
        assertEquals("Bob", row(0, R.id.name));
        assertEquals("24/12/2026", row(0, R.id.date));
        assertEquals("18:45", row(0, R.id.time));
        assertEquals("Ann", row(1, R.id.name));
        // The time column keeps hour and minute as stored, without padding: "9:7:30" shows as
        // "9:7", and the seconds are dropped.
        assertEquals("9:7", row(1, R.id.time));
        assertEquals(R.drawable.icon_phone,
                shadowOf(((android.widget.ImageView) lv.getChildAt(0).findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void longPressDeletesThatCall() {
        // Calls the long-click listener directly with position 1, which is Ann. Confirming with
        // btnok removes that call, leaving only Bob in both the list and the database.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btnok).performClick();
        // populateItems runs again so that getChildCount reflects the adapter's data after the
        // deletion.
        shadowOf(lv).populateItems();
        assertEquals(1, lv.getChildCount());
        assertEquals("Bob", row(0, R.id.name));
        assertEquals(1, new DBHelper(Calls.app()).getScheduleCallList().size());
    }

    @Test
    public void deleteButtonAsksAndDeletesAll() {
        a.findViewById(R.id.btndelete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Delete all ?", ((TextView) ask.findViewById(R.id.textView)).getText().toString());
        // Cancel leaves both stored calls in the database.
        ask.findViewById(R.id.Cancel).performClick();
        assertEquals(2, new DBHelper(Calls.app()).getScheduleCallList().size());

        a.findViewById(R.id.btndelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
        shadowOf(lv).populateItems();
        assertEquals(0, lv.getChildCount());
        assertEquals(0, new DBHelper(Calls.app()).getScheduleCallList().size());

        a.findViewById(R.id.BackLayout).performClick();
        assertTrue(a.isFinishing());
    }
}
