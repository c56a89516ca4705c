/*
 * Runs the player's XMDS collection cycle against a CmsServer that serves a temporary folder and
 * writes what the player submits to its records subfolder. startCms fills the folder with
 * settings, a two-layout schedule, both layouts, an HTML resource and an image and video of random
 * bytes, starts the server on a free port, points the preferences at it and marks the display
 * licensed and enabled. Each test changes files in the folder (serverKey, retryAfter, displays,
 * version, settings) to make the server answer differently, runs the cycle through XmdsService and
 * polls for results with waitFor. Static state is reset before and after every test, and stopCms
 * waits for queued tasks to end before stopping the server.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import cms.CmsServer;
import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.StatRecord;
import uk.org.galrivio.log.SyncDatabase;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.soap.XmdsClient;

/** The XMDS collection cycle against the CMS stand-in, and the rules it rests on. */
public class XmdsCycleTest extends PlayerTestCase {
    /**
     * Source of every served file; libraryMatches compares downloads with it and record reads what
     * the player sent.
     */
    private File folder;
    private CmsServer cms;
    private Context context;
    /**
     * A fixed seed gives the same file bytes on every run, so a failure repeats.
     */
    private final Random random = new Random(5);

    @Before
    public void startCms() throws Exception {
        // Cleared at the start as well, in case an earlier test in the same JVM left statics set.
        resetStatics();
        context = RuntimeEnvironment.getApplication();
        folder = Files.createTempDirectory("cms").toFile();
        write("settings.properties", "collectInterval=60\nstatsEnabled=true\n");
        // Both layouts run from 2020 to 2099, so both are current and all their files are
        // required.
        write("schedule.xml", "<schedule><default file=\"1\"/>"
                + "<layout file=\"1\" fromdt=\"2020-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\" priority=\"0\" scheduleid=\"3\"/>"
                + "<layout file=\"2\" fromdt=\"2020-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\" priority=\"0\" scheduleid=\"4\"/></schedule>");
        // The HTML resource's name joins layout 1, region r1 and media 4.
        write("layouts/1.xlf", "<layout width=\"1920\" height=\"1080\"><region id=\"r1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
                + "<media id=\"3\" type=\"image\" duration=\"10\" fileId=\"3\"><options><uri>3.png</uri></options><raw/></media>"
                + "<media id=\"4\" type=\"text\" render=\"html\" duration=\"10\"><options/><raw/></media></region></layout>");
        write("layouts/2.xlf", "<layout width=\"1920\" height=\"1080\"><region id=\"r1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
                + "<media id=\"5\" type=\"video\" duration=\"0\" fileId=\"5\"><options><uri>5.mp4</uri></options><raw/></media></region></layout>");
        write("resources/1_r1_4.html", "<html><body>Hello</body></html>");
        // 1,500,000 bytes; partialDownloadsAreResumed leaves the first 1,200,000 on disk.
        write("media/3.png", bytes(1500000)); // two getFile chunks
        write("http/5.mp4", bytes(300000));

        int port;
        // Binding port 0 finds a free port; the socket is closed before CmsServer binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        cms = new CmsServer(folder, port);
        cms.start();

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverAddress", cms.getAddress())
                .putString("serverKey", "test").putString("hardwareKey", "hw1").commit();
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        // A licensed display that an earlier cycle enabled: a fault must disable it
        AppState.setLicensed(context, true);
        AppState.setEnabled(true);
        // Robolectric's StatFs reports 100000 blocks, 80000 free and 80000 available for the
        // library path.
        ShadowStatFs.registerStats(FileManager.getStoragePath(context), 100000, 80000, 80000);
    }

    @After
    public void stopCms() throws Exception {
        // Downloads and calls a cycle left running post events: they end before the next test's player starts
        waitFor(() -> XmdsTaskManager.getFileTaskCount() + XmdsTaskManager.getXmdsTaskCount() == 0);
        cms.stop();
        // Undoes the Joda clock offset that overnightDownloadWindowIsOpenBeforeMidnight sets.
        DateTimeUtils.setCurrentMillisSystem();
        resetStatics();
        AppState.setEnabled(false);
        FileManager.deleteRecursively(folder);
    }

