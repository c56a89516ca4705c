/*
 * Hosts a media item in an Android WebView. loadContent, which WebPageMedia calls, resolves a
 * cached HTML file in storage, asks XMDS tasks to download or refresh it, and points "uri" at the
 * local server. start builds a new WebView through createWebView, loads "uri", sizes and places
 * the view or runs the transIn animation, and adds it to the layout; stop removes and destroys it.
 * The shared options map carries "uri", "username" and "password" from earlier setup into start
 * and the auth handler. The remaining helpers produce script tags, a render script and template
 * text, and saveTempFile writes HTML into storage.
 */
package uk.org.galrivio.media;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.common.base.Charsets;
import com.google.common.io.ByteSink;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.error.XmdsException;
import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.RemoteResourceTask;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Shows a media item in a WebView placed in the region. Subclasses set transparent and useCache
 * before start, because createWebView reads both.
 */
public class WebViewMedia extends BaseMedia {
    public final String logTag = "XFA:WebView";
    /**
     * Created anew in each start and set to null in stop, so getView returns null outside that
     * span.
     */
    protected WebView webView;
    protected boolean transparent = true;
    /**
     * Set only by loadContent. When true, onPageFinished rewrites the page's viewport token to the
     * region width.
     */
    private boolean injectViewport = false;
    protected boolean useCache = true;

