/*
 * Shows a full-screen imitation of an incoming phone call and takes it through ringing, answering
 * and hanging up. onCreate reads the stored ringtone, voice clip, photo and talk time from the
 * "fakecall" preferences, and takes the name and number from the intent extras. It then wakes the
 * screen through wakeDevice and starts a 50-second ringing countdown; if that countdown runs out,
 * the screen closes and posts a missed-call notification. Lifting a finger from the answer control
 * stops the ring and vibration, plays the second clip and starts updateTimerThread, which ends the
 * call at the talk time. The two players, the vibrator, the wake locks and the keyguard lock are
 * shared fields that onPause and onDestroy stop and give back.
 */
package com.sydanex.prankcall;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

public class SamsungS5Activity extends AppCompatActivity {

    ImageView imageView2 ;
    ImageView imageView1 ;
    ImageView imageView ;
    private String networkCarrier;
    TextView answerCall;
    TextView rejectCall;
    TextView timer;
    RelativeLayout ImageLayout1;
    RelativeLayout ImageLayout;
    TextView textView1;
    RelativeLayout AnswerLayout,CallLayout;
    LinearLayout  EndCallLayout,SpeakerLayout,ParentLayout;
    RelativeLayout RejectMessageLayout;
    ImageView RingingImageview,speakerimage;
    //************shared preferences**********************************************

    SharedPreferences sharedpreferences;
    /**
     * Name of the preferences file; the string fields below are keys inside it, not stored values.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    /**
     * Written as 0 whenever the screen pauses for real or is destroyed.
     */
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    /**
     * timeSwapBuff is added to the elapsed time in updateTimerThread; in this class it is only
     * ever 0, so updatedTime is the time since answering.
     */
    long timeInMilliseconds = 0L,timeSwapBuff = 0L;;
    long updatedTime = 0L;
    /**
     * Becomes true on the first countdown tick and false only after onFinish; the callers check it
     * before cancelling the countdown.
     */
    Boolean isRunning = false;
    /**
     * Set when the screen was off at creation, so that the next onPause skips the teardown once
     * and only clears this flag.
     */
    Boolean isScreenoff = false;
    /**
     * Talk time in seconds; 15 is used until onCreate reads the stored value.
     */
    int callduration = 15;

