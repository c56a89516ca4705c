package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.messages.GravityEvent;
import uk.org.galrivio.messages.LayoutTimeEvent;

/**
 * Regions take their place, size and stacking from the layout, and keep their own place when the screen is resized;
 * a switch from one layout to the next keeps no released layout as the next.
 */
public class PlaybackRegionTest extends PlaybackTestCase {
    private static String region(String id, int left, int top, int zindex) {
        return "<region id=\"" + id + "\" width=\"960\" height=\"540\" top=\"" + top + "\" left=\"" + left + "\" zindex=\""
                + zindex + "\"><options/><media id=\"" + id + "\" type=\"image\" duration=\"30\"><options><uri>logo.png</uri><scaleType>stretch</scaleType>"
                + "</options><raw/></media></region>";
    }

    private static int[] place(ImageView view) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
        return new int[]{p.leftMargin, p.topMargin, p.width, p.height};
    }

    @Test
    public void regionsArePlacedStackedAndResized() throws Exception {
        library("schedule.xml", "<schedule><layout file=\"12\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\""
                + " priority=\"0\" scheduleid=\"3\"/></schedule>");
        library("12.xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"#336699\">" + region("top", 0, 0, 2)
                + region("bottom", 960, 540, 1) + "</layout>");
        start();
        await(ImageView.class);
        List<ImageView> views = find(player.findViewById(R.id.main_layout), ImageView.class);
        // the region with the lower zindex is added first, so it is drawn under the other
        int[] bottom = place(views.get(0)), top = place(views.get(1));
        assertEquals(top[0] + top[2], bottom[0]);
        assertEquals(top[1] + top[3], bottom[1]);
        assertEquals(top[2], bottom[2]);

        // resize| : the layout shrinks to half the screen, each region keeps its own place within it
        EventBus.getDefault().post(new GravityEvent(50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int[] bottomHalf = place(views.get(0)), topHalf = place(views.get(1));
        assertEquals(top[2] / 2, topHalf[2], 1);
        assertEquals(topHalf[0] + topHalf[2], bottomHalf[0], 1);
        assertEquals(topHalf[1] + topHalf[3], bottomHalf[1], 1);
    }

    @Test
    public void aSwitchLeavesNoReleasedLayoutAsTheNext() throws Exception {
        oneMedia("<media id=\"44\" type=\"image\" duration=\"30\"><options><uri>logo.png</uri></options><raw/></media>");
        start();
        ImageView first = await(ImageView.class);
        LayoutManager runner = player.displayManager.normalRunner;
        for (int step = 0; step < 50 && runner.getNextLayoutId() != 12; step++)
            Thread.sleep(100);
        // held, the runner's monitor keeps the next turn from being prepared until the checks are done
        synchronized (runner) {
            runner.startNextLayout();
            for (int step = 0; step < 10 && runner.getNextLayoutId() != 0; step++)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(0, runner.getNextLayoutId());
        }
        ImageView second = await(ImageView.class);
        assertNotSame(first, second);

        // the prepared turn is no longer ready when it comes (its image blacklisted): the default plays instead
        for (int step = 0; step < 50 && runner.getNextLayoutId() != 12; step++)
            Thread.sleep(100);
        FileManager.getInstance(context).putError("logo.png", "blacklisted");
        try {
            synchronized (runner) {
                runner.startNextLayout();
                for (int step = 0; step < 10 && runner.getCurrentLayoutId() == 12; step++)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertEquals(0, runner.getCurrentLayoutId());
                assertEquals(0, runner.getNextLayoutId());
            }
        } finally {
            // the blacklist outlives the test: the splash of the tests that follow shows logo.png
            FileManager.getInstance(context).clearErrors();
        }
    }

    @Test
    public void aSkipToASyncedLayoutLeavesNoReleasedLayoutAsTheNext() throws Exception {
        String window = " fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" priority=\"0\"";
        oneMedia("<media id=\"44\" type=\"image\" duration=\"30\"><options><uri>logo.png</uri></options><raw/></media>");
        library("14.xlf", "<layout width=\"1920\" height=\"1080\">" + region("r", 0, 0, 1) + "</layout>");
        library("schedule.xml", "<schedule><layout file=\"12\"" + window + " scheduleid=\"3\" syncEvent=\"ev\"/>"
                + "<layout file=\"14\"" + window + " scheduleid=\"6\"/></schedule>");
        start();
        await(ImageView.class);
        LayoutManager runner = player.displayManager.normalRunner;
        for (int step = 0; step < 50 && runner.getNextLayoutId() != 14; step++)
            Thread.sleep(100);
        assertEquals(14, runner.getNextLayoutId());
        // the group starts layout 12 again in a minute: the prepared 14 is dropped for it
        synchronized (runner) {
            player.displayManager.onEventBackgroundThread(new LayoutTimeEvent("ev", 3, 12, SystemClock.uptimeMillis() + 60000));
            assertEquals(0, runner.getNextLayoutId());
        }
        for (int step = 0; step < 50 && runner.getNextLayoutId() != 12; step++)
            Thread.sleep(100);
        assertEquals(12, runner.getNextLayoutId());
    }
}
