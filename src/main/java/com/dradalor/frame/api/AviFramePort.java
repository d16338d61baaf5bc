package com.dradalor.frame.api;

import android.util.Log;

public class AviFramePort {

	private static final String TAG = "AviFramePort";

	public static void init() {
		System.out.printf("加载avi库文件");
	}

	// out_file 输出的AVI文件名
	// frame_per_sec 视频文件每秒帧数
	// width 视频画面宽度
	// height 视频画面高度
	// jpegs 帧文件名数组, jpegs.length必须>=1
	public static int make_avi_file(String out_file, int frame_per_sec, int width, int height, String[] jpegs) {
		// Zero is returned both for rejected arguments and for whatever the native call returns as
		// zero, so a caller cannot tell the two apart.
		int result = 0;

		if (out_file == null) {
			Log.e(TAG, "out_file is (null)");
			return result;
		}

		if (jpegs == null) {
			Log.e(TAG, "jpegs is (null)");
			return result;
		}

		if (jpegs.length == 0) {
			Log.e(TAG, "jpegs.length is 0");
			return result;
		}

		// An empty file name inside jpegs still passes these checks and reaches native code.
		result = hal_avi_make(out_file, frame_per_sec, width, height, jpegs);
		return result;
	}

	// out_file 输出的AVI文件名
	// jpegs 帧文件名数组, jpegs.length必须>=1
	public static int append_avi_file(String out_file, String[] jpegs) {
		// Same contract as make_avi_file: zero on null out_file, null jpegs or an empty array,
		// otherwise the native result.
		int result = 0;

		if (out_file == null) {
			Log.e(TAG, "out_file is (null)");
			return result;
		}

		if (jpegs == null) {
			Log.e(TAG, "jpegs is (null)");
			return result;
		}

		if (jpegs.length == 0) {
			Log.e(TAG, "jpegs.length is 0");
			return result;
		}

		result = hal_avi_append(out_file, jpegs);
		return result;
	}

	// 打开AVI文件
	private static native int hal_avi_open(String out_file, int frame_per_sec, int width, int height);
	// 写入帧数据
	private static native int hal_avi_fill(byte[] jpeg_data);
	// 关闭AVI文件
	private static native int hal_avi_close();

	// out_file 输出的AVI文件名
	// frame_per_sec 视频文件每秒帧数
	// width 视频画面宽度
	// height 视频画面高度
	// jpegs 帧文件名数组, jpegs.length必须>=1
	private static native int hal_avi_make(String out_file, int frame_per_sec, int width, int height, String[] jpegs);
	// out_file 输出的AVI文件名
	// jpegs 帧文件名数组, jpegs.length必须>=1
	private static native int hal_avi_append(String out_file, String[] jpegs);

	static {
		// Runs when the class is first used, before any native method can be called; init() does
		// not load anything itself.
		System.loadLibrary("avi_frame_module");
	}
}
