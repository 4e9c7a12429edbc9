package com.sellato.imdoodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.sellato.imdoodle.common.CommonOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher activity: readies the dictionary, turns the service on, starts the floating doodle
 * and schedules the first word card.
 */
public class MainActivity extends Activity {

	public static Context mcontext;
	// The app's databases folder; the word alarm reads it even when this activity has not run.
	public static String DB_PATH = Environment.getDataDirectory() + "/data/com.sellato.imdoodle/databases/";
	public static String DB_NAME_DST = "imdoodle.db";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;

		try {
			copyDatabase();
		} catch (IOException e) {
			e.printStackTrace();
		}

		getSharedPreferences("imdoodle_Preference", Context.MODE_PRIVATE).edit().putBoolean("AlarmEnabled", true).commit();
		startService(new Intent(this, OverlayShowingService.class));
		CommonOperation.SetAlarm(this, 1000);
	}

	/**
	 * Copies the dictionary shipped in the assets to DB_PATH + DB_NAME_DST when it is not there yet.
	 */
	void copyDatabase() throws IOException {
		File db = new File(DB_PATH + DB_NAME_DST);
		if (db.exists())
			return;
		db.getParentFile().mkdirs();

		InputStream in = getAssets().open(DB_NAME_DST);
		OutputStream out = new FileOutputStream(db);
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) > 0)
			out.write(buffer, 0, length);
		out.close();
		in.close();
	}
}
