/*
 * Drives the settings screen under Robolectric. Each test clicks a setting row, works through the
 * dialog it opens, then checks both the on-screen text and the value stored in the "fakecall"
 * preferences. setUp stores a repeat of "5" and a talk time of "30" in the database before
 * building the activity; the tests then expect the dialogs to offer "5 minute" and a first
 * talk-time choice that stores 30. click, pick and item share one pattern: act, drain the main
 * looper so posted work runs, then read the newest dialog or list row.
 */
package com.sydanex.prankcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingActivityTest {
    MoreSettingActivity a;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Seeded before the activity is built; the repeat and talk-time dialogs later list these
        // values.
        DBHelper db = new DBHelper(Calls.app());
        db.addRepeatDuration("5");
        db.addTalktimeDuration("30");
        prefs = Calls.app().getSharedPreferences("fakecall", Context.MODE_PRIVATE);
        a = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
    }

    /**
     * Idling the main looper lets anything the click posted run before the newest dialog is read.
     * If the click opened no dialog, an earlier one is returned instead.
     */
    private Dialog click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Item clicks need the list's children laid out, so populateItems runs first. The assertion
     * fails if no item-click listener handles the position. The dialog returned is the follow-up
     * one when the pick opens another, as the repeat interval does with the count.
     */
    private static Dialog pick(Dialog dialog, int listId, int position) {
        ListView list = (ListView) dialog.findViewById(listId);
        shadowOf(list).populateItems();
        assertTrue(shadowOf(list).performItemClick(position));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String item(Dialog dialog, int listId, int position) {
        ListView list = (ListView) dialog.findViewById(listId);
        shadowOf(list).populateItems();
        // Expects each list row to be a TextView itself; a row with nested views would throw
        // ClassCastException here.
        return ((TextView) list.getChildAt(position)).getText().toString();
    }

    @Test
    public void privateNumberAndVibrateToggle() {
        // Both toggles start OFF. Each click flips the label, the stored "ON"/"OFF" string and the
        // icon's drawable.
        assertEquals("OFF", Calls.text(a, R.id.privateOnText));
        click(R.id.PrivateNumberLayout);
        assertEquals("ON", Calls.text(a, R.id.privateOnText));
        assertEquals("ON", prefs.getString("privatemode", ""));
        assertEquals(R.drawable.ico_private_on, shadowOf(a.findViewById(R.id.privatemodeimg).getBackground()).getCreatedFromResId());
        click(R.id.PrivateNumberLayout);
        assertEquals("OFF", prefs.getString("privatemode", ""));

        click(R.id.VibrateLayout);
        assertEquals("ON", Calls.text(a, R.id.vibrateText));
        assertEquals("ON", prefs.getString("vibratemode", ""));
        click(R.id.VibrateLayout);
        assertEquals("OFF", Calls.text(a, R.id.vibrateText));
        assertEquals(R.drawable.ico_viber_off, shadowOf(a.findViewById(R.id.vibrateimg).getBackground()).getCreatedFromResId());
    }

    @Test
    public void ringtoneIsPickedFromMusicAndSaved() {
        // Two songs are installed so that position 1 (tune.mp3) checks that the picker lists them
        // in the provider's order. The media info registered for the picked path lets
        // ShadowMediaPlayer accept that data source and play it.
        MediaProvider.install(new String[]{"song.mp3", "/music/song.mp3"}, new String[]{"tune.mp3", "/music/tune.mp3"});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/tune.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Dialog picker = click(R.id.RingtoneLayout);
        assertEquals("tune.mp3", item(picker, R.id.listView, 1));
        pick(picker, R.id.listView, 1);
        // The save row is visible once a track is picked. Clicking it stores both the path and the
        // name and updates the row's label.
        View save = picker.findViewById(R.id.voicelistBtnLayout);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        assertEquals("/music/tune.mp3", prefs.getString("audiouri", ""));
        assertEquals("tune.mp3", prefs.getString("ringtonename", ""));
        assertEquals("tune.mp3", Calls.text(a, R.id.ringtoneText));

        // NoVoice clears the choice. The "x" defaults prove that both keys are written as empty
        // strings rather than removed.
        click(R.id.RingtoneLayout).findViewById(R.id.NoVoice).performClick();
        assertEquals("", prefs.getString("audiouri", "x"));
        assertEquals("", prefs.getString("ringtonename", "x"));
    }

    @Test
    public void ringtonePickerLeftWithBackReleasesThePlayingTrack() {
        MediaProvider.install(new String[]{"tune.mp3", "/music/tune.mp3"});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/tune.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Dialog picker = click(R.id.RingtoneLayout);
        pick(picker, R.id.listView, 0);
        // The preview player is read from the activity's private mMediaPlayer field. The END state
        // after Back means it was released, not just paused.
        MediaPlayer player = ReflectionHelpers.getField(a, "mMediaPlayer");
        assertTrue(player.isPlaying());
        picker.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void repeatIsPickedOrTypedOrCleared() {
        // Repeat takes two picks, an interval and then a count. The label combines them as
        // "<count> times, <interval> min".
        Dialog list = click(R.id.RepeatLayout);
        assertEquals("None", item(list, R.id.popuplv, 0));
        assertEquals("5 minute", item(list, R.id.popuplv, 1));
        Dialog count = pick(list, R.id.popuplv, 1);
        // The count list's position 1 reads "3 times", so picking it stores repeatcount 3 next to
        // repeatinterval 5.
        assertEquals("3 times", item(count, R.id.popuplv, 1));
        pick(count, R.id.popuplv, 1);
        assertEquals("3 times, 5 min", Calls.text(a, R.id.repeatTextView));
        assertEquals(5, prefs.getInt("repeatinterval", 0));
        assertEquals(3, prefs.getInt("repeatcount", 0));

        // Custom opens a value dialog. The typed 12 becomes the interval, then count position 4
        // gives "10 times", so the label reads "10 times, 12 min".
        click(R.id.RepeatLayout).findViewById(R.id.Custom).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.value)).setText("12");
        custom.findViewById(R.id.Set).performClick();
        pick(ShadowDialog.getLatestDialog(), R.id.popuplv, 4);
        assertEquals("10 times, 12 min", Calls.text(a, R.id.repeatTextView));

        // Position 0, "None", stores interval 0 and blanks the label.
        pick(click(R.id.RepeatLayout), R.id.popuplv, 0);
        assertEquals(0, prefs.getInt("repeatinterval", -1));
        assertEquals("", Calls.text(a, R.id.repeatTextView));
    }

    @Test
    public void talkTimeIsPickedOrTyped() {
        // Before any choice the label reads "15s " with a trailing space. Position 0 is the seeded
        // 30, stored as the int 30 and shown as "30 s".
        assertEquals("15s ", Calls.text(a, R.id.talktimeText));
        pick(click(R.id.TalktimeLayout), R.id.popuplv, 0);
        assertEquals(30, prefs.getInt("talktime", 0));
        assertEquals("30 s", Calls.text(a, R.id.talktimeText));

        // Unlike repeat, a custom talk time goes straight to the preferences on Set, with no
        // follow-up dialog.
        click(R.id.TalktimeLayout).findViewById(R.id.Custom).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.value)).setText("90");
        custom.findViewById(R.id.Set).performClick();
        assertEquals(90, prefs.getInt("talktime", 0));
        assertEquals("90 s", Calls.text(a, R.id.talktimeText));
    }

    @Test
    public void backCloses() {
        assertFalse(a.isFinishing());
        a.findViewById(R.id.BackLayout).performClick();
        assertTrue(a.isFinishing());
    }
}
