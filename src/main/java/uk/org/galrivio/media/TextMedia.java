package uk.org.galrivio.media;

import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppState;

public class TextMedia extends WebViewMedia {
    final public String typeTag = "XFA:Text";

    private String htmlFileName;

    public TextMedia(Player player, FrameLayout container) {
        super(player, container);
    }

    @Override
    public void markReady() {
        super.markReady();

        // Build the HTML locally for XMDS versions below 4
        if (!this.options.getOr("xmds", "0").equals("1") && AppState.getXmdsVersion(player.getApplicationContext(), false) < 4) {
            buildHtml();
        } else {
            loadContent(120);
        }
    }

    @Override
    public void release() {
        try {
            if (this.htmlFileName != null)
                this.htmlFileName = null;
        } catch (Exception e) {
        }

        super.release();
    }

    @Override
    public boolean isAvailable() {
        return this.isReady();
    }

    /**
     * Build the HTML
     */
    private void buildHtml() {
        // Load the template
        String templateHtml = "<html></html>";

        try {
            templateHtml = readTemplate();
        } catch (IOException e) {
            // File not found
        }

        this.htmlFileName = this.region.layout.getLayoutId() + "_" + this.region.regionName + "_" + this.fileId + ".html";

        String html = templateHtml
                .replace("[[JavaScript]]",
                        buildScriptTags())
                .replace("[[HeadContent]]",
                        buildRenderScript("text"))
                .replace("[[BodyContent]]",
                        options.get("text"))
                .replace("[[Width]]", "" + this.width)
                .replace("[[Height]]", "" + this.height)
                .replace("[[ViewPortWidth]]", "" + this.width);

        this.saveTempFile(this.htmlFileName, html);

        this.options.put("uri", "file://" + FileManager.getStorageDir(player) + File.separator + this.htmlFileName);
        setReady(true);
    }
}
