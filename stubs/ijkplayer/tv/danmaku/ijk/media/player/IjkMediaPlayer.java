/*
 * Stand-in for ijkplayer's IjkMediaPlayer (a native media player that no registry serves): only
 * the members that PlayBackActivity2 calls. It reads the AVI header for the picture size and the
 * duration, prepares on another thread, starts by itself once prepared, keeps a playing clock and
 * calls onCompletion at the end. It decodes and draws nothing.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {

	/** events reach the listeners on the looper of the thread that made the player */
	private final Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	private OnPreparedListener mOnPrepared;
	private OnCompletionListener mOnCompletion;

	private int mWidth;
	private int mHeight;
	private long mDuration;
	private boolean mPlaying;
	private long mPosition;
	private long mStartedAt;

	private final Runnable mComplete = new Runnable() {
		@Override
		public void run() {
			mPosition = mDuration;
			mPlaying = false;
			if (mOnCompletion != null) {
				mOnCompletion.onCompletion(IjkMediaPlayer.this);
			}
		}
	};

	/**
	 * Ignored in this stub, which draws nothing; the real player renders video to the surface.
	 */
	public void setSurface(Surface surface) {
	}

	/** Reads the main AVI header (avih): microseconds a frame, frame count, width and height. */
	public void setDataSource(String path) throws IOException {
		byte[] head = new byte[72];
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			in.readFully(head);
		}
		if (!new String(head, 0, 4, "US-ASCII").equals("RIFF") || !new String(head, 8, 4, "US-ASCII").equals("AVI ")
				|| !new String(head, 24, 4, "US-ASCII").equals("avih")) {
			throw new IOException("not an AVI file: " + path);
		}
		long usPerFrame = word(head, 32);
		long frames = word(head, 48);
		mWidth = (int) word(head, 64);
		mHeight = (int) word(head, 68);
		mDuration = usPerFrame * frames / 1000;
	}

	private static long word(byte[] b, int pos) {
		return (b[pos] & 0xFFL) | (b[pos + 1] & 0xFFL) << 8 | (b[pos + 2] & 0xFFL) << 16 | (b[pos + 3] & 0xFFL) << 24;
	}

	public void prepareAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						start();
						if (mOnPrepared != null) {
							mOnPrepared.onPrepared(IjkMediaPlayer.this);
						}
					}
				});
			}
		}).start();
	}

	public void start() {
		if (!mPlaying) {
			mPlaying = true;
			mStartedAt = SystemClock.uptimeMillis();
			mHandler.postDelayed(mComplete, mDuration - mPosition);
		}
	}

	public void pause() {
		if (mPlaying) {
			mPosition = getCurrentPosition();
			mPlaying = false;
			mHandler.removeCallbacks(mComplete);
		}
	}

	public void stop() {
		pause();
	}

	public void release() {
		pause();
		mOnPrepared = null;
		mOnCompletion = null;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public long getCurrentPosition() {
		if (!mPlaying) {
			return mPosition;
		}
		return Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mStartedAt);
	}

	public long getDuration() {
		return mDuration;
	}

	public int getVideoWidth() {
		return mWidth;
	}

	public int getVideoHeight() {
		return mHeight;
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPrepared = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletion = l;
	}

	/**
	 * Here this and the next two setters drop the listener; the real player calls size, error and
	 * info listeners.
	 */
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
	}

	public void setOnErrorListener(OnErrorListener l) {
	}

	public void setOnInfoListener(OnInfoListener l) {
	}
}
