package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.org.galrivio.messages.HeartBeatEvent;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/** Web-based media: each is loaded into a WebView in Player's window from a layout that holds it. */
public class PlaybackWebTest extends PlaybackTestCase {
    private String page(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://"));
        // the next layout (the same one again) may be rewriting the page on its own thread: read it whole
        String html = "";
        // Rereads the file up to 50 times, 20 ms apart, until its trimmed text ends with </html>;
        // after the last try it returns whatever it read, so an incomplete page fails at the
        // caller's assertion.
        for (int i = 0; i < 50 && !html.trim().endsWith("</html>"); i++, Thread.sleep(20))
            html = new String(Files.readAllBytes(new File(url.substring(7)).toPath()), StandardCharsets.UTF_8);
        return html;
    }

    @Test
    public void textShowsItsText() throws Exception {
        // The text and its scroll direction must both reach the generated page, the direction as a
        // quoted script option.
        oneMedia("<media id=\"50\" type=\"text\" duration=\"10\"><options><direction>left</direction></options>"
                + "<raw><text>Hello there</text></raw></media>");
        start();
        String html = page(await(WebView.class));
        assertTrue(html.contains("Hello there"));
        assertTrue(html.contains("direction: 'left'"));
    }

    @Test
    public void tickerShowsTheFeedItems() throws Exception {
        // The feed URI is URL-encoded in the options; numItems 1 keeps only the first item, and
        // durationIsPerItem 1 must appear as true beside the duration of 5.
        oneMedia("<media id=\"51\" type=\"ticker\" duration=\"5\"><options><uri>http%3A%2F%2F127.0.0.1%3A9%2Ffeed</uri>"
                + "<updateInterval>60</updateInterval><durationIsPerItem>1</durationIsPerItem><numItems>1</numItems></options>"
                + "<raw><template>[Title]</template></raw></media>");
        // the feed as the last download left it
        library("12_r1_51.xml", "<rss><channel><item><title>First &amp; best</title></item>"
                + "<item><title>Second</title></item></channel></rss>");
        start();
        String html = page(await(WebView.class));
        // The feed's &amp; is decoded once, so the title shows a plain ampersand between tags; the
        // second item is left out by numItems.
        assertTrue(html, html.contains(">First & best<"));
        assertTrue(html, !html.contains("Second"));
        // The spacing is matched exactly, so any change to the template's whitespace fails this
        // check.
        assertTrue(html, html.contains("duration: 5,           durationIsPerItem: true"));
    }

