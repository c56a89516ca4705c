package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.messages.InterruptManageEvent;
import uk.org.galrivio.messages.OverlayManageEvent;
import uk.org.galrivio.messages.LayoutReportPlayDurationEvent;

/** An interrupt layout with a share of voice takes turns with the normal schedule on Player's screen. */
public class InterruptShareTest extends PlaybackTestCase {
    private static final String WINDOW = " fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" priority=\"0\"";

    /** Runs the main looper a second a step until the condition holds (up to 60 steps). */
    private boolean until(BooleanSupplier condition) throws Exception {
        for (int step = 0; step < 60 && !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    private static boolean overlayPlays(DisplayManager screen) {
        return screen.activeLayouts.size() == 1 && screen.activeLayouts.get(0).hasActiveRegion() && !screen.activeLayouts.get(0).isPaused();
    }

    @Test
    public void theNormalLayoutIsPausedWhileTheInterruptPlaysAndPlaysAgainAfter() throws Exception {
        oneMedia("<media id=\"44\" type=\"image\" duration=\"10\"><options><uri>logo.png</uri></options><raw/></media>");
        // a share of 3600 s an hour: at any time after the hour's first second the tracker finds it unmet
        library("schedule.xml", "<schedule><default file=\"0\"/><layout file=\"12\"" + WINDOW + " scheduleid=\"3\"/>"
                + "<layout file=\"13\"" + WINDOW + " scheduleid=\"4\" shareOfVoice=\"3600\"/>"
                + "<overlays><overlay file=\"30\"" + WINDOW + " scheduleid=\"5\"/></overlays></schedule>");
        library("30.xlf", "<layout width=\"1920\" height=\"1080\"><region id=\"o\" width=\"200\" height=\"100\" top=\"0\" left=\"0\">"
                + "<options><loop>1</loop></options><media id=\"47\" type=\"image\" duration=\"10\"><options><uri>logo.png</uri>"
                + "</options><raw/></media></region></layout>");
        // two media: an interrupt with a share plays its region round until it is paused
        String text = "<media id=\"45\" type=\"text\" duration=\"5\"><options/><raw><text>Now</text></raw></media>";
        library("13.xlf", "<layout width=\"1920\" height=\"1080\"><region id=\"i\" width=\"1920\" height=\"540\" top=\"540\""
                + " left=\"0\">" + text + text.replace("45", "46") + "</region></layout>");
        start();
        DisplayManager screen = player.displayManager;
        assertTrue(until(() -> screen.interruptRunner.getCurrentLayoutId() == 13 && screen.interruptRunner.isCurrentLayoutPlaying()));

        // past the end of the normal layout, it stays paused under the interrupt, and so does the overlay
        int paused = screen.normalRunner.getCurrentLayoutId();
        for (int step = 0; step < 25; step++) {
            if (step == 10) // the overlays are reassessed, as each new schedule has them
                EventBus.getDefault().post(new OverlayManageEvent());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            assertTrue(screen.normalRunner.isCurrentLayoutPaused());
            assertEquals(paused, screen.normalRunner.getCurrentLayoutId());
            assertFalse(overlayPlays(screen));
        }
        assertTrue(screen.interruptRunner.isCurrentLayoutPlaying());

        // the hour's share is met: the interrupt pauses, its media stop, and the normal layout plays on
        EventBus.getDefault().post(new LayoutReportPlayDurationEvent(4, 3600, 13, "stop"));
        assertTrue(until(() -> screen.interruptManager.getSummary().endsWith("3600 of 3600")));
        EventBus.getDefault().post(new InterruptManageEvent());
        assertTrue(until(() -> screen.interruptRunner.isCurrentLayoutPaused() && screen.normalRunner.isCurrentLayoutPlaying()
                && overlayPlays(screen)));
        assertTrue(find(player.findViewById(R.id.main_layout), WebView.class).isEmpty());

        // every interrupt has had its share: preparing the next one gives up instead of spinning
        Thread next = new Thread(screen.interruptRunner::setNextLayout);
        next.start();
        next.join(10000);
        assertFalse(next.isAlive());
    }

    @Test
    public void aLayoutsPlayTimeIsStillCountedInTheNextHour() throws Exception {
        ScheduleItem item = new ScheduleItem();
        item.scheduleId = 4;
        item.playLimit = 600;
        LayoutManager runner = new LayoutManager(null, null, null, "interrupt");
        runner.appendSchedule(new ArrayList<>(List.of(item)));
        InterruptTracker tracker = new InterruptTracker(RuntimeEnvironment.getApplication(), runner);
        try {
            DateTimeUtils.setCurrentMillisFixed(new LocalDateTime(2026, 3, 2, 10, 59, 0).toDateTime().getMillis());
            tracker.loadState();
            tracker.updateLayouts(runner.getSchedule());
            tracker.addInterruption(new LayoutReportPlayDurationEvent(4, 30, 13, "stop"));

            // the first play time of the new hour: the hour's count starts again from it
            DateTimeUtils.setCurrentMillisFixed(new LocalDateTime(2026, 3, 2, 11, 0, 30).toDateTime().getMillis());
            tracker.addInterruption(new LayoutReportPlayDurationEvent(4, 20, 13, "stop"));
            tracker.evaluate();
            assertEquals(20, item.playCount);
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
