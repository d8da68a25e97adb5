/*
 * Shows a full-screen fake incoming call with a ringtone, vibration and caller details taken from
 * shared preferences and the launching intent. onCreate prepares two looping players, wakes the
 * screen and starts a 50-second ring timer. If the user answers, the ring stops, the recorded
 * caller audio plays and an elapsed-time counter runs until the stored talk time is reached. If
 * the ring timer runs out first, the screen closes and a missed-call notification is posted.
 * onPause, onBackPressed and onDestroy share the same players, vibrator, wake locks and keyguard
 * lock, and each stops or releases what is still active.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class XiaomiActivity extends AppCompatActivity {
    ImageView receive, reject;
    ImageView photoIV;
    TextView nameTV, numberTV, timer;
    ImageView backg, end_call, SpeakerLayout;
    RelativeLayout AnswerLayout;
    private AudioManager amAudioManager;
    private MediaPlayer mp;
    private MediaPlayer mp1;
    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock kl;
    SharedPreferences sharedpreferences;
    /**
     * Preference file name and key names read and written through sharedpreferences below.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    Vibrator v;
    /**
     * Answered-call clock: timeInMilliseconds is the time since startTime, and updatedTime adds
     * timeSwapBuff to it before display.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * Set by the ring timer's onTick, so touch and pause handlers cancel the timer only after it
     * has ticked.
     */
    Boolean isRunning = false;
    /**
     * Set when the screen was off at creation, so the first onPause that follows does not tear the
     * call down.
     */
    Boolean isScreenoff = false;
    /**
     * Talk time in seconds after answering; 15 unless a stored value replaces it in onCreate.
     */
    int callduration = 15;
    /**
     * Ring phase of at most 50 seconds with a tick each second; if nobody answers or rejects,
     * onFinish closes the screen and posts the missed-call notice.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            isRunning = true;
        }

        @Override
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

    private long startTime = 0L;

    private Handler customHandler = new Handler();
    /**
     * Runs on the main thread through customHandler from the moment the call is answered, and
     * keeps reposting itself until onDestroy removes it.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Example: updatedTime 75300 gives secs 75, then mins 1 and secs 15, shown as "01:15".
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            timer.setText("" + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));
            // The call ends when the whole seconds since answering reach callduration.
            if (updatedTime / 1000 == callduration) {

                finish();

            }
            // A delay of 0 reposts the runnable at once, so the display refreshes as often as the
            // message queue allows.
            customHandler.postDelayed(this, 0);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiaomi);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        amAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        sharedpreferences = getSharedPreferences(mypreference,
                Context.MODE_PRIVATE);
        Uri defaultRingtoneUri = null;
        // Without storage permission neither player is created, and mp and mp1 stay null, so every
        // later playback step is skipped by its null check.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // A blank stored ringtone URI, or one that fails to load, falls back to the system
            // default ringtone.
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp = new MediaPlayer();
                    Uri audioUri = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    Log.e("Hello", "myUri1: " + audioUri);
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), audioUri);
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
            // Communication mode is set before the caller voice is prepared, so the call audio is
            // handled like a voice call.
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The recorded caller voice comes from calleruri; if none is stored or it cannot be
            // prepared, the default ringtone is used instead.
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
        v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        try {
            // Gives the default 15 when the key is absent. The catch handles a stored value of
            // another type, which makes getInt throw ClassCastException.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }
        // Wake locks must exist before wakeDevice, which acquires the full lock straight away.
        createWakeLocks();
        wakeDevice();
        receive = (ImageView) findViewById(R.id.receive);
        reject = (ImageView) findViewById(R.id.reject);
        photoIV = (ImageView) findViewById(R.id.photoIV);
        end_call = (ImageView) findViewById(R.id.end_call);
        backg = (ImageView) findViewById(R.id.backg);
        SpeakerLayout = (ImageView) findViewById(R.id.SpeakerLayout);
        nameTV = (TextView) findViewById(R.id.nameTV);
        numberTV = (TextView) findViewById(R.id.numberTV);
        timer = (TextView) findViewById(R.id.timer);
        AnswerLayout = (RelativeLayout) findViewById(R.id.AnswerLayout);
        // The photo is hidden when no image URI is stored or loading it throws.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                photoIV.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            } catch (Exception e) {
                e.printStackTrace();
                photoIV.setVisibility(View.INVISIBLE);
            }
        } else {
            photoIV.setVisibility(View.INVISIBLE);
        }
        // Both values are null when the intent carries no extras.
        String fakenumber = getContactNumber();
        String fakename = getContactName();
        countDownTimer.start();
        nameTV.setText(fakename);
        numberTV.setText(fakenumber);

        end_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }
        });
        // Toggles the speakerphone on each tap of the in-call speaker button.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);
                } else {
                    amAudioManager.setSpeakerphoneOn(true);
                }
            }
        });
        // Returning true on ACTION_DOWN claims the gesture, so the ACTION_UP that answers the call
        // is delivered to this listener.
        receive.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (isRunning)
                            countDownTimer.cancel();

                        stopMusic();
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            if (v.hasVibrator()) {
                                v.cancel();
                            }
                        }
                        // Routes audio to the earpiece, then starts the caller voice and swaps the
                        // ringing controls for the in-call layout and timer.
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        if (mp1 != null)
                            mp1.start();
                        countDownTimer.cancel();
                        receive.setVisibility(View.GONE);
                        reject.setVisibility(View.GONE);
                        backg.setBackgroundResource(R.drawable.xiaomi_bg);
                        AnswerLayout.setVisibility(View.VISIBLE);
                        timer.setVisibility(View.VISIBLE);

                        // The timer counts from this moment; updateTimerThread subtracts it from
                        // uptimeMillis on each pass.
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        return true;
                }
                return false;
            }
        });
        // Rejecting stops the ring and the ring timer before finishing, so onFinish cannot later
        // post a missed-call notice.
        reject.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        stopMusic();
                        countDownTimer.cancel();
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
     * Checks whether the permission has been granted to this app or its caller.
     */
    private boolean checkPermission(String permission) {
        int result = checkCallingOrSelfPermission(permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Switches the speaker on, then stops and releases the caller voice only if it is playing;
     * anything thrown, such as isPlaying on an already released player, is caught and logged.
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
     * Reads the number passed in the launching intent's extras under "myfakenumber".
     */
    private String getContactNumber() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            return bundle.getString("myfakenumber");
        }
        return null;
    }

    /**
     * Reads the name passed in the launching intent's extras under "myfakename".
     */
    private String getContactName() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            return bundle.getString("myfakename");
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        try {
            // A fixed ID means a new missed-call notice replaces any earlier one from this screen
            // instead of adding another.
            int NOTIFICATION_ID = 0;
            String CHANNEL_ID = "PrankCall";
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setContentTitle("Missed call")
                            .setContentText(getContactName() + " " + getContactNumber())
                            .setSmallIcon(R.drawable.stat_notify_missed_call)
                            .setAutoCancel(true)
                            .setLights(Color.RED, 1500, 1500);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records whether the screen was off before the full wake lock wakes it.
     */
    protected void createWakeLocks() {
        PowerManager manager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (!manager.isScreenOn()) {
            isScreenoff = true;

        }
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on; the partial lock
        // keeps only the CPU running.
        fullWakeLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }


    @Override
    protected void onPause() {
        super.onPause();
        // When the screen was off at creation, the first pause is taken to come from waking the
        // device: it only clears the flag and keeps the call going. Any other pause stops the call
        // and marks it as no longer running.
        if (!isScreenoff) {
            if (isRunning)
                countDownTimer.cancel();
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
        // Acquired on every pause and released in onResume, or in onDestroy after the last pause.
        partialWakeLock.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the foreground gives back both wake locks, since the screen is now visible.
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }


    public void wakeDevice() {
        fullWakeLock.acquire(); //Turn the Screen on.

        // The keyguard lock is disabled so the call screen shows over the lock screen; onDestroy
        // re-enables it.
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        //Disable the lockscreen.
        kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();
        // Sixty equal 1500 ms entries: with repeat index 1 the device waits 1500 ms, then
        // alternates 1500 ms on and 1500 ms off until cancelled.
        long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++)
            pattern[i] = 1500;
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Silent mode gives neither sound nor vibration, vibrate mode only vibrates, and normal
        // mode rings and vibrates; vibration also needs the vibratemode preference, which counts
        // as "ON" when absent.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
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
            case AudioManager.RINGER_MODE_NORMAL:
                if (mp != null)
                    mp.start();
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

    /**
     * Back does not call super, so it silences the ring and stops the ring timer but leaves the
     * screen open.
     */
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the running marker that onPause also resets, so other screens reading
        // currentrunnning see no active call.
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
        // Restores normal audio mode and earpiece routing, which answering and stopMusic1 changed.
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        kl.reenableKeyguard();
    }

    /**
     * Stops and releases the ringtone only if it is playing; anything thrown when it is called
     * again after release is caught and logged.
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

}
