/*
 * Plays the device side of the command exchange. Device packets carry PHOT, PLAY or PAUS under a
 * command id, and the app must act once per id however often the same id arrives. The app must
 * also keep resending its own commands until the device acknowledges the id. The helpers read the
 * app's sent commands as {command, id, parameters}, so index 1 is the id.
 */
package com.evnoza.ivideoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dradalor.frame.api.RecordFrames;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class DeviceCommandsTest extends DeviceTestBase {

	private Drawable shown() {
		return ((ImageView) main.findViewById(R.id.image_frames)).getDrawable();
	}

	private int recordButton() {
		// The resource the record button's current drawable came from, which tells recording (stop
		// icon) from idle (record icon).
		return shadowOf(((ImageButton) main.findViewById(R.id.button_record)).getDrawable()).getCreatedFromResId();
	}

	private int count(String cmd, int id) {
		int n = 0;
		for (int[] c : sent(cmd)) {
			n += c[1] == id ? 1 : 0;
		}
		return n;
	}

	/**
	 * Number of distinct ids among the commands sent under this name.
	 */
	private int ids(String cmd) {
		Set<Integer> ids = new HashSet<>();
		for (int[] c : sent(cmd)) {
			ids.add(c[1]);
		}
		return ids.size();
	}

	/** each command twice under one id, then a frame that shows once both are handled */
	private void twice(String cmd, int cmdId, int frameId) throws Exception {
		Drawable before = shown();
		// The same id arrives twice; the frame that follows is only shown after both commands have
		// been read, so the wait orders the check behind them.
		command(cmd, cmdId, 0, 0);
		command(cmd, cmdId, 0, 0);
		frame(frameId, jpeg());
		waitFor(() -> shown() != before);
	}

	@Test
	public void deviceButtonsTakeAPhotoAndStartAndStopRecordingOncePerId() throws Exception {
		twice("PHOT", 1, 1);
		// A new round, but still id 1: the folder must still hold just one photo.
		twice("PHOT", 1, 2);
		assertEquals(1, ControlsTest.files(RecordFrames.PATH_PHOTO).length);
		// PLAY starts recording, so the button turns to stop and one video file exists.
		twice("PLAY", 2, 3);
		assertEquals(R.drawable.stop, recordButton());
		assertEquals(1, ControlsTest.files(RecordFrames.PATH_VIDEO).length);
		twice("PAUS", 3, 4);
		assertEquals(R.drawable.record, recordButton());
		// The app's own PHOT and PLAY commands, repeated or not, carry a single id each.
		waitFor(() -> ids("PHOT") == 1 && ids("PLAY") == 1);
		assertEquals(1, ids("PHOT"));
		assertEquals(1, ids("PLAY"));
	}

	@Test
	public void aCommandRepeatsUntilTheDeviceAcknowledgesItsId() throws Exception {
		main.findViewById(R.id.button_open).performClick();
		// With no acknowledgement, STOP is sent at least twice, and both copies share one id.
		waitFor(() -> sent("STOP").size() >= 2);
		int stop = sent("STOP").get(0)[1];
		assertEquals(stop, sent("STOP").get(1)[1]);
		// The acknowledgement is the seventh header number, here carrying STOP's id.
		command(null, 0, 0, stop);
		idle(300);

		main.findViewById(R.id.button_open).performClick();
		// The next command takes the next id, so after STOP with id n, CLEN uses n + 1.
		int clen = stop + 1;
		waitFor(() -> count("CLEN", clen) >= 2);
		assertTrue(count("CLEN", clen) >= 2);
		command(null, 0, 0, clen);
		// The first pause lets the acknowledgement land before counting; the second checks that no
		// STOP or CLEN arrives in 1.5 s, so both resends have stopped.
		Thread.sleep(300);
		int count = sent("CLEN").size() + sent("STOP").size();
		Thread.sleep(1500);
		assertEquals(count, sent("CLEN").size() + sent("STOP").size());
	}
}
