package uk.org.galrivio.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.messages.StatusTracker;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Audio item with no on-screen view. A MediaPlayer is created from mediaUri in start and is
 * released in stop.
 */
public class AudioMedia extends BaseMedia {
    protected MediaPlayer mediaPlayer;
    protected Uri mediaUri;
    public final String logTag = "XFA:Audio";

    public AudioMedia(Player player, FrameLayout layoutContainer) {
        super(player, layoutContainer);
    }

    @Override
    public void markReady() {
        super.markReady();

        // Get a copy of the file URI
        String raw_file = options.get("uri");

        File file = FileManager.getFile(player, raw_file);

        // The item is ready only when the file manager reports the file available and it also
        // exists on disk as a regular file. isAvailable mirrors this readiness.
        if (FileManager.getInstance(player).isFileAvailable(player, raw_file) && file.exists() && file.isFile()) {
            // Built from the absolute path so that MediaPlayer.create reads the local file
            // directly.
            mediaUri = Uri.parse("file://" + file.getAbsolutePath());
            setReady(true);
        } else {
            // Mark the media as not ready
            setReady(false);
        }
    }

    @Override
    public void start(int offset) throws Exception {

        // Without a region but looping inside a parent, take the parent's duration.
        if (region == null && parent != null && options.getInt("loop", 0) == 1) {
            durationSec = parent.durationSec;
        }

        // Setup the media player
        mediaPlayer = MediaPlayer.create(player.getApplicationContext(), mediaUri);
        // create returns null when the platform cannot open or decode the file
        if (mediaPlayer == null)
            throw new Exception("Cannot play audio. Uri=" + mediaUri + ".");
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener. The item ends through the delayed elapseTask instead.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try {
                    // add a log event
                    XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), logTag, "Cannot play audio. Uri=" + mediaUri + ". What=" + what + ". Extra=" + extra + "."));

                    // Record the file as unsupported when blacklisting is enabled
                    if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED && AppSettings.isBlacklistVideoEnabled()) {
                        FileManager.getInstance(player).putError(options.get("uri"), "Unsupported Audio. What=" + what + ". Extra=" + extra + ".");
                    }

                    // Run the elapse task after 1s
                    handler.postDelayed(elapseTask, 1000);
                } catch (Exception e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.WARNING, logTag, "Exception in onError: " + e.getMessage()));
                }
                return true;
            }
        });

        // A zero duration means the item lasts as long as the audio. Completion then triggers
        // elapseTask, and the base class start is not called. Any non-zero duration is timed by
        // the base class.
        if (durationSec == 0) {
            // Start afresh and send the start event (not for a child audio), as the base class
            // start would
            this.timedOut = false;
            setElapsed(false);
            if (region != null) {
                this.startEventTime = org.joda.time.LocalDateTime.now();
                StatusTracker event = new StatusTracker(StatusTracker.WIDGET_START_EVENT, trackStatus);
                event.setIdsAndRegion(region.layout.getScheduleId(), region.layout.getLayoutId(), getFileId());
                EventBus.getDefault().post(event);
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        // Posted to the UI thread, where elapseTask is run in every other path.
                        player.runOnUiThread(elapseTask);
                    } catch (Exception e) {
                        XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.WARNING, logTag, "Exception in onCompletion: " + e.getMessage()));
                    }
                }
            });

            startChildAudio();
        } else {
            super.start(offset);
        }

        // The error listener posts to handler, so it must exist before playback starts. This
        // matters on the zero-duration path, which skips the base start.
        ensureHandler();

        // Looping is applied only with a fixed duration. A looping player never calls the
        // completion listener, so a zero-duration item would never end.
        if (durationSec > 0 && options.getOr("loop", "0").equals("1"))
            mediaPlayer.setLooping(true);

        // Set the volume
        float volume = options.getFloat("volume", 1.0f);
        mediaPlayer.setVolume(volume, volume);

        // Start the media player
        mediaPlayer.start();
    }

    @Override
    public boolean hasView() {
        return false;
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return this.isReady();
    }

    @Override
    public void stop() {
        try {
            if (mediaPlayer != null) {
                // stop is called only while playing. release frees the native player, and nulling
                // the field makes a second stop a no-op.
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            // Ignore failures while releasing the player
        }

        // Reached even if releasing the player throws, because those exceptions are swallowed
        // above.
        super.stop();
    }
}
