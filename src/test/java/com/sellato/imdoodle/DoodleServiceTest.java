/*
 * Drives the floating doodle service under Robolectric the way the app reaches it: launch() seeds
 * a saved drag offset and starts MainActivity, whose recorded start of OverlayShowingService is
 * then taken by startService() to create and start the service and idle the main looper. Each test
 * finds the service's window by the doodle icon's id through WordCardTest.floatingWindow and acts
 * on it with synthetic touches (tap, stroke) or performClick, idling after each step so posted
 * work runs. Panel state is read as five visibilities and compared with OPEN or CLOSED. Saved and
 * loaded pictures live in the imdoodle2 folder under DCIM.
 */
package com.sellato.imdoodle;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jit.dooddle.Doodle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sellato.imdoodle.WordCardTest.floatingWindow;
import static com.sellato.imdoodle.WordCardTest.idle;
import static com.sellato.imdoodle.WordCardTest.idleFor;
import static com.sellato.imdoodle.WordCardTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating doodle: the service created as the host creates it, then used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleServiceTest {

	Application app;
	SharedPreferences prefs;
	Activity activity;
	/**
	 * Folder the save button writes to and the load dialog lists by default; tests place PNG files
	 * and subfolders here.
	 */
	File doodles = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "imdoodle2");

	@Before
	public void launch() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("imdoodle_Preference", 0);
		// Offset read when the service creates its window: x becomes 20 and the icon's base y
		// drops by 10, as the first test checks.
		prefs.edit().putInt("lastdeltax", 20).putInt("lastdeltay", 10).commit();
		// setup() runs MainActivity through onCreate, which records the service start and
		// schedules the word alarm; the activity is kept so the quick-exit test can check that it
		// finishes.
		activity = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	ServiceController<OverlayShowingService> startService() {
		// Robolectric only records startService calls, so the service is built from the intent
		// MainActivity recorded, and taking it also clears it from the queue. startCommand passes
		// flags 0 and start id 1, and idle() runs whatever the start left on the main looper
		// before the window is looked up.
		ServiceController<OverlayShowingService> controller = Robolectric.buildService(OverlayShowingService.class, shadowOf(app).getNextStartedService());
		controller.create().startCommand(0, 1);
		idle();
		return controller;
	}

	View window() {
		// The window is the root view added to the window manager whose tree holds the doodle
		// icon.
		return floatingWindow(R.id.iv_doodle);
	}

	/**
	 * Down and up at the same point with no move between, so the service sees a tap rather than a
	 * drag.
	 */
	static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 20, 20);
		touch(view, MotionEvent.ACTION_UP, 20, 20);
		idle();
	}

	static void click(View view) {
		view.performClick();
		idle();
	}

	/**
	 * One horizontal line through a single midpoint move; stroke(doodle, 20, 50, 80) sends 20,50
	 * then 50,50 then 80,50, so point 50,50 lies on the line.
	 */
	static void stroke(View doodle, float x1, float y, float x2) {
		touch(doodle, MotionEvent.ACTION_DOWN, x1, y);
		touch(doodle, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y);
		touch(doodle, MotionEvent.ACTION_UP, x2, y);
		idle();
	}

	/**
	 * Writes a 40x40 solid-colour PNG; the file name alone sets the extension, so blue.PNG and
	 * b.jpeg both hold PNG data and test which names the app accepts.
	 */
	static File picture(File dir, String name, int color) throws Exception {
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	static int[] visibilities(View window) {
		// The order here matches OPEN and CLOSED: three extra panels, the web panel, then the
		// doodle surface.
		int[] ids = { R.id.ll_extrapannel, R.id.ll_extrapannel2, R.id.ll_extrapannel3, R.id.rl_webpanel, R.id.doodle_surfaceview };
		int[] result = new int[ids.length];
		for (int i = 0; i < ids.length; i++)
			result[i] = window.findViewById(ids[i]).getVisibility();
		return result;
	}

	/**
	 * All five views shown, as after a tap opens the panels; CLOSED is all five gone.
	 */
	static final int[] OPEN = { View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE };
	static final int[] CLOSED = { View.GONE, View.GONE, View.GONE, View.GONE, View.GONE };

	@Test
	public void iconShowsAtSavedOffsetAndTapOpensAndClosesPanels() {
		startService();
		View window = window();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
		float density = app.getResources().getDisplayMetrics().density;
		assertEquals(20, params.x);
		// The icon's y is a base of 150 dp rounded to pixels, less the saved y offset of 10; at
		// density 1.5 that is (int) 225.5 - 10 = 215.
		assertEquals((int) (150 * density + 0.5f) - 10, params.y);
		assertArrayEquals(CLOSED, visibilities(window));

		// Each tap toggles all five views together.
		tap(window);
		assertArrayEquals(OPEN, visibilities(window));
		tap(window);
		assertArrayEquals(CLOSED, visibilities(window));
	}

	@Test
	public void dragMovesWindowWithoutTogglingAndOffsetIsSavedOnDestroy() {
		ServiceController<OverlayShowingService> service = startService();
		View window = window();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
		int x = params.x, y = params.y;

		// The 2,2 move stays inside the 5 dp tap slop, so the release still opens the panels, yet
		// the window is already moved by it.
		touch(window, MotionEvent.ACTION_DOWN, 100, 300);
		touch(window, MotionEvent.ACTION_MOVE, 102, 302);
		touch(window, MotionEvent.ACTION_UP, 102, 302);
		assertArrayEquals("a move inside 5 dp is a tap", OPEN, visibilities(window));

		touch(window, MotionEvent.ACTION_DOWN, 102, 302);
		touch(window, MotionEvent.ACTION_MOVE, 152, 282);
		touch(window, MotionEvent.ACTION_UP, 152, 282);
		idle();
		assertArrayEquals(OPEN, visibilities(window));
		// The window follows both moves: x grows by 2 + 50 = 52, while y grows by 20 - 2 = 18
		// because it runs opposite to the finger's y.
		assertEquals(x + 52, params.x);
		assertEquals(y + 18, params.y);

		// Destroy stores the offset with the same sign rules: lastdeltax = 20 + 52 = 72 and
		// lastdeltay = 10 - 18 = -8.
		service.destroy();
		assertEquals(20 + 52, prefs.getInt("lastdeltax", 0));
		assertEquals(10 - 18, prefs.getInt("lastdeltay", 0));
	}

	@Test
	public void strokesTakeChosenColourAndWidthAndUndoAndClearRemoveThem() {
		OverlayShowingService service = startService().get();
		View window = window();
		// The tap opens the panels so the doodle surface is laid out and has a real width to draw
		// on.
		tap(window);
		Doodle doodle = (Doodle) window.findViewById(R.id.doodle_surfaceview);
		assertTrue(doodle.getWidth() > 100);

		click(window.findViewById(R.id.btn_color));
		// Button09 of the palette picks the red the pixels are checked for, and picking closes the
		// palette.
		click(service.popup_palette.getContentView().findViewById(R.id.Button09));
		assertFalse(service.popup_palette.isShowing());
		click(window.findViewById(R.id.btn_bold));
		// Button04 of the width popup sets the width that DPPixels(15) gives below and swaps the
		// button's image to ic_bold_4.
		click(service.popup_bold.getContentView().findViewById(R.id.Button04));
		assertEquals(R.drawable.ic_bold_4, shadowOf(window.findViewById(R.id.btn_bold).getBackground()).getCreatedFromResId());

		int width = service.DPPixels(15);
		stroke(doodle, 20, 50, 80);
		Bitmap drawn = doodle.getBitmap();
		assertEquals(Color.RED, drawn.getPixel(50, 50));
		// Checks the edge of the line with a few pixels of slack: with a 15-pixel width the half
		// is 7, so row 56 must be red and row 59 white.
		assertEquals(Color.RED, drawn.getPixel(50, 50 + width / 2 - 1));
		assertEquals(Color.WHITE, drawn.getPixel(50, 50 + width / 2 + 2));

		// Undo drops the only stroke, leaving the surface white again.
		click(window.findViewById(R.id.btn_undo));
		assertEquals(Color.WHITE, doodle.getBitmap().getPixel(50, 50));

		stroke(doodle, 20, 50, 80);
		// btn_next also clears a drawn stroke.
		click(window.findViewById(R.id.btn_next));
		assertEquals(Color.WHITE, doodle.getBitmap().getPixel(50, 50));
	}

	@Test
	public void saveWritesDoodlePngToGalleryAndLongPressShares() throws Exception {
		// Robolectric's media provider refuses the _data column as scoped storage does; this app
		// targets API 22, whose legacy storage takes it, so the host just records the insert.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		startService();
		View window = window();
		tap(window);
		Doodle doodle = (Doodle) window.findViewById(R.id.doodle_surfaceview);
		stroke(doodle, 20, 50, 80);

		// Save writes one file named by digits with a .png extension into the DCIM folder.
		click(window.findViewById(R.id.btn_save));
		File[] saved = doodles.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("\\d+\\.png"));
		byte[] magic = new byte[4];
		try (FileInputStream in = new FileInputStream(saved[0])) {
			in.read(magic);
		}
		// The first four bytes must be the PNG signature, so the file is a real PNG and not only
		// named as one.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, magic);
		Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(doodle.getWidth(), png.getWidth());
		// No colour was chosen in this test, so the stroke at 50,50 is black, and the PNG keeps
		// the surface's full width.
		assertEquals(Color.BLACK, png.getPixel(50, 50));
		// The media insert records the saved file's path in the DATA column.
		assertEquals(saved[0].getPath(), shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("塗鴉已保存", ShadowToast.getTextOfLatestToast());
		// A successful save also collapses the panels.
		assertArrayEquals(CLOSED, visibilities(window));

		// A long press shares instead: it starts a chooser around an image/png intent whose stream
		// points at a non-empty file.
		window.findViewById(R.id.btn_save).performLongClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		assertTrue(new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		// A file stands where the folder goes: nothing is written, so nothing is added and no success is shown.
		saved[0].delete();
		doodles.delete();
		doodles.createNewFile();
		click(window.findViewById(R.id.btn_save));
		// The count stays at the one insert from the first save.
		assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
		assertEquals("權限不足無法儲存", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadListsSavedPicturesAndTapLoadsOneUnderTheStrokes() throws Exception {
		startService();
		View window = window();
		// btn_translate opens the load dialog; with nothing saved in the folder it toasts instead
		// of showing one.
		click(window.findViewById(R.id.btn_translate));
		assertEquals("目前沒有已保存的塗鴉可供載入", ShadowToast.getTextOfLatestToast());

		picture(doodles, "blue.PNG", Color.BLUE);
		picture(doodles, "b.jpeg", Color.GREEN);
		new File(doodles, "notes.txt").createNewFile();
		click(window.findViewById(R.id.btn_translate));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		GridView grid = (GridView) dialog.findViewById(R.id.gridview);
		// Only the two picture names are listed: the upper-case .PNG and the .jpeg count, the .txt
		// does not.
		assertEquals(2, grid.getAdapter().getCount());

		List<File> listed = new ArrayList<File>(Arrays.asList(doodles.listFiles()));
		listed.remove(new File(doodles, "notes.txt"));
		// The grid shows pictures in reverse of listFiles order, so blue's cell is counted from
		// the end; if the two list as b.jpeg then blue.PNG, blue sits at cell 0.
		int blue = listed.size() - 1 - listed.indexOf(new File(doodles, "blue.PNG"));
		View cell = grid.getAdapter().getView(blue, null, grid);
		ImageView thumbnail = (ImageView) cell.findViewById(R.id.imageview);
		// The thumbnail is decoded from the file and shown stretched with FIT_XY.
		assertEquals(Color.BLUE, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(5, 5));
		assertEquals(ImageView.ScaleType.FIT_XY, thumbnail.getScaleType());
		// Tapping the thumbnail loads that picture, closes the dialog and toasts.
		click(thumbnail);

		assertFalse(dialog.isShowing());
		assertEquals("已載入塗鴉", ShadowToast.getTextOfLatestToast());
		// The tap shows the doodle surface; point 100,100 lies outside the 40x40 picture, so blue
		// there means the picture was drawn larger than its own size.
		tap(window);
		assertEquals(Color.BLUE, ((Doodle) window.findViewById(R.id.doodle_surfaceview)).getBitmap().getPixel(100, 100));
	}

	@Test
	public void folderBrowserEntersGoesUpAndConfirmFillsGrid() throws Exception {
		// One picture at the top, one inside trip, and an empty folder, so the browser has two
		// folders to list.
		picture(doodles, "saved.png", Color.BLUE);
		picture(new File(doodles, "trip"), "sea.png", Color.CYAN);
		new File(doodles, "empty").mkdirs();
		startService();
		click(window().findViewById(R.id.btn_translate));
		Dialog pick = ShadowDialog.getLatestDialog();
		click(pick.findViewById(R.id.btn_dir));
		Dialog browser = ShadowDialog.getLatestDialog();
		TextView path = (TextView) browser.findViewById(R.id.currentDirectoryTextView);
		ListView list = (ListView) browser.findViewById(R.id.fileListView);
		assertEquals("目前位置： " + doodles.getPath() + "/", path.getText().toString());
		// The browser lists folders only, empty before trip, and shows the path with a trailing
		// slash.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("empty", list.getAdapter().getItem(0).toString());

		list.performItemClick(null, 0, 0);
		assertEquals("目前位置： " + doodles.getPath() + "/empty/", path.getText().toString());
		// Confirming a folder with no pictures toasts and keeps the browser open.
		click(browser.findViewById(R.id.selectCurrentDirectoryButton));
		assertEquals("該目錄沒有圖片可供載入", ShadowToast.getTextOfLatestToast());
		assertTrue(browser.isShowing());

		// Up returns to the parent; item 1 is then trip.
		click(browser.findViewById(R.id.upDirectoryButton));
		assertEquals("目前位置： " + doodles.getPath() + "/", path.getText().toString());
		list.performItemClick(null, 1, 1);
		click(browser.findViewById(R.id.selectCurrentDirectoryButton));
		// Confirming trip closes the browser and refills the load grid with its one picture.
		assertFalse(browser.isShowing());
		GridView grid = (GridView) pick.findViewById(R.id.gridview);
		assertEquals(1, grid.getAdapter().getCount());

		click(pick.findViewById(R.id.btn_dir));
		// btn_close of a reopened browser only closes it.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_close));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void formatBytesSpellsOutEachUnit() {
		// Expected strings: 1024 stays in bytes, 3000 shows only 2KB, 1049605 shows 1MB 1KB, and
		// 1610612736 is 1073741824 + 536870912, shown as 1GB 512MB with 0 bytes.
		assertEquals("1024 bytes", OverlayShowingService.formatBytes(1024));
		assertEquals("2KB", OverlayShowingService.formatBytes(3000));
		assertEquals("1MB 1KB", OverlayShowingService.formatBytes(1048576 + 1024 + 5));
		assertEquals("1GB 512MB 0 bytes", OverlayShowingService.formatBytes(1610612736L));
	}

	@Test
	public void pressHeldOverOneSecondShowsQuickExitWhichTurnsEverythingOff() throws Exception {
		ServiceController<OverlayShowingService> service = startService();
		View window = window();
		View exit = window.findViewById(R.id.btn_directexit);
		assertEquals(View.GONE, exit.getVisibility());

		// The press is held both in real time, 1.1 s, and on the main looper, 1 s, before the
		// release, so a hold measured either way passes one second.
		touch(window, MotionEvent.ACTION_DOWN, 20, 20);
		Thread.sleep(1100);
		idleFor(1);
		assertEquals(View.VISIBLE, exit.getVisibility());
		touch(window, MotionEvent.ACTION_UP, 20, 20);
		// After a long press the release does not toggle, so the panels stay closed.
		assertArrayEquals("the release after a long press toggles nothing", CLOSED, visibilities(window));

		// Quick exit clears AlarmEnabled, finishes the launched MainActivity, stops the service
		// itself and toasts.
		click(exit);
		assertFalse(prefs.getBoolean("AlarmEnabled", true));
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals("已快速關閉飄浮塗鴉", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeKeyCollapsesPanelsAndClosesPopupsAndDialogs() throws Exception {
		// A saved picture makes btn_translate open the load dialog rather than toast, so there is
		// a dialog for the home key to close.
		picture(doodles, "saved.png", Color.BLUE);
		OverlayShowingService service = startService().get();
		View window = window();
		tap(window);
		click(window.findViewById(R.id.btn_color));
		click(window.findViewById(R.id.btn_translate));
		Dialog pick = ShadowDialog.getLatestDialog();

		// The recents reason changes nothing here: the panels stay open.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
		idle();
		assertArrayEquals(OPEN, visibilities(window));

		// The home key reason collapses the panels, hides the palette and dismisses the load
		// dialog.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idle();
		assertArrayEquals(CLOSED, visibilities(window));
		assertFalse(service.popup_palette.isShowing());
		assertFalse(pick.isShowing());
	}

	@Test
	public void settingsButtonOpensMainActivityAndCollapses() {
		startService();
		View window = window();
		tap(window);
		// Clears earlier recorded starts so the next one read is the button's.
		shadowOf(app).clearNextStartedActivities();

		// The settings button starts MainActivity and collapses the panels.
		click(window.findViewById(R.id.btn_setting));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertArrayEquals(CLOSED, visibilities(window));
	}
}
