/*
 * Tests PlayBackActivity2 without a device. Before each test it writes one JPEG to the cache
 * folder and builds an AVI of 30 copies at 20 frames a second, which is 1.5 s. It starts the
 * activity on that file, then makes the surface available and waits until loading is hidden. The
 * tests move the main looper clock by hand and check play, pause, overlay timeout and the finish
 * at the end.
 */
package com.evnoza.ivideoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dradalor.frame.api.AviFramePort;
import com.dradalor.frame.api.RecordFrames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayBackActivity2Test {

	private PlayBackActivity2 play;

	/** plays a 1.5 s AVI, 30 frames at 20 a second, made by the app's own AviFramePort */
	@Before
	public void playAnAvi() throws Exception {
		File jpeg = new File(RecordFrames.initPath(RecordFrames.PATH_CACHE), "1.jpg");
		Files.write(jpeg.toPath(), DeviceTestBase.jpeg());
		String[] frames = new String[30];
		Arrays.fill(frames, jpeg.getPath());
		File avi = new File(RecordFrames.initPath(RecordFrames.PATH_VIDEO), "a.avi");
		// The arguments are output path, frame rate, width, height and the frame file names.
		AviFramePort.make_avi_file(avi.getPath(), 20, 640, 480, frames);

		play = Robolectric.buildActivity(PlayBackActivity2.class,
				new Intent().putExtra("videopath", avi.getPath())).setup().get();
		// Loading shows until a surface exists.
		assertEquals(View.VISIBLE, play.findViewById(R.id.video_loading).getVisibility());
		// a press before the surface is there does nothing
		play.findViewById(R.id.im_play_pause).performClick();
		// the host makes the TextureView's surface available
		play.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		// Playback can only start once the surface exists, and it takes some real time to open the
		// file.
		DeviceTestBase.waitFor(() -> play.findViewById(R.id.video_loading).getVisibility() == View.GONE);
	}

	private static void advance(int ms) {
		// Moves the looper clock without real sleeping, so timers fire at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void tap() {
		// Only an ACTION_UP at (10, 10) is sent, with no matching down event.
		play.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void playsPausesResumesAndClosesAtTheEnd() {
		assertEquals(View.VISIBLE, play.findViewById(R.id.ll_overlay).getVisibility());
		// 1.5 s of video is shown as 0:01.
		assertEquals("0:01", ((TextView) play.findViewById(R.id.tv_time_total)).getText().toString());
		advance(1000);
		play.findViewById(R.id.im_play_pause).performClick();
		// 5 s while paused must not reach the end of a 1.5 s video, so pausing stops playback.
		advance(5000);
		assertFalse(play.isFinishing());
		// The overlay hid while paused, so a tap brings it back to read the time, which stays 0:01
		// after a second of play.
		tap();
		assertEquals("0:01", ((TextView) play.findViewById(R.id.tv_time_current)).getText().toString());
		play.findViewById(R.id.im_play_pause).performClick();
		// About 0.5 s is left; 600 ms of play reaches the end, and the activity closes itself.
		advance(600);
		assertTrue(play.isFinishing());
	}

	@Test
	public void aTapTogglesTheOverlay() {
		tap();
		assertEquals(View.GONE, play.findViewById(R.id.ll_overlay).getVisibility());
		tap();
		assertEquals(View.VISIBLE, play.findViewById(R.id.ll_overlay).getVisibility());
		// With no further tap the overlay hides again within 5.1 s.
		advance(5100);
		assertEquals(View.GONE, play.findViewById(R.id.ll_overlay).getVisibility());
	}
}
