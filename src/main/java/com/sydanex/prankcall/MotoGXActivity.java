/*
 * Simulates an incoming phone call on screen. onCreate reads stored settings (ring audio, caller
 * audio, talk time, vibration, photo), wakes the device, disables the keyguard, starts ringing and
 * vibration according to the ringer mode, and shows a name and number taken from intent extras.
 * One drag gesture that starts on the animated image is routed by finger position to a decline,
 * answer or message target. Answering stops the ring, plays the caller audio and starts a
 * Handler-driven elapsed-time display that ends the call after callduration seconds. If nobody
 * answers within 50 seconds, the countdown closes the screen and posts a missed-call notification.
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
import android.graphics.Rect;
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

public class MotoGXActivity extends AppCompatActivity {

    /**
     * Name of the SharedPreferences file opened in onCreate; the following strings are keys read
     * from it, except currentrunnning, which this class only writes as 0 in onPause and onDestroy.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String calleruri = "calleruri";
    public String audiouri = "audiouri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";

    LinearLayout EndCallLayout,incall_receive_linear;

    /*WakeLocks*/
    PowerManager.WakeLock fullWakeLock, partialWakeLock;
    /**
     * Obtained and disabled in wakeDevice and re-enabled in onDestroy, so the lock screen stays
     * off for the life of this screen.
     */
    KeyguardManager.KeyguardLock kl;

    RelativeLayout MessageParentLayout,DeclineParentLayout,AnswerParentLayout;
    RelativeLayout Layout1,CallLayout,Layout2;
    TextView fakename,fakenumber,idincomingTV;
    ImageView userimg,declinebtn,answerbtn,messagebtn;

    ImageView button_40_speak;

    ImageView animatedimageview,DeclineHover,AnswerbtnHover,MessageHover,SpeakerLayout,callimageview;
    TextView timer;

    AnimationDrawable frameAnimation;
    SharedPreferences sharedpreferences;

    //play ringtone function
    private MediaPlayer mp,mp1;
    private AudioManager amAudioManager;

    private String networkCarrier;

    /*vibrator*/
    Vibrator v ;

    /*chronometer purpose*/
    long timeInMilliseconds = 0L, timeSwapBuff = 0L, updatedTime = 0L;
    /**
     * Set true on each countdown tick and false when it finishes; onPause cancels the countdown
     * only once it has ticked.
     */
    Boolean isRunning = false;

    /**
     * Reused by inViewInBounds on every touch event instead of allocating a new rect and array per
     * move.
     */
    Rect outRect = new Rect();
    int [] location = new int [2];

    /**
     * Set in createWakeLocks when the screen was off at launch; onPause then skips its
     * stop-and-cancel block once and clears this flag.
     */
    Boolean isScreenoff=false;
    /**
     * Seconds of simulated talk after answering; replaced in onCreate from the talktime
     * preference.
     */
    int callduration = 15;

    /**
     * 50000 ms total with 1000 ms ticks, so an unanswered call rings for 50 seconds; cancelling it
     * on decline, answer or back means no missed-call notification is posted.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            isRunning=true;
        }

        @Override
        public void onFinish() {
            try {
                // finish() only schedules the close, so the notification below is still posted
                // from this same call.
                finish();
                generateNotification();
                isRunning=false;
            }
            catch(Exception e){
                e.printStackTrace();
            }

        }
    };

    /*Chronometer sample code */

    private long startTime = 0L;
    private Handler customHandler = new Handler();

    /**
     * Runs on the main thread once answered and redraws the mm:ss display from uptime elapsed
     * since startTime.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Example: updatedTime 75400 gives secs 75, mins 1, secs 15, so the display reads
            // 01:15.
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            String seconds = String.format("%02d", secs);
            String minutes = String.format("%02d", mins);

            timer.setText("" + minutes + ":" + seconds);

            // The call ends when the whole seconds since answering reach callduration.
            if(updatedTime / 1000 == callduration)
                finish();

            // Reposts itself with no delay, so it runs again whenever the main queue is free and
            // keeps going after finish() until onDestroy removes it.
            customHandler.postDelayed(this, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moto_gx);

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Locked to portrait, matching the fixed on-screen positions of the drag targets.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);

        /*---------- Media Player Code -----------------------*/
        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // All audio setup is gated on storage permission; without it mp and mp1 stay null and the
        // call only vibrates.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            // A blank or whitespace-only stored URI selects the system default ringtone instead.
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
                    // Any failure with the chosen file falls back to the default ringtone; create
                    // returns null on failure, which the check below handles.
                    mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
                }
            } else {
                mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
            }
            if (mp != null) {
                // Looping keeps the ring going until stopMusic or onDestroy stops it.
                mp.setLooping(true);
            }

            // The audio mode changes to in-communication already during the ring and returns to
            // MODE_NORMAL only in onDestroy.
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // Same choice and fallback as the ring: without a stored caller file, the default
            // ringtone is what plays after answering.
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

        // for Vibrator
        v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        try {
            // Default 15 when talktime is unset. A ClassCastException from a non-int stored value
            // falls back to 15 too.
            callduration = sharedpreferences.getInt(talktime,15);
        }
        catch (Exception e){
            e.printStackTrace();
            callduration = 15;
        }

        // creating the wakelocks
        createWakeLocks();
        // wake the device if it is off
        wakeDevice();

        incall_receive_linear = (LinearLayout) findViewById(R.id.incall_receive_linear);
        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);

        userimg = (ImageView) findViewById(R.id.userimg);
        button_40_speak = (ImageView) findViewById(R.id.button_40_speak);
        animatedimageview = (ImageView) findViewById(R.id.animatedimageview);
        callimageview = (ImageView) findViewById(R.id.callimageview);
        declinebtn = (ImageView) findViewById(R.id.declinebtn);
        messagebtn = (ImageView) findViewById(R.id.messagebtn);
        answerbtn = (ImageView) findViewById(R.id.answerbtn);

        DeclineHover = (ImageView) findViewById(R.id.DeclineHover);
        AnswerbtnHover = (ImageView) findViewById(R.id.AnswerbtnHover);
        MessageHover = (ImageView) findViewById(R.id.MessageHover);
        SpeakerLayout = (ImageView) findViewById(R.id.SpeakerLayout);



        fakename = (TextView) findViewById(R.id.fakename);
        fakenumber = (TextView) findViewById(R.id.fakenumber);
        timer = (TextView) findViewById(R.id.timer);
        idincomingTV = (TextView) findViewById(R.id.idincomingTV);

        MessageParentLayout = (RelativeLayout) findViewById(R.id.MessageParentLayout);
        DeclineParentLayout = (RelativeLayout) findViewById(R.id.DeclineParentLayout);
        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);

        Layout1 = (RelativeLayout) findViewById(R.id.Layout1);
        CallLayout = (RelativeLayout) findViewById(R.id.CallLayout);

        // The photo is replaced only when a URI is stored; if setting it throws, a placeholder is
        // shown instead.
        if (!sharedpreferences.getString(imageuri,"").trim().equalsIgnoreCase("")) {
            try {
                userimg.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
            }
            catch (Exception e){
                e.printStackTrace();
                userimg.setBackgroundResource(R.drawable.picture_unknown_44);
            }
        }

        // The frame animation runs on the drag handle while ringing; touch-down stops it and
        // releasing away from decline and answer restarts it.
        animatedimageview.setBackgroundResource(R.drawable.motog_call_animation);
        frameAnimation = (AnimationDrawable) animatedimageview.getBackground();
        frameAnimation.start();

        networkCarrier = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkOperatorName();

        // Both come from intent extras and are null when absent.
        String myfakenum = getContactNumber();
        String myfakename = getContactName();

        // Started after wakeDevice has begun the ring and vibration, so the 50 seconds cover the
        // audible ring.
        countDownTimer.start();
        fakename.setText(myfakename);
        fakenumber.setText(myfakenum);

        // End-call button of the answered screen; stopMusic1 also turns the speaker on before the
        // audio stops.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }
        });

        // Toggles speakerphone and shows the speaker indicator only while it is on.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);
                    button_40_speak.setVisibility(View.GONE);
                }
                else {
                    button_40_speak.setVisibility(View.VISIBLE);
                    amAudioManager.setSpeakerphoneOn(true);
                }
            }
        });

        // Main swipe handler: raw screen coordinates are tested against each target's on-screen
        // rect in the order decline, answer, message, so overlapping targets resolve in that
        // order.
        animatedimageview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                switch (event.getAction()) {

                    // Returning true on down is what makes this view receive the later move and up
                    // events.
                    case MotionEvent.ACTION_DOWN:

                        callimageview.setVisibility(View.GONE);
                        frameAnimation.stop();

                        return true;

                    case MotionEvent.ACTION_MOVE:

                        // The forwarded event is a MOVE, so the decline layout's own listener only
                        // shows its hover; the header text and the other targets' reset are done
                        // here.
                        if(inViewInBounds(DeclineParentLayout,x,y)) {

                            DeclineParentLayout.dispatchTouchEvent(event);
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff4141"));
                            idincomingTV.setTextColor(Color.parseColor("#ffffff"));
                            idincomingTV.setText("END CALL");
                            AnswerbtnHover.setVisibility(View.GONE);
                            MessageHover.setVisibility(View.GONE);
                            answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_normal_41);

                        }
                        else if(inViewInBounds(AnswerParentLayout,x,y)) {
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                            idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                            idincomingTV.setText("Incoming Call");
                            DeclineHover.setVisibility(View.GONE);
                            declinebtn.setBackgroundResource(R.drawable.ic_lockscreen_decline_normal_41);
                            MessageHover.setVisibility(View.GONE);
                            AnswerParentLayout.dispatchTouchEvent(event);
                        }

                        else if(inViewInBounds(MessageParentLayout,x,y)) {
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                            idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                            idincomingTV.setText("Incoming Call");
                            DeclineHover.setVisibility(View.GONE);
                            declinebtn.setBackgroundResource(R.drawable.ic_lockscreen_decline_normal_41);
                            AnswerbtnHover.setVisibility(View.GONE);
                            answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_normal_41);

                            MessageParentLayout.dispatchTouchEvent(event);
                        }


                        else {

                            idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                            idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                            idincomingTV.setText("Incoming Call");
                            DeclineHover.setVisibility(View.GONE);
                            declinebtn.setBackgroundResource(R.drawable.ic_lockscreen_decline_normal_41);
                            AnswerbtnHover.setVisibility(View.GONE);
                            answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_normal_41);

                            MessageHover.setVisibility(View.GONE);
                        }

                        return true;

                    // The outcome is decided by where the finger is lifted, not where it passed.
                    case MotionEvent.ACTION_UP:

                        if(inViewInBounds(DeclineParentLayout,x,y)) {
                            // Cancelling the countdown first prevents the missed-call notification
                            // that its onFinish would post.
                            countDownTimer.cancel();
                            if (checkPermission(Manifest.permission.VIBRATE))
                                v.cancel();
                            stopMusic();
                            finish();
                        }
                        else if(inViewInBounds(AnswerParentLayout,x,y)) {
                            // Same answer sequence as the answer layout's own ACTION_UP; the two
                            // must be kept in step.
                            countDownTimer.cancel();
                            v.cancel();
                            stopMusic();
                            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            amAudioManager.setSpeakerphoneOn(false);
                            if (mp1 != null)
                                mp1.start();
                            idincomingTV.setText("IN_CALL VIA");
                            CallLayout.setVisibility(View.GONE);
                            incall_receive_linear.setVisibility(View.VISIBLE);
                            // Recorded before the first post so updateTimerThread measures from
                            // the moment of answering.
                            startTime = SystemClock.uptimeMillis();
                            customHandler.postDelayed(updateTimerThread, 0);
                            timer.setVisibility(View.VISIBLE);
                        }
                        else {
                            MessageHover.setVisibility(View.GONE);
                            callimageview.setVisibility(View.VISIBLE);
                            frameAnimation.start();

                        }

                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

        // Handles direct touches on the decline target as well as MOVE events forwarded by the
        // swipe handler.
        DeclineParentLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:

                            DeclineHover.setVisibility(View.VISIBLE);
                            declinebtn.setBackgroundResource(R.drawable.ic_end_call40);

                            idincomingTV.setBackgroundColor(Color.parseColor("#ff4141"));
                            idincomingTV.setTextColor(Color.parseColor("#ffffff"));
                            idincomingTV.setText("END CALL");

                            return true;

                        case MotionEvent.ACTION_MOVE:

                            DeclineHover.setVisibility(View.VISIBLE);
                            declinebtn.setBackgroundResource(R.drawable.ic_end_call40);

                            return true;

                        case MotionEvent.ACTION_UP:

                            // Any UP delivered here ends the call as declined, with no missed-call
                            // notification.
                            countDownTimer.cancel();
                            v.cancel();

                            stopMusic();
                            finish();

                            return true;

                        default:
                            break;
                }
                return false;
            }
        });

        // Answer target: DOWN and MOVE show the activated look; UP answers the call.
        AnswerParentLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                        idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                        idincomingTV.setText("Incoming Call");

                        answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_activated_41);
                        AnswerbtnHover.setVisibility(View.VISIBLE);

                        return true;

                    case MotionEvent.ACTION_MOVE:

                        answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_activated_41);
                        AnswerbtnHover.setVisibility(View.VISIBLE);
                        return true;

                    case MotionEvent.ACTION_UP:

                            // Stops ring and vibration, switches to the caller audio on the
                            // earpiece and starts the talk timer.
                            countDownTimer.cancel();
                            v.cancel();
                            stopMusic();
                            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            amAudioManager.setSpeakerphoneOn(false);
                            if (mp1 != null)
                                mp1.start();
                        idincomingTV.setText("IN_CALL VIA");
                            CallLayout.setVisibility(View.GONE);
                            incall_receive_linear.setVisibility(View.VISIBLE);
                            startTime = SystemClock.uptimeMillis();
                            customHandler.postDelayed(updateTimerThread, 0);
                            timer.setVisibility(View.VISIBLE);

                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

        // Message target is visual only: releasing it restores the ringing animation and nothing
        // is sent.
        MessageParentLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                        idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                        idincomingTV.setText("Incoming Call");

                        MessageHover.setVisibility(View.VISIBLE);

                        return true;

                    case MotionEvent.ACTION_MOVE:

                        MessageHover.setVisibility(View.VISIBLE);

                        return true;

                    case MotionEvent.ACTION_UP:

                        MessageHover.setVisibility(View.GONE);
                        callimageview.setVisibility(View.VISIBLE);
                        frameAnimation.start();

                        return true;

                    default:
                        break;
                }
                return false;
            }
        });



    }


    /**
     * Function to check permission
     */
    private boolean checkPermission(final String permission) {
        // Checks whether this process or its caller holds the permission, returning true only when
        // granted.
        final int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The drawing rect is in the view's own coordinates, so it is shifted by the view's screen
     * position to compare with getRawX/getRawY. Example: a 200x200 view at screen (100,1500) gives
     * rect (100,1500)-(300,1700), so the point (150,1600) is inside. Right and bottom edges count
     * as outside.
     */
    private boolean inViewInBounds(View view, int x, int y){

        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }

    private void stopMusic1() {
        // Speaker is turned on before the caller audio stops; onDestroy turns it off again.
        amAudioManager.setSpeakerphoneOn(true);
        try {
            // Only a playing player is stopped and released; one that never started is left as is.
            if (mp1 != null && mp1.isPlaying()) {
                mp1.stop();
                mp1.release();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Read from the extras on every call, so the notification text matches what the screen shows.
     */
    private String getContactNumber() {

        Bundle extras = getIntent().getExtras();

        return extras != null ? extras.getString("myfakenumber"):null;
    }

    private String getContactName() {

        Bundle extras = getIntent().getExtras();

        return extras != null ? extras.getString("myfakename"):null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {

        try {
            // Builds with channel id "PrankCall"; notification id 0 means each new missed call
            // replaces the previous one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "PrankCall")
                    .setContentTitle("Missed call")
                    .setContentText(getContactName() + " " +getContactNumber())
                    .setSmallIcon(R.drawable.stat_notify_missed_call)
                    .setAutoCancel(true)
                    .setLights(Color.RED, 1500, 1500);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(0, builder.build());
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Normal pause: stop the countdown, both players and vibration, and record in preferences
        // that no call is running.
        if (!isScreenoff) {

            if(isRunning)
                countDownTimer.cancel();

            /*---------- Media Player Code -----------------------*/
            stopMusic();
            stopMusic1();

            if (checkPermission(Manifest.permission.VIBRATE)) {
                if (v.hasVibrator())
                    v.cancel();
            }

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt(currentrunnning, 0);
            // commit writes synchronously, so the flag is stored before the pause returns.
            editor.commit();
        }
        else
        {
            isScreenoff=false;
        }
        // Acquired on every pause so the CPU keeps running while the screen is hidden; onResume or
        // onDestroy releases it.
        partialWakeLock.acquire();
    }

    @Override
    protected void onResume() {
        //release the wakelock
        super.onResume();
        // The full wake lock from wakeDevice is held until the first resume, which releases it
        // together with the partial one.
        if (fullWakeLock.isHeld()) {
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
    }

    /** Function to create the wake locks*/
    protected void createWakeLocks() {

        PowerManager manager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // Screen state is sampled here, before wakeDevice acquires the full lock that turns the
        // screen on.
        if(!manager.isScreenOn())
        {
            isScreenoff=true;
        }
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired; the partial
        // lock keeps only the CPU awake.
        fullWakeLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
        partialWakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
    }

    public void wakeDevice() {

        fullWakeLock.acquire();

        KeyguardManager km = (KeyguardManager) this.getSystemService(
                Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("TAG");

                        /*Disabling Keyguard*/
        kl.disableKeyguard();

        // Sixty 1500 ms entries alternate off and on; repeat index 1 loops from the second entry,
        // so vibration pulses 1.5 s on and 1.5 s off until cancelled.
        long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500;
        }

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Silent mode gives no ring or vibration; vibrate mode only vibrates; normal mode rings
        // and vibrates. Vibration needs the vibratemode preference to be ON, which is the default
        // when unset.
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:

                try {
                    if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
                        if (checkPermission(Manifest.permission.VIBRATE))
                            v.vibrate(pattern, 1);
                    }
                }
                catch (Exception e){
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
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Stops ring, countdown and vibration but does not call super, so the screen stays open until
     * the user declines or answers, and no missed-call notification follows.
     */
    @Override
    public void onBackPressed() {

        /*---------- Media Player Code -----------------------*/

        stopMusic();

        countDownTimer.cancel();

        if (checkPermission(Manifest.permission.VIBRATE)) {
            if (v.hasVibrator())
                v.cancel();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared again here because onPause skips this write when the screen was off at launch.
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
        // Returns the audio mode set in onCreate to normal and turns the speaker off for other
        // apps.
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        // Restores the lock screen disabled in wakeDevice.
        kl.reenableKeyguard();
    }

    /**
     * Stops only the ring player; the caller audio is handled by stopMusic1.
     */
    private void stopMusic() {
        try {
            if (mp != null && mp.isPlaying()) {
                mp.stop();
                mp.release();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

}
