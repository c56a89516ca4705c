/*
 * Plays a Flash movie by writing a small HTML page that embeds the file named by the "uri" option,
 * saving it in the storage directory, and then pointing "uri" at that page for the WebView base
 * class to show. markReady does all of this in one pass. It reads region, so the region must be
 * set first. release drops the page name before the base class release runs.
 */
package uk.org.galrivio.media;

import android.widget.FrameLayout;

import java.io.File;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;

public class FlashMedia extends WebViewMedia {

    /**
     * Page name built as layoutId_regionName_fileId.html, so layout 12, region r1, file 34 gives
     * 12_r1_34.html.
     */
    private String htmlFile;
    public final String logTag = "XFA:Flash";

    public FlashMedia(Player player, FrameLayout layoutContainer) {
        super(player, layoutContainer);
    }

    @Override
    public void markReady() {
        super.markReady();

        // Transparency is always off here, whatever the options hold.
        this.transparent = false;

        // Name of the HTML file for this item
        this.htmlFile = this.region.layout.getLayoutId() + "_" + this.region.regionName + "_" + this.fileId + ".html";

        // Generate the file link and build the HTML for the WebView
        String rawLink = "file://" + FileManager.getStorageDir(player) + File.separator + options.get("uri");

        String head = "<html><head><meta name=\"viewport\" content=\"width=" + width + ", user-scalable=no, initial-scale=1.0\" /></head>";
        String bodyStyle = "\t<body style='margin:0; border:0; background-color: " + options.getOr("background-color", "#000") + "'>";
        String objectHtml = "<object width='" + width + "' height='" + height + "'>";

        String param = "\t<param name='movie' value='" + rawLink + "' />";
        String embedHtml = "\t<embed src='" + rawLink + "' wmode='transparent' width='" + width + "' height='" + height + "' type='application/x-shockwave-flash' pluginspage='http://www.macromedia.com/go/getflashplayer' />";
        String wmodeHtml = "\t<param name='WMODE' value='transparent' />";

        // The object carries both a movie param and an embed tag for the same file, each in
        // transparent window mode and sized to the item.
        String htmlData = head
                + bodyStyle
                + objectHtml
                + param
                + wmodeHtml
                + embedHtml
                + "</object></body></html>";

        // Save the HTML File
        saveTempFile(this.htmlFile, htmlData);

        // Update the options to point at our URL
        options.put("uri", "file://" + FileManager.getStorageDir(player) + File.separator + htmlFile);

        this.setReady(true);
    }

    @Override
    public boolean isAvailable() {
        return this.isReady();
    }

    @Override
    public void release() {

        try {
            this.htmlFile = null;
        } catch (Exception e) {
        }

        super.release();
    }
}
