/*
 * Turns a stream of JPEG frame buffers into AVI files and photos on external storage under
 * iVideoApp. fillFrameData writes each frame to a cache file and queues its path through
 * putFramePath. record_start creates a new AVI from the newest queued frame. Once 60 paths are
 * queued while recording and not paused, record_continue hands the whole batch to AviFramePort to
 * append. record_stop flushes what is left, ends the recording and empties the cache folder.
 * mFrameList and the flags are shared by all these calls, and the queue and record methods
 * synchronize on the instance.
 */
package com.dradalor.frame.api;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class RecordFrames {
	private static final String TAG = "RecordFrames";
	private static boolean DEBUG = false;

	/**
	 * Codes matched by the switch in initPath; any other value also yields the root folder.
	 */
	public static int PATH_ROOT = 0;
	public static int PATH_CACHE = 1;
	public static int PATH_PHOTO = 2;
	public static int PATH_VIDEO = 3;

	/**
	 * Frame rate and size written into each new AVI, and the size ImageTools scales frames to;
	 * they are mutable statics, so a change affects both.
	 */
	public static int VIDEO_FRAME_PERSEC = 20;
	public static int VIDEO_FRAME_WIDTH = 640;
	public static int VIDEO_FRAME_HEIGHT = 480;

	public String mRecordFile = null;
	public boolean mIsRecording = false;
	public boolean mIsOpened = false;
	public boolean mIsPause = false;

	/**
	 * Cache file paths in arrival order, waiting for the next append to the AVI file.
	 */
	public ArrayList<String> mFrameList = new ArrayList<String>();

	public RecordFrames() {
		mRecordFile = null;
		mIsRecording = false;
		mIsPause = false;
	}

	/**
	 * Creates the root folder on each call, and the requested subfolder if it is absent, then
	 * returns its path. The mkdirs results are not checked, so a path is returned even when the
	 * folder could not be made.
	 */
	public static String initPath(int path) {
		String strRoot = "";
		String strCache = "";
		String strPhoto = "";
		String strVideo = "";

		strRoot = Environment.getExternalStorageDirectory() + "/iVideoApp";
		strCache = strRoot + "/cache";
		strPhoto = strRoot + "/photo";
		strVideo = strRoot + "/video";

		File root = new File(strRoot);
		root.mkdirs();

		File cache = new File(strCache);
		File photo = new File(strPhoto);
		File video = new File(strVideo);

		switch (path) {
			case 0:
				if (!root.exists()) {
					root.mkdirs();
				}

				return strRoot;
			case 1:
				if (!cache.exists()) {
					cache.mkdirs();
				}

				return strCache;
			case 2:
				if (!photo.exists()) {
					photo.mkdirs();
				}

				return strPhoto;
			case 3:
				if (!video.exists()) {
					video.mkdirs();
				}

				return strVideo;
		}

		return strRoot;
	}

	/**
	 * The name comes from the local time without zero padding, so two photos taken in the same
	 * second get the same name, and the later write replaces the earlier one.
	 */
	public void takePhoto(byte[] buffer) {
		if (buffer == null || buffer.length <= 0) {
			return;
		} else {
			byte[] tmp = buffer.clone();
			Calendar nowCal=Calendar.getInstance();
			String strRoot = "";
			String strName = "";

			strRoot = initPath(PATH_PHOTO);

			strName = nowCal.get(Calendar.YEAR) + "-"
					+ (nowCal.get(Calendar.MONTH)+1) + "-" + nowCal.get(Calendar.DAY_OF_MONTH) + "_"
					+ nowCal.get(Calendar.HOUR_OF_DAY) + ":"
					+ nowCal.get(Calendar.MINUTE) + ":"
					+ nowCal.get(Calendar.SECOND) + "";
			String fullName = strRoot + "/" + strName + ".jpg";

			File photoFile = new File(fullName);
			try (FileOutputStream out = new FileOutputStream(photoFile)) {
				out.write(tmp);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void fillFrameData(byte[] buffer) {
		String strRoot = "";
		String strName = "";

		if (buffer == null) {
			Log.d(TAG, "no data:");
		} else if (buffer.length <= 0) {
			Log.d(TAG, "no data:");
		} else {
			byte[] first = buffer.clone();
			Calendar nowCal = Calendar.getInstance();

			strRoot = initPath(PATH_CACHE);

			// Names the cache file after a 50 ms time slot modulo 100, so only 100 names exist and
			// they repeat every 5 seconds. A time of 1234 ms gives 1234 / 50 = 24, then 24 % 100 =
			// 24, so the frame goes to 24.jpg; a frame 5000 ms later maps to the same name.
			int id = (int)((nowCal.getTimeInMillis()/50) % 100);
			strName = id + "";
			String fullName = strRoot + "/" + strName + ".jpg";

			File cacheFile = new File(fullName);
			try (FileOutputStream out = new FileOutputStream(cacheFile)) {
				out.write(first);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			// Reached only when the write succeeded, so the queue holds no path to a failed write.
			putFramePath(fullName);

			// 60 queued paths at the default 20 frames per second is about three seconds of video
			// per append.
			if (mFrameList.size() >= ((VIDEO_FRAME_PERSEC * 3)) && mIsRecording) {
				if (mIsPause != true) {
					if (DEBUG) {
						Log.e(TAG, ">>> continue record >>> ");
					}
					record_continue();
				}
			}
		}
	}

	public synchronized void putFramePath(String filename) {
		if (DEBUG) {
			Log.d(TAG, "file:" + filename);
		}
		// While not recording, or paused, only the newest path is kept, the one record_start takes.
		if (!mIsRecording || mIsPause) {
			mFrameList.clear();
		}
		mFrameList.add(filename);
	}

	/**
	 * Names the AVI by local time like takePhoto, then creates it from only the newest queued
	 * frame and drops the older ones. With an empty queue the single name is an empty string,
	 * which still passes make_avi_file's length check. The flag is set whatever the native call
	 * returns.
	 */
	public synchronized void record_start() {
		String strRoot = "";
		String strName = "";

		if (DEBUG) {
			Log.e(TAG, "record_start()");
		}

		Calendar nowCal = Calendar.getInstance();

		strRoot = initPath(PATH_VIDEO);
		strName = nowCal.get(Calendar.YEAR) + "-"
				+ (nowCal.get(Calendar.MONTH)+1) + "-" + nowCal.get(Calendar.DAY_OF_MONTH) + "_"
				+ nowCal.get(Calendar.HOUR_OF_DAY) + ":"
				+ nowCal.get(Calendar.MINUTE) + ":"
				+ nowCal.get(Calendar.SECOND) + "";
		mRecordFile = strRoot + "/" + strName + ".avi";

		String[] fnames = new String[1];

		if (mFrameList.size() > 0) {
			int id = mFrameList.size() - 1;
			fnames[0] = mFrameList.get(id);
			mFrameList.clear();
		} else {
			fnames[0] = "";
		}

		AviFramePort.make_avi_file(
				mRecordFile,
				VIDEO_FRAME_PERSEC,
				VIDEO_FRAME_WIDTH,
				VIDEO_FRAME_HEIGHT,
				fnames);

		mIsRecording = true;
	}

	/**
	 * Copies the queue in order and clears it before the append, so paths queued later go into the
	 * next batch; an empty queue makes no native call.
	 */
	public synchronized void record_continue() {
		if (DEBUG) {
			Log.e(TAG, "record_continue()");
		}

		if (mFrameList.size() > 0) {
			String[] fnames = new String[mFrameList.size()];

			for (int i = 0; i < fnames.length; i++) {
				fnames[i] = mFrameList.get(i);
			}

			mFrameList.clear();

			AviFramePort.append_avi_file(mRecordFile, fnames);
			mIsRecording = true;
		}
	}

	/**
	 * The flush must run while mRecordFile still names the file, because record_continue appends
	 * to it.
	 */
	public synchronized void record_stop() {
		if (DEBUG) {
			Log.e(TAG, "record_stop()");
		}

		// the frames still queued go into the file before it is closed
		if (mIsRecording && !mIsPause) {
			record_continue();
		}

		// 停止录像
		mRecordFile = null;
		mIsRecording = false;

		// 删除所有缓存帧图像文件
		deleteCachFiles();
	}

	public void deleteCachFiles() {
		File dir = new File(initPath(PATH_CACHE));
		deleteAllFiles(dir);
	}

	/**
	 * Recurses before each delete because File.delete removes only empty folders; failures are
	 * ignored.
	 */
	public void deleteAllFiles(File root) {
		File files[] = root.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory()) { // 判断是否为文件夹
					deleteAllFiles(f);
					try {
						f.delete();
					} catch (Exception e) {
					}
				} else {
					if (f.exists()) { // 判断是否存在
						deleteAllFiles(f);
						try {
							f.delete();
						} catch (Exception e) {
						}
					}
				}
			}
	}
}
