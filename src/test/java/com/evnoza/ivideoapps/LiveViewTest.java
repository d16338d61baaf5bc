package com.evnoza.ivideoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class LiveViewTest extends DeviceTestBase {

	private Bitmap shown() {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) main.findViewById(R.id.image_frames)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	/** true where the picture is red, false where it is blue */
	private boolean redAt(int y) {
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

		main.findViewById(R.id.button_flip).performClick();
		Bitmap before = shown();
		frame(2, jpeg());
		waitFor(() -> shown() != before);
		assertEquals(480, shown().getHeight());
		assertFalse(redAt(100));
		assertTrue(redAt(400));
	}

	@Test
	public void tapOrLongPressOnThePictureHidesAndShowsThePanels() {
		View image = main.findViewById(R.id.image_frames);
		image.performClick();
		assertEquals(View.GONE, main.findViewById(R.id.panel_tools).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.panel_title).getVisibility());
		image.performLongClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.panel_tools).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.panel_title).getVisibility());
	}
}
