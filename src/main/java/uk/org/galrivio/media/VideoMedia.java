/*
 * Plays a video inside a region, using either a surface-based VideoView (or StretchVideoView) or
 * an XiboTextureVideoView, chosen by AppSettings.isUseSurfaceVideoView(). start builds the view,
 * attaches the completion, error and prepared listeners, adds it to the layout and sets the URI,
 * and actual playback begins in the prepared listener, which sizes, positions, seeks and starts
 * the view. When durationSec is 0 the video's own length drives the media: start posts the start
 * event itself, elapsed time is read from the view's play position, completion triggers
 * elapseTask, and a delayed check forces expiry if that never happens. stop stops and removes
 * whichever view exists and cancels the pending check before super.stop.
 */
package uk.org.galrivio.media;

import android.animation.AnimatorSet;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.StatusTracker;
import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.XiboTextureVideoView;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class VideoMedia extends BaseMedia {
	/**
	 * Passed to setVideoURI in start and included in error log messages.
	 */
	protected Uri videoUri;
	/**
	 * Only one of the two weak references is set per start, depending on the surface-view setting;
	 * hasView and getView test which is non-null.
	 */
	private WeakReference<VideoView> videoView;
	private WeakReference<XiboTextureVideoView> textureVideoView;
	/**
	 * Created in onPrepared only when durationSec is 0, to run playingCheck after the video's
	 * expected end.
	 */
	private Handler playingCheckHandler;
	public final String tag = "XFA:VideoMedia";

    public VideoMedia(Player player, FrameLayout frame) {
		super(player, frame);
	}

	@Override
	public void markReady() {
		super.markReady();

		boolean showFullScreen = getOption().getOr("showFullScreen","0").equals("1");
		// With showFullScreen=1 the media takes the whole layout's bounds, so the aspect fitting
		// in onPrepared works against the full layout rather than the region.
		if (showFullScreen) {
			// Calculate the dimensions
			Bounds bounds = this.region.layout.getBounds();

			left = bounds.left;
			top = bounds.top;
			width = bounds.width;
			height = bounds.height;
		}
	}

	@Override
	public boolean isAvailable() {
		return this.isReady();
	}

	@Override
	public void start(int seekPosition) throws Exception {
		if (AppSettings.isUseSurfaceVideoView()) {
			VideoView view;

			// The default "aspect" uses a plain VideoView; any other scaleType uses
			// StretchVideoView.
			if (this.options.getOr("scaleType", "aspect").equals("aspect")) {
				view = new VideoView(this.player.getApplicationContext());
			} else {
				view = new StretchVideoView(this.player.getApplicationContext());
			}

			this.videoView = new WeakReference<VideoView>(view);

			// With a fixed duration the base class does the timing; with 0, the same start
			// bookkeeping is done here, because stop needs startEventTime to send the matching end
			// event.
			if (this.durationSec != 0) {
				super.start(seekPosition);
			} else {
				// Set our start time and send a start event ourselves, stop() needs it for the end event
				this.startEventTime = org.joda.time.LocalDateTime.now();
				this.timedOut = false;
				setElapsed(false);
				StatusTracker event = new StatusTracker(StatusTracker.WIDGET_START_EVENT, trackStatus);
				event.setIdsAndRegion(region.layout.getScheduleId(), region.layout.getLayoutId(), getFileId());
				EventBus.getDefault().post(event);
				startChildAudio();

				// Set seek position for onPrepared
				this.seekPosition = seekPosition;
			}

			// Start Play in response to onPrepared
			ensureHandler();
			view.setOnCompletionListener(this.completionListener);
			view.setOnErrorListener(this.errorListener);
			view.setOnPreparedListener(this.preparedListener);
			// The URI is set last so the listeners are already attached when preparation begins.
			addViewToLayout();
			view.setVideoURI(this.videoUri);
		} else {
			// Load with XiboTextureVideoView
			XiboTextureVideoView view;

			view = new XiboTextureVideoView(this.player.getApplicationContext(), null);
			this.textureVideoView = new WeakReference<XiboTextureVideoView>(view);

			// only if not "aspect" we will override onMeasure
			if (!this.options.getOr("scaleType", "aspect").equals("aspect")) {
				view.setOverrideOnMeasure(true);
			}

			if (this.durationSec != 0) {
				super.start(seekPosition);
			} else {
				// Set our start time and send a start event ourselves, stop() needs it for the end event
				this.startEventTime = org.joda.time.LocalDateTime.now();
				this.timedOut = false;
				setElapsed(false);
				StatusTracker event = new StatusTracker(StatusTracker.WIDGET_START_EVENT, trackStatus);
				event.setIdsAndRegion(region.layout.getScheduleId(), region.layout.getLayoutId(), getFileId());
				EventBus.getDefault().post(event);
				startChildAudio();

				// Set seek position for onPrepared
				this.seekPosition = seekPosition;
			}

			// Start Play in response to onPrepared
			ensureHandler();
			view.setOnCompletionListener(this.completionListener);
			view.setOnErrorListener(this.errorListener);
			view.setOnPreparedListener(this.preparedListener);
			addViewToLayout();
			view.setVideoURI(this.videoUri);
		}
	}

	@Override
	public void stop() {
		// Being safe
		try {
			// Both views are checked in turn; each is stopped if playing, removed, and its
			// reference cleared and nulled so hasView reports false afterwards.
			if (this.textureVideoView != null) {

				XiboTextureVideoView video = this.textureVideoView.get();
				if (video.isPlaying()) {
					video.stopPlayback();
				}

				removeViewFromLayout();

				this.textureVideoView.clear();
				this.textureVideoView = null;
			}

			if (this.videoView != null) {

				VideoView video = this.videoView.get();
				if (video.isPlaying()) {
					video.stopPlayback();
				}

				removeViewFromLayout();

				this.videoView.clear();
				this.videoView = null;
			}

			// Cancels the pending playingCheck so it cannot force-expire this media after it has
			// stopped.
			if (this.playingCheckHandler != null && this.playingCheck != null) {
				this.playingCheckHandler.removeCallbacks(this.playingCheck);
				this.playingCheckHandler = null;
			}

		}
		catch(Exception e) {
			Log.e(tag, "Unknown error in stop. e = " + e.getMessage());
		}

		super.stop();
	}

	@Override
	public View getView() {
		if (this.textureVideoView != null) {
			return this.textureVideoView.get();
		}
		else if (this.videoView != null) {
			return this.videoView.get();
		}

		return null;
	}

	@Override
	public boolean hasView() {
		return (this.textureVideoView != null || this.videoView != null);
	}

	/*
	 * When duration is 0, the elapsed time is taken from the
	 * current position of the video view.
	 */
	@Override
	public long getElapsedMillis() {
		// With no fixed duration, elapsed time is the view's current play position in
		// milliseconds.
		if (this.durationSec == 0) {
			if (AppSettings.isUseSurfaceVideoView()) {
				return this.videoView.get().getCurrentPosition();
			}
			else {
				return this.textureVideoView.get().getCurrentPosition();
			}
		}
		else {
			return super.getElapsedMillis();
		}
	}

	/**
	 * Fallback for duration 0: if the media has still not elapsed when this runs, elapseTask is
	 * run on the UI thread and an info entry is logged.
	 */
	private Runnable playingCheck = new Runnable() {
		public void run() {
			if (!isElapsed() && player != null) {
				player.runOnUiThread(elapseTask);
				XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_INFO, tag, "Video - PlayingCheck. We should have expired by now, force expiring."));
			}
		}
	};

	/**
	 * Position in milliseconds to seek to in onPrepared; only values above 0 cause a seek.
	 */
	private long seekPosition = 0;

	private void applyMute(MediaPlayer mp) {
		if (this.options.getOr("mute", "0").equals("1")) {
			mp.setVolume(0f, 0f);
		}
	}

	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			try {

				// With a fixed duration and loop=1 the clip restarts from 0, with mute reapplied;
				// with duration 0 the end of the video ends the media; a fixed duration without
				// loop does nothing here.
				if (durationSec > 0 && options.getOr("loop", "0").equals("1")) {
					// Setup a new cycle
					if (!mp.isPlaying()) {
						applyMute(mp);
						mp.start();
					}
					mp.seekTo(0);
				}
				else if (durationSec == 0) {
					player.runOnUiThread(elapseTask);
				}

			} catch (Exception e) {
				XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, tag, "Exception in onCompletion: " + e.getMessage()));
			}
		}
	};

	/**
	 * Returning true marks the error handled, so MediaPlayer does not go on to call the completion
	 * listener; elapseTask is posted after 1 s instead.
	 */
	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			try {
				XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), tag, "Cannot display video. Uri=" + videoUri + ". What=" + what + ". Extra=" + extra + "."));

				// Record the video as unsupported, unless the media server died.
				if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED && AppSettings.isBlacklistVideoEnabled()) {
					FileManager.getInstance(player).putError(options.get("uri"), "Unsupported Video. What=" + what + ". Extra=" + extra + ".");
				}

				// Trigger elapse event.
				handler.postDelayed(elapseTask, 1000);
			} catch (Exception e) {
				XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, tag, "Exception in onError: " + e.getMessage()));
			}

			return true;
		}
	};

	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			try
			{
				// Assume VideoView
				VideoView vv = null;
				XiboTextureVideoView ttv = null;
				View view;

				// The view is picked by the current setting; if its reference is null the
				// exception lands in the catch below, which elapses the media after 1 s.
				if (AppSettings.isUseSurfaceVideoView()) {
					if (videoView == null)
						throw new Exception("Video View is null");

					vv = videoView.get();
					view = vv;
				} else {
					if (textureVideoView == null)
						throw new Exception("Video View is null");

					ttv = textureVideoView.get();
					view = ttv;
				}

				if (durationSec == 0) {
					playingCheckHandler = new Handler();
					// Delay is video length + 20 s + repeat delay; for a 60000 ms video with no
					// repeat delay the check runs after 80000 ms.
					playingCheckHandler.postDelayed(playingCheck, mp.getDuration() + 20000 + getRepeatDelay());
				}

				// Looping stays off; repeats are handled by the completion listener when loop=1.
				mp.setLooping(false);
				applyMute(mp);

				// adjust size
				int viewWidth = width;
				int viewHeight = height;
				int viewTop = top;
				int viewLeft = left;

				// scale type === aspect
				if (options.getOr("scaleType", "aspect").equals("aspect")) {

					// Example: a 1920x1080 video (aspect about 1.78) in an 800x800 region (1.0) is
					// letterboxed to height 800/1.78 = 450, and with valign middle its top moves
					// down by (800-450)/2 = 175.
					float videoAspect = (float) mp.getVideoWidth() / mp.getVideoHeight();
					float layoutAspect = (float) viewWidth / viewHeight;

					if (videoAspect > layoutAspect) {
						// letterbox
						viewHeight = (int) (viewWidth / videoAspect);

						String valign = options.getOr("valign", "middle");
						if (valign.equals("middle")) {
							viewTop = viewTop + (height - viewHeight) / 2;
						} else if (valign.equals("bottom")) {
							viewTop = viewTop + height - viewHeight;
						}
					} else {
						// pillar-box
						viewWidth = (int) (videoAspect * viewHeight);

						String align = options.getOr("align", "center");
						if (align.equals("center")) {
							viewLeft = viewLeft + (width - viewWidth) / 2;
						} else if (align.equals("right")) {
							viewLeft = viewLeft + width - viewWidth;
						}
					}
				}

				// Apply layout params
				AnimatorSet segueSet = null;
				boolean animate = options.isAnimated("transIn");
				// Animation is used only with the texture view; in that branch the computed
				// letterbox or pillar-box size and margins are not applied here, and the animation
				// targets the region's full bounds.
				if (animate && !AppSettings.isUseSurfaceVideoView()) {
					try {
						Bounds toBounds = new Bounds(top, left, width, height);
						segueSet = options.buildAnimation(player, region.layout.bounds, view, toBounds, "transIn", "transInDuration", "transInDirection");
					}
					catch(Exception ignored) {
						animate = false;
					}
				}
				else {
					// Apply the changes to the viewport
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
					params.leftMargin = viewLeft;
					params.topMargin = viewTop;
					view.setLayoutParams(params);
				}

				// isInLayout exists from API 18; older versions always request a layout.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// Only request a layout if the view is not already in a layout pass
					if (!view.isInLayout())
						view.requestLayout();
				} else {
					view.requestLayout();
				}

				// Seeks to the stored position before starting, and start is skipped if the view
				// is already playing.
				if (AppSettings.isUseSurfaceVideoView()) {
					if (seekPosition > 0) {
						vv.seekTo((int) seekPosition);
					}
					if (!vv.isPlaying()) {
						vv.start();
					}
				} else {
					if (seekPosition > 0) {
						ttv.seekTo((int) seekPosition);
					}
					if (!ttv.isPlaying()) {
						ttv.start();
					}
				}

				// The entrance animation starts only after playback has been started.
				if (animate && segueSet != null) {
					segueSet.start();
				}
			}
			catch (Exception e) {
				// Any failure while preparing is logged and the media is elapsed after 1 s.
				XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, tag, "Exception in onPrepared: " + e.getMessage()));

				if (player != null && elapseTask != null)
					handler.postDelayed(elapseTask, 1000);
			}
		}
    };
}
