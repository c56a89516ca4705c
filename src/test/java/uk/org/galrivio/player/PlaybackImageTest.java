/*
 * Checks which native views and media players the player creates for each media type and its
 * options. Each test writes a schedule and layouts into the library with the base case's helpers,
 * then starts the player and waits for a view to appear. Time is advanced by idling the main
 * looper one second at a time, with short real sleeps so background work can catch up. Results are
 * read from the views under the main layout or from ShadowMediaPlayer state. Media files hold
 * placeholder text, so they can be prepared only once registerMedia has given ShadowMediaPlayer a
 * duration for them.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import uk.org.galrivio.workaround.CachedBitmap;
import uk.org.galrivio.workaround.SelfRecyclingImageView;
import uk.org.galrivio.workaround.StretchVideoView;

/** Native media: each shows in Player's window from a layout that holds it, with its options. */
public class PlaybackImageTest extends PlaybackTestCase {
    @Test
    public void imageShowsWithItsScale() throws Exception {
        oneMedia("<media id=\"44\" type=\"image\" duration=\"10\" fileId=\"44\"><options><uri>logo.png</uri>"
                + "<scaleType>stretch</scaleType></options><raw/></media>");
        start();
        ImageView view = await(ImageView.class);
        // The "stretch" scale type is expected to become FIT_XY.
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
    }

    /**
     * Writes a placeholder file and registers a 5000 ms duration with no preparation delay under
     * both data-source forms of its file URI. A player set up with either setDataSource overload
     * then finds the media.
     */
    private Uri registerMedia(String name) throws Exception {
        library(name, "not really a video");
        Uri uri = Uri.parse("file://" + new File(context.getFilesDir(), name).getAbsolutePath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri, null), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return uri;
    }

    @Test
    public void videoPlaysStretched() throws Exception {
        oneMedia("<media id=\"45\" type=\"video\" duration=\"0\" fileId=\"45\"><options><uri>clip.mp4</uri>"
                + "<scaleType>stretch</scaleType><mute>1</mute></options><raw/></media>");
        // Registration has to happen before start so the video can be prepared when the layout
        // loads.
        registerMedia("clip.mp4");
        start();
        VideoView view = await(VideoView.class);
        // Because of the stretch option, the view is expected to be the StretchVideoView subclass.
        assertTrue(view instanceof StretchVideoView);
    }

    @Test
    public void audioPlaysLooped() throws Exception {
        registerMedia("song.mp3");
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, and the most recently created one
        // is taken to be the audio's.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        oneMedia("<media id=\"47\" type=\"audio\" duration=\"20\" fileId=\"47\"><options><uri>song.mp3</uri>"
                + "<loop>1</loop></options><raw/></media>");
        start();
        await(View.class);
        assertTrue(players.get(players.size() - 1).isLooping());
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void localVideoPlaysItsPath() throws Exception {
        Uri uri = registerMedia("stream.mp4");
        // A localvideo's uri is the URL-encoded full file URI rather than a library file name.
        oneMedia("<media id=\"46\" type=\"localvideo\" duration=\"0\"><options><uri>"
                + java.net.URLEncoder.encode(uri.toString(), "UTF-8") + "</uri></options><raw/></media>");
        start();
        VideoView view = await(VideoView.class);
        // The exact class is compared because no stretch option is set, so the plain VideoView is
        // expected and not the subclass.
        assertEquals(VideoView.class, view.getClass());
    }

    @Test
    public void audioThatRunsToItsEndEndsEveryTimeTheRegionComesBackToIt() throws Exception {
        registerMedia("song.mp3");
        library("schedule.xml", "<schedule><layout file=\"12\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\""
                + " priority=\"0\" scheduleid=\"3\"/></schedule>");
        // Region a loops over audio with duration 0, which runs for its registered 5 s, then a 2 s
        // image, so one pass takes about 7 s. Region b's 60 s image keeps the layout on screen for
        // the whole test.
        library("12.xlf", "<layout width=\"1920\" height=\"1080\"><region id=\"a\" width=\"960\" height=\"1080\" top=\"0\""
                + " left=\"0\"><options><loop>1</loop></options><media id=\"45\" type=\"audio\" duration=\"0\"><options>"
                + "<uri>song.mp3</uri></options><raw/></media><media id=\"46\" type=\"image\" duration=\"2\"><options>"
                + "<uri>logo.png</uri><scaleType>stretch</scaleType></options><raw/></media></region><region id=\"b\" width=\"960\""
                + " height=\"1080\" top=\"0\" left=\"960\"><media id=\"47\" type=\"image\" duration=\"60\"><options>"
                + "<uri>logo.png</uri><scaleType>stretch</scaleType></options><raw/></media></region></layout>");
        start();
        await(ImageView.class);
        int audioEnds = 0;
        boolean shown = false;
        for (int step = 0; step < 40 && audioEnds < 2; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
            // region a's image, after its audio has ended
            boolean now = find(player.findViewById(R.id.main_layout), ImageView.class).size() == 2;
            // Only a change from one image to two is counted, so each return to region a's image
            // after the audio ends adds one.
            if (now && !shown)
                audioEnds++;
            shown = now;
        }
        assertEquals(2, audioEnds);
    }

