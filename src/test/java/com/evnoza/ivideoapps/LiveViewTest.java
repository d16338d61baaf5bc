/*
 * Checks the live picture and its FrameList helper. Frames sent in 1000-byte packages must appear
 * scaled to 640x480, and turned over once flip is pressed. A frame that fails to decode must not
 * stop later ones. FrameList.mix must return a frame only when all its packages are present. Taps
 * on the picture hide and show the panels.
 */
package com.evnoza.ivideoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dradalor.frame.dat.FrameList;
import com.dradalor.frame.dat.FramePackage;

import org.junit.Test;

public class LiveViewTest extends DeviceTestBase {

	private Bitmap shown() {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) main.findViewById(R.id.image_frames)).getDrawable();
		// Null until any frame has been shown.
		return d == null ? null : d.getBitmap();
	}

	/** true where the picture is red, false where it is blue */
	private boolean redAt(int y) {
		// Column 320 is the middle of a 640-wide picture; the thresholds allow for JPEG colour
		// drift. At 480 rows high, y 100 lies in the red top half and y 400 in the blue bottom
		// half.
		int px = shown().getPixel(320, y);
		return Color.red(px) > 200 && Color.blue(px) < 60;
	}

	@Test
	public void framesInPackagesShowAt640x480AndTurnWhenFlipped() throws Exception {
		frame(1, jpeg());
		waitFor(() -> shown() != null);
		assertEquals(640, shown().getWidth());
		assertEquals(480, shown().getHeight());
		assertTrue(redAt(100));
		assertFalse(redAt(400));

		// Flip is pressed before the next frame, so that frame arrives turned and its red half
		// moves to the bottom.
		main.findViewById(R.id.button_flip).performClick();
		Bitmap before = shown();
		frame(2, jpeg());
		// Compared by identity, because each shown frame is a new bitmap.
		waitFor(() -> shown() != before);
		assertEquals(480, shown().getHeight());
		assertFalse(redAt(100));
		assertTrue(redAt(400));
	}

	@Test
	public void aFrameThatDoesNotDecodeIsPassedOver() throws Exception {
		// 1500 zero bytes, sent as two packages, form no JPEG; the valid frame 2 that follows must
		// still be shown.
		frame(1, new byte[1500]);
		frame(2, jpeg());
		waitFor(() -> shown() != null);
		assertNotNull(shown());
	}

	/** package id of a frame of max packages of 1000 bytes each */
	private static FramePackage pak(int frameId, int max, int id) {
		FramePackage pak = new FramePackage();
		pak.frameId = frameId;
		// Every package is full, so the frame size is exactly max times 1000.
		pak.frameSize = max * 1000;
		pak.packageMax = max;
		pak.packageId = id;
		pak.data = new byte[1000];
		return pak;
	}

	@Test
	public void mixTakesOnlyAWholeFrameAndDropsAllItsPackages() {
		FrameList list = new FrameList();
		list.add(pak(5, 2, 0));
		list.add(pak(4, 1, 0));
		// Frame 5 has only package 0 of its 2, so mix gives null and removes nothing, leaving
		// frame 4's package too.
		assertNull(list.mix(5));
		assertEquals(2, list.m_list.size());

		list = new FrameList();
		for (int i = 0; i < 4; i++) {
			list.add(pak(1, 4, i));
		}
		// All four packages of frame 1 join into 4 x 1000 bytes and all leave the list.
		assertEquals(4000, list.mix(1).length);
		assertEquals(0, list.m_list.size());
	}

	@Test
	public void tapOrLongPressOnThePictureHidesAndShowsThePanels() {
		View image = main.findViewById(R.id.image_frames);
		// A tap hides both panels and a long press brings them back.
		image.performClick();
		assertEquals(View.GONE, main.findViewById(R.id.panel_tools).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.panel_title).getVisibility());
		image.performLongClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.panel_tools).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.panel_title).getVisibility());
	}
}
