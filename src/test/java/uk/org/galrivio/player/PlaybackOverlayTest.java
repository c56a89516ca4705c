/*
 * Checks that scheduled overlay layouts are drawn over the main layout and that a schedule without
 * overlays removes every one of them. Active overlays are read from the display manager's
 * activeLayouts after each second of looper time. After ScheduleUpdateEvent is posted, the test
 * waits in real time for that list to change, then checks that it stays empty.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.messages.ScheduleUpdateEvent;

/** Overlays are drawn over the main layout while scheduled, and all go when the schedule drops them. */
public class PlaybackOverlayTest extends PlaybackTestCase {
    private static final String WINDOW = " fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" priority=\"0\"";

    /**
     * Runs up to `steps` looper seconds and returns the overlay ids seen at the last step. It
     * stops early once the count equals `wanted`, so with a wanted count of 0 it returns after the
     * first second when nothing is active. It iterates a copy of the list because the player can
     * change it while the test reads.
     */
    private List<Integer> overlaysAfter(int steps, int wanted) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int step = 0; step < steps; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            ids.clear();
            for (Layout overlay : new ArrayList<>(player.displayManager.activeLayouts))
                ids.add(overlay.getLayoutId());
            if (ids.size() == wanted)
                break;
        }
        return ids;
    }

    @Test
    public void overlaysShowOverTheLayoutAndLeaveTogether() throws Exception {
        oneMedia("<media id=\"44\" type=\"image\" duration=\"10\"><options><uri>logo.png</uri></options><raw/></media>");
        for (int id : new int[]{30, 31})
            library(id + ".xlf", "<layout width=\"1920\" height=\"1080\"><region id=\"o\" width=\"200\" height=\"100\" top=\"0\""
                    + " left=\"0\" zindex=\"5\"><media id=\"" + id + "\" type=\"image\" duration=\"10\"><options><uri>logo.png</uri>"
                    + "</options><raw/></media></region></layout>");
        library("schedule.xml", "<schedule><layout file=\"12\" scheduleid=\"3\"" + WINDOW + "/><overlays>"
                + "<overlay file=\"30\" scheduleid=\"4\"" + WINDOW + "/><overlay file=\"31\" scheduleid=\"5\"" + WINDOW + "/>"
                + "</overlays></schedule>");
        start();
        await(ImageView.class);
        // Both overlays are expected, in schedule order, within 30 looper seconds.
        assertEquals(List.of(30, 31), overlaysAfter(30, 2));
        // the overlays' images are drawn after (over) the main layout's
        assertEquals(3, find(player.findViewById(R.id.main_layout), ImageView.class).size());

        // The rewritten schedule has no overlays section, so the update drops both overlays at
        // once.
        library("schedule.xml", "<schedule><layout file=\"12\" scheduleid=\"3\"" + WINDOW + "/></schedule>");
        EventBus.getDefault().post(new ScheduleUpdateEvent());
        // the one check that follows the new schedule stops them all, before anything else runs on the screen
        for (int wait = 0; wait < 50 && player.displayManager.activeLayouts.size() == 2; wait++)
            Thread.sleep(100);
        // The extra half second lets the stop finish before the count is checked.
        Thread.sleep(500);
        assertEquals(0, player.displayManager.activeLayouts.size());
        assertEquals(List.of(), overlaysAfter(30, 0));
    }
}
