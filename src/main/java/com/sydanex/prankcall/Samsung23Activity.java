/*
 * Shows a simulated incoming-call screen that wakes the device, rings and vibrates, and after it
 * is answered plays a recorded caller audio while counting talk time. onCreate prepares a ringtone
 * player and a caller player from stored URIs, reads the talk time, wakes the device, fills the
 * name and number from intent extras, and starts a 50-second countdown. If nobody answers, the
 * countdown closes the screen and posts a missed-call notification. Releasing a touch on the
 * answer area stops the ringing and starts a handler loop that updates the timer until the talk
 * time is reached. The lifecycle callbacks share the players, the wake locks, the isRunning and
 * isScreenoff flags and the "currentrunnning" preference, which each of them resets to 0.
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

public class Samsung23Activity extends AppCompatActivity {
    RelativeLayout AnswerParentLayout;
    LinearLayout ParentCallLayout, RejectParentLayout, SpeakerLayout, EndCallLayout;
    TextView chosenfakename, chosenfakename1, chosenfakenumber, chosenfakenumber1, timer;
    ImageView callimageview, callimageview1, speakerimage;
    SharedPreferences sharedpreferences;
    /**
     * Name of the private preference file, followed by the keys this screen reads from it;
     * "currentrunnning" is only ever written here, and always with 0.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    /**
     * timeInMilliseconds is the time elapsed since the call was answered; timeSwapBuff is only
     * ever 0 in this class, so updatedTime always equals timeInMilliseconds.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * isRunning becomes true on the first countdown tick, and onPause and the answer handler use
     * it to decide whether to cancel. isScreenoff records that the screen was off when the call
     * appeared, so that the next onPause is passed over once.
     */
    Boolean isRunning = false, isScreenoff = false;
    /**
     * Talk time in seconds after answering; onCreate replaces it with the stored value.
     */
    int callduration = 15;
    private AudioManager amAudioManager;
    private MediaPlayer mp, mp1;
    Vibrator v;
    PowerManager.WakeLock fullWakeLock, partialWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
    /**
     * 50000 ms total with 1000 ms ticks, so an unanswered call rings for about 50 seconds before
     * onFinish runs.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

        public void onTick(long millisUntilFinished) {
            isRunning = true;
        }

        public void onFinish() {
            try {
                // finish() only schedules closing, so the notification below is still posted from
                // this screen.
                finish();
                generateNotification();
                isRunning = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private long startTime = 0L;

    private Handler customHandler = new Handler();
    private Runnable updateTimerThread = new Runnable() {

        // Each run reschedules itself with no delay, so the timer text is refreshed as often as
        // the main looper allows until onDestroy removes the callback.
        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Example: updatedTime 75400 gives secs 75, mins 1, secs 15, shown as "01:15".
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            timer.setText("" + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));
            // The call ends when the whole seconds since answering reach callduration.
            if (updatedTime / 1000 == callduration) {
                // The handler keeps reposting after this call; only onDestroy stops the loop.
                finish();
            }
            customHandler.postDelayed(this, 0);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsung23);
        // Keeps the screen on while this window is visible, independently of the wake locks.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//Code to sets the Screen Orientation Portrait only.
        sharedpreferences = getSharedPreferences(mypreference, MODE_PRIVATE);
        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Without storage read permission no players are created, so mp and mp1 stay null and the
        // null checks skip all playback.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // An empty or whitespace-only stored URI falls through to the default ringtone.
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    // The stream type is set before prepare(), which is when MediaPlayer applies
                    // it.
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), myUri1);
                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    // MediaPlayer.create can return null, which the check below guards against.
                    mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
                }

            } else {
                mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
            }
            if (mp != null) {
                mp.setLooping(true);
            }
            // The audio mode is put into call mode while the phone is still ringing.
            amAudioManager.setMode(AudioManager.MODE_IN_CALL);

            // The caller audio uses the same fallback to the default ringtone as the ring above.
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
        try {
            // A missing key gives 15. getInt throws if the key holds a non-int value, and in that
            // case 15 is used too.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }
        // createWakeLocks must run first: wakeDevice acquires fullWakeLock, and onPause and
        // onResume dereference both locks.
        createWakeLocks();
        /*Turning On the wake lock*/
        wakeDevice();
        RejectParentLayout = (LinearLayout) findViewById(R.id.RejectParentLayout);
        ParentCallLayout = (LinearLayout) findViewById(R.id.ParentCallLayout);
        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
        chosenfakename = (TextView) findViewById(R.id.chosenfakename);
        chosenfakenumber = (TextView) findViewById(R.id.chosenfakenumber);
        chosenfakename1 = (TextView) findViewById(R.id.chosenfakename1);
        chosenfakenumber1 = (TextView) findViewById(R.id.chosenfakenumber1);
        timer = (TextView) findViewById(R.id.timer);
        callimageview = (ImageView) findViewById(R.id.callimageview);
        callimageview1 = (ImageView) findViewById(R.id.callimageview1);
        speakerimage = (ImageView) findViewById(R.id.speakerimage);

        // A stored picture is shown in both views. If none is stored or loading it throws, a
        // placeholder and a frame animation are used instead.
        if (!(sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase(""))) {
            try {
                callimageview.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
                callimageview1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
                callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
                // This cast requires the background resource to be an animation-list drawable.
                AnimationDrawable callanimation = (AnimationDrawable) callimageview.getBackground();
                callanimation.start();
            }
        } else {
            callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
            callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
            AnimationDrawable callanimation = (AnimationDrawable) callimageview.getBackground();
            callanimation.start();
        }

        countDownTimer.start();
        // Both extras come from the starting intent; each is null when the extras or the key are
        // missing.
        String chosenfakenumberstring = getContactNumber();
        String chosenfakenamestring = getContactName();
        chosenfakename.setText(chosenfakenamestring);
        chosenfakename1.setText(chosenfakenamestring);
        chosenfakenumber.setText(chosenfakenumberstring);
        chosenfakenumber1.setText(chosenfakenumberstring);
        // Ending the call stops the caller audio, which also turns the speakerphone on, and closes
        // the screen.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }
        });
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the speakerphone state and swaps the icon to match it.
                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
                } else {
                    speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
                    amAudioManager.setSpeakerphoneOn(true);
                }
            }
        });
        ParentCallLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true on ACTION_DOWN is what makes this view receive the later
                // ACTION_UP, so the call is answered when the finger is lifted.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        try {
                            if (isRunning) {
                                countDownTimer.cancel();
                            }
                            stopMusic();
                            if (checkPermission(Manifest.permission.VIBRATE)) {
                                if (v.hasVibrator()) {
                                    v.cancel();
                                }
                            }
                            // In call mode with the speaker off, the caller audio plays through
                            // the earpiece until the speaker button is used.
                            amAudioManager.setMode(AudioManager.MODE_IN_CALL);
                            amAudioManager.setSpeakerphoneOn(false);
                            if (mp1 != null) {
                                mp1.start();
                            }
                            countDownTimer.cancel();
                            AnswerParentLayout.setVisibility(View.VISIBLE);
                            // startTime is recorded before the first run is posted, so the timer
                            // starts at 00:00.
                            startTime = SystemClock.uptimeMillis();
                            customHandler.postDelayed(updateTimerThread, 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                }
                return false;
            }
        });

        RejectParentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // As with answering, consuming ACTION_DOWN lets the release reject the call.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        stopMusic();
                        countDownTimer.cancel();
                        // Rejecting cancels the countdown first, so no missed-call notification is
                        // posted.
                        finish();
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            if (v.hasVibrator()) {
                                v.cancel();
                            }
                        }
                        return true;
                }
                return false;
            }
        });


    }


    /**
     * Stops and releases the caller player only while it is playing. A call on an already released
     * player throws from isPlaying, and that exception is caught here, for example when onPause
     * and then onDestroy both call this.
     */
    private void stopMusic1() {
        amAudioManager.setSpeakerphoneOn(true);
        try {
            if (mp1 != null) {
                if (mp1.isPlaying()) {
                    mp1.stop();
                    mp1.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the "myfakenumber" extra, or null when the intent carries no extras.
     */
    private String getContactNumber() {
        String number = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            number = bundle.getString("myfakenumber");
        }
        return number;
    }

    private String getContactName() {
        String name = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            name = bundle.getString("myfakename");
        }
        return name;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        try {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "PrankCall").
                    setContentTitle("Missed call").setContentText(getContactName() + " " + getContactNumber()).setSmallIcon(R.drawable.stat_notify_missed_call).setAutoCancel(true).setLights(Color.RED, 1500, 1500);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(0, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * isScreenoff is decided here, before wakeDevice turns the screen on. ACQUIRE_CAUSES_WAKEUP
     * makes acquiring the full lock switch the screen on.
     */
    protected void createWakeLocks() {
        // Here first we are getting an instance of a power manager.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            isScreenoff = true;
        }
        // Create a full wake lock that wakes the screen
        fullWakeLock = powerManager.newWakeLock(
                (PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP),
                "Loneworker - FULL WAKE LOCK"
        );

        // Create a partial wake lock
        partialWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Loneworker - PARTIAL WAKE LOCK"
        );
    }

    @Override
    protected void onPause() {
        // When the screen was on at start, leaving the screen stops the countdown, ringing, caller
        // audio and vibration, and clears the running flag. After a screen-off start the first
        // pause only resets isScreenoff, so later pauses tear down normally.
        super.onPause();
        // Here for will acquire a power on partial wake lock
        if (!isScreenoff) {
            if (isRunning) {
                countDownTimer.cancel();
            }
            stopMusic();
            stopMusic1();
            if (checkPermission(Manifest.permission.VIBRATE)) {
                if (v.hasVibrator()) {
                    v.cancel();
                }
            }
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(currentrunnning, 0);
            editor.commit();
        } else {
            isScreenoff = false;
        }
        // A partial wake lock is taken on every pause, so the CPU keeps running while the screen
        // is not in front.
        partialWakeLock.acquire();
    }

    @Override
    protected void onResume() {
        // Resuming drops both locks. After the first resume, the full lock from wakeDevice is no
        // longer held and FLAG_KEEP_SCREEN_ON alone keeps the screen lit.
        super.onResume();
        // This method will release both of those wake locks

        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }

    }

    public void wakeDevice() {
        /*Setting our acquired FullWakeLock so the activity shows on the screen*/
        fullWakeLock.acquire();

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("TAG");
        // The keyguard stays disabled until onDestroy re-enables it.
        keyguardLock.disableKeyguard();
        // Sixty steps of 1500 ms. Repeat index 1 skips the initial delay on later cycles and keeps
        // vibrating until cancel() is called.
        long pattern[] = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500;
        }
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Silent mode does nothing, vibrate mode only vibrates, and normal mode rings and
        // vibrates. A missing vibratemode value counts as "ON".
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            v.vibrate(pattern, 1);
                        }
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
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            v.vibrate(pattern, 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /*OnBackPressed stops the ringing without closing the Activity*/
    @Override
    public void onBackPressed() {
        // Cancelling the countdown here also means no missed-call notification follows.
        stopMusic();
        countDownTimer.cancel();
        if (checkPermission(Manifest.permission.VIBRATE)) {
            if (v.hasVibrator()) {
                v.cancel();
            }
        }
    }

    private boolean checkPermission(String permission) {
        // The permission is checked for this app's own process.
        int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Clears the running flag here as well, because onPause can skip clearing it after a
        // screen-off start.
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
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        // Pairs with disableKeyguard in wakeDevice.
        keyguardLock.reenableKeyguard();
    }

    /**
     * Stops and releases the ringtone player only while it is playing. Unlike stopMusic1, it
     * leaves the speakerphone unchanged.
     */
    private void stopMusic() {
        try {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
