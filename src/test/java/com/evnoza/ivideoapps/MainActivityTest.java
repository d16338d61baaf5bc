/*
 * Checks MainActivity right after startup. Both panels are visible and every tool button is shown
 * and lies inside the window. The address and port come from the preferences that DeviceTestBase
 * wrote. The app then sends CLEN, INVE and ZOOM to the device with flip and zoom both at 1.
 */
package com.evnoza.ivideoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends DeviceTestBase {

	@Test
	public void startsWithPanelsAndSyncsTheDeviceOnItsSettings() throws Exception {
		assertEquals("iVideoApp", ((TextView) main.findViewById(R.id.text_title)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.panel_title).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.panel_tools).getVisibility());
		for (int id : new int[] {R.id.button_open, R.id.button_file, R.id.button_photo, R.id.button_record,
				R.id.button_light, R.id.button_zoom, R.id.button_flip, R.id.button_setup}) {
			assertTrue(main.findViewById(id).isShown());
		}
		// once laid out, every tool button lies inside the window's width
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup tools = main.findViewById(R.id.panel_tools);
		int width = main.getWindow().getDecorView().getWidth();
		for (int i = 0; i < tools.getChildCount(); i++) {
			int[] at = new int[2];
			tools.getChildAt(i).getLocationInWindow(at);
			// Each button must have a width and start and end inside the window.
			assertTrue("button " + i + " at " + at[0], at[0] >= 0 && tools.getChildAt(i).getWidth() > 0
					&& at[0] + tools.getChildAt(i).getWidth() <= width);
		}
		// Read at start from the preferences set up in startMain.
		assertEquals("127.0.0.1", main.m_ip_addr);
		assertEquals(port, main.m_ip_port);
		waitFor(() -> !sent("CLEN").isEmpty() && !sent("INVE").isEmpty() && !sent("ZOOM").isEmpty());
		assertFalse(sent("CLEN").isEmpty());
		// Index 2 is the first parameter: flip starts at 1 and zoom at level 1, the values the
		// buttons then step from.
		assertEquals(1, sent("INVE").get(0)[2]);
		assertEquals(1, sent("ZOOM").get(0)[2]);
	}
}
