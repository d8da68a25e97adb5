/*
 * Shows a simulated incoming phone call, using the caller name and number from the intent extras
 * and the ring, voice and picture choices stored in the "fakecall" preferences. onCreate prepares
 * two looping players, one for the ring and one for the voice after answering. It then wakes the
 * screen, lifts the keyguard, lets wakeDevice ring or vibrate, starts a 50-second countdown and
 * wires touch listeners on a central drag handle and three target areas. Releasing on the decline
 * target closes the screen; releasing on the answer target starts the voice and a repeating timer
 * runnable that closes the screen after callduration seconds. An unanswered countdown closes the
 * screen and posts a missed-call notification, while onPause, onResume and onDestroy handle the
 * wake locks, the sound and the vibration.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Fields hold the views looked up in onCreate and the players, wake locks and timer state that the
 * touch listeners and the lifecycle callbacks share.
 */
public class GoogleNexusActivity extends AppCompatActivity {

    LinearLayout incall_receive_linear, EndCallLayout;
    ImageView userimg, animatedimageview, callimageview, declinebtn, messagebtn, answerbtn, DeclineHover,
            AnswerbtnHover, MessageHover, SpeakerLayout, button_40_speak;
    RelativeLayout MessageParentLayout, DeclineParentLayout, AnswerParentLayout, Layout1, Layout2, CallLayout;
    TextView timer, idincomingTV, fakenumber, fakename;
    /**
     * Created while the activity is constructed on the main thread, so updateTimerThread runs on
     * the UI thread and may set the timer text directly.
     */
    private Handler customHandler = new Handler();
    /**
     * startTime is set from uptimeMillis at the moment of answering; timeSwapBuff stays 0 in this
     * class, so updatedTime equals the time elapsed since answering.
     */
    private long startTime = 0L;
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    SharedPreferences sharedpreferences;
    /**
     * Name of the preferences file; the strings below are the keys read from or written to it,
     * each equal to its own field name.
     */
    public String mypreference = "fakecall";
    public String imageuri = "imageuri";
    public String audiouri = "audiouri";
    public String calleruri = "calleruri";
    public String currentrunnning = "currentrunnning";
    public String talktime = "talktime";
    public String vibratemode = "vibratemode";
    AnimationDrawable frameAnimation;
    private String networkCarrier;
    /**
     * Scratch objects for inViewInBounds, overwritten on every call rather than allocated per
     * touch event.
     */
    Rect outRect = new Rect();
    int[] location = new int[2];
    /**
     * True when the screen was off as createWakeLocks ran; it makes the next onPause skip the stop
     * logic once and clear the flag.
     */
    Boolean isScreenoff = false;
    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Set by each countdown tick and cleared after onFinish; onPause cancels the countdown only
     * while this is true.
     */
    Boolean isRunning = false;
    /**
     * Seconds of simulated conversation before updateTimerThread closes the screen.
     */
    int callduration = 15;
    Vibrator v;
    /**
     * mp rings during the incoming phase, mp1 plays the caller voice after answering; both stay
     * null when the storage permission is missing.
     */
    private AudioManager amAudioManager;
    private MediaPlayer mp;
    private MediaPlayer mp1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moto_gx);
        // Keeps the display on for as long as this window is visible, independent of the wake
        // locks.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Without READ_EXTERNAL_STORAGE neither player is built, and every later use of mp or mp1
        // checks for null first.
        if (checkPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            // The system default ringtone is the fallback for both players when a stored URI is
            // blank or fails to load.
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // A blank or whitespace-only stored URI skips straight to the default ringtone.
            if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp = new MediaPlayer();
                    Uri uri = Uri.parse(sharedpreferences.getString(audiouri, ""));
                    // The stream type is set before setDataSource and prepare, since MediaPlayer
                    // only honours it when it is set before preparing.
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setDataSource(getApplicationContext(), uri);
                    mp.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    // MediaPlayer.create returns null when it cannot build a player, which is why
                    // mp is null-checked below.
                    mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
                }

            } else {
                mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
            }

            if (mp != null) {
                // Looping keeps the ring going until stopMusic stops it.
                mp.setLooping(true);
            }
            // Switching to in-communication mode here puts the audio into a call-like state before
            // either player starts.
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
                try {
                    mp1 = new MediaPlayer();
                    Uri uri = Uri.parse(sharedpreferences.getString(calleruri, ""));
                    mp1.setDataSource(getApplicationContext(), uri);
                    mp1.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the voice player also falls back to the default ringtone.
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

        // A missing key yields the default 15. A value stored under another type makes getInt
        // throw ClassCastException, and the catch then sets 15.
        try {
            callduration = sharedpreferences.getInt(talktime, 15);
        } catch (Exception e) {
            e.printStackTrace();
            callduration = 15;
        }
        // The vibrator must be fetched before wakeDevice, which may start a vibration pattern on
        // it.
        v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Order matters: createWakeLocks builds the locks that wakeDevice acquires, and wakeDevice
        // reads sharedpreferences and starts mp, both set above.
        createWakeLocks();
        wakeDevice();
        incall_receive_linear = (LinearLayout) findViewById(R.id.incall_receive_linear);
        EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
        userimg = (ImageView) findViewById(R.id.userimg);
        animatedimageview = (ImageView) findViewById(R.id.animatedimageview);
        callimageview = (ImageView) findViewById(R.id.callimageview);
        declinebtn = (ImageView) findViewById(R.id.declinebtn);
        messagebtn = (ImageView) findViewById(R.id.messagebtn);
        answerbtn = (ImageView) findViewById(R.id.answerbtn);
        DeclineHover = (ImageView) findViewById(R.id.DeclineHover);
        AnswerbtnHover = (ImageView) findViewById(R.id.AnswerbtnHover);
        MessageHover = (ImageView) findViewById(R.id.MessageHover);
        SpeakerLayout = (ImageView) findViewById(R.id.SpeakerLayout);
        button_40_speak = (ImageView) findViewById(R.id.button_40_speak);
        fakename = (TextView) findViewById(R.id.fakename);
        fakenumber = (TextView) findViewById(R.id.fakenumber);
        timer = (TextView) findViewById(R.id.timer);
        idincomingTV = (TextView) findViewById(R.id.idincomingTV);
        MessageParentLayout = (RelativeLayout) findViewById(R.id.MessageParentLayout);
        DeclineParentLayout = (RelativeLayout) findViewById(R.id.DeclineParentLayout);
        AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
        Layout1 = (RelativeLayout) findViewById(R.id.Layout1);
        CallLayout = (RelativeLayout) findViewById(R.id.CallLayout);

        // Only a non-blank stored image URI replaces the picture from the layout.
        if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
            try {
                Uri myUri = Uri.parse(sharedpreferences.getString(imageuri, "").trim());
                userimg.setImageURI(myUri);
            } catch (Exception e) {
                e.printStackTrace();

                // If the URI cannot be shown, a placeholder picture is set as the background
                // instead.
                userimg.setBackgroundResource(R.drawable.picture_unknown_44);
            }
        }

        animatedimageview.setBackgroundResource(R.drawable.motog_call_animation);
        // The cast holds because the drawable set just above becomes the view background; the
        // animation loops until the handle is touched.
        frameAnimation = (AnimationDrawable) animatedimageview.getBackground();
        frameAnimation.start();
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        networkCarrier = manager.getNetworkOperatorName();
        // Either value is null when the intent has no extras or lacks the key.
        String myfakenumber = getContactNumber();
        String myfakename = getContactName();

        // Starts the 50-second window; if the call is not declined or answered in time, onFinish
        // closes the screen and posts a missed call.
        countDownTimer.start();
        fakename.setText(myfakename);
        fakenumber.setText(myfakenumber);

        // End button of the answered call: it stops the voice and closes, and onDestroy then
        // restores the audio, wake lock and keyguard.
        EndCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMusic1();
                finish();
            }
        });
        // Toggles the speakerphone, with button_40_speak shown while the speaker is on.
        SpeakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (amAudioManager.isSpeakerphoneOn()) {
                    amAudioManager.setSpeakerphoneOn(false);
                    button_40_speak.setVisibility(View.GONE);

                } else {
                    button_40_speak.setVisibility(View.VISIBLE);
                    amAudioManager.setSpeakerphoneOn(true);

                }

            }
        });
        // The central handle is dragged by the user: a press hides the call icon, moves highlight
        // the target under the finger, and the release position chooses decline, answer or a
        // reset.
        animatedimageview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {

                // Raw screen coordinates are used because inViewInBounds compares them with each
                // target's on-screen position.
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();

                // Masking strips the pointer index bits, so secondary-finger down and up events
                // match their cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:

                        callimageview.setVisibility(View.GONE);
                        frameAnimation.stop();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Decline is tested first, so a release inside overlapping bounds counts
                        // as a decline.
                        if (inViewInBounds(DeclineParentLayout, X, Y)) {
                            // Cancelling the countdown keeps onFinish from posting a missed-call
                            // notification after the user has acted.
                            countDownTimer.cancel();
                            // Cancelling stops the repeating pattern started in wakeDevice.
                            if (checkPermission("android.permission.VIBRATE")) {
                                if (v.hasVibrator()) {
                                    v.cancel();
                                }
                            }
                            stopMusic();
                            finish();
                        } else if (inViewInBounds(AnswerParentLayout, X, Y)) {
                            countDownTimer.cancel();
                            if (checkPermission("android.permission.VIBRATE")) {
                                if (v.hasVibrator()) {
                                    v.cancel();
                                }
                            }
                            stopMusic();
                            // Speakerphone off sends the caller voice to the earpiece, as on a
                            // real call; the speaker button can turn it back on.
                            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            amAudioManager.setSpeakerphoneOn(false);
                            if (mp1 != null) {
                                mp1.start();
                            }

                            idincomingTV.setText("IN_CALL VIA");
                            CallLayout.setVisibility(View.GONE);
                            incall_receive_linear.setVisibility(View.VISIBLE);

                            // startTime is recorded before the runnable is first posted, so the
                            // first timer reading is about 00:00.
                            startTime = SystemClock.uptimeMillis();
                            customHandler.postDelayed(updateTimerThread, 0);
                            timer.setVisibility(View.VISIBLE);

                        } else {
                            // A release outside every target leaves the call ringing and restores
                            // the icon and animation.
                            MessageHover.setVisibility(View.GONE);
                            callimageview.setVisibility(View.VISIBLE);
                            frameAnimation.start();
                        }


                        return true;

                    case MotionEvent.ACTION_POINTER_DOWN:

                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // While dragging, the label and button images follow whichever target is
                        // under the finger, and everything resets when the finger is outside all
                        // targets.
                        if (inViewInBounds(DeclineParentLayout, X, Y)) {


                            // Forwarding the event runs the decline layout's own touch listener,
                            // whose MOVE case shows the decline highlight; that case does not read
                            // the coordinates.
                            DeclineParentLayout.dispatchTouchEvent(event);

                            idincomingTV.setBackgroundColor(Color.parseColor("#ff4141"));
                            idincomingTV.setTextColor(Color.parseColor("#ffffff"));
                            idincomingTV.setText("END CALL");
                            AnswerbtnHover.setVisibility(View.GONE);
                            MessageHover.setVisibility(View.GONE);
                            // The answer button returns to its normal image when the finger leaves
                            // it for decline.
                            answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_normal_41);


                        } else if (inViewInBounds(AnswerParentLayout, X, Y)) {
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                            idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                            idincomingTV.setText("Incoming Call");
                            DeclineHover.setVisibility(View.GONE);
                            declinebtn.setBackgroundResource(R.drawable.ic_lockscreen_decline_normal_41);
                            MessageHover.setVisibility(View.GONE);
                            // Forwarding lets the answer layout's MOVE case show its activated
                            // image and highlight.
                            AnswerParentLayout.dispatchTouchEvent(event);
                        } else if (inViewInBounds(MessageParentLayout, X, Y)) {
                            idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                            idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                            idincomingTV.setText("Incoming Call");
                            DeclineHover.setVisibility(View.GONE);
                            declinebtn.setBackgroundResource(R.drawable.ic_lockscreen_decline_normal_41);
                            AnswerbtnHover.setVisibility(View.GONE);
                            answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_normal_41);

                            // Forwarding lets the message layout's MOVE case show its highlight.
                            MessageParentLayout.dispatchTouchEvent(event);
                        } else {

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
                    default:
                        break;
                }
                // Returning false leaves unhandled actions, including the secondary-pointer ones,
                // to other handlers.
                return false;
            }
        });
        // Decline target touched directly: a press or move shows the red end-call state, and a
        // release declines the call just like dropping the handle here.
        DeclineParentLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        DeclineHover.setVisibility(View.VISIBLE);
                        declinebtn.setBackgroundResource(R.drawable.ic_end_call40);

                        idincomingTV.setBackgroundColor(Color.parseColor("#ff4141"));
                        idincomingTV.setTextColor(Color.parseColor("#ffffff"));
                        idincomingTV.setText("END CALL");


                        return true;

                    case MotionEvent.ACTION_UP:

                        countDownTimer.cancel();
                        if (checkPermission("android.permission.VIBRATE")) {
                            if (v.hasVibrator()) {
                                v.cancel();
                            }
                        }
                        stopMusic();
                        finish();

                        return true;

                    case MotionEvent.ACTION_POINTER_DOWN:

                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        break;

                    case MotionEvent.ACTION_MOVE:

                        DeclineHover.setVisibility(View.VISIBLE);
                        declinebtn.setBackgroundResource(R.drawable.ic_end_call40);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        // Answer target touched directly: a release runs the same answer sequence as dropping the
        // handle on it.
        AnswerParentLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {


                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                        idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                        idincomingTV.setText("Incoming Call");

                        answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_activated_41);
                        AnswerbtnHover.setVisibility(View.VISIBLE);
                        return true;

                    case MotionEvent.ACTION_UP:
                        countDownTimer.cancel();
                        if (checkPermission("android.permission.VIBRATE")) {
                            if (v.hasVibrator()) {
                                v.cancel();
                            }
                        }
                        stopMusic();
                        amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        amAudioManager.setSpeakerphoneOn(false);
                        if (mp1 != null) {
                            mp1.start();
                        }

                        idincomingTV.setText("IN_CALL VIA");
                        CallLayout.setVisibility(View.GONE);
                        incall_receive_linear.setVisibility(View.VISIBLE);

                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 0);
                        timer.setVisibility(View.VISIBLE);
                        return true;

                    case MotionEvent.ACTION_POINTER_DOWN:

                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        answerbtn.setBackgroundResource(R.drawable.ic_lockscreen_answer_activated_41);
                        AnswerbtnHover.setVisibility(View.VISIBLE);

                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        // Message target: only visual, since a release just restores the handle icon and animation
        // while the call keeps ringing.
        MessageParentLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:

                        idincomingTV.setBackgroundColor(Color.parseColor("#ff0c8fbb"));
                        idincomingTV.setTextColor(Color.parseColor("#ff8bc7db"));
                        idincomingTV.setText("Incoming Call");
                        MessageHover.setVisibility(View.VISIBLE);


                        return true;

                    case MotionEvent.ACTION_UP:

                        MessageHover.setVisibility(View.GONE);
                        callimageview.setVisibility(View.VISIBLE);
                        frameAnimation.start();

                        return true;

                    case MotionEvent.ACTION_POINTER_DOWN:

                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        break;

                    case MotionEvent.ACTION_MOVE:

                        MessageHover.setVisibility(View.VISIBLE);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Turns the speakerphone on, then stops and releases mp1 only when it is playing; exceptions
     * from the player are printed and swallowed.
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
     * The view's local drawing rect is shifted by its screen position. Example: a 200x200 view at
     * screen (100, 1500) becomes (100,1500)-(300,1700), so a touch at (150, 1600) is inside, while
     * x = 300 is outside because Rect.contains excludes the right and bottom edges.
     */
    private boolean inViewInBounds(View view, int x, int y) {
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }

    /**
     * Runs 50000 ms with a tick every 1000 ms; the ticks only mark the countdown as running, and
     * the finish handles an unanswered call.
     */
    CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

        public void onTick(long millisUntilFinished) {
            isRunning = true;
        }

        public void onFinish() {


            try {
                // finish only schedules the activity's teardown, so the notification below is
                // still built and posted afterwards.
                finish();
                generateNotification();
                isRunning = false;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    };

    /**
     * Returns the "myfakenumber" extra, or null when there are no extras or no such key.
     */
    private String getContactNumber() {
        Bundle extras = getIntent().getExtras();
        String number = null;
        if (extras != null) {
            number = extras.getString("myfakenumber");
        }
        return number;
    }

    /**
     * Returns the "myfakename" extra, or null when absent.
     */
    private String getContactName() {
        Bundle extras = getIntent().getExtras();
        String name = null;
        if (extras != null) {
            name = extras.getString("myfakename");
        }
        return name;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification() {
        try {
            // Builds a missed-call notification on the "PrankCall" channel id; a missing name or
            // number shows as the text "null" through string concatenation.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "PrankCall")
                    .setContentTitle("Missed call")
                    .setContentText(getContactName() + " " + getContactNumber())
                    .setSmallIcon(R.drawable.stat_notify_missed_call)
                    .setAutoCancel(true)
                    .setLights(Color.RED, 1500, 1500);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each new missed call replace the previous notification rather
            // than add another.
            notificationManager.notify(0, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void createWakeLocks() {
        // A full wake lock turns the screen on for the call; a partial one keeps the CPU running while paused

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Records whether the screen was off before the full wake lock turns it on, for onPause to
        // read.
        if (!pm.isScreenOn()) {
            isScreenoff = true;

        }

        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock in wakeDevice switch the screen on.
        fullWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Loneworker - FULL WAKE LOCK");
        partialWakeLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), "Loneworker - PARTIAL WAKE LOCK");

    }

    /**
     * If the screen was on at launch, any pause ends the ring, voice, vibration and countdown and
     * stores 0 under currentrunnning; if it was off, the first pause only clears the flag. Either
     * way the partial lock is taken, later released in onResume or onDestroy.
     */
    protected void onPause() {
        super.onPause();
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
        partialWakeLock.acquire();

    }

    protected void onResume() {
        super.onResume();
        // Both locks are released once the activity is visible, because FLAG_KEEP_SCREEN_ON keeps
        // the display on from then on.
        if (fullWakeLock.isHeld())
            fullWakeLock.release();
        if (partialWakeLock.isHeld())
            partialWakeLock.release();
    }

    /**
     * Turns the screen on, disables the keyguard, then rings and vibrates according to the phone's
     * ringer mode.
     */
    public void wakeDevice() {
        this.fullWakeLock.acquire();

        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();
        // 60 entries of 1500 ms: vibrate waits 1500 ms, then alternates 1500 ms on and 1500 ms
        // off, and repeat index 1 loops from the second entry until cancel is called.
        long[] pattern = new long[60];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = 1500;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            // Silent mode: neither ring nor vibration.
            case AudioManager.RINGER_MODE_SILENT:
                break;

            // Vibrate mode vibrates only when the vibratemode preference is "ON", which is also
            // the default when the key is missing.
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
            // Normal mode starts the ring and also vibrates under the same preference rule.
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
     * True only when this app has been granted the named permission.
     */
    private boolean checkPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == checkCallingOrSelfPermission(perm));
    }


    /**
     * super is not called, so Back leaves the screen open while stopping the ring, the countdown
     * and the vibration.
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
     * Reposts itself with zero delay, so it runs again on every pass of the main loop until
     * onDestroy removes it.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Example: 75300 ms gives 75 s, shown as "01:15".
            int secs = (int) (updatedTime / 1000);
            // Whole seconds are split into minutes and remaining seconds, each padded to two
            // digits.
            int mins = secs / 60;
            secs = secs % 60;
            timer.setText("" + String.format("%02d", mins) + ":"
                    + String.format("%02d", secs));
            // The call ends when the whole seconds since answering reach callduration.
            if (updatedTime / 1000 == callduration) {
                finish();
            }
            customHandler.postDelayed(this, 0);
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stores 0 under currentrunnning whenever the screen is destroyed, whatever path closed
        // it.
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
        // Audio mode and speakerphone return to normal, undoing the in-communication setup from
        // onCreate and the answer path.
        amAudioManager.setMode(AudioManager.MODE_NORMAL);
        amAudioManager.setSpeakerphoneOn(false);
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        // Re-enables the keyguard disabled in wakeDevice, so the lock screen returns once the
        // screen is gone.
        keyguardLock.reenableKeyguard();
    }

    /**
     * Stops and releases the ring player only when it is playing; errors from a player in a bad
     * state are printed and ignored.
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