    // Ringing times out after 50 seconds and leaves a missed-call notification
    CountDownTimer countDownTimer =  new CountDownTimer(50000, 1000) {
        // Ticks every 1000 ms and only marks the countdown as running.
        public void onTick(long millisUntilFinished) {
            Log.e("Hello", "seconds remaining: " + millisUntilFinished / 1000);
            isRunning = true;

        }

        // Runs after 50 s with no answer. finish() only schedules the close, so the notification
        // call after it still runs.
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
    /**
     * mp rings while the call is incoming; mp1 plays the caller's voice after answering.
     */
    private MediaPlayer mp;
    private MediaPlayer mp1;
    private AudioManager amAudioManager;
    private long startTime = 0L;
    /**
     * Created with the activity on the UI thread, so updateTimerThread runs there and may change
     * views.
     */
    private Handler customHandler = new Handler();

    /**
     * The full lock turns the screen on for the ring; the partial lock is taken in onPause and
     * released in onResume or onDestroy.
     */
    PowerManager.WakeLock fullWakeLock,partialWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;

    //*************vibration**************************************************
    Vibrator v;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samsung_s5);

        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        amAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Both players are set up only when this permission is granted; otherwise mp and mp1 stay
        // null, and the later uses check for null.
        if(checkPermission("android.permission.READ_EXTERNAL_STORAGE")){
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // A blank stored audio URI means no custom ringtone, so the default ringtone is used;
            // the same fallback applies when the URI cannot be opened or prepared.
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), myUri1);
                    mp.prepare();

                } catch (Exception e) {
                    e.printStackTrace();
                    // MediaPlayer.create returns null when the default ringtone can't be played,
                    // hence the null check below.
                    mp = MediaPlayer.create(getApplicationContext(), alert);
                }
            } else {
                mp = MediaPlayer.create(getApplicationContext(), alert);
            }
            if (mp != null) {
                // Looping keeps the ring going until stopMusic runs or the 50-second timeout ends
                // the screen.
                mp.setLooping(true);
            }
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The caller's voice clip follows the same fallback, so with no stored clip the
            // answered call plays the default ringtone.
            if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp1 = new MediaPlayer();
                    Uri myUri1 = Uri.parse(sharedpreferences.getString(calleruri, ""));
                    Log.e("Hello", "myUri1: " + myUri1);
                    mp1.setDataSource(getApplicationContext(), myUri1);
                    mp1.prepare();

                } catch (Exception e) {
                    e.printStackTrace();
                    mp1 = MediaPlayer.create(getApplicationContext(), alert);
                }
            } else {
                mp1 = MediaPlayer.create(getApplicationContext(), alert);
            }
            if (mp1 != null) {
                mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp1.setLooping(true);
            }
        }

        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        try{
            // getInt throws ClassCastException if a non-int is stored under this key, which falls
            // back to 15. A missing key gives 15 too.
            callduration = sharedpreferences.getInt(talktime,15);
        }catch (Exception e){
            e.printStackTrace();
            callduration = 15;
        }
        // The wake locks must exist before wakeDevice acquires the full one.
        createWakeLocks();
        wakeDevice();
        TextView txtContactPerson = (TextView) findViewById(R.id.chosenfakename);
        TextView txtContactPersonPhoneNumber = (TextView) findViewById(R.id.chosenfakenumber);
        timer = (TextView) findViewById(R.id.timer);
        textView1 = (TextView) findViewById(R.id.textView1);
        EndCallLayout= (LinearLayout) findViewById(R.id.EndCallLayout);
        SpeakerLayout= (LinearLayout) findViewById(R.id.SpeakerLayout);
        ParentLayout= (LinearLayout) findViewById(R.id.ParentLayout);
        AnswerLayout=(RelativeLayout) findViewById(R.id.AnswerLayout);
        CallLayout= (RelativeLayout) findViewById(R.id.CallLayout);
        ImageLayout1= (RelativeLayout) findViewById(R.id.ImageLayout1);
        ImageLayout= (RelativeLayout) findViewById(R.id.ImageLayout);
        RejectMessageLayout= (RelativeLayout) findViewById(R.id.RejectMessageLayout);
        answerCall = (TextView) findViewById(R.id.answercall);
        rejectCall = (TextView) findViewById(R.id.rejectcall);
        imageView2 =  (ImageView) findViewById(R.id.imageView2);
        imageView =  (ImageView) findViewById(R.id.imageView);
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        RingingImageview = (ImageView) findViewById(R.id.RingingImageview);
        speakerimage= (ImageView) findViewById(R.id.speakerimage);

        // A stored photo replaces the default picture layout with the image layout; if loading it
        // throws, the default layout is shown again.
        if(!sharedpreferences.getString(imageuri,"").trim().equalsIgnoreCase("")){
            try{
                ImageLayout.setVisibility(View.VISIBLE);
                ImageLayout1.setVisibility(View.GONE);
                imageView1.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            }catch (Exception e){
                e.printStackTrace();
                ImageLayout.setVisibility(View.GONE);
                ImageLayout1.setVisibility(View.VISIBLE);
            }
        }
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        networkCarrier = manager.getNetworkOperatorName();
        String fakenumber = getContactNumber();
        String fakename = getContactName();
        // The countdown starts here, so the 50 s of ringing count from the end of setup.
        countDownTimer.start();
        txtContactPerson.setText(fakename);
        txtContactPersonPhoneNumber.setText(fakenumber);

        // Each background is cast to AnimationDrawable and started, so these resources must be
        // animation-list drawables or the cast throws.
        imageView.setBackgroundResource(R.drawable.samsungs4_answer);
        AnimationDrawable answerAnimation = (AnimationDrawable) imageView.getBackground();
        answerAnimation.start();

        imageView2.setBackgroundResource(R.drawable.samsungs4_reject);
        AnimationDrawable rejectAnimation = (AnimationDrawable) imageView2.getBackground();
        rejectAnimation.start();

        RingingImageview.setBackgroundResource(R.drawable.call_dialing_animation);
        AnimationDrawable ringingAnimation = (AnimationDrawable) RingingImageview.getBackground();
        ringingAnimation.start();

        // Hanging up stops the voice clip and closes the screen; onDestroy then puts the audio
        // mode back.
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

                // Flips the speaker and swaps the icon to match its new state.
                if(amAudioManager.isSpeakerphoneOn()){
                    amAudioManager.setSpeakerphoneOn(false);
                    speakerimage.setImageResource(R.drawable.note_spearker);
                }
                else{
                    amAudioManager.setSpeakerphoneOn(true);
                    speakerimage.setImageResource(R.drawable.s6_speak_on);
                }


            }
        });

        // The answer control works on touch rather than click. Pressing shows the pressed
        // background and hides both animated arrows; lifting answers. Returning true on
        // ACTION_DOWN is what makes the view receive the matching ACTION_UP.
        answerCall.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ParentLayout.setBackgroundResource(R.drawable.s5_jog_tab_left_bg_press);
                        imageView.setVisibility(View.GONE);
                        imageView2.setVisibility(View.GONE);
                        return true;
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
                        // The answered call starts with the speaker off; SpeakerLayout toggles it
                        // from here on.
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
                        countDownTimer.cancel();
                        // startTime marks the moment of answering. Posting with no delay draws
                        // 00:00 at once, and the runnable keeps reposting itself.
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);

                        return true;
                }
                // Other actions, such as move or cancel, are not consumed.
                return false;
            }
        });

        rejectCall.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              // Rejecting stops the ring, the vibration and the
                                              // countdown, so onFinish cannot post a missed-call
                                              // notification later. finish() only queues the
                                              // close, so the lines after it still run.
                                              stopMusic();
                                              finish();
                                              if (checkPermission("android.permission.VIBRATE")) {
                                                  if (v.hasVibrator()) {
                                                      v.cancel();
                                                  }
                                              }
                                              countDownTimer.cancel();

                                          }
                                      }
        );



    }
    /**
     * Turns the speaker on and stops the voice clip; the player is stopped and released only while
     * it is playing, and any exception is printed and ignored.
     */
    private void stopMusic1() {
        amAudioManager.setSpeakerphoneOn(true);
        try {
            if ((mp1!=null) && (mp1.isPlaying())) {
                mp1.stop();
                mp1.release();
            }
        }
        catch (Exception e){
            e.printStackTrace();

        }

    }
    /**
     * Returns the "myfakenumber" extra, or null when the intent carries no extras.
     */
    private String getContactNumber() {
        String number = null;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            number = bundle.getString("myfakenumber");
        }
        return number;
    }

    /**
     * Returns the "myfakename" extra, or null when the intent carries no extras.
     */
    private String getContactName() {
        String name = null;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            name = bundle.getString("myfakename");
        }
        return name;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification(){
        try{
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"PrankCall")
                    .setContentTitle("Missed call")
                    .setContentText(getContactName() + " " + getContactNumber())
                    .setSmallIcon(R.drawable.stat_notify_missed_call)
                    .setAutoCancel(true)
                    .setLights(Color.RED, 1500, 1500);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0, builder.build());

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    // Updates the call timer and ends the call once the seconds reach the configured talk time
    private Runnable updateTimerThread = new Runnable()

    {
        public void run() {
            timeInMilliseconds =SystemClock.uptimeMillis() - startTime;
            updatedTime =timeSwapBuff + timeInMilliseconds;
            // For example, 75,400 ms gives 75 secs, which becomes 1 min and 15 secs, shown as
            // 01:15.
            int secs = (int) (updatedTime/1000);
            int mins = secs/60;
            secs = secs%60;
            timer.setText("" + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs) );
            // The call ends when the whole seconds since answering reach callduration.
            if(updatedTime / 1000 == callduration){
                finish();
            }
            // Reposts with no delay, so it runs again as soon as the UI thread is free, until
            // onDestroy removes it.
            customHandler.postDelayed(this, 0);

        }

    };

