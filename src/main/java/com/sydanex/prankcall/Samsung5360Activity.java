/*
 * Plays a fake incoming call screen: on creation it wakes the device, rings and vibrates by the
 * stored settings, and shows the name and number passed in the intent extras. The 50-second
 * countDownTimer ends an unanswered call with a missed-call notification. Releasing a touch on
 * ParentLayout answers: ringing and vibration stop, the mp1 recording plays, and updateTimerThread
 * counts up until callduration seconds pass. Rejecting, EndCallLayout or the timer close the
 * screen, and onDestroy undoes the audio mode, wake lock and keyguard changes made at start.
 */
package com.sydanex.prankcall;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Samsung5360Activity extends Activity {
	LinearLayout ParentLayout, samsung_240,SpeakerLayout,EndCallLayout;
	RelativeLayout AnswerParentLayout,CallLayout;
	LinearLayout RejectParentLayout;
	ImageView gs3_red_0, gs3_blue_0, photoIV,  speakerimage;
	TextView incomingTV, nameTV, numberTV, timer;
	Vibrator v;
	private MediaPlayer mp,mp1;
	/**
	 * Names of the preferences file and of its keys; audiouri, calleruri and imageuri hold URI
	 * strings, talktime an int of seconds, and vibratemode "ON" or another string.
	 */
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String audiouri = "audiouri";
	public String calleruri = "calleruri";
	public String currentrunnning = "currentrunnning";
	public String talktime = "talktime";
	public String vibratemode = "vibratemode";
	SharedPreferences sharedpreferences;
	PowerManager.WakeLock fullWakeLock;
	PowerManager.WakeLock partialWakeLock;
	KeyguardLock keyguardLock;
	/**
	 * Answered-call clock: startTime is set on answer, and updatedTime is the elapsed milliseconds
	 * shown by updateTimerThread.
	 */
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	/**
	 * Turns true on the first countdown tick, so it only tells whether the countdown has started.
	 */
	Boolean isRunning = false;
	/**
	 * True when the screen was off as the call was created, so the first onPause, which the
	 * wake-up may cause, does not stop the ring.
	 */
	Boolean isScreenoff = false;
	int callduration=15;
	private AudioManager amAudioManager;
	/**
	 * Rings for at most 50 seconds; ticks come every second but only mark the timer as running.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
		@Override
		public void onTick(final long millisUntilFinished) {
			isRunning = true;
		}

		@Override
		public void onFinish() {
			try {
				// An unanswered call closes the screen and leaves a missed-call notification.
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
		setContentView(R.layout.activity_samsung5360);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
		amAudioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Without storage permission neither player is built, so mp and mp1 stay null and every
		// later use checks for null.
		if (checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
			Uri alert = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

			// An empty or blank stored URI selects the default ringtone; a URI that fails to load
			// also falls back to it.
			if (sharedpreferences.getString(audiouri, "").trim()
					.equalsIgnoreCase("")) {
				mp = MediaPlayer.create(getApplicationContext(), alert);
			} else {
				try {
					mp = new MediaPlayer();
					Uri myUri = Uri.parse(sharedpreferences.getString(audiouri,
							""));
					Log.e("Hello", "myUri1: " + myUri);
					// The stream type is set before prepare, as MediaPlayer requires.
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.setDataSource(getApplicationContext(), myUri);
					mp.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					mp = MediaPlayer.create(getApplicationContext(), alert);
				}
			}
			if (mp != null) {
				mp.setLooping(true);
			}
			// Communication mode is switched on here, while the phone is still ringing.
			amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			if (sharedpreferences.getString(calleruri, "").trim()
					.equalsIgnoreCase("")) {
				mp1 = MediaPlayer.create(getApplicationContext(), alert);
			} else {
				try {

					mp1 = new MediaPlayer();
					Uri myUri = Uri.parse(sharedpreferences.getString(
							calleruri, ""));
					Log.e("Hello", "myUri1: " + myUri);
					mp1.setDataSource(getApplicationContext(), myUri);
					mp1.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					mp1 = MediaPlayer.create(getApplicationContext(), alert);
				}
			}
			if (mp1 != null) {
				// mp1 is the voice played after answering; it loops, so it repeats until the call
				// ends.
				mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp1.setLooping(true);
			}
			
		}
		v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		try {
			// A missing key gives 15. A value stored under another type throws, and the duration
			// falls back to 15 too.
			callduration=sharedpreferences.getInt(talktime, 15);
		} catch (Exception e) {
			e.printStackTrace();
			callduration=15;
		}
		createWakeLocks();
		wakeDevice();
		EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
		RejectParentLayout = (LinearLayout) findViewById(R.id.RejectParentLayout);
		ParentLayout = (LinearLayout) findViewById(R.id.ParentLayout);
		samsung_240 = (LinearLayout) findViewById(R.id.samsung_240);
		SpeakerLayout=(LinearLayout)findViewById(R.id.SpeakerLayout);
		AnswerParentLayout=(RelativeLayout)findViewById(R.id.AnswerParentLayout);
		CallLayout=(RelativeLayout)findViewById(R.id.CallLayout);
		photoIV = (ImageView) findViewById(R.id.photoIV);
		gs3_red_0 = (ImageView) findViewById(R.id.gs3_red_0);
		gs3_blue_0 = (ImageView) findViewById(R.id.gs3_blue_0);
		speakerimage=(ImageView)findViewById(R.id.speakerimage);
		gs3_red_0.setBackgroundResource(R.drawable.samsungs3_reject_animation);
		// Get the background, which has been compiled to an
		// AnimationDrawable
		// object.
		AnimationDrawable rejectAnimation = (AnimationDrawable) gs3_red_0
				.getBackground();
		// Start the animation.
		rejectAnimation.start();

		gs3_blue_0
				.setBackgroundResource(R.drawable.samsungs3_answer_animation);
		// Get the background, which has been compiled to an
		// AnimationDrawable
		// object.
		AnimationDrawable answerAnimation = (AnimationDrawable) gs3_blue_0
				.getBackground();
		answerAnimation.start();
		incomingTV = (TextView) findViewById(R.id.incomingTV);
		nameTV = (TextView) findViewById(R.id.nameTV);
		numberTV = (TextView) findViewById(R.id.numberTV);
		timer = (TextView) findViewById(R.id.timer);
		// Blank imageuri, or a URI that throws, shows the bundled head picture.
		if (sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase(
				"")) {
			photoIV.setBackgroundResource(R.drawable.samsung5360_head);
		} else {
			try {

				photoIV.setImageURI(Uri.parse(sharedpreferences.getString(
						imageuri, "").trim()));
			} catch (Exception e) {
				e.printStackTrace();
				photoIV.setBackgroundResource(R.drawable.samsung5360_head);
			}
		}
		String fakenumber = getContactNumber();
		String fakename = getContactName();
		// Started before the listeners exist, so the unanswered-call limit counts from creation.
		countDownTimer.start();
		nameTV.setText(fakename);
		numberTV.setText(fakenumber);
		// Hangs up an answered call: stops the voice and closes, which runs onDestroy's clean-up.
		EndCallLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopMusic1();
				finish();
			}
		});
		// Toggles speakerphone and swaps the icon to match the new state.
		SpeakerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(amAudioManager.isSpeakerphoneOn()){
					amAudioManager.setSpeakerphoneOn(false);
					speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
				}else{
					speakerimage.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
					amAudioManager.setSpeakerphoneOn(true);
				}
			}
		});
		
		ParentLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				// Returning true on ACTION_DOWN is what lets this view receive the later
				// ACTION_UP.
				case MotionEvent.ACTION_DOWN: {
					ParentLayout.setBackgroundResource(R.drawable.gs3_big_blue);
					return true;
				}
				case MotionEvent.ACTION_UP: {

					// Answering: the countdown is cancelled so no missed-call notification
					// follows.
					if (isRunning) {
						countDownTimer.cancel();
					}
					stopMusic();
					if (checkPermission(Manifest.permission.VIBRATE)) {
						if (v.hasVibrator()) {
							v.cancel();
						}
					}
					// Speakerphone is forced off, so the voice starts on the earpiece until
					// SpeakerLayout is tapped.
					amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					amAudioManager.setSpeakerphoneOn(false);	
					if (mp1 != null) {
						mp1.start();
					}					
					countDownTimer.cancel();
					AnswerParentLayout.setVisibility(View.VISIBLE);
					CallLayout.setVisibility(View.GONE);
					incomingTV.setVisibility(View.GONE);
					samsung_240.setVisibility(View.VISIBLE);
					timer.setVisibility(View.VISIBLE);
					startTime = SystemClock.uptimeMillis();
					// Zero delay runs the first clock update at once; the runnable then reposts
					// itself.
					customHandler.postDelayed(updateTimerThread, 0);
					
					
					return true;
				}
				}
				return false;
			}
		});

		// Rejecting stops the ring and countdown and closes the screen; no notification is posted.
		RejectParentLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					RejectParentLayout
							.setBackgroundResource(R.drawable.gs3_big_red);

					return true;
				}
				case MotionEvent.ACTION_UP: {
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
				}
				return false;
			}
		});
	}

	/**
	 * Turns speakerphone on, then stops and releases mp1 only if it is playing; a player already
	 * released throws inside the try and is caught.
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
	 * Reads the "myfakenumber" extra; returns null when the intent has no extras or no such key.
	 */
	private String getContactNumber() {
		Bundle mBundle = getIntent().getExtras();
		String myfakenumber = null;
		if (mBundle != null) {
			myfakenumber = mBundle.getString("myfakenumber");
		}
		return myfakenumber;
	}

	private String getContactName() {
		Bundle mBundle = getIntent().getExtras();
		String myfakename = null;
		if (mBundle != null) {
			myfakename = mBundle.getString("myfakename");
		}
		return myfakename;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification() {

		try {
			// A fixed id means each new missed call replaces the previous notification instead of
			// adding one.
			int notificationId = 0;
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					Samsung5360Activity.this, "PrankCall")
					.setContentTitle("Missed call")
					.setContentText(getContactName() + " "
							+ getContactNumber())
					.setSmallIcon(R.drawable.stat_notify_missed_call)
					.setAutoCancel(true)
					.setLights(Color.RED, 1500, 1500);
			NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nManager.notify(notificationId, builder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void createWakeLocks() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

		// Records whether the screen was off before the full wake lock below turns it on.
		if (!pm.isScreenOn()) {
			isScreenoff = true;
		}
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when wakeDevice acquires this lock; onResume
		// releases it, after which FLAG_KEEP_SCREEN_ON keeps the screen on.
		fullWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
		partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Loneworker - PARTIAL WAKE LOCK");
	}

	private Handler customHandler = new Handler();
	private long startTime = 0L;
	/**
	 * Runs on the main thread and reposts itself with no delay, so it keeps running until
	 * onDestroy removes it.
	 */
	private Runnable updateTimerThread = new Runnable() {

		public void run() {
			timeInMilliseconds = SystemClock.uptimeMillis()
					- startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;

			// For example 75400 ms gives secs 75, then mins 1 and secs 15, shown as "01:15".
			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;

			timer.setText(String.format("%02d", mins)
					+ ":" + String.format("%02d", secs));
			// The call ends when the whole seconds since answering reach callduration.
			if(updatedTime / 1000 == callduration){
				finish();
			}
			// Reposting continues even after finish(), until onDestroy removes the callback.
			customHandler.postDelayed(this, 0);
		}

	};

	@Override
	protected void onPause() {
		super.onPause();
		// A pause while the screen was on stops the call and clears the currentrunnning flag; a
		// pause right after a screen-off start is ignored once.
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
			Editor editor = sharedpreferences.edit();
			editor.putInt(currentrunnning, 0);
			editor.commit();

		} else {
			isScreenoff = false;
		}
		// Keeps the CPU awake while paused; onResume or onDestroy releases it.
		partialWakeLock.acquire();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each lock is released only if held, since releasing an unheld wake lock throws.
		if (fullWakeLock.isHeld()) {
			fullWakeLock.release();
		}
		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
	}

	public void wakeDevice() {

		// Acquired without a timeout and released in onResume.
		fullWakeLock.acquire();
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("TAG");
		// Lets the call screen show over the lock screen; onDestroy re-enables it.
		keyguardLock.disableKeyguard();

		// Sixty entries of 1500 ms alternate wait and vibrate; repeat index 1 loops from the
		// second entry until cancel() is called.
		long[] pattern = new long[60];

		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = 1500;
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentMode = am.getRingerMode();
		switch (currentMode) {
		// Normal mode has no break, so it starts the ring and then also runs the vibrate case.
		case AudioManager.RINGER_MODE_NORMAL:
			if (mp != null) {
				mp.start();
			}
		// Vibration runs unless vibratemode is stored as something other than "ON"; a missing key
		// counts as "ON".
		case AudioManager.RINGER_MODE_VIBRATE:
			try {
				if (sharedpreferences.getString(vibratemode, "ON")
						.equalsIgnoreCase("ON")) {
					if (checkPermission(Manifest.permission.VIBRATE)) {
						v.vibrate(pattern, 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case AudioManager.RINGER_MODE_SILENT:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Without a call to super, Back does not close the screen; it only silences the ring and
		// stops the countdown.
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
		// Clears currentrunnning so the value 0 is stored however the screen closed.
		Editor editor = sharedpreferences.edit();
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
		// Restores normal audio mode and turns speakerphone off, since stopMusic1 turns it on.
		amAudioManager.setMode(AudioManager.MODE_NORMAL);
		amAudioManager.setSpeakerphoneOn(false);
		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
		keyguardLock.reenableKeyguard();
	}

	private boolean checkPermission(
			String permission) {
		// checkCallingOrSelfPermission also counts this app's own grants, so it works from the
		// activity's own callbacks.
		return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private void stopMusic() {
		try {
			if (mp != null) {
				// The player is stopped and released only while playing; after release, a later
				// call throws and is caught below.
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
