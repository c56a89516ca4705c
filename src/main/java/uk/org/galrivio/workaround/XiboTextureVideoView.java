/*
 * Plays one URI with a MediaPlayer that draws into a Surface made from this TextureView's
 * SurfaceTexture. openVideo runs from both setVideoURI and onSurfaceTextureAvailable, and does
 * nothing until both the URI and the surface exist. It then replaces any old player and calls
 * prepareAsync. The internal listeners record the prepared state and video size and request a
 * layout, so onMeasure can fit the aspect; they then call the caller's listeners. start, seekTo,
 * isPlaying and getCurrentPosition do nothing, or return false or 0, until prepared.
 * onSurfaceTextureDestroyed releases the player and the surface.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Video view drawing a MediaPlayer onto a TextureView, so it can be animated and layered like any
 * other view. The view is added before the URI is set; the player is prepared once both the URI
 * and the SurfaceTexture are there. The listeners get the MediaPlayer itself.
 */
public class XiboTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "XFA:TextureVideoView";

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Uri uri;
    /**
     * Guards every player call that MediaPlayer only allows after preparation; releasePlayer and
     * errors reset it.
     */
    private boolean prepared = false;
    private boolean overrideOnMeasure = false;
    /**
     * Stays 0 until the player reports a size; onMeasure skips the aspect fitting while either
     * dimension is 0.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public XiboTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * @param overrideOnMeasure true to fill the measured size, false to keep the video aspect
     */
    public void setOverrideOnMeasure(boolean overrideOnMeasure) {
        this.overrideOnMeasure = overrideOnMeasure;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // If the surface does not exist yet, nothing opens now; onSurfaceTextureAvailable opens
        // the video later.
        openVideo();
    }

    public void start() {
        // A call before preparation is dropped, not queued, so callers start from their
        // OnPreparedListener.
        if (mediaPlayer != null && prepared)
            mediaPlayer.start();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        if (mediaPlayer != null && prepared)
            mediaPlayer.seekTo(msec);
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null && prepared)
            return mediaPlayer.getCurrentPosition();
        return 0;
    }

    /**
     * Stop playback and release the player
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            // stop is only called on a prepared player; releasePlayer resets and frees the player
            // in either case.
            if (prepared)
                mediaPlayer.stop();
            releasePlayer();
        }
    }

    private void openVideo() {
        if (uri == null || surface == null)
            return;

        // Any earlier player is freed first, so the view never owns two players.
        releasePlayer();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
        // The completion listener is passed as it stands now, so it must be set before the video
        // opens. The prepared and error listeners are read when their events fire.
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Unable to open " + uri + ": " + e.getMessage());
            // Failures in setDataSource, setSurface or prepareAsync reach the caller through the
            // same path as playback errors.
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // reset, then release, frees the decoder; prepared is cleared even if no player
            // existed.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // Triggers onMeasure again with the real video size.
            requestLayout();

            if (onPreparedListener != null)
                onPreparedListener.onPrepared(mp);
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            prepared = false;
            if (onErrorListener != null)
                return onErrorListener.onError(mp, what, extra);
            // Returning true marks the error handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an exact or at-most spec, getDefaultSize returns the spec size; with an unspecified
        // spec, it returns the video size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        // Keep the aspect of the video inside the space given
        if (!overrideOnMeasure && videoWidth > 0 && videoHeight > 0) {
            // Compares the ratios by cross-multiplying. A 1920x1080 video in 1000x1000 gives
            // 1920000 > 1080000, so the height becomes 1000*1080/1920 = 562; a taller video
            // narrows the width instead.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Opening here starts a URI that was set before the texture existed.
        surface = new Surface(surfaceTexture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is freed before the Surface, so it never draws into a released surface.
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
