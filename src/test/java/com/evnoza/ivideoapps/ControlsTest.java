/*
 * Drives the tool buttons of MainActivity against the fake device of DeviceTestBase and checks the
 * results. The results checked are the OSD note, the icons, the files written, and the commands
 * the app sends. Commands come from sent(), where index 0 is the command, 1 its id and 2 its first
 * parameter. Waits are needed because commands and saved files appear only after the main looper
 * has run.
 */
package com.evnoza.ivideoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradalor.frame.api.RecordFrames;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class ControlsTest extends DeviceTestBase {

	/**
	 * Static so the other device tests can count files too; a folder that cannot be listed counts
	 * as empty instead of null.
	 */
	static File[] files(int path) {
		File[] list = new File(RecordFrames.initPath(path)).listFiles();
		return list == null ? new File[0] : list;
	}

	private String osd() {
		return ((TextView) main.findViewById(R.id.osd_text)).getText().toString();
	}

	private int last(String cmd) {
		// Index 2 is the command's first parameter. This throws if no such command has been sent,
		// so callers first wait for one.
		return sent(cmd).get(sent(cmd).size() - 1)[2];
	}

	@Test
	public void photoSavesTheNextFrameOnceTheDeviceIsHeard() throws Exception {
		// The device must be heard first; with no device the button only shows the not connected
		// dialog, as the next test checks.
		heard();
		main.findViewById(R.id.button_photo).performClick();
		assertEquals("Photo", osd());
		// The frame is sent after the click: the photo is taken from the next frame that arrives.
		frame(1, jpeg());
		waitFor(() -> files(RecordFrames.PATH_PHOTO).length > 0);
		byte[] photo = Files.readAllBytes(files(RecordFrames.PATH_PHOTO)[0].toPath());
		Bitmap bm = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		// jpeg() makes 320x240, so a saved photo of 640x480 shows that the saved file was scaled
		// to that size.
		assertEquals(640, bm.getWidth());
		assertEquals(480, bm.getHeight());
		// The PHOT command reaches the list only through the socket, so it is awaited rather than
		// expected right away.
		waitFor(() -> !sent("PHOT").isEmpty());
		assertFalse(sent("PHOT").isEmpty());
	}

	@Test
	public void photoWithNoDeviceShowsNotConnected() throws Exception {
		main.netDisconnect();
		main.findViewById(R.id.button_photo).performClick();
		assertEquals("Not connected to the device.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No frame was sent and no device is linked, so nothing may have been written.
		assertEquals(0, files(RecordFrames.PATH_PHOTO).length);
	}

	/** clicks a button and waits for the command that it sends */
	private void click(int button, String cmd) throws Exception {
		// Counting before the click means that only a newly sent command ends the wait, not one
		// left from an earlier step.
		int before = sent(cmd).size();
		main.findViewById(button).performClick();
		waitFor(() -> sent(cmd).size() > before);
	}

	@Test
	public void lightZoomAndFlipSendTheirCommandsAndShowTheirNotes() throws Exception {
		ImageView image = (ImageView) main.findViewById(R.id.image_frames);
		heard();
		click(R.id.button_light, "LED+");
		assertEquals("Light", osd());
		// Four presses step the zoom 2, 3, 1, 2, so it wraps after 3; the scale is 1 + (level - 1)
		// x 0.5, for example level 3 gives 2.0. Delta 0 works because these values are exact
		// floats.
		float[] scales = {1.5f, 2.0f, 1.0f, 1.5f};
		int[] zooms = {2, 3, 1, 2};
		for (int i = 0; i < scales.length; i++) {
			click(R.id.button_zoom, "ZOOM");
			assertEquals(zooms[i], last("ZOOM"));
			assertEquals(scales[i], image.getScaleX(), 0);
			assertEquals(scales[i], image.getScaleY(), 0);
		}
		assertEquals("Zoom", osd());
		// Flip sends 2 on the first press and 1 on the next, so each press toggles between the two
		// values.
		click(R.id.button_flip, "INVE");
		assertEquals("Flip", osd());
		assertEquals(2, last("INVE"));
		click(R.id.button_flip, "INVE");
		assertEquals(1, last("INVE"));
	}

	@Test
	public void openButtonClosesAndOpensThePicture() throws Exception {
		ImageButton open = (ImageButton) main.findViewById(R.id.button_open);
		// At start the picture is open and the button offers stop.
		assertEquals(R.drawable.ic_action_stop, shadowOf(open.getDrawable()).getCreatedFromResId());
		main.findViewById(R.id.button_open).performClick();
		assertEquals("Close", osd());
		assertEquals(R.drawable.ic_action_play, shadowOf(open.getDrawable()).getCreatedFromResId());
		waitFor(() -> !sent("STOP").isEmpty());
		assertFalse(sent("STOP").isEmpty());
		// CLEN was already sent at startup, so only a rise above this count proves that reopening
		// sent it again.
		int clens = sent("CLEN").size();
		main.findViewById(R.id.button_open).performClick();
		assertEquals("Open", osd());
		assertEquals(R.drawable.ic_action_stop, shadowOf(open.getDrawable()).getCreatedFromResId());
		waitFor(() -> sent("CLEN").size() > clens);
		assertTrue(sent("CLEN").size() > clens);
	}
}
