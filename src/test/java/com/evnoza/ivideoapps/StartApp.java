package com.evnoza.ivideoapps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start, kept out of the normal test run: runs MainActivity under Robolectric against the
 * device at -Dip_addr and -Dip_port for -Dseconds, with the app's log printed and its photos and
 * videos kept under target/storage/iVideoApp.
 * mvn test -Dtest=StartApp -Dip_addr=127.0.0.1 -Dip_port=8000 -Dseconds=10
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// Photos and videos go under target/storage.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "storage").toAbsolutePath());
		RuntimeEnvironment.getApplication().getSharedPreferences("iVideoApp", Context.MODE_PRIVATE).edit()
				.putString("ip_addr", System.getProperty("ip_addr", "127.0.0.1"))
				.putInt("ip_port", Integer.getInteger("ip_port", 8000)).commit();
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		ImageView image = (ImageView) app.get().findViewById(R.id.image_frames);

		Drawable shown = null;
		int frames = 0;
		// 100 ticks of 10 ms make a second; with the default of 10 seconds that is 1000 ticks.
		for (int tick = 1; tick <= 100 * Integer.getInteger("seconds", 10); tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
			// A frame counts when the shown drawable changes; the same drawable set twice counts
			// once.
			if (image.getDrawable() != shown) {
				shown = image.getDrawable();
				frames++;
			}
			// Prints every 100 ticks, about once a second.
			if (tick % 100 == 0) {
				System.out.println("StartApp: " + tick / 100 + " s, " + frames + " frames shown");
			}
		}
		app.pause().stop().destroy();
	}
}
