package uk.org.galrivio.player;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.media.AudioMedia;
import uk.org.galrivio.media.BaseMedia;
import uk.org.galrivio.media.DataSetMedia;
import uk.org.galrivio.media.EmbeddedMedia;
import uk.org.galrivio.media.FlashMedia;
import uk.org.galrivio.media.HtmlMedia;
import uk.org.galrivio.media.ImageMedia;
import uk.org.galrivio.media.LocalVideoMedia;
import uk.org.galrivio.media.MediaOption;
import uk.org.galrivio.media.PackagedHtmlMedia;
import uk.org.galrivio.media.ShellCommandMedia;
import uk.org.galrivio.media.StoredVideoMedia;
import uk.org.galrivio.media.TextMedia;
import uk.org.galrivio.media.TickerMedia;
import uk.org.galrivio.media.WebPageMedia;
import uk.org.galrivio.messages.RegionMediaSwitchedEvent;
import uk.org.galrivio.messages.WidgetStartEvent;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Xibo Layout Region
 */
public class Region {
    public final String logTag = "XFA:Region";
    private Player player;
    private ViewStub viewStub;
    private FrameLayout container;
    private MediaOption options;
    public Layout layout;
    private Boolean active = false;
    private Boolean paused = false;
    private Boolean layoutEnded = false;
    /**
     * -1 means nothing has played yet. playNextMedia increments before use, so the first start
     * lands on index 0.
     */
    private int mediaIndex = -1;
    private long elapsedTime = 0;
    /**
     * -1 means no jump is requested. Any other value replaces the next sequential index once in
     * playNextMedia and is then reset.
     */
    private int pendingIndex = -1;
    private Boolean syncEnabled = false;
    /**
     * Only while this is 0 does playNextMedia raise WidgetStartEvent for a tagged layout.
     * setSyncSequence changes it.
     */
    private int syncSequence = 0;

    // dimensions
    private int width = 0;
    private int height = 0;
    private int top = 0;
    private int left = 0;
    private int layer = 1;
    public String regionName;

    private ArrayList<BaseMedia> media = new ArrayList<>();

    public Region(Player parent, FrameLayout container) {
        player = parent;
        this.container = container;
        viewStub = new ViewStub(parent.getApplicationContext());
    }

    public ViewStub getViewStub() {
        return viewStub;
    }

    /**
     * Get the layer of this region
     * @return the layer
     */
    public int getLayer() {
        return this.layer;
    }

