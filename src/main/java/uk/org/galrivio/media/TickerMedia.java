package uk.org.galrivio.media;

import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

import uk.org.galrivio.error.XmdsException;
import uk.org.galrivio.rss.RssItem;
import uk.org.galrivio.rss.RssReader;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.RemoteResourceTask;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class TickerMedia extends WebViewMedia {
	private String xmlFileName;
	private String htmlFileName;
	private String mediaUri;
	public final String tag = "XFA:Ticker";

	public TickerMedia(Player player, FrameLayout frame) {
		super(player, frame);
	}

	@Override
	public void markReady() {
		super.markReady();

		if (options.getOr("xmds", "0").equals("1") || (AppState.getXmdsVersion(player.getApplicationContext(), false) >= 4)) {
			loadContent();
			preloaded = true;
		}
		else {
			buildHtml();
		}
	}

	@Override
	public void preload() {
		if (preloaded)
			return;

		super.preload();

		if (options.getOr("xmds", "0").equals("1") || (AppState.getXmdsVersion(player.getApplicationContext(), false) >= 4)) {
			loadContent();
		}
	}

	private void buildHtml() {
		String template = "<html></html>";
		try {
			template = readTemplate();
		} catch (IOException e) {
			// Fall back to an empty page
			XmdsTaskManager.submitLogEvent(new LogEntry(this.player.getApplicationContext(), LogEntry.ERROR, tag, "Unable to read the page template: " + e.getMessage()));
		}

		// Every Media gets its own XML File Name or HTML File Name.
		this.xmlFileName = this.region.layout.getLayoutId() + "_" + this.region.regionName + "_" + this.fileId + ".xml";
		this.htmlFileName = this.region.layout.getLayoutId() + "_" + this.region.regionName + "_" + this.fileId + ".html";

		boolean updateRssItemContent = false;

		try {
			// We should have the URI property in our options (this is the URI we wish to display)
			// Decode the URI we wish to display
			this.mediaUri = URLDecoder.decode(options.get("uri"), "UTF-8");

			// Get the local XML file from FileManager
			File xmlFile = FileManager.getFile(this.player, this.xmlFileName);

			// We need to check the XML file date to see if it is older than the update interval
			String updateIntervalString = options.getOr("updateInterval", "5");
			int updateInterval = Integer.parseInt(updateIntervalString);
			Date now = new Date();
			if (!xmlFile.exists() || updateInterval == 0) {
				// Submit a request to get the file
				try {
					XmdsTaskManager.submitXmdsTask(new RemoteResourceTask(this.player.getApplicationContext(), this.mediaUri, this.xmlFileName));
				}
				catch (XmdsException xe) {
					XmdsTaskManager.submitLogEvent(new LogEntry(this.player.getApplicationContext(), LogEntry.LEVEL_ERROR, tag, xe.getMessage()));
				}

				// If the file doesnt exist skip the rest of this function
				if (!xmlFile.exists())
					throw new Exception("File does not exist");
			}
			else if ((xmlFile.lastModified() + updateInterval * 60 * 1000) < now.getTime()) {
				updateRssItemContent = true;
			}
		} catch (Exception e) {
			this.setReady(false);
			return;
		}

		String finalBody;
		try {
			finalBody = this.buildItemsHtml();
		}
		catch (Exception exception) {
			this.setReady(false);
			return;
		}

		// Replace some tokens
		template = template.replace("[[JavaScript]]", this.buildScriptTags());
		template = template.replace("[[HeadContent]]", this.buildRenderScript("ticker"));
		template = template.replace("[[BodyContent]]", finalBody);

		// If the width/height/viewportwidth should be replaced
		template = template.replace("[[Width]]", this.width + "");
		template = template.replace("[[Height]]", this.height + "");
		template = template.replace("[[ViewPortWidth]]", this.width + "");

		// Save the web page to local storage
		saveTempFile(this.htmlFileName, template);

		// Point the media options uri at the saved page
		this.options.put("uri", "file://" + FileManager.getStorageDir(this.player) + File.separator + this.htmlFileName);

		// Start the download of fresh rss items through a background task
		if (updateRssItemContent) {
			// Submit a request to get the file
			try {
				XmdsTaskManager.submitXmdsTask(new RemoteResourceTask(this.player.getApplicationContext(), this.mediaUri, this.xmlFileName));
			}
			catch (XmdsException xe) {
				XmdsTaskManager.submitLogEvent(new LogEntry(this.player.getApplicationContext(), LogEntry.LEVEL_ERROR, tag, xe.getMessage()));
			}
		}

		this.setReady(true);
	}

	private String buildItemsHtml() throws Exception {
		StringBuilder sb = new StringBuilder();

		// Get the template from Options
		String itemTemplate = this.options.get("template");
		if (itemTemplate.isEmpty()) {
			throw new Exception("Empty template in Options for " + this.fileId);
		}

		// Get the direction from Options
		String direction = this.options.getOr( "direction", "none" );

		// Get the take from where? from Options
		String takeItemsWhere = this.options.getOr("takeItemsFrom", "start");

		// Get duration is per item
		boolean durationIsPerItem = this.options.getInt("durationIsPerItem", 0) != 0;

		// Get the number of items to take from the start or end of this feed.
		int limitItemsTo = this.options.getInt("numItems", 0);

		// Load the RSS file
		List<RssItem> rssItems = new RssReader(this.player, this.xmlFileName).fetchItems();

		// Handle the case where we have no items
		if (rssItems.size() == 0) {
			this.durationSec = 10;
			return sb.toString();
		}

		// Adjust the item limit and the duration
		if (limitItemsTo == 0) {
			limitItemsTo = rssItems.size();
		}
		if (durationIsPerItem) {
			this.durationSec = this.durationSec * Math.min(limitItemsTo, rssItems.size());
		}

		// Loop over all the items
		int i = 0;
		for(RssItem item : rssItems) {
			i++;

			// Do we need to begin at the end of the list, or have we
			// reached the end of the list?
			if (takeItemsWhere.equals("end") && i <= (rssItems.size() - limitItemsTo)) {
				continue;
			}
			else if (takeItemsWhere.equals("start") && i > limitItemsTo) {
				break;
			}

			// Replace [Title], [Description], [Link], [Date] in the Node
			String replacedTemplate = itemTemplate;

			try {
				// Process the string
				replacedTemplate = replacedTemplate.replace("[Title]", item.getTitle());

				replacedTemplate = replacedTemplate.replace("[Description]", item.getDescription());
				replacedTemplate = replacedTemplate.replace("[Link]", item.getLink());
				replacedTemplate = replacedTemplate.replace("[Date]", item.getPubDate());
			}
			catch (Exception exception) {
				// On exception we will just publish what we have so far
			}

			if (direction.equals("left") || direction.equals("right")) {
				sb.append("<span class=\"article\">" + replacedTemplate + "</span>");
			}
			else {
				sb.append("<div class=\"XiboRssItem\">" + replacedTemplate + "</div>");
			}
		}

		return sb.toString();
	}

	@Override
	public void release() {

		try {
			// Actions to perform when this media object is released
			// remove items
			this.xmlFileName = null;
			this.htmlFileName = null;
			this.mediaUri = null;
		}
		catch (Exception ex) {
		}

		super.release();
	}

	@Override
	public boolean isAvailable() {
		return this.isReady();
	}
}
