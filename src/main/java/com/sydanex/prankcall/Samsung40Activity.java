/*
 * Shows a full-screen fake incoming call whose caller name and number come from the launching
 * intent, and whose ringtone, caller audio, picture, talk time and vibrate setting come from the
 * "fakecall" preferences. onCreate prepares two media players, wakes the device, rings or vibrates
 * according to the ringer mode, and starts a 50-second countdown. If the countdown runs out, the
 * screen closes and a missed-call notification is posted. Releasing a touch on the main layout
 * answers the call: ringing stops, the caller audio loops and a running clock ends the call after
 * the stored talk time. Pause and destroy stop sound and vibration, store currentrunnning as 0 and
 * release the wake locks.
 */
package com.sydanex.prankcall;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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

public class Samsung40Activity extends AppCompatActivity {


    //Initializing the parameters...
    LinearLayout SpeakerLayout, EndCallLayout;
    RelativeLayout AnswerParentLayout;
    LinearLayout ParentLayout;

    TextView chosenfakename, chosenfakenumber;

    TextView chosenfakename1, chosenfakenumber1, rejectcall;

    TextView timer;

    //Initializing the parameters...
    private AudioManager amAudioManager;
    private MediaPlayer mp, mp1;
    SharedPreferences sharedpreferences;
    /**
     * Preference file name, followed by the keys this screen reads (image, ringtone, caller audio,
     * talk time, vibrate mode) and the key it resets to 0 when the screen goes away.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";

    //Initializing the parameters...
    ImageView callimageview, callimageview1, speakerimage;

    //Initializing the parameters...
    Vibrator v;

    /**
     * Call clock state: elapsed milliseconds since answering, plus an offset that nothing here
     * changes from 0, so updatedTime equals the time since answering.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Set on each countdown tick and cleared when the countdown finishes, so the handlers below
     * only cancel a countdown that has ticked.
     */
    Boolean isRunning = false;

    /**
     * True when the screen was off as the activity was created. The first onPause then leaves the
     * ringing alone and only clears this flag, so a later pause stops everything as usual.
     */
    Boolean isScreenoff = false;

    /**
     * Talk time in seconds after answering, overwritten in onCreate from the talktime preference.
     */
    int callduration = 15;

    /**
     * Unanswered-call limit of 50,000 ms. Answering, rejecting or pressing back cancels it before
     * it finishes, so onFinish only runs when the call was left to ring.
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

    //Initializing the parameters...
    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;

    private long startTime = 0L;

    //Initializing the parameters...
    private Handler customHandler = new Handler();

    //Initializing the parameters...
    private Runnable updateTimerThread = new Runnable() {
        // Time is measured with uptimeMillis against startTime, which the answer touch sets just
        // before the first post.
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Worked example: updatedTime 75,400 gives 75 s, so mins = 1 and secs = 15, shown as
            // "01:15".
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            timer.setText("" + String.format("%02d", mins) + ":" + String.format("%02d", secs));

            // The call ends when the whole seconds since answering reach callduration.
            if (updatedTime / 1000 == callduration) {
                finish();
            }

            // Reposts itself with no delay, so the clock refreshes on every pass of the main
            // thread queue until onDestroy removes the callback.
            customHandler.postDelayed(this, 0);

        }

    };

    /**
     * Builds the ringing screen. Audio, vibration and wake locks are set up before the views are
     * looked up, so ringing starts even if a later step throws. The outer catch only logs the
     * failure.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_samsung40);
            // Keeps the screen on while this window is shown; the full wake lock below is released
            // once the activity resumes.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);

            amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // System default ringtone, used whenever a stored sound is missing or fails to load.
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            /*
            *    The initializing the parameters for the mediaplayer...
            */
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                // Ringtone player for the stored audio. If setting the source or preparing throws,
                // the player is rebuilt from the default ringtone instead. MediaPlayer.create
                // returns null on failure, which is why later uses check for null.
                try {
                    mp = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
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

            if (mp != null)
                mp.setLooping(true);

            // Switches audio to communication mode, as a real call does, before ringing begins.
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            /*
            *    The initializing the parameters for the mediaplayer...
            */

            if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
                // Caller-voice player, built from the calleruri preference with the same fallback
                // to the default ringtone. It only starts once the call is answered.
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
            /*
            *    The initializing the parameters for the mediaplayer...
            */

            v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

            try {
                // getInt returns the default 15 when nothing is stored. The catch covers a value
                // of another type saved under this key, and falls back to 15 too.
                callduration = sharedpreferences.getInt(talktime, 15);
            } catch (Exception e) {
                e.printStackTrace();
                callduration = 15;
            }

            // Order matters: createWakeLocks creates the locks that wakeDevice acquires, and
            // onResume and onPause use them too.
            createWakeLocks();

            wakeDevice();

            //Initializing the parameters...

            ParentLayout = (LinearLayout) findViewById(R.id.ParentLayout);
            EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
            AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
            SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);

