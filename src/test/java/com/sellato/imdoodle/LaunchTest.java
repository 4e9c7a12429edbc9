/*
 * Runs the launcher intent against MainActivity under Robolectric and checks what its onCreate
 * leaves behind: AlarmEnabled set true, a recorded start of OverlayShowingService, a scheduled
 * alarm, and a dictionary database at MainActivity.DB_PATH that opens and answers a query on the
 * word_eng table.
 */
package com.sellato.imdoodle;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherStartsServiceSchedulesWordAndReadiesDictionary() {
		// Deleting the file first makes copyDatabase copy the asset rather than return early.
		new File(MainActivity.DB_PATH + MainActivity.DB_NAME_DST).delete();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The manifest's launcher entry must resolve to MainActivity.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		Robolectric.buildActivity(MainActivity.class, launch).setup();

		assertTrue(app.getSharedPreferences("imdoodle_Preference", 0).getBoolean("AlarmEnabled", false));
		assertEquals(OverlayShowingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

		// Read-only open of the copied file; a row count above zero shows the copy holds the word
		// table with entries for that level.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MainActivity.DB_PATH + MainActivity.DB_NAME_DST, null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select word from word_eng where level = ?", new String[] { "全民英檢初級" });
		assertTrue(cursor.getCount() > 0);
		cursor.close();
		db.close();
	}
}
