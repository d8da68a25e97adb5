/*
 * Shows a simulated incoming call that wakes the device, rings and vibrates, and once answered
 * plays a caller sound under a running call timer. onCreate reads its settings from the "fakecall"
 * preferences and builds two looping players. It then creates the wake locks, calls wakeDevice to
 * start ringing and starts a countdown that closes the screen and posts a missed-call notification
 * if nobody answers. Answering cancels that countdown, stops the ring and starts a self-reposting
 * runnable that shows elapsed time and finishes after callduration seconds. onPause and onDestroy
 * reset the currentrunnning flag to 0, and onDestroy also gives back the audio mode, the wake lock
 * and the keyguard.
 */
package com.sydanex.prankcall;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SonyActivity extends AppCompatActivity {
  SharedPreferences sharedpreferences;
  /**
   * Name of the preference file; the strings that follow are key names read from or written to it.
   */
  public String mypreference = "fakecall";
  public String imageuri = "imageuri";
  public String audiouri = "audiouri";
  public String calleruri = "calleruri";
  public String currentrunnning = "currentrunnning";
  public String talktime = "talktime";
  public String vibratemode = "vibratemode";
  /**
   * mp is the ringtone played before answering, and mp1 the caller audio played after answering;
   * both stay null unless storage permission is granted.
   */
  private MediaPlayer mp;
  private MediaPlayer mp1;
  Vibrator v;
  /**
   * Elapsed milliseconds since answering; timeSwapBuff stays 0 in this class, so updatedTime
   * always equals timeInMilliseconds.
   */
  long timeInMilliseconds = 0L;

  long timeSwapBuff = 0L;

  long updatedTime = 0L;
  /**
   * Becomes true on the countdown's first tick and false when it finishes; the answer and pause
   * paths test it before cancelling.
   */
  Boolean isRunning = false;
  /**
   * Set when the screen was off at creation, so the next onPause skips stopping the call and only
   * clears this flag.
   */
  Boolean isScreenoff = false;
  TextView nameTV;
  TextView numberTV;
  PowerManager.WakeLock fullWakeLock;
  PowerManager.WakeLock partialWakeLock;
  KeyguardManager.KeyguardLock myKeyguardLock;
  /**
   * Talk time in seconds after answering, replaced by the stored talktime value in onCreate.
   */
  int callduration = 15;
  /**
   * Unanswered calls last 50 s in total, regardless of callduration; ticks every second only keep
   * isRunning true.
   */
  CountDownTimer countDownTimer =
      new CountDownTimer(50000, 1000) { // adjust the milli seconds here
        public void onTick(long millisUntilFinished) {
          isRunning = true;
        }

        // finish only schedules the close, so the missed-call notification below is still posted.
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
  RelativeLayout sony_answer_layout;
  LinearLayout sony_endcall_layout;
  RelativeLayout sony_handle;
  LinearLayout sony_endcall;
  ImageView sony_speaker_off;
  ImageView sony_answer;
  ImageView sony_decline;
  ImageView photoIV;
  TextView incomingTV;
  TextView timer;
  LinearLayout SpeakerLayout;
  private AudioManager amAudioManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sony);
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
    amAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Without READ_EXTERNAL_STORAGE no player is built, so every later use of mp or mp1 first
    // checks for null.
    if (checkPermission("android.permission.READ_EXTERNAL_STORAGE")) {
      Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      // A blank or whitespace-only stored URI means no custom sound, and the default ringtone is
      // used.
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
          // The default ringtone is the fallback for an unreadable custom sound.
          mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
        }
      } else {
        mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
      }
      // MediaPlayer.create returns null when the ringtone cannot be opened, so looping is set only
      // on a real player.
      if (mp != null) {
        mp.setLooping(true);
      }
      amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      // Caller audio follows the same pattern, also falling back to the default ringtone when
      // missing or unreadable.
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
      // getInt throws when talktime was stored as another type. That case falls back to 15 s,
      // as a missing key does.
      callduration = sharedpreferences.getInt(talktime, 15);
    } catch (Exception e) {
      e.printStackTrace();
      callduration = 15;
    }
    // Must run after the preferences, the players and the vibrator are set, because wakeDevice
    // uses all of them and acquires the lock created here.
    createWakeLocks();
    wakeDevice();
    nameTV = (TextView) findViewById(R.id.nameTV);
    numberTV = (TextView) findViewById(R.id.numberTV);
    incomingTV = (TextView) findViewById(R.id.incomingTV);
    timer = (TextView) findViewById(R.id.timer);
    SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
    photoIV = (ImageView) findViewById(R.id.photoIV);
    sony_speaker_off = (ImageView) findViewById(R.id.sony_speaker_off);
    sony_answer = (ImageView) findViewById(R.id.sony_answer);
    sony_decline = (ImageView) findViewById(R.id.sony_decline);
    sony_answer_layout = (RelativeLayout) findViewById(R.id.sony_answer_layout);
    sony_handle = (RelativeLayout) findViewById(R.id.sony_handle);
    sony_endcall = (LinearLayout) findViewById(R.id.sony_endcall);
    sony_endcall_layout = (LinearLayout) findViewById(R.id.sony_endcall_layout);
    // The photo is replaced only for a non-blank URI; a failure to load shows the unknown-caller
    // picture instead.
    if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
      try {
        Uri uri = Uri.parse(sharedpreferences.getString(imageuri, "").trim());
        photoIV.setImageURI(uri);
      } catch (Exception e) {
        e.printStackTrace();
        photoIV.setBackgroundResource(R.drawable.picture_unknown_44);
      }
    }
    // Name and number come from the starting intent's extras and are null when those extras are
    // absent.
    String myfakenumber = getContactNumber();
    String myfakename = getContactName();
    countDownTimer.start();
    nameTV.setText(myfakename);
    numberTV.setText(myfakenumber);
    // Ending an answered call stops the caller audio, which also turns the speakerphone on, then
    // closes the screen.
    sony_endcall.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        stopMusic1();
        finish();
      }
    });
    // Toggles the speakerphone and swaps the icon to match its new state.
    SpeakerLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (amAudioManager.isSpeakerphoneOn()) {
          sony_speaker_off.setBackgroundResource(R.drawable.sony_off);
          amAudioManager.setSpeakerphoneOn(false);
        } else {
          sony_speaker_off.setBackgroundResource(R.drawable.sony_on);
          amAudioManager.setSpeakerphoneOn(true);
        }
      }
    });
    sony_answer.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View view, MotionEvent event) {

        // Returning true on ACTION_DOWN is what makes the view deliver the later ACTION_UP, where
        // the answer actually happens.
        switch (event.getAction()) {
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
            // Communication mode with the speaker off routes the caller audio to the earpiece like
            // a real call.
            amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            amAudioManager.setSpeakerphoneOn(false);
            if (mp1 != null) {
              mp1.start();
            }
            countDownTimer.cancel();
            sony_answer_layout.setVisibility(View.GONE);
            sony_handle.setVisibility(View.GONE);
            incomingTV.setVisibility(View.GONE);
            sony_endcall_layout.setVisibility(View.VISIBLE);
            timer.setVisibility(View.VISIBLE);
            // startTime is captured just before the first run, so the timer starts at 00:00.
            startTime = SystemClock.uptimeMillis();
            customHandler.postDelayed(updateTimerThread, 0);
            return true;

          default:
            break;
        }
        return false;
      }
    });
    sony_decline.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // Pressing shows "End Call"; the call is rejected only when the finger lifts.
            incomingTV.setText("End Call");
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
            break;
        }
        return false;
      }
    });
  }

  /**
   * Stops and releases the caller audio only while it is playing; the speakerphone is switched on
   * first.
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

  private String getContactNumber() {
    String phoneNumber = null;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      phoneNumber = extras.getString("myfakenumber");
    }
    return phoneNumber;
  }

  private String getContactName() {
    String name = null;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      name = extras.getString("myfakename");
    }
    return name;
  }

  /**
   * Uses notification id 0, so each missed call replaces the previous notification; a missing name
   * or number appears as "null" in the text.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void generateNotification() {
    try {
      NotificationCompat.Builder notificationBuilder =
          new NotificationCompat.Builder(this, "PrankCall")
              .setContentTitle("Missed call")
              .setContentText(getContactName() + " " + getContactNumber())
              .setSmallIcon(R.drawable.stat_notify_missed_call)
              .setAutoCancel(true)
              .setLights(Color.RED, 1500, 1500);
      NotificationManager notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      notificationManager.notify(0, notificationBuilder.build());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void createWakeLocks() {
    // Get instance of Power Manager
    PowerManager pm = (PowerManager) getSystemService(Activity.POWER_SERVICE);
    // Records whether the screen was off when the call appeared, which makes the first onPause
    // leave the call running.
    if (!pm.isScreenOn()) {
      isScreenoff = true;
    }
    // Create a bright wake lock
    fullWakeLock = pm.newWakeLock(
        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");

    // Create a partial wake lock
    partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
  }

  /**
   * Called when your activity's visible lifetime ends.
   */

  @Override
  protected void onPause() {
    super.onPause();
    // Stop the fake call unless the activity was started with the screen off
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
      // 0 in currentrunnning marks that no fake call is running; commit writes it synchronously.
      SharedPreferences.Editor editor = sharedpreferences.edit();
      editor.putInt(currentrunnning, 0);
      editor.commit();
    } else {
      isScreenoff = false;
    }
    // Acquire a partial wake lock
    partialWakeLock.acquire();

  }

  /**
   * Called when your activity's visible lifetime begins.
   */
  @Override
  protected void onResume() {
    super.onResume();
    // Release any held wake locks
    if (fullWakeLock.isHeld())
      fullWakeLock.release();
    if (partialWakeLock.isHeld())
      partialWakeLock.release();
  }

  /**
   * Trigger wake of device.
   */

  public void wakeDevice() {
    fullWakeLock.acquire();
    // Disables the lock screen so the call is visible; onDestroy re-enables it.
    myKeyguardLock =
        ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("TAG");
    myKeyguardLock.disableKeyguard();
    // Sixty 1500 ms entries alternate 1.5 s off and 1.5 s on; repeat index 1 loops from the second
    // entry, so vibration continues until cancelled.
    long[] pattern = new long[60];
    for (int i = 0; i < pattern.length; i++) {
      pattern[i] = 1500;
    }
    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Silent mode neither rings nor vibrates, vibrate mode only vibrates, and normal mode rings
    // and vibrates; vibration also needs vibratemode, which defaults to "ON".
    switch (am.getRingerMode()) {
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

  /**
   * True only when this app or its caller holds the given permission.
   */
  private boolean checkPermission(String permission) {
    int res = this.checkCallingOrSelfPermission(permission);
    return (res == PackageManager.PERMISSION_GRANTED);
  }

  @Override
  public void onBackPressed() {
    // super is not called, so the back key silences the ring but leaves the call screen open.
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
    // Restores the normal audio mode set to communication in onCreate and on answering.
    amAudioManager.setMode(AudioManager.MODE_NORMAL);
    amAudioManager.setSpeakerphoneOn(false);
    if (partialWakeLock.isHeld()) {
      partialWakeLock.release();
    }
    myKeyguardLock.reenableKeyguard();
  }

  /**
   * Stops and releases the ringtone only while it is playing; errors are logged and ignored.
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
  private Handler customHandler = new Handler();
  /**
   * Runs on the main thread and formats elapsed time as minutes and seconds; for example 75400 ms
   * gives 75 s, which is 1 min and 15 s, shown as "01:15".
   */
  private Runnable updateTimerThread = new Runnable() {
    public void run() {
      timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

      updatedTime = timeSwapBuff + timeInMilliseconds;
      int secs = (int) (updatedTime / 1000);
      int mins = secs / 60;
      secs = secs % 60;
      timer.setText("" + String.format("%02d", mins) + ":" + String.format("%02d", secs));
      // The call ends when the whole seconds since answering reach callduration.
      if (updatedTime / 1000 == callduration) {
        finish();
      }
      // A zero delay reposts the runnable to run again as soon as the main thread is free.
      customHandler.postDelayed(this, 0);
    }
  };
}
