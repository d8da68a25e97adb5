/*
 * Shows a fake incoming-call screen and then a fake call in progress. onCreate builds a looping
 * ringtone player and a looping caller-audio player from URIs saved in the "fakecall" preferences,
 * wakes the device, rings or vibrates according to the ringer mode, and starts a 50-second
 * countdown. If the countdown finishes, the screen closes and a missed-call notification is
 * posted. Lifting a touch on the answer view stops the ring, plays the caller audio, swaps to the
 * in-call layout and starts a self-reposting runnable that shows mm:ss and finishes at
 * callduration seconds. onDestroy restores the audio mode, wake lock and keyguard.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SamsungS3Activity extends AppCompatActivity {
	/**
	 * Plays the ring vibration pattern; it is cancelled on answer, reject, back, pause and
	 * destroy.
	 */
	Vibrator v;
	ImageView RingingImageview, callimageview, imageView1, imageView2,
			speakerimage, gs3_red_0, gs3_blue_0;
	/**
	 * mp is the ringtone heard while ringing, and mp1 is the caller audio heard after answering.
	 * Both stay null unless READ_EXTERNAL_STORAGE is granted, and MediaPlayer.create can also
	 * return null, so every use checks for null first.
	 */
	private MediaPlayer mp, mp1;
	RelativeLayout ImageLayout1, CallLayout, AnswerLayout, ImageLayout,
			ImageLayout2, ImageLayout3, CallParentLayout, AnswerParentLayout;
	/**
	 * The preference file name, followed by the keys read from it or written to it.
	 */
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String audiouri = "audiouri";
	public String calleruri = "calleruri";
	public String currentrunnning = "currentrunnning";
	public String talktime = "talktime";
	public String vibratemode = "vibratemode";
	TextView textView1, answerCall, rejectCall, timer;
	LinearLayout EndCallLayout, SpeakerLayout, ParentLayout, Linearlayout;
	SharedPreferences sharedpreferences;
	private String networkCarrier;
	/**
	 * The full lock is acquired by wakeDevice and released in onResume; the partial lock is
	 * acquired in each onPause and released in onResume and onDestroy.
	 */
	PowerManager.WakeLock partialWakeLock;
	KeyguardManager.KeyguardLock kl;
	PowerManager.WakeLock fullWakeLock;
	/**
	 * Timer state for the answered call; timeSwapBuff stays 0 here, so updatedTime is the time
	 * since answering.
	 */
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	/**
	 * Set on every countdown tick and cleared after onFinish; callers use it to decide whether a
	 * cancel is needed.
	 */
	Boolean isRunning = false;
	/**
	 * True when the screen was off at creation, so the pause caused by turning the screen on does
	 * not stop the ringing.
	 */
	Boolean isScreenoff = false;
	/**
	 * Length in seconds of the answered call before the screen finishes by itself.
	 */
	int callduration = 15;
	private AudioManager amAudioManager;
	/**
	 * The ringing window: 50000 ms with a tick every 1000 ms, so about 50 ticks before onFinish.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {

		public void onTick(long millisUntilFinished) {
			Log.e("Hello", "seconds remaining: " + millisUntilFinished / 1000);
			isRunning = true;
		}

		// No answer came within 50 s, so the screen closes and a missed-call notification is
		// posted.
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
		setContentView(R.layout.activity_samsungs3);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sharedpreferences = getSharedPreferences(mypreference,
				Context.MODE_PRIVATE);
		amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Without this permission neither player is created, so the call rings silently and the
		// answered call plays no audio.
		if (checkPermission("android.permission.READ_EXTERNAL_STORAGE")) {
			Uri sound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			// A blank or missing audiouri falls back to the default ringtone; so does a URI that
			// fails to load or prepare (see the catch below).
			if (!sharedpreferences.getString(audiouri, "").trim()
					.equalsIgnoreCase("")) {

				try {
					this.mp = new MediaPlayer();
					Uri myUri1 = Uri
							.parse(sharedpreferences.getString(audiouri, ""));
					Log.e("Hello", "myUri1: " + myUri1);
					// The stream type is set before prepare, so the ringtone plays on the music
					// stream.
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.setDataSource(getApplicationContext(), myUri1);

					mp.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					mp = MediaPlayer.create(getApplicationContext(), sound);
				}
			} else {
				mp = MediaPlayer.create(getApplicationContext(), sound);

			}
			if (mp != null)
				mp.setLooping(true);

			// Switches to in-call audio while still ringing, so the speakerphone toggle applies
			// from the start.
			amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

			// The caller audio follows the same rule: a blank, missing or failing calleruri falls
			// back to the default ringtone.
			if (!sharedpreferences.getString(calleruri, "").trim()
					.equalsIgnoreCase("")) {

				try {
					this.mp1 = new MediaPlayer();
					Uri myUri1 = Uri.parse(sharedpreferences.getString(
							calleruri, ""));
					Log.e("Hello", "myUri1: " + myUri1);

					mp1.setDataSource(getApplicationContext(), myUri1);
					mp1.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					mp1 = MediaPlayer.create(getApplicationContext(), sound);
				}
			} else {
				mp1 = MediaPlayer.create(getApplicationContext(), sound);

			}
			if (mp1 != null) {
				mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp1.setLooping(true);
			}

		}
		v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		try {
			// Reads 15 when never saved; if the key holds a non-int value, getInt throws and 15 is
			// used too.
			callduration = sharedpreferences.getInt(talktime, 15);
		} catch (Exception e) {
			e.printStackTrace();
			callduration = 15;
		}
		// createWakeLocks must run first, because wakeDevice acquires fullWakeLock and starts mp.
		createWakeLocks();
		wakeDevice();
		TextView mName = (TextView) findViewById(R.id.chosenfakename);
		TextView mPhonenumber = (TextView) findViewById(R.id.chosenfakenumber);
		TextView mName1 = (TextView) findViewById(R.id.chosenfakename1);
		TextView mPhonenumber1 = (TextView) findViewById(R.id.chosenfakenumber1);
		timer = (TextView) findViewById(R.id.timer);
		textView1 = (TextView) findViewById(R.id.textView1);
		EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
		SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
		ParentLayout = (LinearLayout) findViewById(R.id.ParentLayout);
		Linearlayout = (LinearLayout) findViewById(R.id.Linearlayout);
		ImageLayout2 = (RelativeLayout) findViewById(R.id.ImageLayout2);
		ImageLayout3 = (RelativeLayout) findViewById(R.id.ImageLayout3);
		AnswerLayout = (RelativeLayout) findViewById(R.id.AnswerLayout);
		CallLayout = (RelativeLayout) findViewById(R.id.CallLayout);
		ImageLayout1 = (RelativeLayout) findViewById(R.id.ImageLayout1);
		ImageLayout = (RelativeLayout) findViewById(R.id.ImageLayout);
		CallParentLayout = (RelativeLayout) findViewById(R.id.CallParentLayout);
		AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
		answerCall = (TextView) findViewById(R.id.answercall);
		rejectCall = (TextView) findViewById(R.id.rejectcall);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		callimageview = (ImageView) findViewById(R.id.callimageview);
		RingingImageview = (ImageView) findViewById(R.id.RingingImageview);
		gs3_red_0 = (ImageView) findViewById(R.id.gs3_red_0);
		gs3_blue_0 = (ImageView) findViewById(R.id.gs3_blue_0);
		speakerimage = (ImageView) findViewById(R.id.speakerimage);
		// The reject and answer hints loop as frame animations from their backgrounds.
		gs3_red_0.setBackgroundResource(R.drawable.samsungs3_reject_animation);
		AnimationDrawable frameAnimation = (AnimationDrawable) gs3_red_0
				.getBackground();
		frameAnimation.start();

		gs3_blue_0.setBackgroundResource(R.drawable.samsungs3_answer_animation);
		frameAnimation = (AnimationDrawable) gs3_blue_0.getBackground();
		frameAnimation.start();
		// With a saved photo, the photo layouts are shown and the plain layouts hidden; if loading
		// throws, the plain layouts come back. Without a photo, the layout's defaults stay.
		if (!sharedpreferences.getString(imageuri, "").trim()
				.equalsIgnoreCase("")) {
			try {
				ImageLayout.setVisibility(View.VISIBLE);
				ImageLayout1.setVisibility(View.GONE);
				ImageLayout2.setVisibility(View.VISIBLE);
				ImageLayout3.setVisibility(View.GONE);
				imageView1.setImageURI(Uri.parse(sharedpreferences.getString(
						imageuri, "").trim()));
				imageView2.setImageURI(Uri.parse(sharedpreferences.getString(
						imageuri, "").trim()));
			} catch (Exception e) {
				e.printStackTrace();
				ImageLayout.setVisibility(View.GONE);
				ImageLayout1.setVisibility(View.VISIBLE);
				ImageLayout2.setVisibility(View.GONE);
				ImageLayout3.setVisibility(View.VISIBLE);
			}
		}
		callimageview.setBackgroundResource(R.drawable.samsungs3_call_animation);
		frameAnimation = (AnimationDrawable) callimageview.getBackground();
		frameAnimation.start();
		networkCarrier = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
				.getNetworkOperatorName();
		// The name and number come from the intent extras "myfakename" and "myfakenumber"; both
		// are null when there are no extras.
		String theNumber = getContactNumber();
		String theName = getContactName();
		countDownTimer.start();
		mName.setText(theName);
		mPhonenumber.setText(theNumber);
		mName1.setText(theName);
		mPhonenumber1.setText(theNumber);

		// Ending stops only the caller audio here; onDestroy, reached through finish, stops the
		// rest.
		EndCallLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				stopMusic1();
				finish();

			}

		});
		// Toggles the speakerphone, and the icon shows the new state.
		SpeakerLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (amAudioManager.isSpeakerphoneOn()) {
					amAudioManager.setSpeakerphoneOn(false);
					speakerimage
							.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_off);
				} else {
					speakerimage
							.setBackgroundResource(R.drawable.gs3_call_btn_focus_switch_on);
					amAudioManager.setSpeakerphoneOn(true);

				}

			}
		});

		answerCall.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				// Returning true on ACTION_DOWN is what lets this view receive the matching
				// ACTION_UP, where the answer happens.
				case MotionEvent.ACTION_DOWN:

					ParentLayout.setBackgroundResource(R.drawable.gs3_big_blue);
					return true;
				case MotionEvent.ACTION_UP:

					if (isRunning)
						countDownTimer.cancel();
					stopMusic();

					if (checkPermission("android.permission.VIBRATE")
							&& v.hasVibrator()) {
						v.cancel();
					}
					amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					amAudioManager.setSpeakerphoneOn(false);

					if (mp1 != null)
						mp1.start();
					countDownTimer.cancel();
					CallParentLayout.setVisibility(View.GONE);
					AnswerParentLayout.setVisibility(View.VISIBLE);
					// startTime is taken just before the first post, so the display starts at
					// 00:00.
					startTime = SystemClock.uptimeMillis();
					customHandler.postDelayed(updateTimerThread, 0);
					return true;
				}
				return false;
			}
		});
		rejectCall.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				// Pressing only tints the bar red; lifting stops the ring, cancels the countdown
				// and closes the screen.
				case MotionEvent.ACTION_DOWN:

					Linearlayout.setBackgroundColor(Color.parseColor("#b82000"));
					return true;
				case MotionEvent.ACTION_UP:

					stopMusic();
					countDownTimer.cancel();
					finish();
					if (checkPermission("android.permission.VIBRATE")
							&& v.hasVibrator()) {
						v.cancel();
					}

					return true;
				}
				return false;
			}
		});

	}

	/**
	 * Turns the speakerphone on, then stops and releases mp1 only if it is playing at that moment.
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

	private Handler customHandler = new Handler();
	private long startTime = 0L;

	/**
	 * Shows the time since answering and closes the screen once callduration seconds are reached.
	 */
	private Runnable updateTimerThread = new Runnable() {

		public void run() {

			// Example: with 75300 ms elapsed, secs is 75, mins is 1 and secs becomes 15, so the
			// display reads "01:15".
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

			updatedTime = timeSwapBuff + timeInMilliseconds;

			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;

			secs = secs % 60;

			timer.setText("" + String.format("%02d", mins) + ":"

			+ String.format("%02d", secs));

			// The call ends when the whole seconds since answering reach callduration.
			if (updatedTime / 1000 == callduration) {

				finish();

			}

			// Reposts itself with no delay, so it runs again on each pass of the main looper until
			// onDestroy removes it.
			customHandler.postDelayed(this, 0);

		}

	};

	private String getContactNumber() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			return bundle.getString("myfakenumber");
		return null;
	}

	private String getContactName() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			return bundle.getString("myfakename");
		return null;
	}

	/**
	 * Uses channel "PrankCall" and notification id 0, so each new missed call replaces the last
	 * one. When the extras are missing, the text reads "null null".
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	private void generateNotification() {
		try {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this, "PrankCall").setContentTitle("Missed call")
					.setContentText(getContactName() + " " + getContactNumber())
					.setSmallIcon(R.drawable.stat_notify_missed_call)
					.setAutoCancel(true);
			mBuilder.setLights(Color.RED, 1500, 1500);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(0, mBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Records whether the screen was off, then creates both locks without acquiring either one.
	 */
	protected void createWakeLocks() {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (!powerManager.isScreenOn())
			isScreenoff = true;
		fullWakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"Loneworker - FULL WAKE LOCK");
		partialWakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
	}

	/**
	 * When the screen was on at creation, pausing is treated as leaving: the countdown, both
	 * players and vibration stop, and currentrunnning is set to 0. Otherwise only the first pause
	 * is ignored, and the flag is cleared so later pauses tear down. Either way the CPU is held
	 * awake while paused.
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

			if (checkPermission("android.permission.VIBRATE") && v.hasVibrator()) {
				v.cancel();
			}
			SharedPreferences.Editor e = sharedpreferences.edit();
			e.putInt(currentrunnning, 0);
			e.commit();
		} else
			isScreenoff = false;

		partialWakeLock.acquire();

	}

	/**
	 * Once the screen is visible again, neither lock is needed.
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
	 * Turns the screen on, dismisses the keyguard, then rings and vibrates according to the ringer
	 * mode. Silent mode does nothing, normal mode rings and may vibrate, and vibrate mode only
	 * vibrates. Vibration needs vibratemode to be "ON" (the default when unset) and the VIBRATE
	 * permission.
	 */
	@SuppressWarnings("deprecation")
	public void wakeDevice() {
		fullWakeLock.acquire();
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("TAG");
		kl.disableKeyguard();
		// Sixty entries of 1500 ms give a 1.5 s wait, then alternating 1.5 s of buzz and pause.
		// Repeat index 1 loops from the second entry, so the vibration runs until it is cancelled.
		long[] pattern = new long[60];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = 1500;
		}
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringermode = audioManager.getRingerMode();
		switch (ringermode) {
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			if (mp != null)
				mp.start();
			try {
				if (sharedpreferences.getString(vibratemode, "ON")
						.equalsIgnoreCase("ON")) {
					if (checkPermission("android.permission.VIBRATE")) {
						v.vibrate(pattern, 1);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			try {
				if (sharedpreferences.getString(vibratemode, "ON")
						.equalsIgnoreCase("ON")) {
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
	 * Checks whether this app, or the app calling into it, holds the named permission.
	 */
	private boolean checkPermission(String permission) {
		int res = this.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Back does not close the screen here; it only silences the ring, cancels the missed-call
	 * countdown and stops vibration.
	 */
	@Override
	public void onBackPressed() {
		stopMusic();
		countDownTimer.cancel();
		if (checkPermission("android.permission.VIBRATE") && v.hasVibrator()) {
			v.cancel();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Marks the fake call as no longer running in the shared preferences.
		SharedPreferences.Editor e = sharedpreferences.edit();
		e.putInt(currentrunnning, 0);
		e.commit();
		// The screen is gone: the timer stops, the ring and vibration stop even where onPause
		// skipped them, and the audio, the CPU and the lock screen are given back.
		customHandler.removeCallbacks(updateTimerThread);
		stopMusic();
		stopMusic1();
		if (checkPermission("android.permission.VIBRATE")) {
			v.cancel();
		}
		// Returns the audio to its normal mode with the speaker off, undoing the modes set while
		// ringing and after answering.
		amAudioManager.setMode(AudioManager.MODE_NORMAL);
		amAudioManager.setSpeakerphoneOn(false);
		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
		kl.reenableKeyguard();
	}

	/**
	 * Stops and releases the ringtone only if it is playing at that moment.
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