    @Test
    public void aMediaThatCannotBeReadiedIsLeftOutAndTheRestPlays() throws Exception {
        registerMedia("song.mp3");
        // Media 48 names a missing file and has child audio. Media 49 is the only stretched image,
        // so seeing FIT_XY shows that the rest of the region still played.
        oneMedia("<media id=\"48\" type=\"audio\" duration=\"10\"><options><uri>missing.mp3</uri></options><raw/>"
                + "<audio><uri>song.mp3</uri></audio></media><media id=\"49\" type=\"image\" duration=\"10\"><options>"
                + "<uri>logo.png</uri><scaleType>stretch</scaleType></options><raw/></media>");
        start();
        assertEquals(ImageView.ScaleType.FIT_XY, await(ImageView.class).getScaleType());
    }

    @Test
    public void childAudioPlaysOnEveryPass() throws Exception {
        registerMedia("song.mp3");
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        library("schedule.xml", "<schedule><layout file=\"12\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\""
                + " priority=\"0\" scheduleid=\"3\"/></schedule>");
        library("12.xlf", "<layout width=\"1920\" height=\"1080\"><region id=\"a\" width=\"960\" height=\"1080\" top=\"0\""
                + " left=\"0\"><options><loop>1</loop></options><media id=\"46\" type=\"image\" duration=\"2\"><options>"
                + "<uri>logo.png</uri></options><raw/><audio><uri loop=\"1\">song.mp3</uri></audio></media>"
                + "<media id=\"47\" type=\"image\" duration=\"2\"><options><uri>logo.png</uri></options><raw/></media></region>"
                + "<region id=\"b\" width=\"960\" height=\"1080\" top=\"0\" left=\"960\"><media id=\"48\" type=\"image\""
                + " duration=\"60\"><options><uri>logo.png</uri></options><raw/></media></region></layout>");
        start();
        await(ImageView.class);
        Set<MediaPlayer> played = new HashSet<>();
        for (int step = 0; step < 12; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
            // Distinct MediaPlayer objects that reached STARTED are collected in a set. Meeting
            // the threshold therefore needs a separate started player for each pass.
            for (MediaPlayer mediaPlayer : players)
                if (shadowOf(mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED)
                    played.add(mediaPlayer);
        }
        // a pass is 4 s: the first and two more passes each play the audio
        assertTrue(played.size() + " of " + players.size(), played.size() >= 3);
    }

    @Test
    public void aSyncedMediaThatCannotStartMakesWayForTheNext() throws Exception {
        unplayableAudio("bad.mp3");
        library("schedule.xml", "<schedule><layout file=\"12\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\""
                + " priority=\"0\" scheduleid=\"3\" syncEvent=\"s1\"/></schedule>");
        library("12.xlf", "<layout width=\"1920\" height=\"1080\"><region id=\"a\" width=\"1920\" height=\"1080\" top=\"0\""
                + " left=\"0\"><options><loop>1</loop></options><media id=\"46\" type=\"image\" duration=\"2\"><options>"
                + "<uri>logo.png</uri></options><raw/></media><media id=\"47\" type=\"audio\" duration=\"30\"><options>"
                + "<uri>bad.mp3</uri></options><raw/></media><media id=\"48\" type=\"image\" duration=\"30\"><options>"
                + "<uri>logo.png</uri><scaleType>stretch</scaleType></options><raw/></media></region></layout>");
        start();
        await(ImageView.class);
        // started after the sync delay, the audio fails: the stretched image follows it, not 30 s later
        boolean next = false;
        // At most 10 s is allowed, well under the audio's 30 s duration. Only media 48 is
        // stretched, so finding FIT_XY shows that the failed audio handed over early.
        for (int step = 0; step < 10 && !next; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
            for (ImageView view : find(player.findViewById(R.id.main_layout), ImageView.class))
                next |= view.getScaleType() == ImageView.ScaleType.FIT_XY;
        }
        assertTrue(next);
    }

    @Test
    public void anImageSetAgainOnItsViewStaysShown() {
        context = org.robolectric.RuntimeEnvironment.getApplication();
        CachedBitmap image = new CachedBitmap("k", context.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        SelfRecyclingImageView view = new SelfRecyclingImageView(context);
        // The bitmap is acquired once and then set twice on the same view. After the release it
        // must still be held, so setting the same drawable again has to leave the view's hold in
        // place.
        image.acquire();
        view.setImageDrawable(image);
        view.setImageDrawable(image);
        // its media lets go: the view still shows it
        image.release();
        assertTrue(image.hasBitmap());
    }

    @Test
    public void aFileThatFailsToPlayIsBlacklisted() throws Exception {
        library("bad.mp3", "not audio");
        Uri uri = Uri.parse("file://" + new File(context.getFilesDir(), "bad.mp3").getAbsolutePath());
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // The fake player reports an IO error one second into playback. The five looper seconds
        // that follow let the player react to it.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_IO, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), info);
        oneMedia("<media id=\"48\" type=\"audio\" duration=\"5\"><options><uri>bad.mp3</uri></options><raw/></media>");
        start();
        await(View.class);
        for (int step = 0; step < 5; step++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The error is expected to be recorded against the file name and to make the file count as
        // unavailable.
        assertTrue(FileManager.getInstance(context).hasError("bad.mp3"));
        assertTrue(!FileManager.getInstance(context).isFileAvailable(context, "bad.mp3"));
    }
}