            chosenfakename = (TextView) findViewById(R.id.chosenfakename);
            chosenfakenumber = (TextView) findViewById(R.id.chosenfakenumber);
            chosenfakename1 = (TextView) findViewById(R.id.chosenfakename1);
            chosenfakenumber1 = (TextView) findViewById(R.id.chosenfakenumber1);

            rejectcall = (TextView) findViewById(R.id.rejectcall);

            timer = (TextView) findViewById(R.id.timer);

            callimageview = (ImageView) findViewById(R.id.callimageview);
            callimageview1 = (ImageView) findViewById(R.id.callimageview1);
            speakerimage = (ImageView) findViewById(R.id.speakerimage);
            //Initializing the parameters...

            if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
                try {
                    callimageview.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
                    callimageview1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
                } catch (Exception e) {
                    e.printStackTrace();
                    callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
                    callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
                    AnimationDrawable frameAnimation = (AnimationDrawable) callimageview.getBackground();
                    frameAnimation.start(); // Start the animation
                }
            } else {
                callimageview1.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
                callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
                AnimationDrawable frameAnimation = (AnimationDrawable) callimageview.getBackground();
                frameAnimation.start(); // Start the animation
            }


            // Both values are null when the intent has no extras or lacks the key.
            final String fakenumber = getContactNumber();
            final String fakename = getContactName();

            // Starts the unanswered-call countdown once the ringing has been set up.
            countDownTimer.start();

            chosenfakename.setText(fakename);
            chosenfakename1.setText(fakename);
            chosenfakenumber.setText(fakenumber);
            chosenfakenumber1.setText(fakenumber);

            // End-call button during the answered call: stops the caller audio, then closes the
            // screen.
            EndCallLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    stopMusic1();

                    finish();
                }
            });

            // Flips the speakerphone and shows the icon that matches its new state.
            SpeakerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (amAudioManager.isSpeakerphoneOn()) {
                        amAudioManager.setSpeakerphoneOn(false);
                        speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
                    } else {
                        speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
                        amAudioManager.setSpeakerphoneOn(true);
                    }

                }
            });

            // Touching anywhere on the main layout acts as the answer gesture. Returning true on
            // ACTION_DOWN is what lets this view receive the matching ACTION_UP.
            ParentLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch (event.getAction()) {

                        // Answering: ringing, the countdown and vibration stop, the speaker is
                        // turned off, the caller audio loops and the in-call layout is shown.
                        case MotionEvent.ACTION_UP:
                            if (isRunning)
                                countDownTimer.cancel();
                            stopMusic();
                            v.cancel();
                            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            amAudioManager.setSpeakerphoneOn(false);
                            if (mp1 != null)
                                mp1.start();
                            countDownTimer.cancel();
                            AnswerParentLayout.setVisibility(View.VISIBLE);

                            // Zero point for the call clock. It must be set before the runnable is
                            // posted, or the first reading would count from boot.
                            startTime = SystemClock.uptimeMillis();

                            customHandler.postDelayed(updateTimerThread, 0);

                            return true;

                        // Pressing down only changes the background; the call is answered on
                        // release.
                        case MotionEvent.ACTION_DOWN:
                            ParentLayout.setBackgroundResource(R.drawable.gs3_big_blue);
                            return true;

                        default:
                            return false;
                    }
                }
            });

            // Reject control: on release it stops ringing, the countdown and vibration, then
            // closes the screen without any notification.
            rejectcall.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_UP:
                            stopMusic();
                            countDownTimer.cancel();
                            finish();
                            v.cancel();
                            return true;

                        case MotionEvent.ACTION_DOWN:
                            return true;

                        default:
                            return false;
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    *
    *   The function that stops the caller mediaplayer...
    */
    private void stopMusic1() {
        // Turns the speakerphone on before stopping. The player is stopped and released only if it
        // is currently playing.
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

    /*
    *
    *   The function that returns the fakephonenumber...
    */
    private String getContactNumber() {
        // Reads the "myfakenumber" extra; returns null when there are no extras or the key is
        // absent.
        String number = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            number = extras.getString("myfakenumber");
        }
        return number;
    }

    /*
    *
    *   The function that returns the fakename...
    */
    private String getContactName() {
        // Reads the "myfakename" extra, with the same null result when it is missing.
        String name = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            name = extras.getString("myfakename");
        }
        return name;
    }

    /*
    *
    * This is the function that put the notification after the call has ended
    */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {

        try {

            // Missed-call notification on the "PrankCall" channel with a red light blinking 1.5 s
            // on and 1.5 s off. A null name or number shows as the text "null", because Java
            // string concatenation turns null into that word.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "PrankCall")
                            .setContentTitle("Missed call")
                            .setContentText(getContactName() + " " + getContactNumber())
                            .setSmallIcon(R.drawable.stat_notify_missed_call)
                            .setAutoCancel(true)
                            .setLights(Color.RED, 1500, 1500);

            NotificationManager myNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Always uses id 0, so each new missed call replaces the previous notification instead
            // of adding another.
            myNotificationManager.notify(0, builder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * The function that creates wakelocks for waking up the phone...
    */
    protected void createWakeLocks() {
        // Records whether the screen was off before any wake lock exists, because wakeDevice turns
        // it on afterwards.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (!pm.isScreenOn()) {
            isScreenoff = true;
        }

        // The full lock also wakes the screen when acquired; wakeDevice acquires it and onResume
        // releases it. The partial lock keeps the CPU running and is acquired on every pause.
        fullWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Loneworker - FULL WAKE LOCK");
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Normal pause: silence everything and mark the fake call as no longer running. When the
        // screen was off at start, this branch is skipped once.
        if (!isScreenoff) {

            if (isRunning)
                countDownTimer.cancel();
            stopMusic();
            stopMusic1();
            if (v.hasVibrator())
                v.cancel();

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(currentrunnning, 0);
            editor.commit();
        } else {
            isScreenoff = false;
        }
        // Acquired on every pause. onResume releases it if the screen comes back, and onDestroy
        // releases it when the screen closes.
        partialWakeLock.acquire();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs right after onCreate, so the full wake lock taken in wakeDevice is held
        // only until the screen first resumes.
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }
    /*
    * This is the function that wakes up the screen and starts the ringtone and vibration...
    */

    public void wakeDevice() {

        try {
            // Wakes the screen and disables the lock screen so the call shows over it. onDestroy
            // re-enables the lock screen through the same keyguardLock.
            fullWakeLock.acquire();
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardLock = km.newKeyguardLock("TAG");
            keyguardLock.disableKeyguard();


            // Sixty entries of 1,500 ms. With repeat index 1, vibrate loops from the second entry,
            // so the phone vibrates 1.5 s on and 1.5 s off until it is cancelled.
            long pattern[] = new long[60];
            for (int i = 0; i < pattern.length; i++)
                pattern[i] = 1500L;

            AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // The ringer mode decides the alert. Normal mode plays the ringtone and may also
            // vibrate. Silent mode does neither. Vibrate mode only vibrates. Vibration happens
            // only when the vibratemode preference is "ON" in any case, which is also the default.
            switch (audio.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    if (mp != null)
                        mp.start();
                    try {


                        if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                            v.vibrate(pattern, 1);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                    break;
                case AudioManager.RINGER_MODE_SILENT:

                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    try {

                        if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                            v.vibrate(pattern, 1);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        // Back stops ringing, the countdown and vibration. Since super is not called, the screen
        // itself stays open.
        stopMusic();

        countDownTimer.cancel();

        if (v.hasVibrator())
            v.cancel();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Marks the fake call as no longer running, whichever way the screen was closed.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(currentrunnning, 0);
        editor.commit();
        // The screen is gone: the timer stops, the ring and vibration stop even where onPause
        // skipped them, and the audio, the CPU and the lock screen are given back.
        customHandler.removeCallbacks(updateTimerThread);
        stopMusic();
        stopMusic1();
        v.cancel();
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        keyguardLock.reenableKeyguard();
    }

    /*
    *
    * This is the function that stops the call music from playing...
    * */
    private void stopMusic() {
        try {
            // A player that was never started, or has already stopped, is neither stopped nor
            // released here.
            if (mp != null && mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
