package uk.org.galrivio.media;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.StatusTracker;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Region;
import uk.org.galrivio.xmds.XmdsTaskManager;

public abstract class BaseMedia {

    protected Player player;
    protected FrameLayout container;
    protected String fileId;
    protected String mediaType;
    protected Region region;
    public String logTag = "XFA:Media";
    private boolean ready = false;
    protected boolean active = true;
    protected int durationSec;
    protected org.joda.time.DateTime startTime;
    protected org.joda.time.DateTime endTime;
    protected MediaOption options;
    protected BaseMedia parent;
    protected ArrayList<AudioMedia> children;
    protected org.joda.time.LocalDateTime startEventTime;

    //region ExpireTimer
    private boolean handlerCreated = false;
    protected Handler handler;
    protected boolean preloaded = false;

    private final Object lock = new Object();
    private long startedAt = 0;

    // End time in uptime millis
    private long endAt = 0;
    protected boolean timedOut = false;
    private boolean elapsed = false;
    private boolean paused = false;
    private int repeatDelay = 0;

    protected int width = 0;
    protected int height = 0;
    protected int top = 0;
    protected int left = 0;
    protected int layer = 0;

    private int childIndex = -1;

    protected boolean trackStatus = true;

    protected Runnable elapseTask = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (lock) {
                    if (timedOut)
                        return;

                    if (SystemClock.uptimeMillis() < endAt)
                        return;

                    // Is repeat enabled?
                    if (repeatDelay > 0 && !paused) {
                        // Set paused
                        paused = true;

                        // Remove the view
                        removeViewFromLayout();

                        // Run again after the repeat delay
                        handler.postDelayed(elapseTask, repeatDelay);

                        return;
                    }

                    timedOut = true;
                    elapsed = true;

                    if (parent != null) {
                        parent.playNextChild();
                    } else if (region != null) {
                        region.advance();
                    }
                }
            } catch (NullPointerException npe) {
                if (player != null)
                    XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(),
                            "Media - durationElapsed", "NPE. E = " + npe.getMessage()));

                try {
                    if (region != null && container != null && getView() != null)
                        container.removeView(getView());
                } catch (Exception ex) {
                    if (player != null)
                        XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(),
                                "Media - durationElapsed",
                                "NPE, then unable to remove view. E = " + npe.getMessage()));
                }
            } catch (Exception e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(),
                        "Media - durationElapsed",
                        "Unable to durationElapsed - probably an animation exception. E = "
                        + e.getMessage()));
            }
        }
    };
    //endregion

    public abstract boolean isAvailable();

    public BaseMedia(Player player, FrameLayout container) {
        this.player = player;
        this.container = container;
        this.children = new ArrayList<>();
    }

    public MediaOption getOption() {
        return options;
    }

    public void attachTo(BaseMedia root, MediaOption audio) {
        this.parent = root;
        this.mediaType = "audio";
        this.region = null;
        this.width = 0;
        this.height = 0;
        this.top = 0;
        this.left = 0;
        this.layer = 0;
        this.durationSec = 0;
        this.trackStatus = false;
        this.options = audio;
    }

    /**
     * Configure
     *
     * @param region - The region that contains Media
     * @param fileId
     * @param type
     * @param width
     * @param height
     * @param top
     * @param left
     * @param layer
     * @param duration
     * @param trackStatus
     * @param options
     */
    public void configure(Region region, String fileId, String type, int width, int height, int top, int left, int layer, int duration, boolean trackStatus, MediaOption options) {
        this.fileId = fileId;
        this.mediaType = type;
        this.region = region;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.layer = layer;
        this.durationSec = duration;
        this.trackStatus = trackStatus;
        this.options = options;
    }

    public void setBounds(int width, int height, int top, int left) {
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
    }

    public void applyLayout() {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height);
        p.leftMargin = left;
        p.topMargin = top;
        getView().setLayoutParams(p);
    }

    public abstract View getView();

    public abstract boolean hasView();

    public void setStartTime(org.joda.time.DateTime start) {
        startTime = start;
    }

    public void setEndTime(org.joda.time.DateTime end) {
        endTime = end;
    }

    public boolean isActiveNow() {
        return isActiveAt(org.joda.time.DateTime.now());
    }

    public boolean isActiveAt(org.joda.time.DateTime at) {
        org.joda.time.DateTime start = startTime;
        org.joda.time.DateTime end = endTime;

        if (startTime == null)
            start = org.joda.time.DateTime.now().minusYears(10);

        if (endTime == null)
            end = org.joda.time.DateTime.now().plusYears(10);

        return (at.isAfter(start) && at.isBefore(end));
    }

    public void addChild(AudioMedia child) {
        children.add(child);
    }

    public String getFileId() {
        return fileId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void markReady() {
        this.ready = true;
    }

    //region ExpireTimer
    public void preload() {
        this.preloaded = true;
    }

    public void startWithDelay(long delay) {
        // Defer the start if necessary
        ensureHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    start(0);
                } catch (NullPointerException e) {
                    Log.e(logTag, "startWithDelay: NPE");

                    // As below, the media must not stall the region because it was unable to start
                    if (elapseTask != null && handler != null)
                        handler.postDelayed(elapseTask, 500);
                } catch (Exception e) {
                    if (player != null)
                        XmdsTaskManager
                                .submitLogEvent(new LogEntry(
                                        player.getApplicationContext(),
                                        LogEntry.TYPE_ERROR, logTag,
                                        "startWithDelay: Exception starting media: "
                                                + e.getMessage()));
                    else
                        Log.e(logTag, "startWithDelay: Player unavailable: "
                                + e.getMessage());

                    // We do NOT want the video to run forever just because it was unable to start
                    // Schedule the durationElapsed method to run after 500ms
                    if (elapseTask != null && handler != null)
                        handler.postDelayed(elapseTask, 500);
                }
            }
        }, delay);
    }

    public void start(int offset) throws Exception {
        this.preloaded = false;
        this.timedOut = false;
        this.paused = false;

        ensureHandler();

        sendStartEvent();

        if (this.durationSec == 0)
            this.durationSec = 10;

        // Record when playback started
        startedAt = SystemClock.uptimeMillis();

        int waitFor = durationSec * 1000 - offset;
        waitFor = waitFor <= 0 ? durationSec * 1000 : waitFor;

        handler.postDelayed(elapseTask, waitFor);

        // Start children
        startChildAudio();
    }

    public void startChildAudio() {
        if (children.size() > 0) {
            try {
                childIndex++;
                (children.get(childIndex)).start(0);
            } catch (Exception e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(player
                        .getApplicationContext(), "Media - Start",
                        "Unable to start child audio. E = " + e.getMessage()));

                // Set child index back to -1
                this.childIndex = -1;
            }
        }
    }

    protected void ensureHandler() {
        if (handler == null) {
            handler = new Handler();
            handlerCreated = true;
        }
    }

    protected void addViewToLayout() {
        container.addView(getView(), container.indexOfChild(region.getViewStub()));
    }

    protected void removeViewFromLayout() {
        container.removeView(getView());
    }

    public void stop() {
        if (startEventTime != null && region != null) {
            startEventTime = null;

            // If we've previously had a start then we should also record the end
            StatusTracker tracker = new StatusTracker(StatusTracker.WIDGET_END_EVENT, trackStatus);
            tracker.setIdsAndRegion(region.layout.getScheduleId(), region.layout.getLayoutId(), getFileId());

            EventBus.getDefault().post(tracker);
        }

        if (handlerCreated)
            handler.removeCallbacks(elapseTask);

        stopChildren();
    }

    private void sendStartEvent() {
        // Send an event to suggest this media is active
        this.startEventTime = org.joda.time.LocalDateTime.now();

        // A child audio (no region of its own) records no start
        if (region == null)
            return;

        // There is a start
        StatusTracker tracker = new StatusTracker(StatusTracker.WIDGET_START_EVENT, trackStatus);
        tracker.setIdsAndRegion(region.layout.getScheduleId(), region.layout.getLayoutId(), getFileId());

        EventBus.getDefault().post(tracker);
    }

    public void stopChildren() {
        // Stop children
        if (childIndex > -1 && childIndex < children.size()) {
            (children.get(childIndex)).setActive(false);
            (children.get(childIndex)).stop();
        }
        // The next pass starts from the first child again
        childIndex = -1;
    }

    //endregion

    public void setActive(boolean active) {
        this.active = active;
    }

    public void release() {
        setActive(false);

        if (this.options != null)
            this.options.release();

        if (this.children != null) {
            for (AudioMedia audioMedia : children) {
                audioMedia.release();
            }

            this.children.clear();
            this.children = null;
        }

        this.options = null;
        this.region = null;
        this.player = null;
        this.container = null;
        this.handler = null;
        this.handlerCreated = false;

        this.ready = false;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void playNextChild() throws Exception {
        if (children == null || children.size() == 0)
            return;

        // Stop the existing child
        (children.get(childIndex)).stop();

        // Move to the next child
        childIndex++;

        if (childIndex < children.size())
            (children.get(childIndex)).start(0);
    }

    public boolean isElapsed() {
        return this.elapsed;
    }

    private void finishOnUiThread() {
        this.paused = true;
        player.runOnUiThread(elapseTask);
    }

    public void scheduleEndAt(long end) {
        this.endAt = end;

        long waitFor = this.endAt - SystemClock.uptimeMillis();

        // If we are in the past already, then schedule on the UI thread
        // rather than scheduling directly on the handler
        if (waitFor <= 0) {
            finishOnUiThread();
        } else {
            handler.removeCallbacks(elapseTask);

            // Indicate we are paused
            this.paused = true;

            // Schedule at the end time (in uptime millis)
            handler.postAtTime(elapseTask, end);
        }
    }

    public void setRepeatDelay(int repeatDelay) {
        this.repeatDelay = repeatDelay;
    }

    protected int getRepeatDelay() {
        return this.repeatDelay;
    }

    public void setElapsed(boolean elapsed) {
        this.elapsed = elapsed;
    }

    public long getElapsedMillis() {
        return SystemClock.uptimeMillis() - startedAt;
    }
}
