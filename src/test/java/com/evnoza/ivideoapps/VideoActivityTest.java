/*
 * Tests the video and photo file list screen under Robolectric. Each test makes empty files in the
 * video or photo folder, giving each a modification time. It then opens the screen by clicking the
 * main activity's file button and checks the listed names, ticking, select-all, invert, delete,
 * playback and the photo tab. The helpers read the shared `files` field, so open() must run before
 * list(), names(), click() or tick().
 */
package com.evnoza.ivideoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalor.frame.api.RecordFrames;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class VideoActivityTest extends DeviceTestBase {

	private VideoActivity files;

	/**
	 * The modification time decides the list order, newest on top, so 2000000 lists above 1000000.
	 */
	private File file(int path, String name, long time) throws Exception {
		File f = new File(RecordFrames.initPath(path), name);
		f.createNewFile();
		f.setLastModified(time);
		return f;
	}

	private void open() {
		main.findViewById(R.id.button_file).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		files = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
	}

	private ListView list() {
		// Idling the main looper lets pending list updates, after a delete or a tab switch, reach
		// the rows before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) files.findViewById(R.id.list_videos);
	}

	/** the names that the list shows */
	private String names() {
		String s = "";
		for (int i = 0; i < list().getChildCount(); i++) {
			// Rows are joined with one space each, and trim() drops the last one, so an empty list
			// gives "".
			s += ((TextView) list().getChildAt(i).findViewById(R.id.text_context)).getText() + " ";
		}
		return s.trim();
	}

	private void click(int id) {
		files.findViewById(id).performClick();
	}

	private void tick(int row) {
		// Rows are ticked by their shown position, so row 1 here is the older file.
		list().getChildAt(row).findViewById(R.id.check_select).performClick();
	}

	@Test
	public void listsNewestFirstDeletesTickedAndPlaysATappedVideo() throws Exception {
		File old = file(RecordFrames.PATH_VIDEO, "old.avi", 1000000);
		File last = file(RecordFrames.PATH_VIDEO, "new.avi", 2000000);
		// The photo must not show on the video tab.
		file(RecordFrames.PATH_PHOTO, "a.jpg", 1000000);
		open();
		assertEquals("new.avi old.avi", names());
		tick(1);
		click(R.id.button_delete);
		assertFalse(old.exists());
		assertEquals("new.avi", names());

		// Row 0 is new.avi, so the started player must get last's path.
		list().performItemClick(list().getChildAt(0), 0, 0);
		Intent play = shadowOf(files).getNextStartedActivity();
		assertEquals(PlayBackActivity2.class.getName(), play.getComponent().getClassName());
		assertEquals(last.getAbsolutePath(), play.getStringExtra("videopath"));

		click(R.id.radio_photo);
		assertEquals("a.jpg", names());
		click(R.id.button_done);
		assertTrue(files.isFinishing());
	}

	@Test
	public void selectAllAndInvertChooseWhatIsDeleted() throws Exception {
		file(RecordFrames.PATH_VIDEO, "a.avi", 3000000);
		file(RecordFrames.PATH_VIDEO, "b.avi", 2000000);
		file(RecordFrames.PATH_VIDEO, "c.avi", 1000000);
		open();
		// Select-all then invert leaves nothing ticked, so the delete keeps all three.
		click(R.id.button_select_all);
		click(R.id.button_select_invert);
		click(R.id.button_delete);
		assertEquals("a.avi b.avi c.avi", names());
		// Ticking b.avi and inverting ticks a.avi and c.avi, leaving only b.avi.
		tick(1);
		click(R.id.button_select_invert);
		click(R.id.button_delete);
		assertEquals("b.avi", names());
		click(R.id.button_select_all);
		click(R.id.button_delete);
		assertEquals("", names());
	}
}
