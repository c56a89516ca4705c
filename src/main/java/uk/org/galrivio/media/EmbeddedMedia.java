package uk.org.galrivio.media;

import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class EmbeddedMedia extends WebViewMedia {

    private String htmlFile;
    public final String logTag = "XFA:Embedded";

    public EmbeddedMedia(Player player, FrameLayout layoutContainer) {
        super(player, layoutContainer);
    }

    @Override
    public void markReady() {
        super.markReady();

        // Transparent by default. Only a value other than 1 gives an opaque view.
        this.transparent = (this.options.getInt("transparency", 1) == 1);
        this.useCache = AppSettings.isWebCacheEnabled();

        // With XMDS version 4 or later, the content is fetched through XMDS. The page is built
        // locally only for older versions.
        if (AppState.getXmdsVersion(this.player.getApplicationContext(), false) >= 4) {
            loadContent();
        } else {
            buildHtml();
        }
    }

    /**
     * Build the HTML page used to render this embedded item
     */
    private void buildHtml() {

        // Kept if reading the template fails. It has no placeholders, so the replacements below
        // leave it unchanged.
        String template = "<html></html>";

        // Get the Embedded Template - it could cause an IOException
        try {
            template = readTemplate();
        } catch (IOException e) {
            // Fall back to an empty page
            XmdsTaskManager.submitLogEvent(new LogEntry(this.player.getApplicationContext(), LogEntry.ERROR, logTag, "Unable to read the page template: " + e.getMessage()));
        }

        // Name of the HTML file for this item
        this.htmlFile = this.region.layout.getLayoutId() + "_" + this.region.regionName + "_" + this.fileId + ".html";

        // Replace the content
        String page = template
                .replace("[[JavaScript]]", this.buildScriptTags())
                .replace("[[HeadContent]]", this.options.getOr("embedScript", ""))
                .replace("[[BodyContent]]", this.options.getOr("embedHtml", ""));

        // Set the width / height
        page = page
                .replace("[[Width]]", "" + this.width)
                .replace("[[Height]]", "" + this.height)
                .replace("[[ViewPortWidth]]", "" + this.width);

        // The file must be written before "uri" is pointed at it, because the WebView loads that
        // URI.
        this.saveTempFile(htmlFile, page);

        // Update the options to point at our URL
        this.options.put("uri", "file://" + FileManager.getStorageDir(this.player) + File.separator + htmlFile);

        // Ready to render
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
