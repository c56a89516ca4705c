/*
 * Builds a displayable layout from an XML layout file. It scales the layout to fit the given
 * bounds, centres it, and creates one Region per region element, plus an optional background
 * region and licence notice region, sorted by layer. load must succeed before isReady can return
 * true. After that, start, pause, resume and stop drive every region. postLayoutStart and
 * endLayout share startMoment, so each start is matched by at most one end report and one
 * play-duration event. release disposes the regions and drops references, which ends the layout's
 * lifecycle.
 */
package uk.org.galrivio.player;

import android.graphics.Color;
import android.widget.FrameLayout;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import de.greenrobot.event.EventBus;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.media.ImageMedia;
import uk.org.galrivio.media.MediaOption;
import uk.org.galrivio.media.TextMedia;
import uk.org.galrivio.messages.InterruptEndEvent;
import uk.org.galrivio.messages.LayoutReportPlayDurationEvent;
import uk.org.galrivio.messages.LayoutExpiredEvent;
import uk.org.galrivio.messages.StatusTracker;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.StatusUpdateDispatcher;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class Layout {
	/**
	 * Set to true only as the last step of a successful load; isReady returns false until then.
	 */
	private boolean loaded = false;
	/**
	 * Guards stop against re-entry while its region loop runs; it is reset to false once stop
	 * finishes.
	 */
	private boolean stopping = false;
	private boolean paused = false;

    /**
     * Set by requestPause, read by sendPendingPause, and cleared by pause and resume.
     */
    private boolean pausePending = false;
    private boolean expired = false;


    /**
     * width and height start as the design size read from the file. fitToScreen replaces them with
     * the scaled size, and the offsets hold where that scaled area sits inside the bounds.
     */
    protected int width = 0;
    protected int height = 0;
    protected int offsetTop = 0;
    protected int offsetLeft = 0;
    protected int zIndex = 0;
    /**
     * Smaller of the width and height ratios, so the whole layout fits inside the bounds.
     */
    public double scale = 1;
    public long modifiedTime = 0;

    public Bounds bounds;

	protected String backgroundImage;
	protected String bgColor;
    protected boolean statEnabled = true;
    /**
     * Non-null only between postLayoutStart and the next endLayout.
     */
    private LocalDateTime startMoment;
	
	public final String logTag = "XFA:Layout";
	
	protected ArrayList<Region> regions = new ArrayList<Region>();
	private int layoutId;
	private String fileName;
	private ScheduleItem layoutInfo;
	protected Player player;
	protected FrameLayout container;
	
	/**
	 * Stores identifiers only; the file is not read until load is called.
	 */
	public Layout(Player player, Bounds theBounds, ScheduleItem layoutInfo, FrameLayout container) {
		this.player = player;
		this.bounds = theBounds;

		this.layoutId = layoutInfo.layoutId;
		this.fileName = layoutInfo.fileName;
        this.layoutInfo = layoutInfo;
		
		this.container = container;
	}
	
	public int getLayoutId() {
		return this.layoutId;
	}

	public int getScheduleId() {
		return this.layoutInfo.scheduleId;
	}

    public ScheduleItem getLayoutInfo() {
        return this.layoutInfo;
    }
	
	public boolean isDefaultLayout() {
		return this.fileName.equals("0.xlf");
	}
	
	/**
	 * fitToScreen must run before the background and regions are built, because they use the
	 * scaled size and offsets. Any failure is logged, the file's stored checksum is removed, and a
	 * generic exception is rethrown with loaded left false.
	 */
	public void load() throws Exception {
		try {
            // Record the modified time of the layout file
            this.modifiedTime = FileManager.getFile(this.player, this.fileName).lastModified();

			FileInputStream fileStream = FileManager.getInstance(this.player).openFile(this.player, this.fileName);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Rejects DOCTYPE declarations where the parser supports the feature; otherwise
				// parsing continues without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e) {
				// Feature not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(fileStream));
			Element theLayout = doc.getDocumentElement();
			
			// A missing or non-numeric width or height throws, so the outer catch fails the whole
			// load.
			this.width = Integer.parseInt(theLayout.getAttribute("width"));
			this.height = Integer.parseInt(theLayout.getAttribute("height"));
			this.bgColor = theLayout.getAttribute("bgcolor");
			this.backgroundImage = theLayout.getAttribute("background");
			
			try {
				// A missing or invalid zindex gives the layout and its background a z-index of -1.
				this.zIndex = Integer.parseInt(theLayout.getAttribute("zindex"));
			}
			catch (Exception e) {
				this.zIndex = -1;
			}

			// This overwrites width and height with scaled values. For a 1920x1080 design in
			// 1280x800 bounds, scale is min(0.667, 0.741) = 0.667, the size becomes 1280x720, and
			// the top offset is (800-720)/2 = 40.
			fitToScreen();
			
			if (theLayout.hasAttribute("enableStat") && theLayout.getAttribute("enableStat").equals("0") ) { 
				this.statEnabled = false;
			}
			
			// After this, bgColor is never empty, so the empty check in start only matters for
			// other callers.
			if (this.bgColor.equals("")) {
				this.bgColor = "#000000";
			}
			
			if (this.isDefaultLayout()) {
				this.useDefaultBackground();
			}
			
			if (!this.backgroundImage.equals("")) {
				this.addBackground();
			}
			
			// Collects region elements at any depth in the document, not only direct children of
			// the root.
			NodeList regions = doc.getElementsByTagName("region");
			if (regions.getLength() == 0) { 
				throw new Exception("Unable to create Layout without any Regions");
			}
			
			int i = 0;
			// i is declared outside the loop, so afterwards it equals the number of region nodes;
			// the licence notice uses it for its z-index.
			for (i = 0; i < regions.getLength(); i++) {
				Node node = regions.item(i);
				if (node instanceof Element) {
					Element region = (Element) node;
	
					// Scaled geometry is floored, while the raw values keep the design size. For
					// example, a width of 100 at scale 0.667 gives 66 scaled and 100 raw.
					int regionWidth = (int)Math.floor( Double.parseDouble(region.getAttribute("width")) * this.scale);
					int regionHeight = (int)Math.floor( Double.parseDouble(region.getAttribute("height")) * this.scale);
					int regionTop = (int)Math.floor( Double.parseDouble(region.getAttribute("top")) * this.scale);
					int regionLeft = (int)Math.floor( Double.parseDouble(region.getAttribute("left")) * this.scale);
					
					int regionWidthRaw = (int)Math.floor( Double.parseDouble(region.getAttribute("width")));
					int regionHeightRaw = (int)Math.floor( Double.parseDouble(region.getAttribute("height")));
					
					// After doing the calculation, rounding down might make us zero off
					if (regionWidth == 0) {
						regionWidth = 10;
						regionWidthRaw = 10;
					}
					if (regionHeight == 0) {
						regionHeight = 10;
						regionHeightRaw = 10;
					}
					
					int zIndex;

					try {
						zIndex = Integer.parseInt(region.getAttribute("zindex"));
					}
					catch (Exception e) {
						// Without a valid zindex, a region takes its document position plus one,
						// so the first region gets 1.
						zIndex = i+1;
					}
	
					Region r = new Region(this.player, this.container);
					
					// The layout offsets are added so each region lands inside the centred layout
					// area rather than at the bounds origin.
					r.setRegionData(
						this,
						region.getAttribute("id"),
						regionWidth,
						regionHeight,
						regionTop + this.offsetTop,
						regionLeft + this.offsetLeft,
						zIndex,
						region.getElementsByTagName("media"),
						region.getElementsByTagName("options"),
                        regionWidthRaw, regionHeightRaw
					);
					
					this.regions.add(r);
				}
			}
			
			// Should we add a licence notice?
			if (this.isDefaultLayout() && AppState.getLicenceMode(this.player) == 3) {
				this.addLicenceNotice(i+1);
			}
			
			// Sort by zindex so they overlap properly
			Collections.sort(this.regions, new Comparator() {
		        public int compare(Object a, Object b) {
		              return compareRegions((Region)a, (Region)b);
		        }
		        public int compareRegions(Region a, Region b) {
		            if (a.getLayer() > b.getLayer())
		            	return 1;
		            else if (a.getLayer() < b.getLayer())
		            	return -1;
		            else
		            	return 0;
		        }
		    });

			this.loaded = true;
		}
		catch (Exception e) {
			// Record a log event for this failure
			XmdsTaskManager.submitLogEvent(
				new LogEntry(
					this.player.getApplicationContext(),
					this.logTag,
					"Construct Layout " +  this.getLayoutId() + ". E = " + e.getMessage()
				)
			);

			// Delete the checksum entry
			FileManager.getInstance(this.player).removeChecksum(this.fileName);
			
			this.loaded = false;

			// Signal the failure to the caller
			throw new Exception("Unable to create layout");
		}
	}
	
	public Bounds getBounds() {
		// Returns the scaled size and centred position, not the design size or the bounds passed
		// in.
		return new Bounds(this.offsetTop, this.offsetLeft, this.width, this.height);
	}
	
	/**
	 * The old offsets are saved before fitToScreen changes them, so each region can move relative
	 * to its previous position. Because width and height are already scaled, the new scale is
	 * relative to the current size: 1280x720 refitted into 640x360 gives 0.5.
	 */
	public void setBounds(Bounds theBounds) {
		this.bounds = theBounds;
		int oldTop = this.offsetTop;
		int oldLeft = this.offsetLeft;
		
		// Calculate scaling
		fitToScreen();
		
		// Each region keeps its own place and size, scaled like the layout
		for (Region r : this.regions) {
			r.rescale(this.scale, oldTop, oldLeft, this.offsetTop, this.offsetLeft);
		}
	}
	
	private void fitToScreen() {
		double scaleW = (double) bounds.getWidth() / this.width;
		double scaleH = (double) bounds.getHeight() / this.height;
		
		this.scale = Math.min(scaleW, scaleH);
		
		// Calculate scaled width/height/top/left
		if (this.scale == 0)
			this.scale = 1;
			
		this.width = (int)(this.width * this.scale);
		this.height = (int)(this.height * this.scale);
		
    	int horizOffset = 0;
    	int vertOffset = 0;
    	
    	try {
    		// Half the leftover space on each axis centres the scaled layout. For example, 1280
    		// wide in 1280 bounds gives 0, and 720 high in 800 gives 40.
    		horizOffset = Math.abs(bounds.getWidth() - this.width);
    		vertOffset = Math.abs(bounds.getHeight() - this.height);
    		if (horizOffset != 0) horizOffset = horizOffset / 2;
    		if (vertOffset != 0) vertOffset = vertOffset / 2;
    	}
    	catch (Exception e) {
    		horizOffset = 0;
    	}
    	
		// The bounds origin is added so offsets are absolute positions within the container.
		this.offsetTop = vertOffset + bounds.top;
		this.offsetLeft = horizOffset + bounds.left;
	}
	
	/**
	 * Builds a region named "background" covering the whole scaled layout at the layout's z-index,
	 * with a single image stretched to fill it. It is added before the sort, so it keeps its order
	 * among regions of the same layer.
	 */
	public void addBackground() {
		// Add a background region for the layout
		Region bgRegion = new Region(this.player, this.container);
		bgRegion.setRegionBasics(this, "background", this.width, this.height, this.offsetTop, this.offsetLeft, this.zIndex);
		
		MediaOption options = new MediaOption();
		options.put("uri", this.backgroundImage);
		options.put("scaleType", "stretch");
		
		ImageMedia mediaBackground = new ImageMedia(this.player, this.container);
		mediaBackground.configure(
			bgRegion,
			"background",
			"image",
			this.width,
			this.height,
			this.offsetTop,
			this.offsetLeft,
			this.zIndex,
            5,
			false,
			options
		);
		
		bgRegion.addMedia(mediaBackground);
		
		this.regions.add(bgRegion);
	}
	
	private void addLicenceNotice(int noticeZIndex) {
		Region r = new Region(this.player, this.container);
		// A 100-pixel band placed 100 pixels above the vertical middle of the scaled height. Its
		// left is 0, so it does not use offsetLeft.
		r.setRegionBasics(this, "notice", this.width, 100, (int)(this.height / 2) - 100, 0, noticeZIndex);
		
		MediaOption options = new MediaOption();
		options.put("scaleFactor", this.scale + "");
		// The already-scaled width and height are passed as the original size, together with the
		// scale.
		options.put("originalWidth", this.width + "");
		options.put("originalHeight", this.height + "");
		options.put("text", "<div style='text-align: center; font-size: 50px; color: #FFF'>This client is not licenced. Please contact your provider for instructions.</div>");
		
		TextMedia mediaText = new TextMedia(this.player, this.container);
		mediaText.configure(r, "notice", "text", this.width, 100, (int)(this.height / 2) - 100, 0, noticeZIndex, 30, false, options);
		
		r.addMedia(mediaText);				
		
		this.regions.add(r);
	}
	
	/**
	 * The loop does not stop early; any single region that cannot run makes the layout not ready.
	 */
	public Boolean isReady() {
		if (!this.loaded)
			return false;
		
		boolean ready = true;
		
		for (Region r : this.regions) {
			if (!r.canRun())
				ready = false;
		}
		
		return ready;
	}

	public void start() {
        // Record the layout start
        postLayoutStart();

		this.stopping = false;
		this.paused = false;
		
		// The container colour is set only for layouts that are not overlays.
		if (!this.getLayoutInfo().isOverlay && !this.bgColor.equals("")) {
			// Sort out our background colour for this layout
			int bg;
			try {
				// Expands #RGB shorthand before parsing; for example, "#0af" becomes "#00aaff".
				// Any parse failure is logged and falls back to black.
				if (this.bgColor.length() == 4 && this.bgColor.charAt(0) == '#') {
					// Expand #RGB shorthand to #RRGGBB
					char red = this.bgColor.charAt(1);
					char green = this.bgColor.charAt(2);
					char blue = this.bgColor.charAt(3);
					this.bgColor = "#" + red + red + green + green + blue + blue;
				}
				
				bg = Color.parseColor(this.bgColor);
			}
			catch (Exception e) {
				// Log an exception, but set to black and carry on
				XmdsTaskManager.submitLogEvent(
					new LogEntry(
						this.player.getApplicationContext(),
						"start",
						e.getMessage()
					)
				);
				
				bg = Color.BLACK;
			}
			this.container.setBackgroundColor(bg);
		}
		
		// Start all of these regions
		for (Region r : this.regions) {
			r.start();
		}

        // Should we make an attempt to update?
        if (AppSettings.isSendLayoutStatus()
                && !this.getLayoutInfo().hasPlayLimit()
                && !this.getLayoutInfo().isOverlay)

        {
            XmdsTaskManager.submitXmdsMessage(new StatusUpdateDispatcher(player.getApplicationContext(), layoutId));
        }
    }
	
	/**
	 * endLayout returns 0 when timing was already ended, for example by a pause. In that case stop
	 * posts no second duration event. Each region that fails to exit with a transition is logged
	 * and stopped directly.
	 */
	public void stop(boolean useTransitions) {
		if (this.stopping)
			return;

        // Record the layout end
        int seconds = endLayout();

        // Give out a LayoutReportPlayDurationEvent
        if (this.getLayoutInfo().hasPlayLimit() && seconds != 0)
        {
            EventBus.getDefault().post(new LayoutReportPlayDurationEvent(this.getScheduleId(), seconds, this.getLayoutId(), "stop"));
        }
		
		this.stopping = true;
		
		for (Region r : this.regions) {
			try {
				r.exitWithTransition(useTransitions);
			}
			catch (Exception e) {
                XmdsTaskManager.submitLogEvent(
                        new LogEntry(
                                this.player.getApplicationContext(),
                                LogEntry.ERROR,
                                this.logTag,
                                "Exception stopping region: " + r.regionName + ". " + e.getMessage()
                        )
                );

				// Normal exit
				r.stop();
			}
		}
		
		// Resetting the flag lets a later stop run again; only calls made while this loop is
		// running are ignored.
		this.stopping = false;
	}
	
	/**
	 * Regions are paused before timing ends. A second pause finds startMoment null and reports no
	 * further duration.
	 */
	public void pause() {
		for (Region r : this.regions) {
			try {
				r.pause();
			}
			catch (Exception e) {
                XmdsTaskManager.submitLogEvent(
                        new LogEntry(
                                this.player.getApplicationContext(),
                                LogEntry.ERROR,
                                this.logTag,
                                "Exception pausing region: " + r.regionName + ". " + e.getMessage()
                        )
                );
			}
		}

        // Record the layout end
        int seconds = endLayout();

        // Give out a LayoutReportPlayDurationEvent
        if (this.getLayoutInfo().hasPlayLimit() && seconds != 0)
        {
            EventBus.getDefault().post(new LayoutReportPlayDurationEvent(this.getScheduleId(), seconds, this.getLayoutId(), "pause"));
        }


        this.paused = true;

		// Pause and resume both drop any pending pause request.
		this.pausePending = false;
	}
	
	/**
	 * Timing restarts here, so a later stop or pause reports only the seconds since this resume.
	 */
	public void resume() {
		for (Region r : this.regions) {
			try {
				r.resume();
			}
			catch (Exception e) {
                XmdsTaskManager.submitLogEvent(
                        new LogEntry(
                                this.player.getApplicationContext(),
                                LogEntry.ERROR,
                                this.logTag,
                                "Exception pausing region: " + r.regionName + ". " + e.getMessage()
                        )
                );
			}
		}

        // Record the layout start
        postLayoutStart();

		this.paused = false;
		this.pausePending = false;
	}
	
	/**
	 * After this, methods that iterate the region list or use player cannot run, so it must be the
	 * final call on the layout.
	 */
	public void release() {
		for (Region r : this.regions) {
			try {
				r.dispose();
			}
			catch (Exception e) {
                XmdsTaskManager.submitLogEvent(
                        new LogEntry(
                                this.player.getApplicationContext(),
                                LogEntry.ERROR,
                                this.logTag,
                                "Exception stopping region: " + r.regionName + ". " + e.getMessage()
                        )
                );
			}
		}
				
		this.regions.clear();
		this.regions = null;
		this.player = null;
		this.bounds = null;
		this.fileName = null;
		this.bgColor = null;
		this.backgroundImage = null;
	}

	public void requestPause() {
		this.pausePending = true;		
	}
	
	/**
	 * Returns true exactly when an InterruptEndEvent was posted by this call.
	 */
	public Boolean sendPendingPause() {
		boolean result = false;
		
		// A pause is sent only for layouts with a play limit. The flag is not cleared here, so
		// repeated calls send it again until pause or resume.
		if (this.getLayoutInfo().hasPlayLimit() && this.pausePending) {
			// Send it off
			EventBus.getDefault().post(new InterruptEndEvent());
			result = true;
		}
		
		return result;
	}
	
	public Boolean checkRegionsComplete() {
		boolean complete = true;
		
		// Complete only when every region has finished
		for(Region r : this.regions) {
			if (!r.isLayoutEnded())
				complete = false;
		}
		
		// The LayoutExpiredEvent is posted whenever all regions have ended, even for overlay
		// layouts, but true is returned only for layouts that are not overlays. An empty
		// region list counts as complete.
		if (complete) {
			LayoutExpiredEvent layoutInstance = new LayoutExpiredEvent(this.layoutId, this.layoutInfo);
			EventBus.getDefault().post(layoutInstance);
		}

		return complete && !layoutInfo.isOverlay;
	}
	
	/**
	 * Builds a layout from the splash schedule item and loads it at once; a load failure
	 * propagates to the caller.
	 */
	public static Layout create(Player player, Bounds bounds, FrameLayout container) throws Exception {
		ScheduleItem schedItem = ScheduleItem.createSplash();
		Layout layout = new Layout(player, bounds, schedItem, container);
		layout.load();
		return layout;
	}
	
	/**
	 * Stats are disabled for the default layout. A non-empty splash replacement overrides its
	 * background image; otherwise the file's own background stays.
	 */
	private void useDefaultBackground() {
		this.statEnabled = false;
		
		if (!AppSettings.getSplashScreenReplacement().equals(""))
			this.backgroundImage = AppSettings.getSplashScreenReplacement();
	}
	
	@Override
	public String toString() {
		return "Layout: " + this.layoutId;
	}

	/**
	 * True if at least one region reports being active; an empty region list gives false.
	 */
	public boolean hasActiveRegion() {
		boolean active = false;
		
		for (Region r : this.regions) {
			if (r.isActive())
				active = true;
		}
		
		return active;
	}
	
	public boolean isStopping() {
		return this.stopping;
	}
	
	public boolean isPaused() {
		return this.paused;
	}

	public void resetRegions() {
		for (Region r : this.regions) {
			r.bringMediaToFront();
		}
	}	
	
	/**
	 * Only the first region whose name matches is changed; an unknown region id changes nothing.
	 */
	public void updateRegionTimer(String regionId, int widgetIndex, long creationTime) {
		// Adjust the creation time by the clock offset
		long offset = creationTime + Xibo.getOffset();
		
		for (Region r : this.regions) {
			if (r.regionName.equals(regionId)) {
				r.changeToSequence(widgetIndex, offset);
				break;
			}
		}
	}

	public boolean isExpired() {
		return this.expired;
	}
	
	/**
	 * Marks the layout expired and passes the same sync sequence value to every region.
	 */
	public void expire() {

		this.expired = true;

		for (Region r : this.regions) {
			r.setSyncSequence(10000);
		}
	}

    /**
     * Overwrites any earlier start moment, so calling start or resume twice drops the earlier
     * unreported time.
     */
    private void postLayoutStart()
    {
        // Set the start time
        this.startMoment = LocalDateTime.now();

        // Notify the status manager that we've started this layout
        StatusTracker status = new StatusTracker(StatusTracker.LAYOUT_START_EVENT, this.statEnabled);
        status.setIds(this.getScheduleId(), this.getLayoutId());
        EventBus.getDefault().post(status);
    }

    /**
     * Clearing startMoment makes the end status and duration happen at most once per start. Joda
     * truncates to whole seconds, so 59.9 seconds of display gives 59, and under one second gives
     * 0, which posts no duration event.
     */
    private int endLayout()
    {
        int seconds = 0;

        if (this.startMoment != null)
        {
            // Work out the time this layout has displayed for
            seconds = Seconds.secondsBetween(this.startMoment, LocalDateTime.now()).getSeconds();

            // Wipe our start moment
            this.startMoment = null;

            // Submit a status update.
            StatusTracker statsTaker = new StatusTracker(StatusTracker.LAYOUT_END_EVENT, statEnabled);
            statsTaker.setIds(this.getScheduleId(), this.getLayoutId());
            EventBus.getDefault().post(statsTaker);
        }

        return seconds;
    }
}
