package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.RequiredFile;

/**
 * Plays a schedule as the app does: schedule.xml and the layouts are written to the library folder, the
 * server address is set so that Player starts its DisplayManager, and the main looper is run until the
 * wanted view appears in Player's main_layout.
 */
public abstract class PlaybackTestCase extends PlayerTestCase {
    protected Context context;
    protected ActivityController<Player> controller;
    protected Player player;

    protected void library(String name, String content) throws Exception {
        context = RuntimeEnvironment.getApplication();
        write(context, name, content);
    }

    /** Writes a file into the library as a download does: the file manager counts it available once its checksum is known. */
    static void write(Context context, String name, String content) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        FileManager.getInstance(context).putChecksum(name, RequiredFile.md5(new File(context.getFilesDir(), name)));
    }

    /** An audio file in the library that the platform's player cannot open. */
    protected void unplayableAudio(String name) throws Exception {
        library(name, "not audio");
        Uri uri = Uri.parse("file://" + new File(context.getFilesDir(), name).getAbsolutePath());
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, uri), new IOException("unreadable"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, uri, null), new IOException("unreadable"));
    }

    /** A schedule with one layout, always on, and that layout holding one full-screen region with one media. */
    protected void oneMedia(String media) throws Exception {
        library("schedule.xml", "<schedule><default file=\"0\"/><layout file=\"12\" fromdt=\"2000-01-01 00:00:00\""
                + " todt=\"2100-01-01 00:00:00\" priority=\"0\" scheduleid=\"3\"/></schedule>");
        library("12.xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\"><region id=\"r1\" width=\"1920\""
                + " height=\"1080\" top=\"0\" left=\"0\" zindex=\"1\"><options><loop>0</loop></options>" + media
                + "</region></layout>");
    }

    protected Player start() {
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", "http://127.0.0.1:9").putString("serverPort", "" + freePort()).commit();
        // settings are loaded once per process: load them again, as a settings change does
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        // a version 3 CMS: text, ticker, embedded and webpage are built on the player, HTML widgets fetched
        AppState.setXmdsVersion(context, 3);
        controller = Robolectric.buildActivity(Player.class).setup();
        player = controller.get();
        return player;
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the main looper, its clock moving on a second a step, until layout 12 plays and a view of the class
     * shows in main_layout (up to 60 steps).
     */
    protected <T extends View> T await(Class<T> type) throws Exception {
        return await(12, type);
    }

    protected <T extends View> T await(int layoutId, Class<T> type) throws Exception {
        for (int step = 0; step < 60; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            List<T> found = find(player.findViewById(R.id.main_layout), type);
            if (player.displayManager.normalRunner.getCurrentLayoutId() == layoutId && !found.isEmpty())
                return found.get(found.size() - 1);
            Thread.sleep(100);
        }
        throw new AssertionError("layout " + player.displayManager.normalRunner.getCurrentLayoutId()
                + " plays, no " + type.getSimpleName() + " of layout " + layoutId + " in main_layout: "
                + dump(player.findViewById(R.id.main_layout), ""));
    }

    protected static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    protected static String dump(View view, String indent) {
        StringBuilder s = new StringBuilder("\n" + indent + view.getClass().getSimpleName());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s.append(dump(((ViewGroup) view).getChildAt(i), indent + "  "));
        return s.toString();
    }

    /** Stops the player; settings are process-wide: leave them as a fresh install has them. */
    @After
    public void stopPlayer() {
        if (controller != null)
            controller.pause().stop().destroy();
        resetSettings(RuntimeEnvironment.getApplication());
    }
}
