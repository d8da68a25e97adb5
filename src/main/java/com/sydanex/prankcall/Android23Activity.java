/*
 * Shows a full-screen imitation of an incoming call, then of a call in progress. onCreate reads
 * the "fakecall" preferences for the ringtone, the caller audio, the picture and the talk time,
 * and takes the caller name and number from the launching intent's extras. It then wakes the
 * device and rings or vibrates according to the ringer mode. A 50-second countdown closes the
 * ringing screen and posts a missed-call notification unless the user answers or declines first.
 * Answering stops the ring, plays the second audio and runs a mm:ss timer that closes the screen
 * after the stored talk time. The lifecycle callbacks stop sound and vibration, reset the running
 * flag in preferences, and give back the wake locks and the keyguard.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Android23Activity extends AppCompatActivity {

	LinearLayout EndCallLayout;
	RelativeLayout AnswerParentLayout;
	LinearLayout SpeakerLayout;

	/**
	 * Name of the preference file and the keys read from it; each of these fields holds the key
	 * text itself, not a stored value.
	 */
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String audiouri = "audiouri";
	public String calleruri="calleruri";
	public String talktime="talktime";
	public String currentrunnning="currentrunnning";
	public String vibratemode="vibratemode";

	TextView chosenfakename, chosenfakenumber;
	TextView chosenfakename1, chosenfakenumber1;
	TextView indication;
	TextView answercall, rejectcall;
	TextView timer;
	ImageView callimageview, callimageview1;
	ImageView speakerimage;
	/**
	 * timeInMilliseconds is the time since answering, timeSwapBuff is added to it and is never
	 * assigned here, and updatedTime is their sum, which the timer shows.
	 */
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	/**
	 * mp plays the ringtone before answering and mp1 plays the audio heard after answering; either
	 * can stay null when no player could be made, so each use checks for null.
	 */
	private MediaPlayer mp,mp1;
	SharedPreferences sharedpreferences;
	/**
	 * Set to true on each countdown tick and to false once it finishes; answering and onPause use
	 * it to decide whether to cancel the countdown.
	 */
	Boolean isRunning=false;
	/**
	 * Talk time in seconds after answering; 15 unless the talktime preference holds another int.
	 */
	int callduration=15;
	PowerManager.WakeLock fullWakeLock;
	PowerManager.WakeLock partialWakeLock;
	KeyguardManager.KeyguardLock kl;
	Vibrator v;
	/**
	 * True when the screen was off at creation; the next onPause then skips stopping the ring and
	 * resetting the preference, and it clears this flag.
	 */
	Boolean isScreenoff=false;
	private AudioManager amAudioManager ;

	/**
	 * Rings for up to 50 seconds with a tick each second; if neither answering nor declining
	 * cancels it, onFinish closes the screen and posts a missed-call notification.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(50000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			isRunning=true;
		}

		@Override
		public void onFinish() {
			// finish only schedules the end of the activity, so the notification can still read
			// this activity's intent extras afterwards.
			try{  finish();
				generateNotification();
				isRunning=false;
			}
			catch (Exception e)
			{e.printStackTrace();}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_android23);

		// Keep screen on

		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Lock to portrait orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		sharedpreferences = getSharedPreferences(mypreference,
				Context.MODE_PRIVATE);


		amAudioManager = (AudioManager) this
				.getSystemService(AUDIO_SERVICE);

		// Both players are set up only when external storage may be read, since the saved audio
		// URIs can point there; without that permission mp and mp1 stay null and no sound plays.
		if (checkPermission("android.permission.READ_EXTERNAL_STORAGE")) {
			Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

			// A blank saved URI means the device's default ringtone is used, and a custom one that
			// fails to load falls back to it in the catch; MediaPlayer.create returns null if even
			// that fails.
			if (!sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
				try {
					mp = new MediaPlayer();
					Uri uri = Uri.parse(sharedpreferences.getString(
							audiouri, ""));
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.setDataSource(this.getApplicationContext(), uri);
					mp.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					mp = MediaPlayer.create(this.getApplicationContext(),
							defaultRingtoneUri);
				}

			} else {
				mp = MediaPlayer.create(this.getApplicationContext(),
						defaultRingtoneUri);
			}
			if (mp != null)
				mp.setLooping(true);
			amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

			// The caller audio follows the same choose-or-fall-back steps as the ringtone, but it
			// is started only when the user answers.
			if (!sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
				try {
					mp1 = new MediaPlayer();
					Uri uri = Uri.parse(sharedpreferences.getString(
							calleruri, ""));
					mp1.setDataSource(this.getApplicationContext(), uri);
					mp1.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					mp1 = MediaPlayer.create(this.getApplicationContext(),
							defaultRingtoneUri);
				}

			} else {
				mp1 = MediaPlayer.create(this.getApplicationContext(),
						defaultRingtoneUri);
			}
			if (mp1 != null)
			{     mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp1.setLooping(true);}
		}

		String fakenumber = getContactNumber();
		String fakename = getContactName();
		v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// createWakeLocks must run before wakeDevice, which acquires fullWakeLock and would
		// otherwise find it null.
		createWakeLocks();
		wakeDevice();


		EndCallLayout = (LinearLayout) findViewById(R.id.EndCallLayout);
		AnswerParentLayout = (RelativeLayout) findViewById(R.id.AnswerParentLayout);
		SpeakerLayout = (LinearLayout) findViewById(R.id.SpeakerLayout);
		chosenfakename = (TextView) findViewById(R.id.chosenfakename);
		chosenfakenumber = (TextView) findViewById(R.id.chosenfakenumber);
		chosenfakename1 = (TextView) findViewById(R.id.chosenfakename1);
		chosenfakenumber1 = (TextView) findViewById(R.id.chosenfakenumber1);

		indication = (TextView) findViewById(R.id.indication);
		answercall = (TextView) findViewById(R.id.answercall);
		rejectcall = (TextView) findViewById(R.id.rejectcall);
		timer = (TextView) findViewById(R.id.timer);
		callimageview = (ImageView) findViewById(R.id.callimageview);
		callimageview1 = (ImageView) findViewById(R.id.callimageview1);
		speakerimage = (ImageView) findViewById(R.id.speakerimage);
		// getInt throws ClassCastException when the key holds another type, and the catch then
		// keeps 15 seconds.
		try{
			callduration=sharedpreferences.getInt(talktime,15);
		}catch (Exception e){
			e.printStackTrace();
			callduration=15;
		}

		/**
		 * Set Image
		 */
		if (!sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase(
				"")) {
			// Both image views show the saved picture; if loading it throws, they fall back to the
			// unknown-caller picture and the animated background, the same as when no picture is
			// saved.
			try {
				callimageview.setImageURI(Uri.parse(sharedpreferences
						.getString(imageuri, "").trim()));
				callimageview1.setImageURI(Uri.parse(sharedpreferences
						.getString(imageuri, "").trim()));
			} catch (Exception e) {
				e.printStackTrace();
				callimageview1
						.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
				callimageview
						.setBackgroundResource(R.drawable.samsungs3_call_animation);
				((AnimationDrawable) callimageview.getBackground()).start();

			}

		} else {
			callimageview1
					.setBackgroundResource(R.drawable.lg_g2_picture_unknown);
			callimageview
					.setBackgroundResource(R.drawable.samsungs3_call_animation);
			((AnimationDrawable) callimageview.getBackground()).start();
		}

		countDownTimer.start();

		chosenfakename.setText(fakename);
		chosenfakename1.setText(fakename);
		chosenfakenumber.setText(fakenumber);
		chosenfakenumber1.setText(fakenumber);

		/**
		 * EndCall Layout onClick
		 */
		EndCallLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the audio played after answering and closes the screen; stopMusic1 also
				// turns the speakerphone on.
				stopMusic1();
				finish();
			}
		});

		/**
		 * Speaker Layout onClick
		 */
		SpeakerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the speakerphone and swaps the icon to match its new state.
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


		/**
		 * Answer Call 
		 */
		answercall.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// ACTION_DOWN only shows the hint and returns true, so the view keeps receiving
				// the gesture; the answer happens on ACTION_UP, wherever the finger is lifted.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// PRESSED
						indication.setVisibility(View.VISIBLE);
						indication.setText("Drag right to answer");
						indication.setTextColor(Color.parseColor("#83c60e"));
						return true; // if you want to handle the touch event
					}
					case MotionEvent.ACTION_UP: {
						// Cancelling the countdown stops the missed-call notification; the
						// speakerphone is turned off before mp1 plays, and startTime anchors the
						// timer, whose first update runs at once.
						if(isRunning)
							countDownTimer.cancel();
						stopMusic();
						if(v.hasVibrator())
						{v.cancel();}
						amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);  
						amAudioManager.setSpeakerphoneOn(false);
						if(mp1 != null)
							mp1.start();
						countDownTimer.cancel();
						AnswerParentLayout.setVisibility(View.VISIBLE);
						startTime = SystemClock.uptimeMillis();
						customHandler.postDelayed(updateTimerThread, 0);
						return true; // if you want to handle the touch event
					}

				}
				return false;
			}
		});

		/**
		 * Reject call
		 */
		rejectcall.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Mirrors answering: DOWN shows a red hint, and UP stops the ring, cancels the
				// countdown so no missed-call notification appears, and closes the screen.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// PRESSED
						indication.setVisibility(View.VISIBLE);
						indication.setText("Drag left to decline");
						indication.setTextColor(Color.parseColor("#db3030"));
						return true; // if you want to handle the touch event
					}
					case MotionEvent.ACTION_UP: {
						// RELEASED
						stopMusic();
						countDownTimer.cancel();
						finish();
						if(v.hasVibrator())
						{v.cancel();}
						return true; // if you want to handle the touch event
					}

				}
				return false;
			}
		});


	}

	/**
	 * Get Contact Number
	 */
	private String getContactNumber() {
		String number = null;
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			number = extras.getString("myfakenumber");
		}
		return number;
	}

	/**
	 * Get Contact Name
	 */
	private String getContactName() {
		String name = null;
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			name = extras.getString("myfakename");
		}
		return name;
	}

	/**
	 * Create notification for Missed Call
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification() {
		try {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this, "PrankCall")
					.setContentTitle("Missed call")
					.setContentText(getContactName() + " " + getContactNumber())
					.setSmallIcon(R.drawable.stat_notify_missed_call)
					.setAutoCancel(true)
					
					.setLights(Color.RED, 1500, 1500);

			NotificationManager mNotifyMgr = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
			mNotifyMgr.notify(0, mBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Records whether the screen was off, then creates but does not acquire a full wake lock,
	 * which also turns the screen on when acquired, and a partial lock that keeps only the CPU
	 * running.
	 */
	protected void createWakeLocks(){
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);


		if (!pm.isScreenOn())
		{ // Screen is off
			isScreenoff=true;
		}
		fullWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "Loneworker - FULL WAKE LOCK");
		partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
	}

	@Override
	protected void onPause() { 
		super.onPause();
		if(!isScreenoff)
		{
			if(isRunning)
				countDownTimer.cancel();
			stopMusic();
			stopMusic1();
			if(v.hasVibrator())
			{v.cancel();}
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putInt(currentrunnning,0);
			editor.commit();
		}
		else
		{
			isScreenoff=false;
		}
		partialWakeLock.acquire();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(fullWakeLock.isHeld())
			fullWakeLock.release();
		if(partialWakeLock.isHeld())
			partialWakeLock.release();
	}

	/**
	 * Turns the screen on through fullWakeLock and disables the keyguard, then rings by ringer
	 * mode: silent does nothing, vibrate only vibrates, and normal plays mp and vibrates.
	 * Vibration also needs vibratemode to be "ON", its default, and the VIBRATE permission.
	 */
	public void wakeDevice() {
		fullWakeLock.acquire();        
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("TAG");
		kl.disableKeyguard();

		// Sixty entries of 1500 ms alternate wait and vibrate, starting with a wait; repeat index
		// 1 loops from the second entry, so vibration goes on until it is cancelled.
		long[] pattern = new long[60];
		for(int i = 0; i < pattern.length;i++) {
			pattern[i] = 1500;
		}
		AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (manager.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:                    		
				try
				{
					if (sharedpreferences.getString(vibratemode,"ON").equalsIgnoreCase("ON") && checkPermission("android.permission.VIBRATE"))                        
						v.vibrate(pattern,1);
				}
				catch (Exception e) {
					e.printStackTrace();
				}


				break;
			case AudioManager.RINGER_MODE_NORMAL:
				if(mp != null)
					mp.start();
				
				try
				{ if (sharedpreferences.getString(vibratemode,"ON").equalsIgnoreCase("ON") && checkPermission("android.permission.VIBRATE"))                        
					v.vibrate(pattern,1);
				}
				catch (Exception ex) {

					ex.printStackTrace();
				}
				


				break;
		}
	}
	@Override

	public void onBackPressed() {
		stopMusic();
		countDownTimer.cancel();
		if(checkPermission("android.permission.VIBRATE"))  {
			if(v.hasVibrator())
			{v.cancel();}
		}   	  
	}
	/**
	 * True when either the calling process or this app holds the permission.
	 */
	private boolean checkPermission(String permission){
		int result = this.checkCallingOrSelfPermission(permission);
		return result == PackageManager.PERMISSION_GRANTED;      
	}
	
	@Override
	protected void onDestroy() {
		// The reset to 0 is written here too, because onPause skips it when the screen was off at
		// creation.
		super.onDestroy();
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putInt(currentrunnning,0);
		editor.commit();
		// The screen is gone: the timer stops, the ring and vibration stop even where onPause
		// skipped them, and the audio, the CPU and the lock screen are given back.
		customHandler.removeCallbacks(updateTimerThread);
		stopMusic();
		stopMusic1();
		if (checkPermission("android.permission.VIBRATE")) {
			v.cancel();
		}
		// Restores the normal audio mode after the in-communication mode set in onCreate and on
		// answering.
		amAudioManager.setMode(AudioManager.MODE_NORMAL);
		amAudioManager.setSpeakerphoneOn(false);
		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
		// kl is assigned in wakeDevice, which onCreate always calls, so it is not null here.
		kl.reenableKeyguard();
	}
	

	/**
	 * Uptime at the moment of answering, set by the answer handler.
	 */
	private long startTime = 0L;

	private Handler customHandler = new Handler();
	private Runnable updateTimerThread = new Runnable() {

		// Shows the time since answering as mm:ss; for example 75,400 ms gives secs 75, then mins
		// 1 and secs 15, shown as "01:15".
		public void run() {

			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

			updatedTime = timeSwapBuff + timeInMilliseconds;

			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;


			timer.setText("" + String.format("%02d", mins) + ":"
					+ String.format("%02d", secs));
			// The call ends when the whole seconds since answering reach callduration.
			if(updatedTime / 1000 == callduration)
			{
				finish();
			}
			// A zero delay reruns this on each pass of the main loop until onDestroy removes it,
			// so every whole second is seen by the check above.
			customHandler.postDelayed(this, 0);
		}

	};
	/**
	 * Turns the speakerphone on, then stops and releases mp1 only if it is playing; a player that
	 * is paused or never started is left as it is. Exceptions are printed and ignored.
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
	 * Stops and releases the ringtone player under the same rule as stopMusic1, without touching
	 * the speakerphone.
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