    public WebViewMedia(Player player, FrameLayout mainLayout) {
        super(player, mainLayout);
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean hasView() {
        return true;
    }

    @Override
    public void start(int offset) throws Exception {
        // The WebView must be built first, because start is the only place it is created and
        // loadUrl needs it.
        createWebView();
        // Set the URL
        webView.loadUrl(options.get("uri"));

        AnimatorSet animIn = null;
        boolean isAnimated = options.isAnimated("transIn");
        if (isAnimated == true) {
            try {
                Bounds bounds = new Bounds(top, left, width, height);
                // If the animation cannot be built, isAnimated is cleared so no animator is
                // started below and the view is placed as without one.
                animIn = options.buildAnimation(player, region.layout.bounds, webView, bounds, "transIn", "transInDuration", "transInDirection");
            }
            catch (Exception e){
                isAnimated = false;
            }
        }
        // Size and margins are set here only when there is no transIn animation.
        if (!isAnimated) {
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height);
            fl.leftMargin = left;
            fl.topMargin = top;
            webView.setLayoutParams(fl);
        }
        // Add the view to the layout
        addViewToLayout();

        // The animator starts only after the view is in the layout.
        if (isAnimated && animIn != null)
            animIn.start();
        super.start(offset);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        webView = new WebView(player);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is required for page scripts and for the javascript: viewport injection in
        // onPageFinished.
        webSettings.setJavaScriptEnabled(true);

        // For Legacy WebView Settings
        webSettings.setPluginState(AppSettings.getWebViewPluginState());
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Cache mode
        if (useCache) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadsImagesAutomatically(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The third-party cookie setting exists only from Lollipop, so older versions keep their
        // default.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // No scrollbars on the views
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // For example, with hardware acceleration mode 2, a transparent view is software drawn,
        // while an opaque view keeps its default layer.
        if (transparent) {
            // Ensure we load transparently
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Software drawn unless the hardware acceleration mode is 1
            if (AppSettings.getHardwareAccelerateMode() != 1) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } else {
            // Opaque WebViews are software drawn when the hardware acceleration mode is 0
            if (AppSettings.getHardwareAccelerateMode() == 0) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        webView.setWebChromeClient(new WebChromeClient());

        // Set auth within the web client
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                try {
                    String username = options.get("username");
                    String password = options.get("password");

                    // Both values must be non-empty. If either is missing, the challenge is left
                    // unanswered; if either is absent from options, the NullPointerException is
                    // caught below.
                    if (!username.isEmpty() && !password.isEmpty())
                        handler.proceed(username, password);

                } catch (NullPointerException ignored) {
                    // We might well not get any credentials instructed, so swallow this exception
                }
            }

            // The view is only removed from its container here. The webView field stays set, so
            // stop still destroys it.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Remove the webview from the container
                if (webView != null)
                    container.removeView(webView);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (injectViewport) {
                    //adds in a Viewport width Override to any elements that may specify it
                    view.loadUrl("javascript:var viewPort = document.head.querySelector(\"meta[name=viewport]\"); if (viewPort.content.indexOf(\"[[ViewPortWidth]]\") > -1) { viewPort.content = viewPort.content.replace(\"[[ViewPortWidth]]\", \"" + width + "\");} void(0);");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView.
                return false;
            }
        });
    }

    @Override
    public void stop() {
        // Because webView is set to null at the end of this block, a second stop skips straight to
        // the parent's stop.
        if (webView != null) {
            removeViewFromLayout();

            // Clear the page on older versions
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                webView.loadUrl("about:blank");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                webView.freeMemory();

            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        super.stop();
    }

    /**
     * Load the content with a default update interval of 5 minutes
     */
    protected void loadContent() {
        loadContent(5);
    }

    /**
     * Load the Content, using the parameter as the default update interval
     * @param defaultUpdateInterval default update interval in minutes
     */
    protected void loadContent(int defaultUpdateInterval) {
        // Setting this makes the page's viewport token get replaced again when the page finishes
        // loading.
        injectViewport = true;
        boolean isCacheValid = true;

        // Work out a file name
        String fileName = region.layout.getLayoutId() + "_" + region.regionName + "_" + fileId + ".html";

        // Where the cached file is stored
        options.put("cacheFilePath", FileManager.getStorageDir(player) + File.separator + fileName);
        //get the browser to point to the local server
        options.put("uri", AppSettings.getLocalServerUrl() + fileName);

        try {
            boolean downloadInvoked = false;
            File htmlFile = FileManager.getFile(player, fileName);

            // Update interval in minutes
            int updateInterval = Integer.parseInt(options.getOr("updateInterval", ""+defaultUpdateInterval));

            Date now = new Date();

            // An updateInterval of 0 takes the download branch every time, even when the file
            // exists.
            if ((htmlFile.exists()) && (updateInterval != 0)) {
                if (htmlFile.lastModified() < region.layout.modifiedTime) {
                    // Layout is newer than the cached file
                    // so re-call
                    isCacheValid = false;
                } else if (htmlFile.lastModified() + (updateInterval * 60 * 1000) < now.getTime()) {
                    // Cached file is older than the update interval
                    // so re-call
                    isCacheValid = false;
                }
            } else {
                // File missing or no update interval - download now
                downloadInvoked = true;

                try {
                    // Fetch the widget HTML into the local cache
                    XmdsTaskManager.submitXmdsTask(new RemoteResourceTask(player.getApplicationContext(), region.layout.getLayoutId(), region.regionName, fileId, width, fileName));
                } catch (XmdsException e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.WARNING, logTag, e.getMessage()));
                }

                // Check it exists now
                if (!htmlFile.exists())
                    throw new Exception("File does not exist");
            }

            // Open the file and parse to see if it contains our token
            String fileContent;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                fileContent = Files.asCharSource(htmlFile, StandardCharsets.UTF_8).read();
            else
                fileContent = Files.toString(htmlFile, Charsets.UTF_8);

            // Only an existing cached file is rewritten with the width. A file just downloaded
            // keeps the token, and onPageFinished replaces it at display time instead.
            if (!downloadInvoked && fileContent.contains("[[ViewPortWidth]]")) {
                fileContent = fileContent.replace("[[ViewPortWidth]]", width + "");
                // Update the file
                ByteSink outStream = Files.asByteSink(htmlFile);
                outStream.write(fileContent.getBytes());
            }

            // Pull out the content duration (as commented in the HTML)
            try {
                // For example, "<!-- DURATION=30 -->" sets durationSec to 30. A non-integer value
                // is logged here and leaves the duration unchanged.
                final Pattern p = Pattern.compile("<!-- DURATION=(.*?) -->");
                Matcher m = p.matcher(fileContent);
                if (m.find())
                    durationSec = Integer.parseInt(m.group(1));

            } catch (Exception e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(
                        player.getApplicationContext(),
                        LogEntry.ERROR,
                        logTag,
                        "Unable to extract duration. Ex = " + e.getMessage()
                ));
            }
        } catch (Exception e) {
            // Any failure above leaves the item not ready and submits no refresh task.
            setReady(false);
            return;
        }

        // If the cache is invalid, then fire off a new download task.
        if (!isCacheValid) {
            try {
                // Fetch the widget HTML into the local cache
                XmdsTaskManager.submitXmdsTask(new RemoteResourceTask(player.getApplicationContext(), region.layout.getLayoutId(), region.regionName, fileId, width, fileName));
            } catch (XmdsException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.WARNING, logTag, e.getMessage()));
            }
        }

        setReady(true);
    }

    /**
     * The "scaleFactor" option must be present and numeric, otherwise the parse throws. fitText
     * and scaleText are always opposite values, and numItems is always 0.
     */
    String buildRenderScript(String type) {
        boolean fitText = options.getOr("fitText", "0").equals("1");
        double scaleFactor = Double.parseDouble(options.get("scaleFactor"));

        return "<script type='text/javascript'>" +
            "   function init() { " +
            "       $('#innerContent').xiboRender({ " +
            "           type: '" +type+ "'," +
            "           direction: '" + options.getOr("direction", "none") + "'," +
            "           duration: " + durationSec + "," +
            "           durationIsPerItem: " + ((options.getOr("durationIsPerItem", "0").equals("1")) ? "true" : "false") + "," +
            "           numItems: " + 0 + "," +
            "           width: " + width + "," +
            "           height: " + height + "," +
            "           originalWidth: " + options.get("originalWidth") + "," +
            "           originalHeight: " + options.get("originalHeight") + "," +
            "           scrollSpeed: " + options.getOr("scrollSpeed", "1") + "," +
            "           fitText: " + ((fitText) ? "true" : "false") + "," +
            "           scaleText: " + ((fitText) ? "false" : "true") + "," +
            "           scaleFactor: " + scaleFactor +
            "       });" +
            "   } " +
            "</script>";
    }
    /**
     * Builds five script tags pointing at files in the app's files dir, emitted in the fixed order
     * listed.
     */
    String buildScriptTags() {
        File filesDir = player.getFilesDir();

        String js1 = "<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.min.js\"></script>";
        String js2 = "<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery-cycle.min.js\"></script>";
        String js3 = "<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.marquee.js\"></script>";
        String js4 = "<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.fittext.js\"></script>";
        String js5 = "<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_xibo-text-render.js\"></script>";

        return js1 + js2 + js3 + js4 + js5;
    }
    /**
     * readLine drops line terminators, so the lines of the xibo.html asset are joined with no
     * separator between them.
     */
    String readTemplate() throws IOException {
        AssetManager am = player.getAssets();
        InputStream inputStream = am.open("xibo.html");
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();
        String s;
        while (((s = bufferedReader.readLine()) != null)) {
            sb.append(s);
        }

        bufferedReader.close();
        inputStreamReader.close();
        inputStream.close();

        return sb.toString();
    }
    /**
     * Overwrites the named file in player storage. Write errors are logged and not thrown, so
     * callers carry on as if the write worked.
     */
    void saveTempFile(String fileName, String html) {
        try {
            File tempFile = FileManager.getFile(player, fileName);

            Files.write(html.getBytes(), tempFile);
        }
        catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), logTag, "Unable to save the temporary file to disk for " + fileId));
        }
    }
}