    /**
     * Builds the media list from the layout XML. Non-Element nodes and unknown media types are
     * skipped without a log entry. Media outside their date window are skipped with one.
     */
    public void setRegionData(Layout layout, String regionName, int width, int height, int top, int left, int layer, NodeList mediaNodes, NodeList optionNodes, int originalWidth, int originalHeight) {

        this.regionName = regionName;
        this.layout = layout;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.layer = layer;

        // sync layout?
        syncEnabled = !Strings.isNullOrEmpty(layout.getLayoutInfo().tag);

        // set region options
        if (optionNodes.getLength() > 0) {
            options = MediaOption.fromRegionNodes(optionNodes);

        } else {
            options = new MediaOption();
        }

        // go through each media node and create a media file for each one
        for (int i = 0; i < mediaNodes.getLength(); i++) {

            Node currentNode = mediaNodes.item(i);
            if (! (currentNode instanceof Element)) {
                continue;
            }

            Element currentElement = (Element) currentNode;
            String mediaType = currentElement.getAttribute("type");
            String mediaRender = currentElement.getAttribute("render");
            String mediaId = currentElement.getAttribute("id");
            // The duration attribute must be an integer, or parseInt throws out of this method.
            // Every media element also needs options and raw children, since item(0) is used
            // without a check.
            int duration = Integer.parseInt(currentElement.getAttribute("duration"));

            if (Strings.isNullOrEmpty(mediaId)) {
                // generate a media ID which just needs to be unique
                mediaId = "x"+ new Random().nextLong();
            }

            // is stats enabled by default
            boolean statsEnabled = !currentElement.hasAttribute("enableStat") || !currentElement.getAttribute("enableStat").equals("0");
            // Statistics default to on and are turned off only by enableStat="0". The default
            // layout never records them, whatever the attribute says.
            if (this.layout.isDefaultLayout()) {
                statsEnabled = false;
            }

            // create the media
            BaseMedia newMedia;

            // build the options for this media from its options and raw nodes
            MediaOption newMediaOptions = MediaOption.fromNodeLists(
                    currentElement.getElementsByTagName("options").item(0).getChildNodes(),
                    currentElement.getElementsByTagName("raw").item(0).getChildNodes()
            );

            // Add a scale factor
            newMediaOptions.put("scaleFactor", this.layout.scale+"");
            newMediaOptions.put("background-color", this.layout.bgColor);
            newMediaOptions.put("background-image", this.layout.backgroundImage);
            newMediaOptions.put("originalWidth", originalWidth+"");
            newMediaOptions.put("originalHeight", originalHeight+"");

            if (currentElement.hasAttribute("fileId")) {
                newMediaOptions.put("fileId", currentElement.getAttribute("fileId"));
            }

            // parse the audio tags
            List<MediaOption> audioMedia = MediaOption.parseMediaList(currentElement.getElementsByTagName("audio"));

            // render="html" is tested before type, so any widget rendered as HTML becomes
            // HtmlMedia whatever its type.
            if (mediaRender.equals("html")) {
                newMedia = new HtmlMedia(player, container);
            } else if (mediaType.equals("image")) {
                newMedia = new ImageMedia(player, container);
            } else if (mediaType.equals("video")) {
                newMedia = new StoredVideoMedia(player, container);
            } else if (mediaType.equals("localvideo")) {
                newMedia = new LocalVideoMedia(player, container);
            } else if (mediaType.equals("text")) {
                newMedia = new TextMedia(player, container);
            } else if (mediaType.equals("webpage")) {
                newMedia = new WebPageMedia(player, container);
            } else if (mediaType.equals("flash")) {
                newMedia = new FlashMedia(player, container);
            } else if (mediaType.equals("ticker")) {
                newMedia = new TickerMedia(player, container);
            } else if (mediaType.equals("embedded")) {
                newMedia = new EmbeddedMedia(player, container);
            } else if (mediaType.equals("datasetview")) {
                newMedia = new DataSetMedia(player, container);
            } else if (mediaType.equals("shellcommand")) {
                newMedia = new ShellCommandMedia(player, container);
            } else if (mediaType.equals("audio")) {
                newMedia = new AudioMedia(player, container);
            } else if (mediaType.equals("htmlpackage")) {
                newMedia = new PackagedHtmlMedia(player, container);
            } else {
                // Types not listed here are dropped, and their parsed audio children with them.
                continue;
            }

            // configure this instance of the media
            newMedia.configure(this, mediaId, mediaType, this.width, height, top, this.left, this.layer, duration, statsEnabled, newMediaOptions);

            // parse fromDt/toDt
            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

            // A date that fails to parse is only logged as a warning. The media stays in the list
            // without that bound.
            if (currentElement.hasAttribute("fromDt")) {
                try {
                    DateTime fromDt = DateTime.parse(currentElement.getAttribute("fromDt"), fmt);
                    newMedia.setStartTime(fromDt);
                } catch (Exception e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_WARNING, logTag, "setRegionData: Unable to parse fromDt: " + e.getMessage()));
                }
            }
            if (currentElement.hasAttribute("toDt")) {
                try {
                    DateTime toDt = DateTime.parse(currentElement.getAttribute("toDt"), fmt);
                    newMedia.setEndTime(toDt);
                } catch (Exception e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_WARNING, logTag, "setRegionData: Unable to parse toDt: " + e.getMessage()));
                }
            }

            // Check this media is ok to be run
            if (!newMedia.isActiveNow()) {
                // Out-of-date media are dropped before markReady, so they never load anything.
                XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, "setRegionData: media " + mediaId + " not in date, skipping."));
                continue;
            }

            // mark the media ready, releasing and leaving it out if that failed
            newMedia.markReady();
            if (!newMedia.isReady()) {
                newMedia.release();
                continue;
            }

            // Each audio element becomes a child of this media. One that fails to get ready is
            // logged and left out, while the parent is kept.
            for (int ii = 0; ii < audioMedia.size(); ii++) {
                AudioMedia newAudio = new AudioMedia(player, container);
                newAudio.attachTo(newMedia, audioMedia.get(ii));

                newAudio.markReady();
                if (!newAudio.isReady()) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, "Region - setRegionData", "Child Audio Media not initialised. Parent: " + mediaId ));
                } else {
                    newMedia.addChild(newAudio);
                }
            }
            // clean up
            audioMedia.clear();

            this.media.add(newMedia);
        }

        // pre-load the first file
        if (this.media.size() > 0) {
            // The region has not started yet, so the active check is overridden. mediaIndex is
            // still -1, so this targets index 0.
            preloadFirstMedia(true);
        }
    }

    /**
     * set only the basics, this allows the addMedia call to add the actual media one at a time
     * @param layout the layout object
     * @param regionName the region name
     * @param width the region width
     * @param height the region height
     * @param top the top offset
     * @param left the left offset
     * @param layer the layer
     */
    public void setRegionBasics(Layout layout, String regionName, int width, int height, int top, int left, int layer) {
        // Unlike setRegionData, this leaves syncEnabled as it was (false on a new region) and
        // gives the region empty options.
        this.regionName = regionName;
        this.layout = layout;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.layer = layer;
        this.options = new MediaOption();
    }

    /**
     * add just a single piece of media
     *  this can be used if the layout has been parsed elsewhere
     * @param mediaToAdd the media to add
     */
    public void addMedia(BaseMedia mediaToAdd) {
        // Unlike setRegionData, a media that fails markReady is released but still added.
        mediaToAdd.markReady();
        if (!mediaToAdd.isReady()) {
            mediaToAdd.release();
        }

        this.media.add(mediaToAdd);
    }

    /**
     * Check that this region can run (it has media and every media item is available)
     * @return true if it can run, otherwise false
     */
    public Boolean canRun() {

        // An empty region blocks the whole layout. Every media is checked rather than stopping at
        // the first failure, so each unavailable one gets its own log entry.
        if (this.media.size() == 0) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, "Layout " + layout.getLayoutId() + " cannot run as it has a region without any media assigned"));
            return false;
        }

        Boolean result = true;
        for (BaseMedia m : this.media) {
            if(!m.isAvailable()) {
                XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, "canRun", m.getFileId() + " in region " + regionName + " failed its \"Can Run\" test. It is a " + m.getMediaType()));
                result = false;
            }
        }

        return result;
    }

    /**
     * Start this region
     */
    public void start() {
        // active is set first so the preload below passes its active check. playNextMedia may
        // clear it again if the layout is already complete.
        active = true;
        container.addView(viewStub);

        playNextMedia();

        // if there is more than 1 media, then preload the
        // next one too
        if (media.size() > 1) {
            // With a single media the next index wraps back to the current one, so no preload is
            // made.
            preloadNextMedia();
        }
    }

    /**
     * Exit the region, using its exit transition if there is one
     */
    public void exitWithTransition(boolean overrideAnimation) {

        // if there is an exit animation
        if (!overrideAnimation && options.isAnimated("transitionType") && media.get(mediaIndex).hasView()) {

            // show the animation and clear the container
            AnimatorSet outAnim = options.buildAnimation(player, layout.bounds, media.get(mediaIndex).getView(), null, "transitionType", "transitionDuration", "transitionDirection");
            // The region exits only 200 ms after the transition ends, through stopTask. With
            // overrideAnimation, no transition or no view, it exits at once.
            outAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // new Handler() binds to the Looper of the calling thread, so stopTask runs on
                    // the thread that delivered the animation end.
                    final Handler handler = new Handler();
                    handler.postDelayed(stopTask, 200);
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            outAnim.start();
        } else {
            // Exit the region
            exitRegion();
        }
    }

    /**
     * Pause this region
     */
    public void pause() {

        // A second pause is ignored, so the saved elapsed time is not overwritten by the already
        // stopped media.
        if (paused) { return; }

        try {
            // what is playing now?
            BaseMedia m = media.get(mediaIndex);

            // stop this media from running
            if (!m.isElapsed()) {
                // Elapsed media keep the previously saved time. resume passes elapsedTime to
                // start.
                elapsedTime = m.getElapsedMillis();
            }

            m.stop();

            // work out where we should be next time we start
            if (layout.getLayoutInfo().hasPlayLimit()) {
                // With a play limit the index moves on by one and wraps at the end (3 items: index
                // 2 becomes 0). The item started by resume is then the following one, not the
                // paused one.
                mediaIndex++;
                if (mediaIndex + 1 > media.size()) {
                    mediaIndex = 0;
                }
                // The following item starts from its beginning
                elapsedTime = 0;
            }

            // paused is set only when everything above succeeded. After an exception the region
            // still counts as running.
            paused = true;
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, "Unable to Pause Region: " + e.getMessage()));
        }
    }

    /**
     * Resume this region
     */
    public void resume() {
        // Resuming an unpaused region only clears the flag. The flag is cleared even when
        // restarting fails.
        if (paused) {
            try {
                // what are we supposed to be playing now?
                // start the media again
                media.get(mediaIndex).start((int) elapsedTime);
            } catch (Exception e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, "Unable to Resume Region: " + e.getMessage()));
            }
        }

        paused = false;
    }

    /**
     * Dispose this region
     */
    public void dispose() {
        // dispose only drops references and releases the region options, not the media, so stop
        // comes first. Any later call that reaches player, media or options throws
        // NullPointerException.
        player = null;
        regionName = null;
        layout = null;
        media = null;
        options.release();
        options = null;
        viewStub = null;
    }


    /**
     * Advance to the next media file
     */
    public synchronized void advance() {

        // A pending layout pause takes over, and this region does not move on.
        if (layout.sendPendingPause()) { return; }

        // A single non-looping media never restarts. The region is marked ended and the layout
        // checks whether all regions are done.
        if (media.size() == 1 && options.getOr("loop", "0").equals("0")) {
            setLayoutEnded(true);
            // this is the last region in the layout to end
            layout.checkRegionsComplete();
            return;
        }

        // see if we need to do an exit animation
        if (media.get(mediaIndex).getOption().isAnimated("transOut") && media.get(mediaIndex).hasView()) {

            // The switch to the next media happens 200 ms after the out-transition ends, through
            // switchMediaTask.
            AnimatorSet outAnim = media.get(mediaIndex).getOption().buildAnimation(player, layout.bounds, media.get(mediaIndex).getView(), null, "transOut", "transOutDuration", "transOutDirection");
            outAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    final Handler handler = new Handler();
                    handler.postDelayed(switchMediaTask, 200);
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            outAnim.start();
            return;
        }

        switchMedia();

    }

    /**
     * Switch the currently displayed media
     */
    private void switchMedia() {

        try {
            // Stop comes first, so the outgoing and incoming items do not play together.
            media.get(mediaIndex).stop();
            playNextMedia();
            preloadNextMedia();

            // if we are an overlay
            if (layout.getLayoutInfo().isOverlay) {
                // Only overlay layouts get a RegionMediaSwitchedEvent after each switch.
                EventBus.getDefault().post(new RegionMediaSwitchedEvent());
            }
        }
        catch (Exception e) {
            // Any failure while switching ends the region rather than leaving it on a stopped
            // item.
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, "Exception switching media at sequence: " + mediaIndex + ". " + e.getMessage()));
            setLayoutEnded(true);
            // this is the last region in the layout to end
            layout.checkRegionsComplete();
        }
    }

    /**
     * Exit the region, cleaning up after yourself
     */
    private void exitRegion() {

        // stop the player
        if (active && !paused) {
            // A paused region already stopped its media in pause(), so only a running one is
            // stopped here.
            try {
                media.get(mediaIndex).setActive(false);
                media.get(mediaIndex).stop();
            } catch (Exception e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, "Exception stopping media in reqion exit at sequence: " + mediaIndex + ". " + e.getMessage()));
            }
        }

        // Each release has its own try, so one failing media does not stop the others from being
        // released.
        for (BaseMedia m : media) {
            try {
                m.release();
            } catch (Exception e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, "Exception cleaning up media in regionExit: " + e.getMessage()));
            }
        }

        if (media != null) {
            media.clear();
        }

        // Removing the stub undoes the addView in start().
        container.removeView(viewStub);

        active = false;
    }

    /**
     * Stop this region
     */
    public void stop() {
        exitRegion();
    }

    /**
     * Preload the next media item
     */
    private void preloadNextMedia() {
        preloadMedia(false, mediaIndex+1);
    }

    /**
     * Preload the first piece of media
     */
    private void preloadFirstMedia(boolean overrideActiveCheck) {
        // Before start, mediaIndex is -1, so this targets index 0.
        preloadMedia(overrideActiveCheck, mediaIndex+1);
    }

    private void preloadMedia(boolean overrideActiveCheck, int mediaPreloadIndex) {
        try {

            // only preload next if this region is still active
            if (!active && !overrideActiveCheck) {
                return;
            }

            // work out what the next media file is
            if (mediaPreloadIndex + 1 > media.size()) {
                // An index past the end wraps to 0, e.g. 3 items with index 3 gives 0.
                mediaPreloadIndex = 0;
            }

            if (media.get(mediaPreloadIndex).isReady()) {
                media.get(mediaPreloadIndex).preload();
            }
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, "Exception pre-loading media: " + e.getMessage()));
        }
    }

    /**
     * Play the next media item
     */
    private void playNextMedia() {
        int count = 0;
        // startIndex restores the position if the layout turns out to be complete at the wrap.
        int startIndex = mediaIndex;
        Boolean complete = false;

        while (!complete) {
            this.mediaIndex++;

            // Reaching the end wraps to 0. Without a play limit this also ends the region's pass.
            // If every region has ended, nothing is started, the index goes back and the region
            // goes inactive.
            if (this.mediaIndex + 1 > this.media.size()) {
                mediaIndex = 0;

                // without a play limit, reaching the end finishes this region's pass
                if (!layout.getLayoutInfo().hasPlayLimit()) {
                    setLayoutEnded(true);
                    // this is the last region in the layout to end
                    if (layout.checkRegionsComplete()) {
                        mediaIndex = startIndex;
                        active = false;
                        return;
                    }
                }
            }

            // check pending index, something has sent a request to
            // play an item already loaded in this list
            if (pendingIndex != -1) {
                // A jump requested by changeToSequence replaces the sequential index, including
                // any wrap just done, and is used once.
                this.mediaIndex = pendingIndex;
                pendingIndex = -1;
            }

            try {
                // start a region at this index
                BaseMedia sm = this.media.get(mediaIndex);

                // if widget sync is enabled, then calculate the next start time and send that with the start event ID
                if (syncEnabled && syncSequence == 0) {
                    long delay;

                    // start the first item of the first pass immediately,
                    // otherwise start after a delay
                    if (this.isLayoutEnded() || mediaIndex != 0) {
                        // Every later item, and any item once the region has ended a pass, starts
                        // one poll interval from now. Only index 0 of the first pass starts at
                        // once.
                        delay = Xibo.getPollIntervalMs();
                    } else {
                        delay = 0;
                    }

                    // startAt uses SystemClock.uptimeMillis, which excludes deep sleep, so it is
                    // only comparable with other uptime values.
                    long startAt = SystemClock.uptimeMillis() + delay;

                    // send the start event for this widget
                    try {
                        EventBus.getDefault().post(new WidgetStartEvent(
                                layout.getLayoutInfo().tag,
                                layout.getScheduleId(),
                                layout.getLayoutId(),
                                regionName,
                                mediaIndex,
                                startAt));
                    } catch (NumberFormatException ne) {
                        // widget id must have been a string
                        XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, "Cant sync event with a string based mediaId"));
                    }

                    // The media start is delayed by the same amount that was put into the event.
                    if (delay > 0) {
                        sm.startWithDelay(delay);
                    } else {
                        sm.start(0);
                    }

                } else {
                    sm.start(0);
                }

                // completed
                complete = true;
            } catch (Exception e) {
                // A failed start is logged, and the loop tries the next index.
                XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, "Exception starting media: " + e.getMessage()));
            } finally {
                count++;
            }

            // The attempts are bounded. With 3 media the loop gives up after 4 tries and asks the
            // layout whether all regions are complete.
            if (count > media.size()) {
                // shortcut out
                complete = true;
                // this is the last region in the layout to end
                layout.checkRegionsComplete();
            }
        }
    }

    /**
     * Set the flag which specifies whether this layout has run yet
     * @param value true to set as run, otherwise false
     */
    public void setLayoutEnded(Boolean value) {
        layoutEnded = value;
    }

    /**
     * Has the layout ended?
     * @return true if it has, otherwise false
     */
    public boolean isLayoutEnded() {
        return this.layoutEnded;
    }

    /**
     * Is this region active
     * @return true active, otherwise false
     */
    public Boolean isActive() {
        return active;
    }

    /**
     * Bring current media to the front
     */
    public void bringMediaToFront() {

        if (active) {
            try {
                if (media.get(mediaIndex).hasView()) {
                    media.get(mediaIndex).getView().bringToFront();
                    container.requestLayout();
                }
            } catch (Exception e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, "bringToFront: " + e.getMessage()));
            }
        }
    }

    /**
     * Resize the region and the current media object
     * @param width the region width
     * @param height the region height
     * @param top the top offset
     * @param left the left offset
     */
    public void resize(int width, int height, int top, int left) {

        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;

        try {

            // All media get the new bounds, not just the current one, so later items start at the
            // new size.
            for (BaseMedia m : media) {
                m.setBounds(width, height, top, left);
            }

            // allow the current media to resize
            if (this.active && media.get(mediaIndex).hasView()) {

                // Only the media on show is laid out again. An inactive region just stores the
                // bounds.
                media.get(mediaIndex).applyLayout();
                container.requestLayout();
            }
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, "resize: " + e.getMessage()));
        }
    }

    /**
     * Scale this region's place and size by the layout's change of scale, moving it from the old
     * layout offsets to the new. The fields hold (width, height, top, left), as setRegionData was
     * given them, and resize takes them in that order.
     */
    void rescale(double scale, int oldTop, int oldLeft, int newTop, int newLeft) {
        resize((int) (width * scale), (int) (height * scale), (int) ((top - oldTop) * scale) + newTop, (int) ((left - oldLeft) * scale) + newLeft);
    }

    /**
     * Change to a particular sequence item
     * @param sequenceGroupId the index of the media to change to
     * @param repeatTime the end time to set on the current media
     */
    public void changeToSequence(int sequenceGroupId, long repeatTime) {

        // mark this and all following media objects as not elapsed
        if (!isLayoutEnded()) {
            // Media from the target index onward are made to play again. With mediaIndex 0 and
            // target 0, the current item finishes normally instead of jumping.
            for (int i = sequenceGroupId; i < media.size(); i++) {
                media.get(i).setElapsed(false);
            }
            if (this.mediaIndex == 0 && sequenceGroupId == 0) {
                // we just need to wait for this media to elapse
                return;
            }
        }

        // set index
        pendingIndex = sequenceGroupId;

        // if our media index is not already pointing at the pending index (i.e. it isn't already preloading)
        // then start preloading that index now
        if(mediaIndex != pendingIndex) {
            // The target is preloaded only when it is not the current index.
            preloadMedia(false, pendingIndex);
        }

        // expire the current media
        try {
            // The jump takes effect when the current media next ends and playNextMedia picks up
            // pendingIndex. repeatTime applies to the current media.
            BaseMedia m = media.get(mediaIndex);
            // set the end time on the current media
            m.scheduleEndAt(repeatTime);
        }
        catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.LEVEL_WARNING, logTag, "changeToSequence: Exception expiring media: " + e.getMessage()));
            // A failed expiry cancels the jump, so a later advance is not redirected.
            pendingIndex = -1;
        }
    }

    /**
     * Set the sync sequence on this region and all of its media
     * @param syncSequence the sync sequence
     */
    public void setSyncSequence(int syncSequence) {
        // Any non-zero value stops playNextMedia from raising start events.
        this.syncSequence = syncSequence;

        for (BaseMedia m : media) {
            m.setRepeatDelay(syncSequence);
        }
    }

    private Runnable switchMediaTask = new Runnable() {
        @Override
        public void run() {
            try {
                switchMedia();
            } catch (NullPointerException e) {
                // this exception will be thrown if xibo is exited during animation
            }
        }
    };

    private Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            try {
                exitRegion();
            } catch (NullPointerException e) {
                // this exception will be thrown if xibo is exited during animation
            }
        }
    };
}
