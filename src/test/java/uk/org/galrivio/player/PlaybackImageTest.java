package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.org.galrivio.workaround.StretchVideoView;

/** Native media: each shows in Player's window from a layout that holds it, with its options. */
public class PlaybackImageTest extends PlaybackTestCase {
    @Test
    public void imageShowsWithItsScale() throws Exception {
        oneMedia("<media id=\"44\" type=\"image\" duration=\"10\" fileId=\"44\"><options><uri>logo.png</uri>"
                + "<scaleType>stretch</scaleType></options><raw/></media>");
        start();
        ImageView view = await(ImageView.class);
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
    }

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
        registerMedia("clip.mp4");
        start();
        VideoView view = await(VideoView.class);
        assertTrue(view instanceof StretchVideoView);
    }

    @Test
    public void audioPlaysLooped() throws Exception {
        registerMedia("song.mp3");
        List<MediaPlayer> players = new ArrayList<>();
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
        oneMedia("<media id=\"46\" type=\"localvideo\" duration=\"0\"><options><uri>"
                + java.net.URLEncoder.encode(uri.toString(), "UTF-8") + "</uri></options><raw/></media>");
        start();
        VideoView view = await(VideoView.class);
        assertEquals(VideoView.class, view.getClass());
    }
}
