/*
 * Shows an imitation incoming-call screen that wakes the device, rings and vibrates, and then lets
 * the user answer or decline. onCreate reads the "fakecall" preferences to set up a ring player
 * and a caller-voice player, falling back to the default ringtone for either. It then takes a full
 * wake lock, disables the keyguard and starts ringing according to the ringer mode. A 50-second
 * CountDownTimer closes an unanswered call and posts a missed-call notification. Answering cancels
 * that timer, plays the caller audio and runs a handler-driven talk timer until the configured
 * duration; onPause and onDestroy stop sound, vibration and timers and clear the running flag.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LGG2Activity extends AppCompatActivity {
    LinearLayout EndCallLayout, SpeakerLayout;
    LinearLayout receive_layout;
    /**
     * Ring player, started in wakeDevice and stopped by stopMusic; it stays null if storage
     * permission is missing or creation fails.
     */
    private MediaPlayer mp;
    /**
     * Caller-voice player, started only when the call is answered and stopped by stopMusic1.
     */
    private MediaPlayer mp1;
    LinearLayout endcall_layout;
    LinearLayout answerCall;
    LinearLayout incall_receive_linear;
    TextView nameTV, numberTV, timer, incomingTV;
    ImageView photoIV;
    SharedPreferences sharedpreferences;
    /**
     * Name of the preferences file; the following strings are the keys read from it.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    private AudioManager amAudioManager;
    /**
     * Elapsed talk time in milliseconds; updatedTime is what the timer text and the end-of-call
     * check use.
     */
    long timeInMilliseconds = 0L, timeSwapBuff = 0L, updatedTime = 0L;
    /**
     * isRunning turns true on the first tick of countDownTimer and guards its cancellation.
     * isScreenoff records that the screen was off at creation, so the pause caused by waking does
     * not tear the call down.
     */
    Boolean isRunning = false, isScreenoff = false;
    int callduration = 15; // default to 15 secs..
    /**
     * Ring timeout of 50 s with 1 s ticks; if no one answers or declines within 50 s, onFinish
     * closes the screen and posts a missed-call notification.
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
    Vibrator v;
    PowerManager.WakeLock fullWakeLock, partialWakeLock;
    KeyguardManager.KeyguardLock kl;
    private long startTime = 0L;

    private Handler customHandler = new Handler();

    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            // Elapsed time counts from startTime, set on answer; for example, 75,400 ms gives secs
            // 75, so mins 1 and secs 15, shown as "01:15".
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
            // The zero delay reposts at once, so the text refreshes on every pass of the main
            // looper and the equality check meets each whole second; the loop only stops when
            // onDestroy removes the callback.
            customHandler.postDelayed(this, 0);
        }

    };

    private String networkCarrier;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lgg2);

        // Keeps the screen on while the call screen is visible, independently of the wake locks
        // that onResume releases.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);

        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Both players are built only with storage permission; otherwise mp and mp1 stay null, and
        // every later use checks for null.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // A blank or missing ring URI skips the custom player and uses the default ringtone.
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp = new MediaPlayer();
                    Uri audioURI = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), audioURI);
                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    // MediaPlayer.create returns an already prepared player, or null on failure,
                    // hence the null check below.
                    mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
                }

            } else {
                mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
            }

            if (mp != null) {
                mp.setLooping(true);
            }

            // Communication mode is set before the caller audio is prepared so that it plays like
            // a call.
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Same fallback as the ring player: no stored caller audio, or a failure loading it,
            // means the default ringtone plays after answering.
            if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp1 = new MediaPlayer();
                    Uri audioURI1 = Uri.parse(sharedpreferences.getString(calleruri, ""));
                    mp1.setDataSource(getApplicationContext(), audioURI1);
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
            // A missing key yields the default 15, and so does a getInt that throws, e.g. when the
            // value was stored under another type.
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }

        // The locks must exist before wakeDevice acquires the full one, and before onPause or
        // onResume touch them.
        createWakeLocks();
        wakeDevice();

        incall_receive_linear = (LinearLayout) findViewById(R.id.incall_receive_linear);
        receive_layout = (LinearLayout) findViewById(R.id.receive_layout);
        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        endcall_layout = (LinearLayout) findViewById(R.id.endcall_layout);
        answerCall = (LinearLayout) findViewById(R.id.answerCall);
        SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
        nameTV = (TextView) findViewById(R.id.nameTV);
        numberTV = (TextView) findViewById(R.id.numberTV);
        timer = (TextView) findViewById(R.id.timer);
        incomingTV = (TextView) findViewById(R.id.incomingTV);
        photoIV = (ImageView) findViewById(R.id.photoIV);

        // Without a stored photo URI the layout's own picture stays; a failing URI shows the
        // unknown-caller picture instead.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                photoIV.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").
                        trim()));
            } catch (Exception e) {
                e.printStackTrace();
                photoIV.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
            }
        }

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        networkCarrier = manager.getNetworkOperatorName();

        // Both values come from the launching intent's extras and are null when absent.
        String numberText = getContactNumber();
        String nameText = getContactName();
        countDownTimer.start();

        nameTV.setText(nameText);
        numberTV.setText(numberText);
        // In-call hang-up button: stops the caller audio and closes the screen.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                stopMusic1();
                finish();
            }
        });

        // Toggles the speakerphone and swaps the button background to match the new state.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (amAudioManager.isSpeakerphoneOn()) {
                    SpeakerLayout.setBackgroundResource(R.drawable.lg_g2_message);
                    amAudioManager.setSpeakerphoneOn(false);
                } else {
                    SpeakerLayout.setBackgroundResource(R.drawable.lg_g2_message_pressed);
                    amAudioManager.setSpeakerphoneOn(true);
                }
            }
        });

        // Answer button: ACTION_DOWN returns true so that the ACTION_UP of the same gesture is
        // delivered. On release it silences ringing and vibration, plays the caller audio through
        // the earpiece, swaps to the in-call layout and starts the talk timer from now.
        answerCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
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

                        amAudioManager.setSpeakerphoneOn(false);
                        if (mp1 != null)
                            mp1.start();

                        countDownTimer.cancel();
                        receive_layout.setVisibility(View.GONE);

                        incall_receive_linear.setVisibility(View.VISIBLE);
                        timer.setVisibility(View.VISIBLE);
                        // Baseline for the talk timer; the handler loop starts immediately after.
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        return true;

                    default:
                        return false;
                }
            }
        });

        // Decline button: pressing shows a red "End Call" banner, releasing stops ringing and the
        // timeout and closes the screen without a missed-call notification.
        endcall_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        incomingTV.setText("End Call");
                        incomingTV.setBackgroundColor(Color.parseColor("#db3030"));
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

                    default:
                        return false;
                }
            }
        });

    }

    /**
     * Switches the speaker on, then stops and releases the caller player only if it is playing; a
     * player that was never started is left as it is.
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
     * Returns null when the intent has no extras or no "myfakenumber" entry.
     */
    private String getContactNumber() {
        String phoneNumber = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phoneNumber = extras.getString("myfakenumber");
        }
        return phoneNumber;

    }

    // Get the caller's name from extras
    private String getContactName() {
        String name = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            name = extras.getString("myfakename");
        }

        return name;
    }

    /**
     * Posts the missed-call notification on channel "PrankCall" with red lights blinking 1.5 s on
     * and 1.5 s off. It always uses id 0, so a newer missed call replaces the previous one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        try {

            //notification to show the missed call
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "PrankCall")
                    .setContentTitle("Missed call")
                    .setContentText(getContactName() + " " + getContactNumber())
                    .setSmallIcon(R.drawable.stat_notify_missed_call)
                    .setAutoCancel(true)
                    .setLights(Color.RED, 1500, 1500);

            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(0, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates both locks without acquiring them. ACQUIRE_CAUSES_WAKEUP makes the full lock turn
     * the screen on when wakeDevice acquires it; isScreenoff is captured here, before that
     * happens.
     */
    protected void createWakeLocks() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            isScreenoff = true;
        }
        fullWakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Loneworker - FULL WAKE LOCK");
        partialWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }

    /**
     * With the screen initially on, a pause means the user left: the timeout, sound and vibration
     * stop and the running flag is set to 0. The first pause after waking a dark screen only
     * clears isScreenoff, so later pauses tear down. Each pause takes a partial wake lock,
     * released in onResume or onDestroy.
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

        partialWakeLock.acquire();
    }

    /**
     * Once visible, both locks are dropped; the full lock from wakeDevice has done its job of
     * waking the screen.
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
     * Acquires the full wake lock and disables the keyguard so the screen shows over the lock
     * screen; onDestroy re-enables it.
     */
    public void wakeDevice() {
        fullWakeLock.acquire();
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();

        long pause = 1500;
        int count = 60;

        // Sixty 1500 ms entries make an off/on vibration pattern: wait 1.5 s, vibrate 1.5 s, and
        // so on.
        long[] pattern = new long[count];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = pause;
        }


        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Normal mode rings and may vibrate, vibrate mode only vibrates, silent mode does neither;
        // vibration needs the stored mode to be "ON", which is the default.
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (mp != null) {
                    mp.start();
                }
                try {
                    if (sharedpreferences.getString(vibratemode, "ON").
                            equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE)) {
                            // Repeat index 1 loops the pattern from its second entry, so vibration
                            // continues until cancel is called.
                            v.vibrate(pattern, 1);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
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

        }

    }


    /**
     * Also true when the calling process holds the permission, as checkCallingOrSelfPermission
     * covers both.
     */
    private boolean checkPermission(String permission) {
        return (checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Does not call super, so Back never closes the screen; it only silences ringing and vibration
     * and stops the timeout.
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

        // Resets the running flag, as onPause also does, because onPause skips that step after
        // waking a dark screen.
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
        // Restores normal audio routing, undoing the communication mode and speaker state set for
        // the call.
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        kl.reenableKeyguard();
    }

    /**
     * Stops and releases the ring player only if it is playing; exceptions from a player in a bad
     * state are caught and logged.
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
