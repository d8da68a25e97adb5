package com.sydanex.prankcall;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test helpers shared by the call screens' tests: a device as the app finds it, touches, time. */
final class Calls {
    private Calls() {
    }

    /** The lifecycle of each screen that open() started, for close(). */
    private static final Map<Activity, ActivityController<?>> opened = new HashMap<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Permissions granted as at install (target 25), the default ringtone playable, ringer on. */
    static void device() {
        opened.clear();
        ShadowChoreographer.setPaused(true); // frames wait for the clock rather than move it
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.VIBRATE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    static boolean vibrating() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the one notification posted, the missed call. */
    static String missedCall() {
        List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("Missed call", all.get(0).extras.getString(Notification.EXTRA_TITLE));
        return all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor e = app().getSharedPreferences("fakecall", Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) e.putInt(key, (Integer) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    /** Opens a call screen as DBHelper.checkFakeCallTime does, with name "Bob" and number "555". */
    static <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(app(), screen).putExtra("myfakename", "Bob").putExtra("myfakenumber", "555");
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        T activity = controller.get();
        opened.put(activity, controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: views attach
        return activity;
    }

    /** What Android does once a screen has finished: pause, stop, destroy. */
    static void close(Activity screen) {
        opened.remove(screen).pause().stop().destroy();
    }

    static void touch(View v, int action) {
        touch(v, action, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Press and release, which fires both touch and click listeners, then 300 ms pass. */
    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
        pass(300);
    }

    /**
     * Lets time pass a second at a time. An answered call's timer re-posts itself with no delay,
     * so the looper is stepped task by task instead of idled.
     */
    static void seconds(int n) {
        for (int i = 0; i < n; i++) {
            pass(1000);
        }
    }

    static void pass(long millis) {
        for (long t = 0; t < millis; t += 20) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            steps();
        }
    }

    /** Runs the tasks due now, a bounded number of them. */
    static void steps() {
        for (int k = 0; k < 10 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); k++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** A picture file as a photo picker leaves it on the device; returns its path. */
    static String photo() throws IOException {
        File photo = new File(app().getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo.getPath();
    }

    static MediaPlayer player(Activity screen, String field) {
        return ReflectionHelpers.getField(screen, field);
    }
}
