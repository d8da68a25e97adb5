/*
 * A started service that, once a second on a Timer thread, creates a DBHelper and calls
 * checkFakeCallTime on it. The timer begins on the first start command and is cancelled when the
 * service is destroyed; binding is not supported, since onBind returns null.
 */
package com.sydanex.prankcall;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Background Service
 */

public class BackgroundService extends Service {

	DBHelper db;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		db = new DBHelper(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			// A later start keeps the timer already running: timerTask can be scheduled only once.
			if (mTimer == null) {
				mTimer = new Timer();
				mTimer.schedule(timerTask, 1, 1 * 1000); // Check every second
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		try {
			mTimer.cancel();
			timerTask.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Timer mTimer;
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			ServiceTask();
		}
	};

	/**
	 * Runs on the Timer's thread, not the main thread; exceptions are caught and printed, so an
	 * error does not end the timer.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void ServiceTask() {
		try {
			db = new DBHelper(this);
			db.checkFakeCallTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
