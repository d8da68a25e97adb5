/*
 * Shows a simulated incoming call screen and plays out the call. onCreate reads the saved
 * settings, prepares two looping players (the ringtone and the caller's voice), wakes the device,
 * starts ringing or vibrating by ringer mode and starts a 50-second timer that turns an unanswered
 * call into a missed-call notification. Releasing the answer control stops the ring, plays the
 * voice and starts a loop that updates the on-screen clock and ends the call after the configured
 * number of seconds. The lifecycle methods stop the ring and vibration and give back the wake
 * locks, the lock screen and the audio mode, with onDestroy doing the final cleanup.
 */
package com.sydanex.prankcall;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Android22Activity extends AppCompatActivity {

    /**
     * Views from activity_android22; the name and number views come in pairs, and both get the
     * same values.
     */
    LinearLayout EndCallLayout, SpeakerLayout;
    RelativeLayout AnswerParentLayout;
    TextView chosenfakename, chosenfakenumber, chosenfakename1, chosenfakenumber1, indication, answercall, rejectcall, timer;
    ImageView callimageview, callimageview1, speakerimage;
    Vibrator v;
    /**
     * mp is the ringtone and mp1 the caller's voice; both stay null when storage permission is
     * missing, so every use checks for null first.
     */
    private MediaPlayer mp, mp1;
    /**
     * Name of the preferences file; the strings below are keys inside it, not values.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String talktime = "talktime";
    SharedPreferences sharedpreferences;
    private AudioManager amAudioManager;
    public String currentrunnning = "currentrunnning";
    public String vibratemode = "vibratemode";
    /**
     * Created in createWakeLocks, which must run before wakeDevice and the lifecycle methods use
     * them.
     */
    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;
    /**
     * Kept so that onDestroy can re-enable the lock screen that wakeDevice turned off.
     */
    KeyguardManager.KeyguardLock kl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android22);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);

        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Without this permission mp and mp1 are never created, so the call neither rings nor
        // plays a voice.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {

            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            // A blank saved ringtone path means none was chosen; a path that cannot be opened or
            // prepared also falls back to the default ringtone in the catch.
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp = new MediaPlayer();
                    Uri uri = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), uri);
                    mp.prepare();

                } catch (Exception e) {
                    e.printStackTrace();
                    mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
                }
            } else {
                mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
            }

            if (mp != null) {
                // Looping keeps the ring going until stopMusic, however long the 50-second
                // countdown runs.
                mp.setLooping(true);
            }


            // The device's audio mode is switched here and set back to MODE_NORMAL only in
            // onDestroy.
            amAudioManager.setMode(AudioManager.MODE_IN_CALL);

            // Same fallback as for the ringtone: a blank or unplayable voice path plays the
            // default ringtone as the caller's voice.
            if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp1 = new MediaPlayer();

                    Uri uri = Uri.parse(sharedpreferences.getString(calleruri, ""));
                    mp1.setDataSource(getApplicationContext(), uri);
                    mp1.prepare();

                } catch (Exception e) {
                    e.printStackTrace();
                    mp1 = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
                }
            } else {
                mp1 = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
            }

            if (mp1 != null) {
                mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp1.setLooping(true);
            }
        }

        String chosenfakenumbers = getContactNumber();
        String chosenfakenames = getContactName();

        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // createWakeLocks must come first, because wakeDevice acquires fullWakeLock at once.
        createWakeLocks();
        wakeDevice();

        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
        chosenfakename = (TextView) findViewById(R.id.chosenfakename);
        chosenfakenumber = (TextView) findViewById(R.id.chosenfakenumber);

        chosenfakename1 = (TextView) findViewById(R.id.chosenfakename1);
        chosenfakenumber1 = (TextView) findViewById(R.id.chosenfakenumber1);

        indication = (TextView) findViewById(R.id.indication);
        answercall = (TextView) findViewById(R.id.answercall);
        rejectcall = (TextView) findViewById(R.id.rejectcall);
        timer = (TextView) findViewById(R.id.timer);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
        callimageview = (ImageView) findViewById(R.id.callimageview);
        callimageview1 = (ImageView) findViewById(R.id.callimageview1);
        speakerimage = (ImageView) findViewById(R.id.speakerimage);

        try {
            // getInt throws ClassCastException if the key holds another type; the catch then keeps
            // the 15-second default.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }

        // The same picture goes to both image views; if it is missing or cannot be set, both use
        // the built-in drawables.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                callimageview.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
                callimageview1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
                callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
                // The cast relies on the background resource being a frame animation.
                AnimationDrawable frameAnimation =
                        (AnimationDrawable) callimageview.getBackground();
                frameAnimation.start();
            }
        } else {
            callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
            callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
            AnimationDrawable frameAnimation =
                    (AnimationDrawable) callimageview.getBackground();
            frameAnimation.start();
        }

        // Starts the 50-second wait for an answer; if nothing cancels it, onFinish closes the
        // screen and posts the missed call.
        countDownTimer.start();

        chosenfakename.setText(chosenfakenames);
        chosenfakename1.setText(chosenfakenames);

        chosenfakenumber.setText(chosenfakenumbers);
        chosenfakenumber1.setText(chosenfakenumbers);

        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopMusic1 also switches the speakerphone on before it stops the voice.
                stopMusic1();
                finish();
            }
        });

        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button follows the speakerphone's real state rather than a stored flag, so
                // the icon stays in step with the device.
                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
                } else {
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
                    amAudioManager.setSpeakerphoneOn(true);
                }

            }
        });

        answercall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {

                    // PRESSED
                    case MotionEvent.ACTION_DOWN:
                        indication.setVisibility(View.VISIBLE);
                        indication.setText("Drag right to answer");
                        indication.setTextColor(Color.parseColor("#83c60e"));
                        return true; // if you want to handle the touch event

                    // RELEASED
                    case MotionEvent.ACTION_UP:
                        // countDownTimer is also cancelled unconditionally a few lines below, so
                        // the missed-call notification can no longer fire once the call is
                        // answered.
                        if (isRunning)
                            countDownTimer.cancel();
                        stopMusic();

                        if (v.hasVibrator()) {
                            v.cancel();
                        }

                        amAudioManager.setMode(AudioManager.MODE_IN_CALL);
                        // The voice goes to the earpiece at first, as on a real call;
                        // SpeakerLayout can switch it.
                        amAudioManager.setSpeakerphoneOn(false);

                        if (mp1 != null)
                            mp1.start();

                        countDownTimer.cancel();
                        AnswerParentLayout.setVisibility(View.VISIBLE);
                        // The clock starts from this moment; updateTimerThread measures elapsed
                        // time against startTime.
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        return true; // if you want to handle the touch event
                }
                return false;
            }
        });

        rejectcall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {

                    // PRESSED
                    case MotionEvent.ACTION_DOWN:
                        indication.setVisibility(View.VISIBLE);
                        indication.setText("Drag left to decline");
                        indication.setTextColor(Color.parseColor("#db3030"));

                        return true; // if you want to handle the touch event

                    // RELEASED
                    case MotionEvent.ACTION_UP:
                        // Rejecting cancels the countdown before it can finish, so a declined call
                        // leaves no missed-call notification.
                        stopMusic();
                        countDownTimer.cancel();
                        finish();

                        if (v.hasVibrator()) {
                            v.cancel();
                        }
                        return true; // if you want to handle the touch event
                }
                return false;
            }
        });
    }

    long timeInMilliseconds = 0L;
    /**
     * timeSwapBuff is never changed here, so updatedTime always equals timeInMilliseconds.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Set true on the first tick, one second after start, so answering or pausing within that
     * second skips the guarded cancel.
     */
    Boolean isRunning = false;
    int callduration = 15;

    /**
     * 50,000 ms total with 1,000 ms ticks; ticks only set isRunning, and onFinish ends the
     * unanswered call.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

        public void onTick(long millisUntilFinished) {
            isRunning = true;
        }

        public void onFinish() {

            try {
                finish();
                generateNotification();
                isRunning = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void stopMusic1() {
        // The speakerphone is turned on here before mp1 is stopped.
        amAudioManager.setSpeakerphoneOn(true);

        try {
            // A player that is not playing is neither stopped nor released; a player already
            // released throws IllegalStateException from isPlaying, which the catch absorbs, so a
            // second call from another exit path does not crash.
            if (mp1 != null && mp1.isPlaying()) {
                mp1.stop();
                mp1.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getContactNumber() {
        // Returns null when the launching intent carries no extras or no "myfakenumber" value.
        String fakenumber = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fakenumber = extras.getString("myfakenumber");
        }

        return fakenumber;
    }

    private String getContactName() {
        // Returns null when the launching intent carries no extras or no "myfakename" value.
        String fakename = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fakename = extras.getString("myfakename");
        }

        return fakename;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {

        try {

            // With missing extras the text reads "null null". Channel id "PrankCall" is passed to
            // the builder, and the LED blinks red 1.5 s on, 1.5 s off.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "PrankCall")
                            .setContentTitle("Missed call")
                            .setContentText(getContactName() + " " + getContactNumber())
                            .setSmallIcon(R.drawable.stat_notify_missed_call)
                            .setAutoCancel(true)
                            .setLights(Color.RED, 1500, 1500);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // A fixed id of 0 means each new missed call replaces the previous notification
            // instead of adding another.
            mNotificationManager.notify(0, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long startTime = 0L;

    private Handler customHandler = new Handler();

    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            // uptimeMillis does not advance during deep sleep, and the partial wake lock held
            // while paused keeps the CPU awake.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Example: 75,400 ms gives secs 75, mins 1 and secs 15, shown as "01:15".
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timer.setText("" + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));

            // The call ends when the whole seconds since answering reach callduration.
            if (updatedTime / 1000 == callduration) {
                finish();
            }
            // The loop keeps reposting even after finish; only removeCallbacks in onDestroy stops
            // it.
            customHandler.postDelayed(this, 0);
        }

    };

    protected void createWakeLocks() {

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Records whether the device was dark at launch so onPause can tell the pause caused by
        // waking it from a real one.
        if (!pm.isScreenOn()) {
            isScreenoff = true;
        }

        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, not when it is
        // created.
        fullWakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Loneworker - PARTIAL WAKE LOCK");
    }

    Boolean isScreenoff = false;

    @Override
    protected void onPause() {
        super.onPause();

        // After a dark-screen launch the first pause only clears the flag, leaving ring, vibration
        // and countdown running; later pauses stop them all and mark the call as not running.
        if (!isScreenoff) {

            if (isRunning) {
                countDownTimer.cancel();
            }

            stopMusic();
            stopMusic1();

            if (v.hasVibrator()) {
                v.cancel();
            }

            SharedPreferences.Editor editor = sharedpreferences.edit();

            editor.putInt(currentrunnning, 0);
            editor.commit();

        } else {
            isScreenoff = false;
        }

        // Acquired on every pause and released by onResume or onDestroy, so the CPU keeps running
        // while the screen is hidden.
        partialWakeLock.acquire();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume follows onCreate at once, so the full wake lock is held only long enough to
        // wake the screen; FLAG_KEEP_SCREEN_ON keeps it on afterwards.
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }

        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }

    public void wakeDevice() {
        fullWakeLock.acquire();

        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // The lock screen stays off until kl.reenableKeyguard in onDestroy.
        kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();

        // The first entry is the wait before vibrating, then on and off times alternate, all 1,500
        // ms.
        long[] pattern1 = new long[60];
        for (int i = 0; i < pattern1.length; i++) {
            pattern1[i] = 1500;
        }

        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Silent mode neither rings nor vibrates, normal mode rings and vibrates, and vibrate mode
        // only vibrates; the vibrate preference defaults to "ON" when unset.
        switch (manager.getRingerMode()) {

            case AudioManager.RINGER_MODE_SILENT:

                break;

            case AudioManager.RINGER_MODE_NORMAL:

                if (mp != null)
                    mp.start();

                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            // Repeat index 1 loops the pattern from its second entry, so the phone
                            // pulses 1.5 s on and 1.5 s off until v.cancel.
                            v.vibrate(pattern1, 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case AudioManager.RINGER_MODE_VIBRATE:

                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            v.vibrate(pattern1, 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }

    }

    @Override
    public void onBackPressed() {
        stopMusic();
        countDownTimer.cancel();

        if (checkPermission(Manifest.permission.VIBRATE)) {
            if (v.hasVibrator()) {
                v.cancel();
            }
        }
    }

    private boolean checkPermission(String permission) {
        // checkCallingOrSelfPermission also counts permissions held by this app itself, so it
        // reflects the app's own grants.
        return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putInt(currentrunnning, 0);
        editor.commit();
        // The screen is gone: the timer stops, the ring and vibration stop even where onPause
        // skipped them, and the audio, the CPU and the lock screen are given back.
        customHandler.removeCallbacks(updateTimerThread);
        stopMusic();
        stopMusic1();
        if (checkPermission(Manifest.permission.VIBRATE)) {
            v.cancel();
        }
        // Returns the audio mode set in onCreate and on answering, and the speakerphone state the
        // buttons may have changed, to normal.
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        // kl is set in wakeDevice, which onCreate always calls, so it is not null here.
        kl.reenableKeyguard();
    }

    private void stopMusic() {
        try {
            // Same guard as stopMusic1: only a playing ringtone is stopped and released, and a
            // second call after release is absorbed by the catch.
            if (mp != null && mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
