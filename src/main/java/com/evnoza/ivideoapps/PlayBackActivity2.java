/*
 * Plays the video named by the "videopath" intent extra with IjkMediaPlayer onto a TextureView.
 * Playback is set up only once the view's SurfaceTexture exists; onPrepared then posts
 * SHOW_OVERLAY to mHandler, which sizes the view and shows the overlay. While the overlay is
 * visible, mHandler refreshes the seek bar and times every 500 ms and hides the overlay after 5 s;
 * taps toggle it and buffering events toggle the loading view. Completion finishes the activity,
 * and onDestroy cancels pending messages and releases the player.
 */
package com.evnoza.ivideoapps;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayBackActivity2 extends Activity implements TextureView.SurfaceTextureListener, IMediaPlayer.OnErrorListener,IMediaPlayer.OnInfoListener,  IMediaPlayer.OnPreparedListener,
IMediaPlayer.OnVideoSizeChangedListener, View.OnClickListener{

	/**
	 * Message codes for mHandler; keep them distinct from the HANDLER_BUFFER_* values, since one
	 * switch dispatches both sets.
	 */
	private static final int SHOW_OVERLAY = 23;

	private static final int ON_LOADED = 20;

	private static final int HIDE_OVERLAY = 21;

	private static final int SHOW_PROGRESS = 22;

    private static final int HANDLER_BUFFER_START = 1;
    private static final int HANDLER_BUFFER_END = 2;
    private static final int HANDLER_SURFACE_SIZE = 3;

    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;

	TextureView videoView;

    private String mPath="";
    private int mVideoWidth;
    private int mVideoHeight;

    private int mCurrentSize = SURFACE_BEST_FIT;

    private View mLoadingView;
	private ImageView im_play_pause;
	private TextView tv_time_current;
	private TextView tv_time_total;
	private SeekBar mediacontroller_seekbar;
	/**
	 * Its visibility decides whether a tap shows or hides it.
	 */
	private RelativeLayout ll_overlay;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback2);
        // getStringExtra returns null for a missing extra, so mPath may reach setDataSource as
        // null.
        mPath=this.getIntent().getStringExtra("videopath");
        
        videoView = (TextureView) findViewById(R.id.tvPreviewView);
        // start therefore runs only once the view has a texture to draw on.
        videoView.setSurfaceTextureListener(this);
        mLoadingView = (findViewById(R.id.video_loading));
		im_play_pause = (ImageView) findViewById(R.id.im_play_pause);
		tv_time_current = (TextView) findViewById(R.id.tv_time_current);
		tv_time_total = (TextView) findViewById(R.id.tv_time_total);
		mediacontroller_seekbar = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
		ll_overlay = (RelativeLayout) findViewById(R.id.ll_overlay);
		
		im_play_pause.setOnClickListener(this);
    }

	@Override
	public void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
			int sar_num, int sar_den) {
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		// Routes the resize and overlay work through mHandler's thread, 10 ms after this callback.
		mHandler.sendEmptyMessageDelayed(SHOW_OVERLAY, 10);
		
	}

	@Override
	public boolean onError(IMediaPlayer mp, int arg1, int arg2) {
		return false;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		start(mPath, surface);
		
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false means the TextureView does not release the texture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}


	/**
	 * Null until start runs and again after stopPreview; onClick and setOverlayProgress check for
	 * that.
	 */
	IjkMediaPlayer player;
	private Surface mSurface;
	/**
	 * Binds a new player to a Surface over the texture and prepares it asynchronously, after which
	 * onPrepared follows. If setDataSource throws, the trace is printed and no listeners are set,
	 * though player stays assigned.
	 */
	private void start(String uri,SurfaceTexture surface){
		    player = new IjkMediaPlayer();
			mSurface = new Surface(surface);
			player.setSurface(mSurface);
			System.out.println("开始播放~~~ ");
			try {
				player.setDataSource(uri);
				player.prepareAsync();
				player.setOnPreparedListener(this);
				player.setOnVideoSizeChangedListener(this);
				player.setOnErrorListener(this);
				player.setOnInfoListener(this);
				// Finishing leads to onDestroy, which releases the player.
				player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(IMediaPlayer arg0) {
						System.out.println("播放完毕的 --回调");
						finish();
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		Log.d("xxx", "-----onInfo----    what:  " + what);
		// Only buffering start and end act here; other codes are just logged.
		switch (what) {
		case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
			showLoading();
			break;
		case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
			hideLoading();
			break;
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction())
		{
		// Only finger-up toggles, so one tap gives one toggle.
		case MotionEvent.ACTION_UP:
			if (ll_overlay.getVisibility()!=View.VISIBLE) {
				showOverlay();
			}else{
				hideOverlay();
			}
			break;
		}
		return false;
	}
	
	private void showLoading() {
		mLoadingView.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		mLoadingView.setVisibility(View.GONE);
	}
	
	/**
	 * Removing the pending HIDE_OVERLAY first means each call resets the hide to 5 s from now.
	 */
	private void showOverlay() {
		ll_overlay.setVisibility(View.VISIBLE);
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		mHandler.removeMessages(HIDE_OVERLAY);
		mHandler.sendEmptyMessageDelayed(HIDE_OVERLAY, 5000);
		
	}

	private void hideOverlay() {
		ll_overlay.setVisibility(View.GONE);
		// SHOW_PROGRESS reschedules itself, so removing it ends the refresh loop.
		mHandler.removeMessages(SHOW_PROGRESS);
	}
	
	/**
	 * The no-argument constructor binds it to the looper of the thread building the activity, the
	 * main thread, so its cases may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_BUFFER_START:
				showLoading();
				break;
			case HANDLER_BUFFER_END:
				hideLoading();
				break;
			case HIDE_OVERLAY:
				hideOverlay();
				break;
			case SHOW_PROGRESS:
				setOverlayProgress();
				// keep refreshing the progress while the overlay is shown
				sendEmptyMessageDelayed(SHOW_PROGRESS, 500);
				break;
			case SHOW_OVERLAY:
				changeSurfaceSize();
				showOverlay();
				hideLoading();
				break;
			}
		}
	};

	/**
	 * Seek bar max is the duration and progress the position, both in ms, so they share one scale;
	 * the labels skip negative values. Returns the position, or 0 without a player.
	 */
	private int setOverlayProgress() {
		if (player==null) {
			return 0;
		}
		int currentPosition = (int) player.getCurrentPosition();
		int duration=(int) player.getDuration();
		mediacontroller_seekbar.setMax(duration);
		mediacontroller_seekbar.setProgress(currentPosition);
		if (currentPosition>=0) {
			tv_time_current.setText(millisToString(currentPosition,false));
		}
		if (duration>=0) {
			tv_time_total.setText(millisToString(duration,false));
		}
		
		return currentPosition;
	}
	
    /**
     * After the divisions millis equals the hours, so millis > 0 means at least one hour. Example:
     * 3725000 ms gives sec 5, min 2, hours 1, shown as "1:02:05", or "1h02min" when text is true;
     * 65000 ms gives "1:05".
     */
    private String millisToString(long millis, boolean text) {
        boolean negative = millis < 0;
        millis = Math.abs(millis);
        millis /= 1000;

        int sec = (int) (millis % 60);
        millis /= 60;
        int min = (int) (millis % 60);
        millis /= 60;
        int hours = (int) millis;

        String time;
        // Locale.US keeps ASCII digits for the 00 pattern on any device locale.
        DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        format.applyPattern("00");
        if (text) {
            if (millis > 0) {
                time = (negative ? "-" : "") + hours + "h" + format.format(min) + "min";
            } else if (min > 0) {
                time = (negative ? "-" : "") + min + "min";
            } else {
                time = (negative ? "-" : "") + sec + "s";
            }
        } else {
            if (millis > 0) {
                time = (negative ? "-" : "") + hours + ":" + format.format(min) + ":" + format.format(sec);
            } else {
                time = (negative ? "-" : "") + min + ":" + format.format(sec);
            }
        }
        return time;
    }
    
    /**
     * Sizes the view per mCurrentSize and centres it horizontally. Example, best fit on a
     * 1920x1080 screen (dar 1.78) with 640x480 video (ar 1.33): dar is not below ar, so the width
     * becomes 1080 x 1.33 = 1440 and the height stays 1080.
     */
    private void changeSurfaceSize() {
        // get screen size
        int dw = getWindowManager().getDefaultDisplay().getWidth();
        int dh = getWindowManager().getDefaultDisplay().getHeight();

        // Without a player the last stored size is used.
        if (player != null) {
            mVideoWidth = player.getVideoWidth();
            mVideoHeight = player.getVideoHeight();
        }

        double ar = (double) mVideoWidth / (double) mVideoHeight;
        double dar = (double) dw / (double) dh;
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                // A screen narrower than the video keeps full width and lowers the height;
                // otherwise full height is kept and the width is narrowed.
                if (dar < ar)
                    dh = (int) ((double) dw / ar);
                else
                    dw = (int) ((double) dh * ar);
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = (int) ((double) dw / ar);
                break;
            case SURFACE_FIT_VERTICAL:
                dw = (int) ((double) dh * ar);
                break;
            case SURFACE_FILL:
                // Fill keeps the screen size, stretching the video.
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = (int) ((double) dw / ar);
                else
                    dw = (int) ((double) dh * ar);
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = (int) ((double) dw / ar);
                else
                    dw = (int) ((double) dh * ar);
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        lp.width = dw;
        lp.height = dh;
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        videoView.setLayoutParams(lp);
        videoView.invalidate();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Cancelling first keeps overlay and progress work from running after destruction.
    	if (mHandler!=null) {
    		mHandler.removeMessages(SHOW_OVERLAY);
    		mHandler.removeMessages(SHOW_PROGRESS);
    		mHandler.removeMessages(HIDE_OVERLAY);
		}
    	stopPreview();
    }

	/**
	 * Detaches the surface before stop and release, then nulls player for onClick and
	 * setOverlayProgress; mSurface is set whenever player is, since start assigns both.
	 */
	private void stopPreview() {
		if (player!=null) {
			player.setSurface(null);
			player.stop();
			player.release();
			player=null;
			mSurface.release();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_play_pause:
			// player is assigned only once the surface exists, so a click before that point does
			// nothing.
			if (player == null) {
				break;
			}
			// The icon shows the action the next click takes: play after pausing, pause after
			// starting.
			if (player.isPlaying()) {
				player.pause();
				im_play_pause.setBackgroundResource(R.drawable.ic_play);
			}else{
				player.start();
				im_play_pause.setBackgroundResource(R.drawable.ic_pause);
			}
			break;

		default:
			break;
		}
	}
}
