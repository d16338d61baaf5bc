/*
 * Tests recording into AVI files. The first two tests record live frames from the fake device and
 * check that the header, chunk and index counts in the file all agree, and that the cache folder
 * is empty afterwards. The last two call RecordFrames and AviFramePort directly: with no
 * recording, fed frames leave only one; unreadable frame names are skipped; and appending to a
 * file that is not an AVI fails. avi() reads a file at fixed offsets and returns its numbers in
 * the order its own comment gives.
 */
package com.evnoza.ivideoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.dradalor.frame.api.AviFramePort;
import com.dradalor.frame.api.RecordFrames;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class RecordTest extends DeviceTestBase {

	/** an AVI file's numbers: frames in avih, frames in strh, 00dc chunks in movi, idx1 entries, width, height, rate */
	static int[] avi(File file) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(b.array(), 0, 4));
		// The RIFF size counts everything after its first 8 bytes.
		assertEquals(b.capacity() - 8, b.getInt(4));
		int chunks = 0;
		// The movi list's size is stored at 216 and counted from 220, so chunks start at 224 and
		// idx1 follows at 220 plus that size.
		int end = 220 + b.getInt(216);
		// Each chunk is an 8-byte header plus data padded to even length; + binds before &, so a
		// size of 4551 moves pos by 8 + 4552.
		for (int pos = 224; pos < end; pos += 8 + (b.getInt(pos + 4) + 1 & ~1)) {
			assertEquals("00dc", new String(b.array(), pos, 4));
			chunks++;
		}
		assertEquals("idx1", new String(b.array(), end, 4));
		// Each idx1 entry takes 16 bytes, so the index size divided by 16 is the entry count.
		return new int[] {b.getInt(48), b.getInt(140), chunks, b.getInt(end + 4) / 16, b.getInt(64), b.getInt(68), b.getInt(132)};
	}

	private int frames() throws Exception {
		File[] videos = ControlsTest.files(RecordFrames.PATH_VIDEO);
		// Reads the header of the recording while it is still being written; no video yet counts
		// as 0.
		return videos.length == 0 ? 0 : avi(videos[0])[0];
	}

	@Test
	public void recordingWritesTheFramesIntoAnAvi() throws Exception {
		frame(1, jpeg());
		waitFor(() -> ((ImageView) main.findViewById(R.id.image_frames)).getDrawable() != null);
		main.findViewById(R.id.button_record).performClick();
		assertEquals("Record", ((TextView) main.findViewById(R.id.osd_text)).getText().toString());
		// The loop stops once the file on disk counts more than 60 frames, or after 38 more frames
		// at 200 ms apart.
		for (int id = 2; id < 40 && frames() <= 60; id++) {
			frame(id, jpeg());
			idle(200);
		}
		main.findViewById(R.id.button_record).performClick();
		int[] avi = avi(ControlsTest.files(RecordFrames.PATH_VIDEO)[0]);
		// After stopping, the frame count in both headers, the chunks and the index entries must
		// all be the same.
		assertTrue(avi[0] > 60);
		assertEquals(avi[0], avi[1]);
		assertEquals(avi[0], avi[2]);
		assertEquals(avi[0], avi[3]);
		// The cache folder is empty after recording.
		assertEquals(0, ControlsTest.files(RecordFrames.PATH_CACHE).length);
	}

	@Test
	public void stoppingAShortRecordingKeepsItsFrames() throws Exception {
		frame(1, jpeg());
		waitFor(() -> ((ImageView) main.findViewById(R.id.image_frames)).getDrawable() != null);
		main.findViewById(R.id.button_record).performClick();
		// a second of frames, as the OSD tells, is fewer than a batch
		TextView osd = main.findViewById(R.id.osd_text);
		// While recording, the OSD shows the elapsed time as h:mm:ss.
		waitFor(() -> osd.getText().toString().equals("0:00:01"));
		main.findViewById(R.id.button_record).performClick();
		int[] avi = avi(ControlsTest.files(RecordFrames.PATH_VIDEO)[0]);
		// About a second of recording must give more than 20 frames, and every one must be
		// indexed.
		assertTrue(avi[0] > 20);
		assertEquals(avi[0], avi[3]);
	}

	@Test
	public void framesFedWhileNotRecordingKeepOnlyTheNewest() {
		RecordFrames recorder = new RecordFrames();
		for (int i = 0; i < 100; i++) {
			// No recording is running, so each new frame replaces the one held before.
			recorder.fillFrameData(jpeg());
		}
		assertEquals(1, recorder.mFrameList.size());
	}

	@Test
	public void makeThenAppendSkipsNamesThatCannotBeRead() throws Exception {
		File jpeg = new File(RecordFrames.initPath(RecordFrames.PATH_CACHE), "1.jpg");
		Files.write(jpeg.toPath(), jpeg());
		File out = new File(RecordFrames.initPath(RecordFrames.PATH_VIDEO), "a.avi");
		// Of three names only the real file counts: the empty name and the missing file are
		// skipped, and the count of frames written is returned.
		assertEquals(1, AviFramePort.make_avi_file(out.getPath(), 20, 640, 480, new String[] {"", jpeg.getPath(), "missing.jpg"}));
		// Two of three names are appended, so the file ends with 3 frames, still at the first
		// call's size and rate.
		assertEquals(2, AviFramePort.append_avi_file(out.getPath(), new String[] {jpeg.getPath(), "", jpeg.getPath()}));
		int[] avi = avi(out);
		assertEquals(3, avi[0]);
		assertEquals(3, avi[2]);
		assertEquals(3, avi[3]);
		assertEquals(640, avi[4]);
		assertEquals(480, avi[5]);
		assertEquals(20, avi[6]);
		// A JPEG is not an AVI, so appending to it returns a negative result.
		assertTrue(AviFramePort.append_avi_file(jpeg.getPath(), new String[] {jpeg.getPath()}) < 0);
	}
}
