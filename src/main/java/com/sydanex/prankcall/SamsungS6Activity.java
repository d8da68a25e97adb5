/*
 * Shows a fake incoming-call screen that rings, vibrates and wakes the device, then plays a
 * recorded caller voice once the call is answered. onCreate reads the shared preferences for
 * ringtone, caller audio, picture, talk time and vibration, and builds two media players. Through
 * wakeDevice it takes a full wake lock and disables the keyguard, then starts a 50-second
 * countdown that ends the call as missed and posts a notification. Answering swaps the ringing
 * layout for the in-call layout and starts updateTimerThread, which closes the screen once the
 * talk time is reached. onPause, onResume and onDestroy share the players, vibrator and wake
 * locks, and onDestroy gives back the audio mode, the locks and the keyguard.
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

public class SamsungS6Activity extends AppCompatActivity {
    /**
     * Name of the private preferences file; the strings below are the keys read from it for the
     * picture, ringtone, caller audio, running flag, talk time and vibration setting.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    SharedPreferences sharedpreferences;
    ImageView speakerimage, imageView, imageView1, EndCallLayout;
    TextView timer, chosenfakenumber, chosenfakename, rejectcall, answercall, chosenfakenumber1, chosenfakename1;
    /**
     * Countdown for an unanswered call, built in onCreate; answering, rejecting, pressing back and
     * pausing all cancel it.
     */
    CountDownTimer countDownTimer = null;
    /**
     * Becomes true on the countdown's first tick and false after it finishes; the answer and pause
     * paths cancel the countdown only while it is set.
     */
    Boolean isRunning = false;
    /**
     * Looping ringtone: the chosen audio file, or the default ringtone when none is set or it
     * fails to load.
     */
    private MediaPlayer mp;
    /**
     * Looping caller voice started on answer, with the same fallback to the default ringtone.
     */
    private MediaPlayer mp1;
    Vibrator v;
    private String networkCarrier;
    LinearLayout SpeakerLayout;
    private AudioManager amAudioManager;
    /**
     * Call timer state: uptime elapsed since answering plus timeSwapBuff gives updatedTime;
     * nothing in this class changes timeSwapBuff from 0.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    RelativeLayout AnswerParentLayout, CallParentLayout;
    /**
     * Set in createWakeLocks when the screen was off at start; onPause uses it to skip one
     * teardown.
     */
    Boolean isScreenoff = false;
    /**
     * Both are created in createWakeLocks; the full lock is held from wakeDevice until the first
     * onResume, and the partial one from each onPause until the next resume or destroy.
     */
    PowerManager.WakeLock partialWakeLock, fullWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Talk time in seconds. A missing key, or a stored value that can't be read as an int, gives 15.
     */
    int callduration = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsung_s6);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // Ends the incoming call as missed if it is not answered in time
        countDownTimer = new CountDownTimer(50 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                isRunning = true;
            }

            @Override
            public void onFinish() {
                try {
                    // After 50 seconds without an answer the screen closes and a missed-call
                    // notification built from the intent extras is posted.
                    finish();
                    generateNotification();
                    isRunning = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);

        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Both players are built only when storage read permission is granted; without it mp and
        // mp1 stay null, and each playback call below is skipped by its null check.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            // An empty or blank audiouri means no custom ringtone was chosen.
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, "")); // initialize Uri here
                    Log.e("Hello", "myUri1: " + myUri1);
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), myUri1);
                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure to set or prepare the chosen file falls back to the default
                    // ringtone; MediaPlayer.create returns a player that is already prepared.
                    mp = MediaPlayer.create(getApplicationContext(), ringtoneUri);
                }
            } else {
                mp = MediaPlayer.create(getApplicationContext(), ringtoneUri);
            }

            if (mp != null) {
                mp.setLooping(true);
            }


            // Audio is switched to communication mode before ringing starts; onDestroy puts it
            // back to normal.
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);


            if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {

                try {
                    mp1 = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, "")); // initialize Uri here
                    Log.e("Hello", "myUri1: " + myUri1);
                    mp1.setDataSource(getApplicationContext(), myUri1);
                    mp1.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mp1 = MediaPlayer.create(getApplicationContext(), ringtoneUri);
                }
            } else {
                mp1 = MediaPlayer.create(getApplicationContext(), ringtoneUri);
            }


            if (mp1 != null) {
                // The stream type is set on whichever player was built, custom or fallback.
                mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp1.setLooping(true);
            }


        }


        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        // The vibrator and preferences must be set before wakeDevice, which reads vibratemode and
        // starts vibrating; createWakeLocks must run first because wakeDevice acquires
        // fullWakeLock.
        createWakeLocks();
        wakeDevice();


        imageView1 = (ImageView) findViewById(R.id.imageView1);
        imageView = (ImageView) findViewById(R.id.imageView);
        EndCallLayout = (ImageView) findViewById(R.id.EndCallLayout);

        speakerimage = (ImageView) findViewById(R.id.speakerimage);
        timer = (TextView) findViewById(R.id.timer);
        chosenfakename1 = (TextView) findViewById(R.id.chosenfakename1);
        chosenfakename = (TextView) findViewById(R.id.chosenfakename);
        chosenfakenumber1 = (TextView) findViewById(R.id.chosenfakenumber1);
        chosenfakenumber = (TextView) findViewById(R.id.chosenfakenumber);
        rejectcall = (TextView) findViewById(R.id.rejectcall);
        answercall = (TextView) findViewById(R.id.answercall);

        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);

        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
        CallParentLayout = (RelativeLayout) findViewById(R.id.CallParentLayout);
        try {
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }

        // The caller picture goes on both the ringing and the in-call layout; a blank key or a
        // failed load hides both images.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                imageView.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
                imageView1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                imageView.setVisibility(View.INVISIBLE);
                imageView1.setVisibility(View.INVISIBLE);
            }

        } else {
            imageView.setVisibility(View.INVISIBLE);
            imageView1.setVisibility(View.INVISIBLE);
        }

        networkCarrier = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();

        TextView tvcallerstatus = (TextView) findViewById(R.id.textView1);
        if (networkCarrier != null) {
            tvcallerstatus.setText("Incoming call");
        } else {
            tvcallerstatus.setText("Incoming call");
        }


        // Name and number come from the intent extras myfakename and myfakenumber and fill both
        // layouts; a missing extra gives null.
        String fakenumber = getContactNumber();
        String fakename = getContactName();
        countDownTimer.start();

        chosenfakename1.setText(fakename);
        chosenfakename.setText(fakename);
        chosenfakenumber.setText(fakenumber);
        chosenfakenumber1.setText(fakenumber);


        EndCallLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ending the answered call stops the caller voice; finish then runs onPause and
                // onDestroy, which undo the rest.
                stopMusic1();
                finish();


            }
        });


        SpeakerLayout.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                // Toggles the speakerphone from its current state and swaps the icon to match.
                if (amAudioManager.isSpeakerphoneOn()) {


                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setImageResource(R.drawable.s6_speak);
                } else {
                    amAudioManager.setSpeakerphoneOn(true);
                    speakerimage.setImageResource(R.drawable.s6_speak_on);

                }
            }
        });
        answercall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:


                        // Consuming ACTION_DOWN is what lets this view receive the later
                        // ACTION_UP, where the answer happens.
                        return true; // if you want to handle the touch event


                    case MotionEvent.ACTION_UP:

                        if (isRunning) {
                            countDownTimer.cancel();
                        }
                        stopMusic();
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            if (v.hasVibrator()) {
                                v.cancel();
                            }
                        }


                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                        // The caller voice starts with the speakerphone off; the speaker button
                        // can turn it on.
                        amAudioManager.setSpeakerphoneOn(false);
                        if (mp1 != null)
                            mp1.start();


                        // Swaps to the in-call layout and starts the timer loop; startTime must be
                        // set before the first run, or the elapsed time would count from uptime
                        // zero.
                        CallParentLayout.setVisibility(View.GONE);
                        AnswerParentLayout.setVisibility(View.VISIBLE);
                        timer.setVisibility(View.VISIBLE);
                        countDownTimer.cancel();
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        return true;
                }
                // Other touch actions are not consumed.
                return false;
            }
        });


        rejectcall.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View view) {
                // Rejecting silences the ring and the vibration and cancels the countdown, so no
                // missed-call notification follows.
                stopMusic();
                finish();
                if (checkPermission(Manifest.permission.VIBRATE)) {
                    if (v.hasVibrator()) {
                        v.cancel();

                    }
                }
                countDownTimer.cancel();
            }
        });


    }

    /**
     * Returns the myfakenumber extra, or null when the intent has no extras or the key is absent.
     */
    private String getContactNumber() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            return bundle.getString("myfakenumber");
        }
        return null;
    }

    /**
     * Same lookup for the myfakename extra.
     */
    private String getContactName() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            return bundle.getString("myfakename");
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        try {
            // Uses the PrankCall channel id, with the name and number joined by a space; the fixed
            // notification id 0 means each new missed call replaces the previous one.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "PrankCall")
                    .setContentTitle("Missed call")
                    .setContentText(getContactName() + " " + getContactNumber())
                    .setSmallIcon(R.drawable.stat_notify_missed_call)
                    .setAutoCancel(true)
                    .setLights(Color.RED, 1500, 1500);


            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mNotifyMgr.notify(0, mBuilder.build());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Stops and releases the caller-voice player only while it is playing; the speakerphone is
     * switched on first, and onDestroy later switches it off.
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
     * Records whether the screen was off at start and builds both wake locks without acquiring
     * them; wakeDevice acquires the full one.
     */
    protected void createWakeLocks() {

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (!pm.isScreenOn()) {
            isScreenoff = true;
        }

        Log.e("Hello", "isScreenoff: " + isScreenoff);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, rather than only
        // keeping it on.
        fullWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }

    @Override
    protected void onPause() {
        super.onPause();


        // If the screen was off when the call started, the first pause only clears the flag and
        // leaves the ring, vibration and countdown running; any later pause stops them and writes
        // 0 to currentrunnning.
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


        /* Not awaking screen during onPause state */
        partialWakeLock.acquire();


    }

    @Override
    protected void onResume() {
        super.onResume();


        /* Releasing locks while in foreground. */
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }


        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }


    }

    /**
     * Wakes the screen, disables the keyguard, and starts ringing and vibrating according to the
     * ringer mode; silent mode gets neither.
     */
    public void wakeDevice() {

        this.fullWakeLock.acquire();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();


        // Sixty entries of 1500 ms alternate off and on, starting with an off delay; repeat index
        // 1 in vibrate loops from the second entry, so vibration continues until v.cancel.
        long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500;
        }


        // Checking the ringer mode
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:

                if (mp != null)
                    mp.start();

                try {
                    // A missing vibratemode key counts as ON.
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE))
                            v.vibrate(pattern, 1);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // Vibrate mode keeps the vibration but never starts the ringtone.
            case AudioManager.RINGER_MODE_VIBRATE:


                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE))
                            v.vibrate(pattern, 1);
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

    /**
     * True only when checkCallingOrSelfPermission reports the permission as granted.
     */
    private boolean checkPermission(String permission) {
        int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running flag is cleared here as well as in onPause, since onPause skips it once when
        // the screen was off.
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
        // Returns audio to normal mode with the speaker off, undoing the changes made by onCreate,
        // the answer path and stopMusic1.
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        // Pairs with disableKeyguard in wakeDevice.
        keyguardLock.reenableKeyguard();
    }

    /**
     * Blanks the stored picture and ringtone keys, so a later call shows no picture and uses the
     * default ringtone.
     */
    private void ResetImageUri() {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(imageuri, "");
        editor.putString(audiouri, "");
        editor.commit();
    }


    /**
     * Stops and releases the ringtone player only while it is playing; errors are printed and
     * ignored.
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

    /**
     * Set on answer; the timer counts from this moment.
     */
    private long startTime = 0L;

    /**
     * Created during construction on the main thread, so updateTimerThread can touch the timer
     * view directly.
     */
    private Handler customHandler = new Handler();


    // Updates the call timer and ends the call once the talk time is reached
    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            // Example: 75300 ms elapsed gives secs 75, then mins 1 and secs 15, shown as 01:15.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timer.setText(String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));

            // The call ends when the whole seconds since answering reach callduration.
            if (updatedTime / 1000 == callduration) {

                finish();

            }
            // Reposts itself with no delay, so it runs on every pass of the main loop until
            // onDestroy removes it.
            customHandler.postDelayed(this, 0);
        }

    };
}
