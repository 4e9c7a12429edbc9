/*
 * Runs in the order the app needs: the activity starts first, since it is what records the service
 * start and schedules the alarm that the next steps take from Robolectric. Firing the alarm's
 * PendingIntent and idling the looper lets the receiver add the word card. Each window the window
 * manager then holds is labelled by its layout type, its visible text and images are printed, and
 * it is drawn into a bitmap saved as a PNG.
 */
package com.sellato.imdoodle;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host: the launcher opens MainActivity, the host creates
 * the service that it starts and delivers the word alarm that it schedules. Prints what the
 * floating windows show and saves a picture of each under target/.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(MainActivity.class, launch).setup();

		// Robolectric only records the start, so the service is created and started here from that
		// intent.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(OverlayShowingService.class, service).create().startCommand(0, 1);

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Sends the scheduled operation at once instead of waiting for its time, then idles so the
		// card is added.
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		int n = 0;
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			n++;
			int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
			// Only the activity's own window has TYPE_BASE_APPLICATION; any other is one the app
			// added.
			System.out.println("Window " + n + (type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? " (MainActivity)" : " (floating)") + ":");
			print(window, "  ");
			// Size is at least 1x1 because createBitmap rejects a zero size, which an unmeasured
			// window would give.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			String file = "target/window" + n + ".png";
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  picture: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
		}
	}

	/**
	 * Walks the view tree depth first at one indent; a hidden view ends its whole branch, a
	 * TextView prints its text when non-empty, and an ImageView with an id prints that id's
	 * resource name.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		else if (view instanceof ImageView && view.getId() != View.NO_ID)
			System.out.println(indent + "ImageView: " + view.getResources().getResourceEntryName(view.getId()));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
