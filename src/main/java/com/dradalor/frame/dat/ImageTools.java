/*
 * Rescales encoded image frames to the RecordFrames video size, optionally turning them upside
 * down, and re-encodes them as JPEG.
 */
package com.dradalor.frame.dat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.dradalor.frame.api.RecordFrames;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageTools {

	private static String TAG = "ImageTools";
	private static boolean DEBUG = false;

	/**
	 * Returns JPEG bytes at quality 75; mode 2 rotates the image 180 degrees, and any other mode
	 * leaves it upright.
	 */
	public static byte[] resizeBitmapData(byte[] src, int mode) {
		Bitmap bm = BitmapFactory.decodeByteArray(src, 0, src.length);
		// Data that does not decode as an image, such as a corrupt frame, gives null.
		if (bm == null) {
			return null;
		}

		int width = bm.getWidth();
		int height = bm.getHeight();

		int newWidth = RecordFrames.VIDEO_FRAME_WIDTH;
		int newHeight = RecordFrames.VIDEO_FRAME_HEIGHT;

		// Each axis is scaled separately, so the aspect ratio is not kept: a 1280x720 frame gets
		// factors 0.5 and 0.667 to reach 640x480.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// Matrix矩阵
		Matrix matrix = new Matrix();

		if (mode == 1) { // 正常
			matrix.postRotate(0);
		} else if (mode == 2) { // 刚好倒过来
			matrix.postRotate(180);
		} else {
			matrix.postRotate(0);
		}

		matrix.postScale(scaleWidth, scaleHeight);

		// 绘制缩放后的图
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);

		if (DEBUG) {
			Log.e(TAG, "w:" + newbm.getWidth());
			Log.e(TAG, "h:" + newbm.getHeight());
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		newbm.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		byte[] result = baos.toByteArray().clone();

		try {
			baos.close();
		} catch (IOException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}

		// Both bitmaps are recycled only after the JPEG bytes have been copied out.
		bm.recycle();
		newbm.recycle();

		return result;
	}
}
