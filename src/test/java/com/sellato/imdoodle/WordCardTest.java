/*
 * Tests the word card that the word alarm shows, under Robolectric. launch() starts MainActivity,
 * which enables the alarm and schedules it; fireAlarm() takes that alarm off the schedule, sends
 * its PendingIntent and idles, so the card window is added and any alarm the app sets next becomes
 * the one nextAlarmSeconds() sees. Preferences written before a firing steer the word categories,
 * colours, sizes and timings the card uses. The static helpers touch, idle, idleFor and
 * floatingWindow are shared with DoodleServiceTest.
 */
package com.sellato.imdoodle;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.sellato.imdoodle.common.CommonOperation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The word card: the alarm delivered as the host delivers it, then the card used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class WordCardTest {

	/**
	 * Card text for the single TOEFL word: word, pronunciation and meaning joined by spaces.
	 */
	static final String TOEFL_CARD = "hypothesis /haɪˈpɑθəsɪs/ 假說";

	Application app;
	SharedPreferences prefs;
	AlarmManager alarmManager;

	@Before
	public void launch() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		// Drops MainActivity's recorded service start so a later getNextStartedService sees only
		// starts made during the test.
		shadowOf(app).getNextStartedService();
		prefs = app.getSharedPreferences("imdoodle_Preference", 0);
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** Only the TOEFL category, which holds one word. */
	void onlyToefl() {
		prefs.edit().putBoolean("wordlevel1", false).putBoolean("wordlevel2", false).putBoolean("toefl", true).commit();
	}

	View fireAlarm() throws Exception {
		// getNextScheduledAlarm removes the alarm as it returns it, so after the firing a peek
		// sees only an alarm the app set again.
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		idle();
		return card();
	}

	View card() {
		return floatingWindow(R.id.message_textview);
	}

	/** The window that holds the view with this id, or null when none is shown. */
	static View floatingWindow(int id) {
		// Scans each view added to the window manager and returns the first whose tree holds the
		// id.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (view.findViewById(id) != null)
				return view;
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static String text(View card) {
		return ((TextView) card.findViewById(R.id.message_textview)).getText().toString();
	}

	static void click(View card, int id) {
		card.findViewById(id).performClick();
		idle();
	}

	/** Seconds from now to the next word alarm. */
	long nextAlarmSeconds() {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		// Rounds the remaining milliseconds to whole seconds, so an alarm 36,600 ms away counts as
		// 37; -1 when none is scheduled.
		return alarm == null ? -1 : Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0);
	}

	static int background(View view) {
		// The drawable resource id the view's background was created from, as Robolectric records
		// it.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void alarmShowsStyledDictionaryWordWithNotificationAndNextAlarm() throws Exception {
		View card = fireAlarm();

		TextView message = (TextView) card.findViewById(R.id.message_textview);
		String word = text(card).substring(0, text(card).indexOf(' '));
		// The word is the text up to the first space and must be one of these eight, the words the
		// default categories can yield.
		assertTrue(word, Arrays.asList("apple", "borrow", "happy", "library", "abandon", "curious", "negotiate", "ambition").contains(word));
		Spanned styled = (Spanned) message.getText();
		StyleSpan bold = styled.getSpans(0, styled.length(), StyleSpan.class)[0];
		// Bold covers the word exactly, and the tint starts at the '/' that opens the
		// pronunciation.
		assertEquals(word.length(), styled.getSpanEnd(bold));
		ForegroundColorSpan tint = styled.getSpans(0, styled.length(), ForegroundColorSpan.class)[0];
		assertEquals(Color.argb(255, 255, 255, 128), tint.getForegroundColor());
		assertEquals('/', text(card).charAt(styled.getSpanStart(tint)));
		// Default settings give 19 px text, the blue background, a next alarm 37 s away and one
		// notification.
		assertEquals(19f, message.getTextSize(), 0.01f);
		assertEquals(R.drawable.background_kitkat_blue, background(card.findViewById(R.id.root_layout)));
		assertEquals(37, nextAlarmSeconds());
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	@Test
	public void textSizeAndBackgroundFollowSettings() throws Exception {
		// The stored size and colour choices give 23 px and the purple background; "hide" for the
		// notification leaves none posted.
		prefs.edit().putString("saved_windowtxtsize", "大").putString("saved_windowcolor", "紫").putString("saved_shownotification", "hide").commit();
		View card = fireAlarm();

		assertEquals(23f, ((TextView) card.findViewById(R.id.message_textview)).getTextSize(), 0.01f);
		assertEquals(R.drawable.background_kitkat_purple, background(card.findViewById(R.id.root_layout)));
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	@Test
	public void alarmDisabledShowsNothing() throws Exception {
		prefs.edit().putBoolean("AlarmEnabled", false).commit();
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		idle();

		// With the alarm off no card is shown and nothing is rescheduled, so no alarm is left once
		// the fired one was taken.
		assertNull(card());
		assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
	}

	@Test
	public void screenOffSetsAlarmInFiveMinutesAndStartsBackgroundService() throws Exception {
		Display display = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
		shadowOf(display).setState(Display.STATE_OFF);

		// An off display makes the firing show no card; it reschedules 300 s ahead and starts
		// BackgroundService instead.
		assertNull(fireAlarm());
		assertEquals(300, nextAlarmSeconds());
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void noWordAnywhereToastsAndSaveRefuses() throws Exception {
		// With both levels and the word bank off there is no word: a toast says so, the card still
		// shows an empty word, and save refuses to add it.
		prefs.edit().putBoolean("wordlevel1", false).putBoolean("wordlevel2", false).putBoolean("mywordbank", false).commit();
		View card = fireAlarm();

		assertEquals("我的單字庫目前沒有單字可供顯示", ShadowToast.getTextOfLatestToast());
		click(card, R.id.btn_save);
		assertEquals("無法將該單字加入我的單字庫", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs.getString("MyWordBank", ""));
	}

	@Test
	public void saveCyclesLoveDisloveNoneKeepingPronunciation() throws Exception {
		onlyToefl();
		View card = fireAlarm();
		View save = card.findViewById(R.id.btn_save);
		// The key joins word, meaning and type with nothing between, the form GetPronunciation
		// looks up.
		String key = "hypothesis假說n.";
		assertEquals(R.drawable.ic_nolove, background(save));

		// Save cycles three states: the first click adds the word to MyWordBank with its
		// pronunciation and shows ic_love; the second moves it to BlackWordBank, drops the
		// pronunciation and shows ic_dislove; the third removes it and returns to ic_nolove. Bank
		// entries are fields each ended by the ● mark.
		click(card, R.id.btn_save);
		assertEquals("hypothesis●假說●n.●", prefs.getString("MyWordBank", ""));
		assertEquals("/haɪˈpɑθəsɪs/", CommonOperation.GetPronunciation(app, key));
		assertEquals(R.drawable.ic_love, background(save));

		click(card, R.id.btn_save);
		assertEquals("", prefs.getString("MyWordBank", ""));
		assertEquals("hypothesis●假說●n.●", prefs.getString("BlackWordBank", ""));
		assertEquals("", CommonOperation.GetPronunciation(app, key));
		assertEquals(R.drawable.ic_dislove, background(save));

		click(card, R.id.btn_save);
		assertEquals("", prefs.getString("BlackWordBank", ""));
		assertEquals(R.drawable.ic_nolove, background(save));
	}

	@Test
	public void savedWordComesBackFromWordBankWithItsPronunciation() throws Exception {
		onlyToefl();
		click(fireAlarm(), R.id.btn_save);
		// With TOEFL off as well, only the word bank is left, so the random word comes from it
		// along with the pronunciation save stored.
		prefs.edit().putBoolean("toefl", false).commit();

		WordInfo word = CommonOperation.GetRandomWordFromDB(app);
		assertEquals("hypothesis", word.word);
		assertEquals("/haɪˈpɑθəsɪs/", word.pronunciation);
	}

	@Test
	public void nextShowsNewWordKeepsCardThirtySecondsAndSpeaksWhenAutovoice() throws Exception {
		View card = fireAlarm();
		// Settings changed after the first card apply to the next one: only TOEFL, spoken aloud,
		// and hypothesis already on the black list.
		onlyToefl();
		prefs.edit().putString("saved_autovoice", "開啟").putString("BlackWordBank", "hypothesis●假說●n.●").commit();

		click(card, R.id.btn_next);
		assertEquals(TOEFL_CARD, text(card));
		// The shown word is on the black list, so the save button starts in its dislike state.
		assertEquals(R.drawable.ic_dislove, background(card.findViewById(R.id.btn_save)));
		// Next reschedules 60 s ahead and keeps the card up for 30 s: it is there at 29 s and gone
		// by 31 s.
		assertEquals(60, nextAlarmSeconds());
		assertEquals("hypothesis", spoken());

		idleFor(29);
		assertNotNull(card());
		idleFor(2);
		assertNull(card());
	}

	@Test
	public void speakSaysWordInUsEnglish() throws Exception {
		onlyToefl();
		click(fireAlarm(), R.id.btn_speak);

		assertEquals("hypothesis", spoken());
		assertEquals(Locale.US, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
	}

	/** Lets the last speech engine come up, with US English installed, and tells what it said. */
	static String spoken() {
		// US English is made available before onInit runs, so the engine's setup can select it and
		// then speak.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadowOf(tts).getLastSpokenText();
	}

	@Test
	public void translateTogglesWebPanelAndGoWebOpensBrowser() throws Exception {
		onlyToefl();
		View card = fireAlarm();
		View panel = card.findViewById(R.id.rl_webpanel);
		WebView webview = (WebView) card.findViewById(R.id.webview);

		// Translate toggles the web panel, loading the dictionary page for the word when it opens;
		// with saved_webdict "y" it loads a search page instead, btn_translateclose hides the
		// panel, and btn_goweb opens the last loaded page with ACTION_VIEW.
		click(card, R.id.btn_translate);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("https://translate.google.com.tw/?hl=zh-TW#en/zh-TW/hypothesis", shadowOf(webview).getLastLoadedUrl());
		click(card, R.id.btn_translate);
		assertEquals(View.GONE, panel.getVisibility());

		prefs.edit().putString("saved_webdict", "y").commit();
		click(card, R.id.btn_translate);
		assertTrue(shadowOf(webview).getLastLoadedUrl().endsWith("search.yahoo.com/search?fr=ush_dict&ei=utf-8&v=0&p=hypothesis"));
		click(card, R.id.btn_translateclose);
		assertEquals(View.GONE, panel.getVisibility());

		click(card, R.id.btn_goweb);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(shadowOf(webview).getLastLoadedUrl(), browser.getDataString());
	}

	@Test
	public void detailToastsWordType() throws Exception {
		onlyToefl();
		// Detail toasts the word's type, n. for the TOEFL word.
		click(fireAlarm(), R.id.btn_detail);
		assertEquals("n.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapShowsExtrasAndRestClosesForFiveTimesFrequencyAtLeastSixtySeconds() throws Exception {
		View card = fireAlarm();
		View extras = card.findViewById(R.id.ll_extrapannel);
		View rest = card.findViewById(R.id.btn_rest);
		assertEquals(View.GONE, extras.getVisibility());

		// A tap shows the extras and the rest button, and the card is still up 20 s later.
		touch(card, MotionEvent.ACTION_DOWN, 100, 300);
		touch(card, MotionEvent.ACTION_UP, 100, 300);
		assertEquals(View.VISIBLE, extras.getVisibility());
		assertEquals(View.VISIBLE, rest.getVisibility());
		idleFor(20);
		assertNotNull(card());

		// Rest closes the card and waits five times the frequency, at least 60 s: 150 s by
		// default, while with frequency 10 five times is 50, so the 60 s floor applies.
		click(card, R.id.btn_rest);
		assertNull(card());
		assertEquals(150, nextAlarmSeconds());
		assertEquals("Take a break. (約150秒)", ShadowToast.getTextOfLatestToast());

		prefs.edit().putInt("window_frequency", 10).commit();
		card = fireAlarm();
		click(card, R.id.btn_rest);
		assertEquals(60, nextAlarmSeconds());
	}

	@Test
	public void cardClosesAfterDurationAndCancelWaitsFrequency() throws Exception {
		// Duration 5 and frequency 20: on showing, the next alarm is 5 + 20 = 25 s ahead; the card
		// closes between 4 and 6 s, and that close, like cancel, reschedules 20 s ahead.
		prefs.edit().putInt("window_duration", 5).putInt("window_frequency", 20).commit();
		fireAlarm();
		assertEquals(25, nextAlarmSeconds());
		idleFor(4);
		assertNotNull(card());
		idleFor(2);
		assertNull(card());
		assertEquals(20, nextAlarmSeconds());

		click(fireAlarm(), R.id.btn_cancel);
		assertNull(card());
		assertEquals(20, nextAlarmSeconds());
	}

	@Test
	public void dragMovesCardAndNextCardOpensAtThatOffset() throws Exception {
		View card = fireAlarm();
		int startY = ((WindowManager.LayoutParams) card.getLayoutParams()).y;

		// A drag of +30, -40 moves the card to x 30 and y up by 40, since y runs opposite to the
		// finger, and opens nothing; a tap afterwards opens the extras.
		touch(card, MotionEvent.ACTION_DOWN, 100, 300);
		touch(card, MotionEvent.ACTION_MOVE, 130, 260);
		touch(card, MotionEvent.ACTION_UP, 130, 260);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) card.getLayoutParams();
		assertEquals(30, params.x);
		assertEquals(startY + 40, params.y);
		assertEquals(View.GONE, card.findViewById(R.id.ll_extrapannel).getVisibility());
		touch(card, MotionEvent.ACTION_DOWN, 130, 260);
		touch(card, MotionEvent.ACTION_UP, 130, 260);
		assertEquals(View.VISIBLE, card.findViewById(R.id.ll_extrapannel).getVisibility());

		click(card, R.id.btn_cancel);
		// Cancel stores the offset, 30 and -40, and the next card opens at that same place.
		assertEquals(30, prefs.getInt("lastdeltax", 0));
		assertEquals(-40, prefs.getInt("lastdeltay", 0));
		params = (WindowManager.LayoutParams) fireAlarm().getLayoutParams();
		assertEquals(30, params.x);
		assertEquals(startY + 40, params.y);
	}

	@Test
	public void settingsButtonOpensMainActivity() throws Exception {
		// Clears earlier recorded starts so the one read is the button's.
		shadowOf(app).clearNextStartedActivities();
		click(fireAlarm(), R.id.btn_setting);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelAlarmAndCancelNotification() throws Exception {
		fireAlarm();
		// The operation is taken before cancelling, since a peek finds nothing afterwards.
		PendingIntent next = shadowOf(alarmManager).peekNextScheduledAlarm().operation;
		CommonOperation.cancelNotification(app);
		CommonOperation.CancelAlarm(app);

		// The host drops the alarm on any equal intent, so check that SetAlarm's own one is cancelled.
		assertTrue(shadowOf(next).isCanceled());

		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
		assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
	}

	/**
	 * Sends one event straight to the view's dispatch with down time and event time both now and
	 * no modifier state, then recycles it.
	 */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