    @Test
    public void webPageLoadsItsUrl() throws Exception {
        // With modeid 1 the WebView loads the decoded URI itself, so only the last loaded URL is
        // checked, not a file.
        oneMedia("<media id=\"52\" type=\"webpage\" duration=\"10\"><options><uri>http%3A%2F%2F127.0.0.1%3A9%2Fpage</uri>"
                + "<modeid>1</modeid></options><raw/></media>");
        start();
        assertEquals("http://127.0.0.1:9/page", shadowOf(await(WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void embeddedShowsItsHtml() throws Exception {
        // The HTML and script arrive entity-escaped in raw and must appear unescaped in the page.
        oneMedia("<media id=\"53\" type=\"embedded\" duration=\"10\"><options/><raw><embedHtml>&lt;b&gt;Embedded&lt;/b&gt;</embedHtml>"
                + "<embedScript>&lt;script&gt;var x;&lt;/script&gt;</embedScript></raw></media>");
        start();
        String html = page(await(WebView.class));
        assertTrue(html.contains("<b>Embedded</b>"));
        assertTrue(html.contains("<script>var x;</script>"));
    }

    @Test
    public void flashPageEmbedsTheMovie() throws Exception {
        // The movie is written to the library so the media counts as available; the page must name
        // it with a transparent wmode.
        oneMedia("<media id=\"54\" type=\"flash\" duration=\"10\"><options><uri>movie.swf</uri></options><raw/></media>");
        library("movie.swf", "swf");
        start();
        String html = page(await(WebView.class));
        assertTrue(html, html.contains("movie.swf' wmode='transparent'"));
    }

    @Test
    public void htmlPackageIsUnzippedAndServed() throws Exception {
        // fileId 55 names the folder the package is unzipped into, and nominatedFile names the
        // page the WebView is sent to.
        oneMedia("<media id=\"55\" type=\"htmlpackage\" duration=\"10\" fileId=\"55\"><options><uri>pack.htz</uri>"
                + "<nominatedFile>start.html</nominatedFile></options><raw/></media>");
        pack("start.html");
        start();
        String url = shadowOf(await(WebView.class)).getLastLoadedUrl();
        assertEquals(AppSettings.getLocalServerUrl() + "package_55/start.html", url);
        // Fetching over a real connection proves the local server serves the unzipped entry.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertEquals("<p>packaged</p>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Zips one entry of the given name with fixed content into pack.htz in the library folder.
     */
    private void pack(String page) throws Exception {
        File zip = new File(context.getFilesDir(), "pack.htz");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(page));
            out.write("<p>packaged</p>".getBytes(StandardCharsets.UTF_8));
        }
        // Recording a checksum is what makes the file manager count the package as available; the
        // value is not the file's MD5 as write would store.
        FileManager.getInstance(context).putChecksum("pack.htz", "x");
    }

    @Test
    public void htmlPackageStartedWithoutAPreloadIsUnzippedFirst() throws Exception {
        // the audio before it cannot be opened, so the package starts straight after, with no preload
        unplayableAudio("bad.mp3");
        // No nominatedFile is given and the entry is index.html; the loaded URL is fetched rather
        // than compared, so only the served content is checked.
        oneMedia("<media id=\"58\" type=\"audio\" duration=\"10\"><options><uri>bad.mp3</uri></options><raw/></media>"
                + "<media id=\"59\" type=\"htmlpackage\" duration=\"10\" fileId=\"59\"><options><uri>pack.htz</uri></options>"
                + "<raw/></media>");
        pack("index.html");
        start();
        String url = shadowOf(await(WebView.class)).getLastLoadedUrl();
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertEquals("<p>packaged</p>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void htmlWidgetIsServedFromTheLocalServer() throws Exception {
        // The widget's HTML is a library file named after layout 12, region r1 and media 57,
        // written here in place of a download.
        oneMedia("<media id=\"57\" type=\"clock\" render=\"html\" duration=\"10\"><options><updateInterval>60</updateInterval></options><raw/></media>");
        library("12_r1_57.html", "<html><body>clock</body></html>");
        start();
        String url = shadowOf(await(WebView.class)).getLastLoadedUrl();
        assertEquals(AppSettings.getLocalServerUrl() + "12_r1_57.html", url);
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertEquals("<html><body>clock</body></html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void theHeartbeatsCheckOfTheLocalServerLeavesNoConnectionOpen() throws Exception {
        oneMedia("<media id=\"50\" type=\"text\" duration=\"10\"><options/><raw><text>Hello there</text></raw></media>");
        start();
        await(WebView.class);
        // The pool's connection count once playback runs is the baseline; two heartbeats, each
        // checking the local server, must not raise it.
        int open = AppState.httpClient.connectionPool().connectionCount();
        for (int beat = 0; beat < 2; beat++)
            player.displayManager.onEventAsync(new HeartBeatEvent(60000));
        assertTrue(AppState.httpClient.connectionPool().connectionCount() <= open);
    }

    @Test
    public void anUnlicensedPlayerShowsTheNoticeAcrossTheSplash() throws Exception {
        // context is set here because start has not run yet, and the licence mode must be in place
        // before Player starts.
        context = org.robolectric.RuntimeEnvironment.getApplication();
        uk.org.galrivio.xmds.AppState.setLicenceMode(context, 3);
        try {
            start();
            // Waits for layout 0, the splash, rather than 12, taking the last WebView found in
            // main_layout.
            WebView notice = await(0, WebView.class);
            android.widget.FrameLayout.LayoutParams place = (android.widget.FrameLayout.LayoutParams) notice.getLayoutParams();
            android.view.ViewGroup screen = player.findViewById(R.id.main_layout);
            assertEquals(0, place.leftMargin);
            // drawn over the splash's background and logo
            for (android.widget.ImageView image : find(screen, android.widget.ImageView.class))
                assertTrue(screen.indexOfChild(image) < screen.indexOfChild(notice));
        } finally {
            // The licence mode lasts beyond this test, so it is put back to 0 even when an
            // assertion fails.
            uk.org.galrivio.xmds.AppState.setLicenceMode(context, 0);
        }
    }
}
