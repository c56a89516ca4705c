/*
 * Prepares a web page for display in a WebView. markReady URL-decodes the "uri" option, copies any
 * user info in it into the "username" and "password" options that the parent's HTTP auth handler
 * reads, and then takes one of three routes. With mode 1, no offsets and 100% scaling, the URL is
 * loaded as it is. Otherwise the page is fetched into a local cache through the parent's
 * loadContent when the xmds option is 1 or the stored XMDS version is at least 4; failing both, a
 * local iframe wrapper page is written and "uri" is repointed at it. Each route sets readiness
 * itself, and isAvailable reports that readiness.
 */
package uk.org.galrivio.media;

import android.widget.FrameLayout;

import com.google.common.html.HtmlEscapers;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class WebPageMedia extends WebViewMedia {
    public final String logTag = "XFA:WebPage";
    private String htmlFileName;

    public WebPageMedia(Player player, FrameLayout mainLayout) {
        super(player, mainLayout);
    }

    @Override
    public void markReady() {
        super.markReady();

        try {
            // Init
            options.put("uri", URLDecoder.decode(options.get("uri"), "UTF-8"));
            // Pull out the user info
            URI uri = new URI(options.get("uri"));
            String userInfo = uri.getUserInfo();
            if (userInfo != null) {
                // For user info "user" with no colon, auth has length 1, so the password becomes
                // "" and the auth handler will not answer the challenge.
                String[] auth = userInfo.split(":");
                options.put("username", auth[0]);
                options.put("password", auth.length > 1 ? auth[1] : "");
            }
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.ERROR, "WebPage", "Initialize error due to bad encoding of URI for MediaId " + getFileId()));
            // Returns before any route runs, so nothing in this method marks the item ready.
            return;
        }

        transparent = options.getInt("transparency", 1) == 1;


        useCache = AppSettings.isWebCacheEnabled();

        // These parses sit outside the try, so a non-numeric mode, offset or scaling value throws
        // out of markReady.
        int mode = Integer.parseInt(options.getOr("modeid", "1"));
        int offsetLeft = Integer.parseInt(options.getOr("offsetLeft", "0"));
        int offsetTop = Integer.parseInt(options.getOr("offsetTop", "0"));

        double scaling = Double.parseDouble(options.getOr("scaling", "100"));
        boolean xmds = options.getOr("xmds", "0").equals("1");

        // The scaling is compared as a double, so "100" and "100.0" both count as unscaled.
        if (mode == 1 && offsetLeft == 0 && offsetTop == 0 && scaling == 100) {
            // Load the URL directly
            setReady(true);

        } else {
            if (xmds || AppState.getXmdsVersion(player.getApplicationContext(), false) >= 4) {
                // Fetch the page content through XMDS
                loadContent();

            } else {
                // Wrap the URL in a local iframe page
                writeWrapperPage();
            }
        }
    }

    /**
     * Only the wrapper file name is cleared here. This method deletes no file on disk before
     * handing over to the parent's release.
     */
    @Override
    public void release() {
        try {
            // Forget the temporary file name
            if (htmlFileName != null){
                htmlFileName = null;
            }

        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), logTag, "Exception in predestroy: " + e.getMessage()));
        }
        super.release();
    }

    /**
     * The parent always reports available; this reports readiness instead, so a page is
     * unavailable if markReady bailed out or loadContent failed.
     */
    @Override
    public boolean isAvailable() {
        return isReady();
    }
    /**
     * Writes the wrapper page and points "uri" at it. The WebView itself is still built by the
     * parent's createWebView in start.
     */
    private void writeWrapperPage() {
        // These options are parsed again with the same defaults that markReady used.
        int offsetLeft = Integer.parseInt(options.getOr("offsetLeft", "0"));
        int offsetTop = Integer.parseInt(options.getOr("offsetTop", "0"));
        double scaling = Double.parseDouble(options.getOr("scaling", "100"));

        // Work out the iframe dimensions for the requested scaling
        htmlFileName = region.layout.getLayoutId() + "_" + region.regionName + "_" + fileId + ".html";
        double requiredWidth = width;
        double requiredHeight = height;

        double zoom = 0;
        double zoomTransform = 0;
        String zoomString = "";

        // For example, width 800, height 600 and scaling 50 give zoom 0.5 and zoomTransform 2, so
        // the iframe is 1600x1200 before offsets are added.
        if (scaling != 100) {
            zoom = (scaling / 100);
            zoomTransform = 1 / zoom;

            requiredWidth = requiredWidth * zoomTransform;
            requiredHeight = requiredHeight * zoomTransform;

            zoomString = "zoom: " + zoom + ";";
        }

        // Wrap the URL in an iframe, with the viewport width in the head
        StringBuilder html = new StringBuilder();
        StringBuilder iFrame = new StringBuilder();
        html.append("<html><head><meta name=\"viewport\" content=\"width=" + width + ", user-scalable=no, initial-scale=1.0\" /></head><body style='margin:0; border:0;'>");

        // The negative margins shift the page left and up by the offsets, and the size grows by
        // the same amounts so the region stays covered. With offsetLeft 10 and the numbers above,
        // the width is "1610.0px". The URI is HTML-escaped so that quotes or ampersands cannot
        // break the src attribute.
        iFrame.append("<iframe style='border:0;margin-left:-" + offsetLeft + "px; margin-top:-" + offsetTop + "px;" + zoomString + "' scrolling=\"no\" width=\"" + (requiredWidth + offsetLeft) + "px\" height=\"" + (requiredHeight + offsetTop) + "px\" src=\"" + HtmlEscapers.htmlEscaper().escape(options.get("uri")) + "\">");

        html.append(iFrame);
        html.append("</body></html>");

        // Create the temporary file
        saveTempFile(htmlFileName, html.toString());
        // Point the WebView to the file created
        options.put("uri", "file://" + FileManager.getStorageDir(player) + File.separator + htmlFileName);

        setReady(true);
    }
}
