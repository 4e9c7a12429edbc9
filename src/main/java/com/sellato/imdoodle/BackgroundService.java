package com.sellato.imdoodle;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by AlarmReceiver while the screen is off; it asks the system to keep it running so that
 * the app's process stays alive for the next word alarm.
 */
public class BackgroundService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
