/*
 * Shows a full-screen simulated incoming call, then a simulated call in progress once it is
 * answered. onCreate reads the "fakecall" preferences and builds a ring player (mp) and an in-call
 * player (mp1), falling back to the default ringtone. It then wakes the device, rings or vibrates
 * according to the ringer mode, and starts a 50-second countdown that ends with a missed-call
 * notification. Answering stops the ringing, loops mp1 and starts a handler loop that shows
 * elapsed mm:ss until callduration seconds pass. createWakeLocks must run before wakeDevice, and
 * onPause and onDestroy both write 0 under currentrunnning.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Samsung22Activity extends AppCompatActivity {

    /**
     * Ring player, started in wakeDevice; it stays null when READ_EXTERNAL_STORAGE is not granted
     * or MediaPlayer.create fails, so every use checks for null.
     */
    private MediaPlayer mp;
    /**
     * In-call audio, looped from the moment the call is answered; null under the same conditions
     * as mp.
     */
    private MediaPlayer mp1;
    LinearLayout EndCallLayout, SpeakerLayout;
    RelativeLayout AnswerParentLayout;
    TextView chosenfakename, chosenfakenumber, chosenfakename1, chosenfakenumber1, answercall, rejectcall, timer;
    Vibrator v;
    ImageView callimageview, callimageview1, speakerimage;
    private AudioManager amAudioManager;
    SharedPreferences sharedpreferences;
    /**
     * Preference file name; the following strings are the keys read or written in it.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    /**
     * timeSwapBuff is never changed here, so updatedTime is simply the time since answering.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Set by every countdown tick and cleared when the countdown finishes; cancel paths check it.
     */
    Boolean isRunning = false;
    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock kl;
    /**
     * True when the screen was off at creation, so the pause caused by waking the device does not
     * stop the ringing; onPause clears it after one skip.
     */
    Boolean isScreenoff = false;
    /**
     * Talk time in seconds after answering; read from the talktime key.
     */
    int callduration = 15;
    // Stops ringing after 50 seconds and leaves a missed-call notification
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

        // Runs once a second while ringing, so isRunning is true within the first tick.
        public void onTick(long millisUntilFinished) {
            isRunning = true;
        }

        // The missed-call notification is posted only here, that is, when 50 seconds pass without
        // answer, reject or back press cancelling the countdown.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_samsung22);

        // Keeps the screen lit for the whole ring and call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);

        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Both players are built only with storage permission; without it the screen still
        // vibrates and shows the call, but plays no sound.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // A blank or whitespace-only stored URI uses the default ringtone directly; a stored
            // URI that fails to load falls back to it in the catch.
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    // The stream type is set before prepare, since MediaPlayer applies it only
                    // before preparing.
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), myUri1);
                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
                }
            } else {
                mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
            }

            if (mp != null) {
                mp.setLooping(true);
            }

            // Communication mode is set here so speakerphone toggling applies while ringing and
            // after answering.
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // Voice played after answering, with the same blank-or-failing fallback as the ring
            // player.
            if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp1 = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    mp1.setDataSource(getApplicationContext(), myUri1);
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

        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Talk time; the catch covers a wrongly typed stored value.
        try {
            // A missing key yields 15; a value stored under this key with another type throws,
            // and that case falls back to 15 seconds too.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }

        // Must precede wakeDevice, which acquires fullWakeLock created here.
        createWakeLocks();

        wakeDevice();

        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);

        chosenfakename = (TextView) findViewById(R.id.chosenfakename);
        chosenfakenumber = (TextView) findViewById(R.id.chosenfakenumber);
        chosenfakename1 = (TextView) findViewById(R.id.chosenfakename1);
        chosenfakenumber1 = (TextView) findViewById(R.id.chosenfakenumber1);
        answercall = (TextView) findViewById(R.id.answercall);
        rejectcall = (TextView) findViewById(R.id.rejectcall);
        timer = (TextView) findViewById(R.id.timer);

        callimageview = (ImageView) findViewById(R.id.callimageview);
        callimageview1 = (ImageView) findViewById(R.id.callimageview1);

        speakerimage = (ImageView) findViewById(R.id.speakerimage);

        // A blank or unloadable image shows the unknown picture and starts the frame animation
        // held as the background of callimageview.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                callimageview.setImageURI(Uri.parse(sharedpreferences.getString(imageuri,
                        "").trim()));
                callimageview1.setImageURI(Uri.parse(sharedpreferences.getString(
                        imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
                callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
                AnimationDrawable frameAnimation = (AnimationDrawable) callimageview
                        .getBackground();
                frameAnimation.start();
            }
        } else {
            callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
            callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
            AnimationDrawable frameAnimation = (AnimationDrawable) callimageview
                    .getBackground();
            frameAnimation.start();
        }

        // Either value is null when the launching intent carries no extras or lacks the key.
        String fakenumber = getContactNumber();
        String fakename = getContactName();

        // Started after wakeDevice has begun the ring, so the 50 seconds count from the first
        // ring.
        countDownTimer.start();

        chosenfakename.setText(fakename);
        chosenfakename1.setText(fakename);
        chosenfakenumber.setText(fakenumber);
        chosenfakenumber1.setText(fakenumber);

        // Ends the answered call; onDestroy then restores normal audio mode, turns the speaker off
        // and re-enables the keyguard.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopMusic1();
                finish();
            }
        });

        // Flips the speakerphone and swaps the button icon to match the new state.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // Consuming ACTION_DOWN is what makes ACTION_UP arrive; the answer happens on
                    // release.
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (isRunning) {
                            countDownTimer.cancel();
                        }
                        stopMusic();
                        if (checkPermission(Manifest.permission.VIBRATE) && v.hasVibrator()) {
                            v.cancel();
                        }
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        if (mp1 != null) {
                            mp1.start();
                        }
                        countDownTimer.cancel();
                        // Reveals the in-call layout over the ringing screen.
                        AnswerParentLayout.setVisibility(View.VISIBLE);
                        // startTime is taken right before the first post, so the timer begins at
                        // 00:00.
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        return true;
                }
                return false;
            }
        });

        // Rejecting stops the ring and cancels the countdown before closing, so no missed-call
        // notification is posted.
        rejectcall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        try {
                            if (mp != null) {
                                mp.stop();
                            }
                            countDownTimer.cancel();
                            finish();
                            if (checkPermission(Manifest.permission.VIBRATE) && v.hasVibrator()) {
                                v.cancel();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Number shown on both screens and in the notification; null without extras.
     */
    private String getContactNumber() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            return extras.getString("myfakenumber");
        }
        return null;
    }

    private String getContactName() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            return extras.getString("myfakename");
        }
        return null;
    }

    /**
     * Also switches the speakerphone on. It stops and releases mp1 only while it plays. A second
     * call after release makes isPlaying throw, for example End Call followed by onDestroy, and
     * the catch absorbs that.
     */
    private void stopMusic1() {
        amAudioManager.setSpeakerphoneOn(true);
        try {
            if (mp1 != null && mp1.isPlaying()) {
                mp1.stop();
                mp1.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed id 0 means a new missed call replaces the previous notification instead of adding one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        try {
            NotificationCompat.Builder builder =
                    new NotificationCompat.
                            Builder(this, "PrankCall")
                            .setContentTitle("Missed call")
                            .setContentText(getContactName() + " " + getContactNumber())
                            .setSmallIcon(R.drawable.stat_notify_missed_call)
                            .setAutoCancel(true).setLights(Color.RED, 1500, 1500);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(0, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates both locks without acquiring them. ACQUIRE_CAUSES_WAKEUP turns the screen on when
     * wakeDevice acquires the full lock.
     */
    protected void createWakeLocks() {

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // Recorded before any lock is taken, so it reflects the state before this screen woke the
        // device.
        if (!powerManager.isScreenOn()) {
            isScreenoff = true;
        }

        fullWakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Loneworker - FULL WAKE LOCK");
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Loneworker - PARTIAL WAKE LOCK");
    }

    /**
     * Apart from the one skipped pause after a screen-off start, leaving the screen stops ring,
     * call audio, vibration and countdown. The partial lock is taken on every pause to keep the
     * CPU running.
     */
    @Override
    protected void onPause() {
        super.onPause();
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
        partialWakeLock.acquire();
    }

    /**
     * Returning to the front drops both locks, including the full lock from wakeDevice, since the
     * screen now stays on through FLAG_KEEP_SCREEN_ON.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }

    /**
     * Takes the full wake lock, hides the keyguard (re-enabled in onDestroy), then alerts by
     * ringer mode. Silent gives nothing, vibrate mode vibrates only, and normal mode rings and
     * vibrates.
     */
    public void wakeDevice() {

        fullWakeLock.acquire();

        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        kl = myKM.newKeyguardLock("TAG");
        kl.disableKeyguard();

        // Sixty 1500 ms entries. In a vibrate pattern the first is a delay and the rest alternate
        // on and off, so the phone waits 1.5 s, then buzzes 1.5 s on and 1.5 s off.
        long[] pattern = new long[60];
        int i = 0;
        while (i < pattern.length) {
            pattern[i] = 1500;
            i++;
        }

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    // Repeat index 1 loops back to the second entry, so vibration continues until
                    // cancelled. A missing vibratemode key counts as ON.
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON") && checkPermission(Manifest.permission.VIBRATE)) {
                        v.vibrate(pattern, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (mp != null) {
                    mp.start();
                }
                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON") && checkPermission(Manifest.permission.VIBRATE)) {
                        v.vibrate(pattern, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Stops ringing and the countdown but does not call super, so Back leaves the screen open and
     * posts no missed-call notification.
     */
    @Override
    public void onBackPressed() {
        stopMusic();
        countDownTimer.cancel();
        if (checkPermission(Manifest.permission.VIBRATE) && v.hasVibrator()) {
            v.cancel();
        }

    }

    /**
     * Checks a permission held by this app or its caller.
     */
    private boolean checkPermission(final String permission) {
        int result = checkCallingOrSelfPermission(permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Created with the activity on the main thread, so updateTimerThread runs there and may touch
     * views.
     */
    private Handler customHandler = new Handler();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks nothing as running even when onPause skipped doing so.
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
        // Undoes the communication mode and speakerphone set during the call.
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        // Undoes disableKeyguard from wakeDevice.
        kl.reenableKeyguard();
    }

    /**
     * Same rules as stopMusic1 for the ring player: it only stops and releases while playing, and
     * a repeat call is caught.
     */
    private void stopMusic() {
        try {
            if (mp != null && mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private long startTime = 0L;

    // Updates the call timer and ends the call once the configured talk time is reached
    private Runnable updateTimerThread = new Runnable() {

        // Reposts itself with no delay, so it reruns on every pass of the message loop until
        // onDestroy removes it.
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            // Example: updatedTime 75400 gives secs 75, mins 1, secs 15, shown as "01:15".
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timer.setText("" + String.format("%02d", mins) + ":" + String.format("%02d", secs));
            // The call ends when the whole seconds since answering reach callduration.
            if (updatedTime / 1000 == callduration) {
                finish();
            }
            customHandler.postDelayed(this, 0);
        }
    };
}
