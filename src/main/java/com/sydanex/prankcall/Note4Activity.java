/*
 * Plays out a staged incoming call on a portrait screen. onCreate prepares a looping ring sound
 * (mp) and a looping answered-call sound (mp1) from URIs saved in the "fakecall" preferences,
 * wakes the device, starts ringing or vibrating by ringer mode, and starts a 50-second countdown.
 * Lifting a finger on answerCall stops the ring, plays mp1 and starts an elapsed-time display
 * driven by a self-reposting Runnable that closes the screen after callduration seconds.
 * Rejecting, the end-call button or the countdown running out also close it, and the countdown
 * also posts a missed-call notification. The players, vibrator, wake locks and keyguard lock are
 * shared fields that onPause, onResume and onDestroy stop or hand back.
 */
package com.sydanex.prankcall;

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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Note4Activity extends AppCompatActivity {
    ImageView imageView, imageView1, imageView2, RingingImageview, speakerimage;
    RelativeLayout ImageLayout, ImageLayout1, AnswerLayout, CallLayout, RejectMessageLayout;
    TextView answerCall, textView1, rejectCall, timer;
    Vibrator v;
    private MediaPlayer mp, mp1;
    private AudioManager amAudioManager;
    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock kl;
    LinearLayout EndCallLayout, ParentLayout, SpeakerLayout;
    /**
     * Preference file name; the next six strings are keys read from it (imageuri, audiouri,
     * calleruri, talktime, vibratemode) or written to it (currentrunnning).
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    /**
     * Elapsed-time state for the answered call: updateTimerThread sets timeInMilliseconds to the
     * time since startTime and updatedTime to that plus timeSwapBuff.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Set true on the first countdown tick and false in onFinish; the answer handler and onPause
     * cancel the countdown only while it is true.
     */
    Boolean isRunning = false;
    /**
     * True when the screen was off as createWakeLocks ran; onPause then skips its teardown once
     * and clears the flag.
     */
    Boolean isScreenoff = false;
    /**
     * Length of an answered call in seconds, from the talktime preference.
     */
    int callduration = 15;
    /**
     * Runs 50 s with a tick each second; unless answer, reject, back or a pause cancels it first,
     * onFinish closes the screen and posts a missed-call notification.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

        public void onTick(long millisUntilFinished) {
            Log.e("Hello", "seconds remaining: " + millisUntilFinished / 1000);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note4);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);

        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Both players are built only with READ_EXTERNAL_STORAGE granted; without it mp and mp1
        // stay null and every later use is skipped by null checks.
        if (checkPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // A missing or blank audiouri, such as " ", uses the system default ringtone.
            if (sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
            } else {
                try {
                    mp = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    // The stream type has to be chosen before prepare() for MediaPlayer to use it.
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), myUri1);
                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
                }
            }
            if (mp != null) {
                // Looping keeps the ring going until stopMusic stops it.
                mp.setLooping(true);
            }
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The answered-call sound follows the same rule with calleruri: blank or unreadable
            // falls back to the default ringtone.
            if (sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
                mp1 = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
            } else {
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
            }
            if (mp1 != null) {
                mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Loops until stopMusic1 stops it.
                mp1.setLooping(true);
            }
        }
        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        try {
            // A missing talktime yields 15. The catch only runs when the key holds a non-int
            // value, and then falls back to 15 too.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }
        // wakeDevice acquires fullWakeLock, so createWakeLocks must run first; wakeDevice also
        // uses v and sharedpreferences, both set above.
        createWakeLocks();
        wakeDevice();
        TextView name = (TextView) findViewById(R.id.chosenfakename);
        TextView number = (TextView) findViewById(R.id.chosenfakenumber);
        timer = (TextView) findViewById(R.id.timer);
        textView1 = (TextView) findViewById(R.id.textView1);
        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
        ParentLayout = (LinearLayout) findViewById(R.id.ParentLayout);
        RejectMessageLayout = (RelativeLayout) findViewById(R.id.RejectMessageLayout);
        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);
        AnswerLayout = (RelativeLayout) findViewById(R.id.AnswerLayout);
        CallLayout = (RelativeLayout) findViewById(R.id.CallLayout);
        ImageLayout1 = (RelativeLayout) findViewById(R.id.ImageLayout1);
        ImageLayout = (RelativeLayout) findViewById(R.id.ImageLayout);
        answerCall = (TextView) findViewById(R.id.answercall);
        rejectCall = (TextView) findViewById(R.id.rejectcall);
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView = (ImageView) findViewById(R.id.imageView);
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        RingingImageview = (ImageView) findViewById(R.id.RingingImageview);
        speakerimage = (ImageView) findViewById(R.id.speakerimage);
        // The caller photo replaces the default layout only for a non-blank imageuri; if loading
        // throws, the default layout is shown again.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                ImageLayout.setVisibility(View.VISIBLE);
                ImageLayout1.setVisibility(View.GONE);
                imageView1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                ImageLayout.setVisibility(View.GONE);
                ImageLayout1.setVisibility(View.VISIBLE);
            }
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        networkCarrier = telephonyManager.getNetworkOperatorName();
        // Both come from intent extras and are null when the intent carries no extras.
        final String fakenumber = getContactNumber();
        final String fakename = getContactName();
        // The countdown runs from here until answer, reject, back or a teardown pause cancels it.
        countDownTimer.start();
        // Each background is a frame animation, cast to AnimationDrawable and started in place.
        imageView.setBackgroundResource(R.drawable.samsungs4_answer);
        AnimationDrawable answerAnimation = (AnimationDrawable) imageView.getBackground();
        answerAnimation.start();
        imageView2.setBackgroundResource(R.drawable.samsungs4_reject);
        AnimationDrawable rejectAnimation = (AnimationDrawable) imageView2.getBackground();
        rejectAnimation.start();
        RingingImageview.setBackgroundResource(R.drawable.call_dialing_animation);
        AnimationDrawable ringingAnimation = (AnimationDrawable) RingingImageview.getBackground();
        ringingAnimation.start();
        name.setText(fakename);
        number.setText(fakenumber);

        // Hanging up stops the answered-call sound and closes the screen; onDestroy does the
        // remaining cleanup.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopMusic1();
                finish();

            }
        });
        // Toggles the speakerphone and swaps the icon to match the new state.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setImageResource(R.drawable.note_spearker);
                } else {
                    amAudioManager.setSpeakerphoneOn(true);
                    speakerimage.setImageResource(R.drawable.s6_speak_on);
                }
            }
        });


        answerCall.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true on ACTION_DOWN is what makes the view receive the matching
                // ACTION_UP; other actions return false.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Pressing shows the pressed background and hides the answer and reject
                        // animations.
                        ParentLayout.setBackgroundResource(R.drawable.s5_jog_tab_left_bg_press);
                        imageView.setVisibility(View.GONE);
                        imageView2.setVisibility(View.GONE);
                        return true;
                    // Lifting the finger answers: countdown, ring and vibration stop, mp1 plays,
                    // the in-call layout replaces the ringing layout, and the display starts at
                    // 00:00.
                    case MotionEvent.ACTION_UP:
                        if (isRunning) {
                            countDownTimer.cancel();
                        }
                        stopMusic();

                        if (checkPermission("android.permission.VIBRATE")) {
                            if (v.hasVibrator()) {
                                v.cancel();
                            }
                        }

                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        // The answered sound starts with the speakerphone off; SpeakerLayout
                        // toggles it.
                        amAudioManager.setSpeakerphoneOn(false);
                        if (mp1 != null) {
                            mp1.start();
                        }
                        RejectMessageLayout.setVisibility(View.GONE);
                        CallLayout.setVisibility(View.GONE);
                        AnswerLayout.setVisibility(View.VISIBLE);
                        textView1.setVisibility(View.GONE);
                        RingingImageview.setVisibility(View.GONE);

                        timer.setVisibility(View.VISIBLE);
                        // startTime is set before the first post so the timer counts from the
                        // moment of answering.
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        return true;
                }

                return false;
            }

        });

        // Rejecting stops ring, vibration and countdown; finish() only schedules the close, so the
        // lines after it still run.
        rejectCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopMusic();
                finish();
                if (checkPermission("android.permission.VIBRATE")) {
                    if (v.hasVibrator()) {
                        v.cancel();
                    }
                }
                countDownTimer.cancel();
            }
        });


    }

    /**
     * Reads the number extra; with no extras it returns null, which generateNotification's string
     * join prints as "null".
     */
    private String getContactNumber() {
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            return mBundle.getString("myfakenumber");
        } else {
            return null;
        }
    }

    private String getContactName() {
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            return mBundle.getString("myfakename");
        } else {
            return null;
        }
    }

    /**
     * Posts a missed-call notification on channel "PrankCall" with name and number, red lights 1.5
     * s on and 1.5 s off, removed when tapped; id 0 makes a later missed call replace an earlier
     * one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    Note4Activity.this, "PrankCall");
            builder.setContentTitle("Missed call");
            builder.setContentText(getContactName() + " " + getContactNumber());
            builder.setSmallIcon(R.drawable.stat_notify_missed_call);
            builder.setAutoCancel(true);
            builder.setLights(Color.RED, 1500, 1500);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(0, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uptime in milliseconds at the moment of answering.
     */
    private long startTime = 0L;

    /**
     * Created with the activity on the main thread, so the timer Runnable runs there and may touch
     * views.
     */
    private Handler customHandler = new Handler();

    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            // Example: answered at uptime 100000, now 175300 gives 75300 ms, so secs 75, mins 1,
            // secs 15, shown as "01:15".
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timer.setText("" + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));
            // The call ends when the whole seconds since answering reach callduration.
            if (updatedTime / 1000 == callduration) {
                // With callduration 0 the check holds within the first second, so the call closes
                // at once.
                finish();
            }
            // Reposts itself with no delay, so it runs on every pass of the main looper until
            // onDestroy removes it.
            customHandler.postDelayed(this, 0);
        }

    };

    /**
     * Only creates the locks: fullWakeLock turns the screen on when wakeDevice acquires it, and
     * the partial lock is taken in onPause. Also records whether the screen was off, for onPause.
     */
    protected void createWakeLocks() {
        // Full wake lock that turns the screen on when acquired
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            isScreenoff = true;
        }
        fullWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");

        // Here we create a Partial wake lock,this lock will force the cpu on (even if the user presses on the power button...)
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Loneworker - PARTIAL WAKE LOCK");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With the screen on at start, any pause ends the fake call: countdown, both sounds and
        // vibration stop and currentrunnning is reset to 0. With the screen off at start, the
        // first pause only clears isScreenoff and the ring goes on; later pauses tear down.
        if (!isScreenoff) {
            if (isRunning) {
                countDownTimer.cancel();
            }
            stopMusic();
            stopMusic1();
            if (checkPermission("android.permission.VIBRATE")) {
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
        // Taken on every pause and released by the next onResume or by onDestroy.
        partialWakeLock.acquire();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume always follows onCreate, so the full lock from wakeDevice is held only until
        // the first resume; FLAG_KEEP_SCREEN_ON keeps the screen lit after that.
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }

    }

    /**
     * Wakes the screen, disables the keyguard until onDestroy re-enables it, and starts ringing by
     * ringer mode: silent gives nothing, vibrate gives vibration only, normal plays mp and
     * vibrates. Vibration also needs vibratemode "ON", the default, and the VIBRATE permission.
     */
    public void wakeDevice() {
        fullWakeLock.acquire();
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();
        // Sixty 1500 ms entries: vibrate waits 1500 ms, then switches on and off in 1500 ms steps,
        // repeating from index 1 until cancel().
        long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission("android.permission.VIBRATE")) {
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
                        if (checkPermission("android.permission.VIBRATE")) {
                            v.vibrate(pattern, 1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Does not call super, so back silences the ring and stops the countdown but keeps the screen
     * open.
     */
    @Override
    public void onBackPressed() {
        stopMusic();
        countDownTimer.cancel();

        if (checkPermission("android.permission.VIBRATE")) {
            if (v.hasVibrator()) {
                v.cancel();
            }
        }
    }

    /**
     * True when this app holds the named permission; guards the ring setup and each vibrator call.
     */
    private boolean checkPermission(String permission) {
        return (checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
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
        if (checkPermission("android.permission.VIBRATE")) {
            v.cancel();
        }
        // Restores the audio mode and speaker changed by onCreate and the answer handler;
        // stopMusic1 turns the speaker on, so turning it off must come after.
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        // kl is created by wakeDevice during onCreate, so it is set by the time this runs.
        kl.reenableKeyguard();
    }

    /**
     * Stops and releases mp only while it plays; a prepared player that never started is left
     * alone. Exceptions are logged so each teardown path goes on.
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

    private void stopMusic1() {
        // The speaker goes on before the answered sound stops; onDestroy turns it off again
        // afterwards.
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

    SharedPreferences sharedpreferences;
    private String networkCarrier;

}