/**
 * True when this app, or the caller it is serving, holds the permission.
 */
private boolean checkPermission(String permission){
    int res = checkCallingOrSelfPermission(permission);
    return (res == PackageManager.PERMISSION_GRANTED);
}

    protected void createWakeLocks() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A dark screen at this point means the activity was started while the device was off;
        // onPause uses the flag.
        if(!powerManager.isScreenOn()) {
            isScreenoff = true;
        }
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the full lock turn the screen on, not only keep it
        // on.
        fullWakeLock =powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "Loneworker - FULL WAKE LOCK");

        partialWakeLock =powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }

    @Override
    protected void onPause() {
        super.onPause();

            // A normal pause ends the call: the countdown, both clips and the vibration stop. The
            // exception is the first pause after starting with the screen off, which only clears
            // the flag, so later pauses end the call as usual.
            if (!isScreenoff) {
                if(isRunning){countDownTimer.cancel();}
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
            }
            else{
                isScreenoff = false;
            }

        // Keeps the CPU running while paused; onResume and onDestroy release it.
        partialWakeLock.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once in front again, both locks are released if held, and FLAG_KEEP_SCREEN_ON keeps the
        // screen on instead.
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }

    public void wakeDevice()
    {
        // Acquired without a timeout; onResume releases it once the screen is showing.
        fullWakeLock.acquire();

        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Turns off the keyguard so the call shows over the lock screen; onDestroy turns it back
        // on with this same lock object.
        keyguardLock = myKM.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();
        // Sixty 1500 ms entries with repeat index 1: after a first 1.5 s wait the phone vibrates
        // 1.5 s on and 1.5 s off, repeating from the second entry until cancelled.
        final long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500;
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode picks the alert: normal plays the ringtone and may vibrate, silent gives
        // neither, and vibrate only vibrates. Vibrating also needs the stored vibratemode to be
        // "ON", which is the default when nothing is stored.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                if(mp!=null){
                    mp.start();
                }
            try {
                if(sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")){
                    if (checkPermission("android.permission.VIBRATE")) {
                        v.vibrate(pattern, 1);
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
                break;
            case AudioManager.RINGER_MODE_SILENT:

                break;
            case AudioManager.RINGER_MODE_VIBRATE:

                try{
                    if(sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")){
                        if (checkPermission("android.permission.VIBRATE")) {
                            v.vibrate(pattern, 1);
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back silences the ring, countdown and vibration without calling super, so the screen
        // stays open.
        stopMusic();

            countDownTimer.cancel();
            if (checkPermission("android.permission.VIBRATE")) {
                if (v.hasVibrator()) {
                    v.cancel();
                }
            }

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
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        keyguardLock.reenableKeyguard();
    }

    /**
     * Stops and releases the ringtone only while it is playing; any exception from the player is
     * printed and ignored.
     */
    private void stopMusic() {
        try{
        if ((mp!=null) && (mp.isPlaying())) {
            mp.stop();
            mp.release();
        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    }