    @Test
    public void collectionCycleDownloadsEverythingAndSubmitsLogStatsStatus() throws Exception {
        AppState.setEnabled(false); // not yet registered: the cycle's registration enables it
        XmdsTaskManager.submitLogEvent(new LogEntry(context, "Test", "a log line"));
        StatRecord stat = new StatRecord(context, 3, 1);
        // The second constructor argument is the layout id, as the layoutid="1" check on stats.xml
        // shows.
        stat.setFrom(LocalDateTime.now().minusMinutes(2));
        stat.setTo(LocalDateTime.now().minusMinutes(1));
        XmdsTaskManager.submitDbTask(stat);
        // Log and stat submissions are written asynchronously; the cycle runs only once both
        // tables hold rows, so the submissions include them.
        waitFor(() -> rows("log") > 0 && rows("stat") > 0);

        runCycle();

        // Every file must match byte for byte and by MD5, and the inventory must hold at least one
        // complete entry and none incomplete.
        waitFor(() -> libraryMatches("1.xlf", "layouts/1.xlf") && libraryMatches("2.xlf", "layouts/2.xlf")
                && libraryMatches("3.png", "media/3.png") && libraryMatches("5.mp4", "http/5.mp4")
                && libraryMatches("1_r1_4.html", "resources/1_r1_4.html") && libraryMatches("schedule.xml", "schedule.xml")
                && record("log.xml").contains("a log line") && record("stats.xml").contains("layoutid=\"1\"")
                && record("status.json").contains("packageName") && !record("inventory.xml").contains("complete=\"0\"")
                && record("inventory.xml").contains("complete=\"1\""));
        String register = record("register.json");
        // The channel must be the credentials hash, and a Base64 DER public key begins with MII.
        assertTrue(register, register.contains("\"xmrChannel\":\"" + AppSettings.getCredentialsHash() + "\"") && register.contains("\"xmrPubKey\":\"MII"));
        assertTrue(AppState.getEnabled());
    }

    @Test
    public void fileWithBadMd5IsDeletedAndFetchedAgain() throws Exception {
        byte[] bad = Files.readAllBytes(new File(folder, "media/3.png").toPath());
        // One changed byte makes the local file's MD5 differ from the server's, so the cycle must
        // replace it.
        bad[10]++;
        Files.write(FileManager.getFile(context, "3.png").toPath(), bad);

        runCycle();

        waitFor(() -> libraryMatches("3.png", "media/3.png"));
    }

    @Test
    public void partialDownloadsAreResumed() throws Exception {
        byte[] image = Files.readAllBytes(new File(folder, "media/3.png").toPath());
        byte[] video = Files.readAllBytes(new File(folder, "http/5.mp4").toPath());
        // The image is cut to 1,200,000 of 1,500,000 bytes and the video to 1,000 of 300,000; both
        // must end up whole.
        Files.write(FileManager.getFile(context, "3.png").toPath(), Arrays.copyOf(image, 1200000));
        Files.write(FileManager.getFile(context, "5.mp4").toPath(), Arrays.copyOf(video, 1000));

        runCycle();

        waitFor(() -> libraryMatches("3.png", "media/3.png") && libraryMatches("5.mp4", "http/5.mp4"));
    }

    @Test
    public void hourlyStatsKeepEachLayoutApart() throws Exception {
        write("settings.properties", "collectInterval=60\nstatsEnabled=true\naggregationLevel=Hourly\n");
        // Both stats start at ten past the same hour and end 1 and 2 minutes later, so grouping by
        // hour alone would merge them into one row.
        LocalDateTime from = LocalDateTime.now().minusHours(2).withMinuteOfHour(10).withSecondOfMinute(0);
        for (int layoutId = 1; layoutId <= 2; layoutId++) {
            StatRecord stat = new StatRecord(context, 3, layoutId);
            stat.setFrom(from);
            stat.setTo(from.plusMinutes(layoutId));
            XmdsTaskManager.submitDbTask(stat);
        }
        // Exactly two rows, one per layout, must be stored before the cycle submits them.
        waitFor(() -> rows("stat") == 2);

        runCycle();

        waitFor(() -> record("stats.xml").contains("layoutid=\"1\"") && record("stats.xml").contains("layoutid=\"2\""));
    }

    @Test
    public void overnightDownloadWindowIsOpenBeforeMidnight() throws Exception {
        // The window crosses midnight: 22:00 to 06:00.
        write("settings.properties", "collectInterval=60\ndownloadStartWindow=22:00\ndownloadEndWindow=06:00\n");
        // Shifts the Joda clock to 23:00 today, inside the evening part of the window.
        DateTimeUtils.setCurrentMillisOffset(LocalDateTime.now().withTime(23, 0, 0, 0).toDateTime().getMillis() - System.currentTimeMillis());

        runCycle();

        waitFor(() -> libraryMatches("3.png", "media/3.png"));
    }

    @Test
    public void libraryTidyRemovesAnOldPackagedHtmlArchiveWithItsUnpackedFolder() throws Exception {
        File archive = FileManager.getFile(context, "9.htz");
        File unpacked = new File(FileManager.getStorageDir(context), "package_9");
        Files.write(archive.toPath(), bytes(100));
        unpacked.mkdirs();
        Files.write(new File(unpacked, "index.html").toPath(), bytes(100));
        // Dated 8 days back (8 × 86,400,000 ms); file 9 appears in no layout or schedule.
        archive.setLastModified(System.currentTimeMillis() - 8 * 86400000L);

        runCycle();

        // The unpacked folder is checked only once the archive is gone.
        waitFor(() -> !archive.exists());
        assertFalse(unpacked.exists());
    }

