/*
 * Robolectric tests for CommonOperation, driven through the app's "imdoodle_Preference" settings.
 * They check how chosen category flags build the SQL where-clause and limit random word picks, how
 * black-listed words are skipped, and how pronunciations are kept as ●-separated key/value pairs.
 * Before each test, launch builds MainActivity and commits mywordbank as false, so every test
 * starts from the same settings.
 */
package com.sellato.imdoodle.common;

import android.app.Application;
import android.content.SharedPreferences;

import com.sellato.imdoodle.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonOperationTest {

	Application app;
	SharedPreferences prefs;

	@Before
	public void launch() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class).setup();
		prefs = app.getSharedPreferences("imdoodle_Preference", 0);
		prefs.edit().putBoolean("mywordbank", false).commit();
	}

	@Test
	public void whereClauseJoinsChosenCategoriesAndOnlyTheirWordsShow() {
		// With both level flags on, each chosen category becomes a level condition, joined with "
		// or " after one leading "where ".
		assertEquals("where level = '全民英檢初級' or level = '全民英檢中級'", CommonOperation.getSqlWhereString(app));

		prefs.edit().putBoolean("wordlevel1", false).putBoolean("wordlevel2", false).commit();
		// With no category chosen, the result is an empty string rather than a bare "where".
		assertEquals("", CommonOperation.getSqlWhereString(app));

		prefs.edit().putBoolean("festival", true).putBoolean("toeic_18", true).commit();
		assertEquals("where level = '重要節日' or level = 'TOEIC-貿易'", CommonOperation.getSqlWhereString(app));
		// The festival and toeic_18 rows together hold only these three words, so any pick outside
		// the list fails.
		String word = CommonOperation.GetRandomWordFromDB(app).word;
		assertTrue(word, Arrays.asList("Christmas", "Thanksgiving", "invoice").contains(word));
	}

	@Test
	public void blackListedWordIsSkippedForwardAndWithWrapAround() throws Exception {
		prefs.edit().putBoolean("wordlevel1", false).putBoolean("wordlevel2", false).putBoolean("festival", true).commit();

		// Two rows: the clock picks row 0 or 1, so the calls go both ways round.
		prefs.edit().putString("BlackWordBank", "Thanksgiving●感恩節●n.●").commit();
		// Sleeping between calls lets the clock move, so each pick can start on either row; every
		// call must still land on the row that is not black-listed.
		for (int i = 0; i < 6; i++, Thread.sleep(1))
			assertEquals("Christmas", CommonOperation.GetRandomWordFromDB(app).word);

		prefs.edit().putString("BlackWordBank", "Christmas●聖誕節●n.●").commit();
		for (int i = 0; i < 6; i++, Thread.sleep(1))
			assertEquals("Thanksgiving", CommonOperation.GetRandomWordFromDB(app).word);
	}

	@Test
	public void pronunciationStoreKeepsOnePairPerKey() {
		CommonOperation.AddPronunciation(app, "a", "x");
		CommonOperation.AddPronunciation(app, "b", "y");
		CommonOperation.AddPronunciation(app, "a", "z");
		// Re-adding "a" drops its old pair and appends the new one, so "a" now comes after "b".
		assertEquals("b●y●a●z●", prefs.getString("MyWordBank_prounc", ""));
		assertEquals("z", CommonOperation.GetPronunciation(app, "a"));

		CommonOperation.DeletePronunciation(app, "a");
		// A key with no stored pair gives an empty string.
		assertEquals("", CommonOperation.GetPronunciation(app, "a"));
		assertEquals("y", CommonOperation.GetPronunciation(app, "b"));
	}
}
