/*
 * Shows a simulated incoming call screen that rings with a stored or default tone and vibrates
 * according to the ringer mode. When the call is answered, it plays a second stored clip and shows
 * a running call timer. Settings come from the "fakecall" shared preferences, and the caller name
 * and number come from intent extras. A 50-second countdown started in onCreate ends an unanswered
 * call with a missed-call notification. Answering cancels that countdown and starts a handler loop
 * that finishes the screen once the elapsed seconds equal callduration. Wake locks and a keyguard
 * lock wake the device, and onPause, onResume and onDestroy give them back and stop playback.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HtcActivity extends AppCompatActivity{
	/**
	 * Ringtone player, started only by wakeDevice and only in normal ringer mode.
	 */
	private MediaPlayer mp;
	/**
	 * Clip played after answering; it stays null when storage permission is missing.
	 */
	private MediaPlayer mp1;
	private AudioManager amAudioManager;
	SharedPreferences sharedpreferences;
	TextView nameTV,numberTV,incoming_call_text,timer;
	RelativeLayout mute_layout;
	ImageView photoIV,SpeakerLayout;
	Button board,people,wait_answer,wait_endcall,end_call;
	/**
	 * Preference file name and its keys; talktime is read and currentrunnning written as an int,
	 * the others are read as strings.
	 */
	public String mypreference = "fakecall";
	public String imageuri = "imageuri";
	public String audiouri = "audiouri";
	public String calleruri="calleruri";
	public String currentrunnning="currentrunnning";
	public String talktime="talktime";
	public String vibratemode="vibratemode";
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	/**
	 * isRunning becomes true on the first countdown tick, while isScreenoff records that the
	 * screen was off when the activity was created.
	 */
	Boolean isRunning=false,isScreenoff=false;
	PowerManager.WakeLock fullWakeLock,partialWakeLock;
	KeyguardManager.KeyguardLock kl;
	Vibrator v;
	/**
	 * Talk time in whole seconds, counted from the moment of answering.
	 */
	int callduration=15;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_htc);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);

		amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Without storage permission neither player is created, and every later start and stop
		// checks for null.
		if(checkPermission("android.permission.READ_EXTERNAL_STORAGE")) {
			Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			// A blank audiouri falls back to the default ringtone through MediaPlayer.create,
			// which returns an already prepared player.
			if (sharedpreferences.getString(audiouri, "").trim().equalsIgnoreCase("")) {
				mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
			} else {
				try {
					mp = new MediaPlayer();
					Uri audio = Uri.parse(sharedpreferences.getString(audiouri, ""));
					// The stream type is set before prepare, since MediaPlayer applies it only
					// then.
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.setDataSource(getApplicationContext(), audio);
					mp.prepare();

				} catch(Exception e) {
					e.printStackTrace();
					// Any failure to load the stored sound falls back to the default ringtone;
					// create may itself return null, hence the check below.
					mp = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
				}
			}
			if(mp!=null) {
				// Looping keeps the ring going until stopMusic stops it.
				mp.setLooping(true);
			}

			amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			if (sharedpreferences.getString(calleruri, "").trim().equalsIgnoreCase("")) {
				mp1 = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
			} else {
				try {
					mp1 = new MediaPlayer();
					Uri audio = Uri.parse(sharedpreferences.getString(calleruri, ""));
					mp1.setDataSource(getApplicationContext(), audio);
					mp1.prepare();

				} catch(Exception e) {
					e.printStackTrace();
					mp1 = MediaPlayer.create(getApplicationContext(), defaultRingtoneUri);
				}
			}
			if(mp1!=null) {
				mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp1.setLooping(true);
			}
		}

		v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// createWakeLocks must run before wakeDevice, which acquires fullWakeLock and uses v and
		// sharedpreferences set above.
		createWakeLocks();
		wakeDevice();

		photoIV = (ImageView) findViewById(R.id.photoIV);
		nameTV = (TextView) findViewById(R.id.nameTV);
		numberTV = (TextView) findViewById(R.id.numberTV);
		incoming_call_text = (TextView) findViewById(R.id.incoming_call_text);
		timer = (TextView) findViewById(R.id.timer);
		mute_layout = (RelativeLayout) findViewById(R.id.mute_layout);
		SpeakerLayout = (ImageView) findViewById(R.id.SpeakerLayout);
		wait_answer = (Button) findViewById(R.id.wait_answer);
		wait_endcall = (Button) findViewById(R.id.wait_endcall);
		board = (Button) findViewById(R.id.board);
		people = (Button) findViewById(R.id.people);
		end_call = (Button) findViewById(R.id.end_call);

		if(sharedpreferences.getString(imageuri, "").trim().equalsIgnoreCase("")) {
			photoIV.setBackgroundResource(R.drawable.phone_default_300_htc);
		}
		else{
			try {
				photoIV.setImageURI(Uri.parse(sharedpreferences.getString(imageuri, "").trim()));
			}catch(Exception e){
				e.printStackTrace();
				photoIV.setBackgroundResource(R.drawable.phone_default_300_htc);
			}
		}


		String contactNumber=getContactNumber();
		String contactName=getContactName();

		// The 50-second countdown runs on its own, independent of callduration.
		countDownTimer.start();
		try{
			// An unset talktime yields the default 15. The catch covers a value stored under
			// another type, which makes getInt throw.
			callduration=sharedpreferences.getInt(talktime,15);
		}catch (Exception e){
			e.printStackTrace();
			callduration=15;
		}
		nameTV.setText(contactName);
		numberTV.setText(contactNumber);

		end_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// stopMusic1 switches the speaker on before stopping the clip.
				stopMusic1();
				finish();
			}
		});
		SpeakerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the speakerphone and swaps the icon and background to match the new
				// state.
				if(amAudioManager.isSpeakerphoneOn()) {
					SpeakerLayout.setImageResource(R.drawable.speaker_on_disable_htc);
					SpeakerLayout.setBackgroundResource(R.drawable.htc_waitcall_but_backg);
					amAudioManager.setSpeakerphoneOn(false);

				}else{
					SpeakerLayout.setImageResource(R.drawable.speaker_on_on);
					SpeakerLayout.setBackgroundResource(R.drawable.htc_recive_call_but_backg_on);
					amAudioManager.setSpeakerphoneOn(true);
				}
			}
		});


		// Answering happens on release; returning true for ACTION_DOWN is what lets this view
		// receive the later ACTION_UP.
		wait_answer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
					case MotionEvent.ACTION_UP:
						if (isRunning) {
							countDownTimer.cancel();
						}
						// stopMusic also releases mp, so the ringtone cannot be restarted
						// afterwards.
						stopMusic();
						if(checkPermission("android.permission.VIBRATE")) {
							if (HtcActivity.this.v.hasVibrator()) {
								HtcActivity.this.v.cancel();
							}
						}
						amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						amAudioManager.setSpeakerphoneOn(false);
						if(mp1!=null) {
							mp1.start();
						}
						countDownTimer.cancel();
						wait_answer.setVisibility(View.GONE);
						wait_endcall.setVisibility(View.GONE);
						board.setVisibility(View.VISIBLE);
						mute_layout.setVisibility(View.VISIBLE);
						people.setVisibility(View.VISIBLE);
						end_call.setVisibility(View.VISIBLE);
						incoming_call_text.setVisibility(View.GONE);
						timer.setVisibility(View.VISIBLE);
						// startTime is set just before the first post, so the timer begins at
						// 00:00.
						startTime = SystemClock.uptimeMillis();
						customHandler.postDelayed(updateTimerThread, 0);
						return true;
					case MotionEvent.ACTION_DOWN:
						return true;

				}
				return false;
			}
		});

		// Declining cancels the countdown, so no missed-call notification is posted.
		wait_endcall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
					case MotionEvent.ACTION_UP:
						stopMusic();
						countDownTimer.cancel();
						finish();
						if(checkPermission("android.permission.VIBRATE")) {
							if (HtcActivity.this.v.hasVibrator()) {
								HtcActivity.this.v.cancel();
							}
						}
						return true;
					case MotionEvent.ACTION_DOWN:
						return true;

				}
				return false;
			}
		});

	}
	/**
	 * The clip is stopped and released only while it is playing. On a later call, isPlaying on the
	 * released player throws IllegalStateException, which the catch absorbs.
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
	 * Returns null when the intent has no extras or no "myfakenumber" entry, and TextView.setText
	 * shows null as empty text.
	 */
	private String getContactNumber() {
		String phoneNumber = null;
		Bundle intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			phoneNumber = intentExtras.getString("myfakenumber");
		}
		return phoneNumber;
	}

	/**
	 * Uses checkCallingOrSelfPermission to test the named permission.
	 */
	private boolean checkPermission(String permission){
		int res = checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	private String getContactName() {
		String contactName = null;
		Bundle intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			contactName = intentExtras.getString("myfakename");
		}
		return contactName;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotification(){
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "PrankCall")
					.setContentTitle("Missed call")
					.setContentText(getContactName() + " " + getContactNumber())
					.setSmallIcon(R.drawable.stat_notify_missed_call)
					.setAutoCancel(true)
					.setLights(Color.RED, 1500, 1500);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(0, builder.build());
		}catch (Exception e) {
			e.printStackTrace();
		}
	}


	protected void createWakeLocks(){
		// Here we create a tagged wake lock and a full wake lock.
		// The tagged one is created as a partial wake lock as we only need to keep the CPU on, the full one wakes the screen up
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Records a screen that was off at creation, so that onPause can skip its first stop.
		if(!pm.isScreenOn()){
			isScreenoff=true;
		}
		// ACQUIRE_CAUSES_WAKEUP makes acquiring this lock in wakeDevice turn the screen on.
		fullWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
		partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
	}


	@Override
	protected void onPause() {
		super.onPause();
		// When the screen was off at creation, the first pause only clears the flag. Every later
		// pause stops ringing, the clip, vibration and the countdown.
		if(!isScreenoff){
			if(isRunning) {
				countDownTimer.cancel();
			}
			stopMusic();
			stopMusic1();
			if(checkPermission("android.permission.VIBRATE")) {
				if (v.hasVibrator()) {
					HtcActivity.this.v.cancel();
				}
			}
			SharedPreferences.Editor editor = sharedpreferences.edit();
			// currentrunnning 0 marks that no call screen is active; onDestroy writes the same
			// value.
			editor.putInt(currentrunnning, 0);
			editor.commit();
		}else{
			isScreenoff=false;
		}
		// Each pause keeps the CPU running in the background until onResume or onDestroy releases
		// the lock.
		partialWakeLock.acquire();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Both locks are checked with isHeld first, because releasing a lock that is not held
		// throws.
		if(fullWakeLock.isHeld()){
			fullWakeLock.release();
		}
		if(partialWakeLock.isHeld()){
			partialWakeLock.release();
		}
	}


	public void wakeDevice() {
		fullWakeLock.acquire();
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("TAG");
		kl.disableKeyguard();

		// Sixty entries of 1500 ms each: a 1.5 s initial wait, then alternating 1.5 s of vibration
		// and 1.5 s of pause.
		long[] pattern = new long[60];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = 1500;
		}

		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Silent mode neither rings nor vibrates, vibrate mode only vibrates, and normal mode does
		// both. Vibration is on unless vibratemode is stored as something other than "ON".
		switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				try {
					if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
						if(checkPermission("android.permission.VIBRATE")) {
							// A repeat index of 1 loops the pattern from its second entry, so
							// vibration continues until cancel is called.
							v.vibrate(pattern, 1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				if(mp!=null) {
					mp.start();
				}
				try {
					if (sharedpreferences.getString(vibratemode, "ON").equalsIgnoreCase("ON")) {
						if(checkPermission("android.permission.VIBRATE")) {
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
	 * Created during field initialization on the main thread, so the timer runnable updates views
	 * on that thread.
	 */
	private Handler customHandler = new Handler();

	private long startTime = 0L;
	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			// For example, 75,400 ms since answering gives 75 seconds, which is 1 minute 15 and
			// shows as "01:15".
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;

			int seconds = (int) (updatedTime / 1000);
			int mins = seconds / 60;
			int secs = seconds % 60;
			timer.setText(String.format("%02d", mins) + ":"+ String.format("%02d", secs));

			// The call ends when the whole seconds since answering reach callduration.
			if(seconds == callduration){
				finish();
			}
			// Reposting with no delay reruns this many times per second, so the equality test
			// above sees every whole second. The loop keeps running after finish until onDestroy
			// removes it.
			customHandler.postDelayed(this, 0);
		}
	};

	@Override
	public void onBackPressed() {
		stopMusic();
		countDownTimer.cancel();
		if(checkPermission("android.permission.VIBRATE")) {
			if (v.hasVibrator()) {
				HtcActivity.this.v.cancel();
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
		// Returns the audio mode and speakerphone to their normal state after the in-communication
		// mode set during the call.
		amAudioManager.setMode(AudioManager.MODE_NORMAL);
		amAudioManager.setSpeakerphoneOn(false);
		if (partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
		kl.reenableKeyguard();
	}
/**
 * 50,000 ms in total, ticking every 1,000 ms; it finishes only if the call was neither answered
 * nor declined.
 */
CountDownTimer countDownTimer= new CountDownTimer(50000, 1000) {

		public void onTick(long millisUntilFinished) {
			isRunning=true;
		}

		public void onFinish() {
			try{
				// finish only schedules destruction, so the notification below is still posted.
				finish();
				generateNotification();
				isRunning=false;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Stops and releases the ringtone only while it is playing, with the same release and catch
	 * behavior as stopMusic1.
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