    /**
     * Asserted as soon as runCycle returns, so the refusal must be handled inside onHandleIntent;
     * the timeout ends a hung cycle.
     */
    @Test(timeout = 20000)
    public void wrongServerKeyFaultDisablesTheDisplay() throws Exception {
        // The server now expects a key that differs from the player's "test".
        write("serverKey", "other");

        runCycle();

        assertFalse(AppState.getEnabled());
        assertTrue(AppState.getCollectStatus(), AppState.getCollectStatus().contains("Server Key is not valid"));
        // No schedule may be fetched after the fault.
        assertFalse(FileManager.getFile(context, "schedule.xml").exists());
    }

    @Test(timeout = 20000)
    public void tooManyRequestsBacksOffWithoutResending() throws Exception {
        // The server answers with a retry-after of 120 seconds; the check below asks only for more
        // than 100, leaving 20 seconds of slack.
        write("retryAfter", "120");

        runCycle();

        assertTrue(XmdsClient.isBackingOff());
        assertTrue(XmdsClient.getRetryAfter().isAfter(LocalDateTime.now().plusSeconds(100)));
        // No schedule may be fetched while backing off.
        assertFalse(FileManager.getFile(context, "schedule.xml").exists());
    }

    @Test
    public void readyNewVersion3CmsIsTaken() throws Exception {
        File newFolder = Files.createTempDirectory("cms").toFile();
        // The second server reports version 3.
        Files.write(new File(newFolder, "version").toPath(), "3".getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CmsServer newCms = new CmsServer(newFolder, port);
        newCms.start();
        try {
            // Settings from the first server name the new CMS with the same key "test", so
            // register must move to it and enable the display.
            write("settings.properties", "collectInterval=60\nnewCmsAddress=" + newCms.getAddress() + "\nnewCmsKey=test\n");
            AppState.setEnabled(false);

            new RegisterTask(context).register();

            assertTrue(AppSettings.getServerAddress().equals(newCms.getAddress()) && AppState.getEnabled());
        } finally {
            newCms.stop();
            FileManager.deleteRecursively(newFolder);
        }
    }

    @Test(timeout = 20000)
    public void unknownDisplayIsNotReady() throws Exception {
        // The server knows only another-display, not hw1.
        write("displays", "another-display\n");

        runCycle();

        assertFalse(AppState.getEnabled());
        assertTrue(AppState.getCollectStatus(), AppState.getCollectStatus().contains("awaiting licensing approval"));
        assertFalse(FileManager.getFile(context, "schedule.xml").exists());
    }

    @Test
    public void v4ClientRegistersWithXmrKeyAndSubmitsScreenShot() throws Exception {
        write("version", "4");
        XmdsClient.checkXmdsAvailable(context);
        new RegisterTask(context).register();
        // A 1280×720 bitmap is sent as an XMDS call; the server stores it as
        // records/screenshot-1.jpg.
        XmdsTaskManager.submitXmdsCall(new ScreenShotDispatcher(context, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));

        waitFor(() -> new File(folder, "records/screenshot-1.jpg").length() > 0);
        assertTrue(record("register.json").contains("\"xmrPubKey\":\"MII"));
    }

    /** As the XMDS alarm does: its CollectNowEvent makes the player start XmdsService. */
    private void runCycle() {
        // onHandleIntent runs on the test thread, so the cycle's synchronous part is done when
        // this returns.
        XmdsService service = Robolectric.buildService(XmdsService.class).create().get();
        service.onHandleIntent(new Intent(context, XmdsService.class));
    }

    private boolean libraryMatches(String name, String source) throws Exception {
        File local = FileManager.getFile(context, name);
        // Both the bytes and the MD5 from RequiredFile.md5 must agree.
        return local.exists() && Arrays.equals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(folder, source).toPath()))
                && RequiredFile.md5(local).equals(RequiredFile.md5(new File(folder, source)));
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(SyncDatabase.getInstance(context).getReadableDatabase(), table);
    }

    private String record(String name) throws Exception {
        File f = new File(folder, "records/" + name);
        // Gives an empty string until the server writes the file, so contains checks just keep
        // failing until then.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 20 seconds, then fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private void write(String name, String text) throws Exception {
        write(name, text.getBytes(StandardCharsets.UTF_8));
    }

    private void write(String name, byte[] data) throws Exception {
        File f = new File(folder, name);
        // Creates subfolders such as layouts and media on first use.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    private byte[] bytes(int size) {
        byte[] data = new byte[size];
        random.nextBytes(data);
        return data;
    }

    /** Singletons, back-off deadlines and the licensed flag outlive a test in Robolectric's class loader. */
    private static void resetStatics() throws Exception {
        // Each pair is a class and the name of a static field that is set to null.
        for (Object[] f : new Object[][]{{SyncDatabase.class, "instance"}, {FileManager.class, "instance"},
                {XmdsClient.class, "retryAfter"}, {XmdsClient.class, "suspendedUntil"}, {XmdsClient.class, "blockedUntil"},
                {AppState.class, "licensed"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
