package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ImageView;

import org.joda.time.LocalDateTime;
import org.junit.Test;

import java.util.ArrayList;

import uk.org.galrivio.messages.LayoutReportPlayDurationEvent;

/** Interrupt layouts with a share of voice, as an interrupt runner and its tracker pick them on Player's screen. */
public class InterruptShareTest extends PlaybackTestCase {
    private ScheduleItem interrupt(int layoutId, int shareOfVoice) throws Exception {
        library(layoutId + ".xlf", "<layout width=\"1920\" height=\"1080\"><region id=\"i\" width=\"1920\" height=\"1080\""
                + " top=\"0\" left=\"0\"><media id=\"" + layoutId + "\" type=\"image\" duration=\"10\"><options><uri>logo.png</uri>"
                + "</options><raw/></media></region></layout>");
        ScheduleItem item = new ScheduleItem();
        item.title = "layout";
        item.priority = layoutId;
        item.fileName = layoutId + ".xlf";
        item.weight = layoutId;
        item.playLimit = shareOfVoice;
        item.fromDate = LocalDateTime.now().minusDays(1);
        item.toDate = LocalDateTime.now().plusDays(1);
        return item;
    }

    @Test
    public void theLayoutFurthestFromItsShareComesNextAndAFulfilledScheduleEnds() throws Exception {
        oneMedia("<media id=\"44\" type=\"image\" duration=\"10\"><options><uri>logo.png</uri></options><raw/></media>");
        start();
        await(ImageView.class);
        ArrayList<ScheduleItem> items = new ArrayList<>();
        items.add(interrupt(21, 600));
        items.add(interrupt(20, 600));
        // an interrupt runner and tracker of their own, beside the display manager's
        LayoutManager runner = new LayoutManager(player, player.displayManager, player.findViewById(R.id.main_layout), "interrupt");
        InterruptTracker tracker = new InterruptTracker(context, runner);
        tracker.loadState();
        runner.getSchedule().addAll(items);
        tracker.updateLayouts(items);
        tracker.addInterruption(new LayoutReportPlayDurationEvent(21, 300, 21, "stop"));

        tracker.evaluate();
        runner.setNextLayout();
        assertEquals(20, runner.getNextLayoutId());

        // both have had their share this hour: preparing the next one gives up instead of spinning
        tracker.addInterruption(new LayoutReportPlayDurationEvent(21, 300, 21, "stop"));
        tracker.addInterruption(new LayoutReportPlayDurationEvent(20, 600, 20, "stop"));
        tracker.evaluate();
        Thread next = new Thread(runner::setNextLayout);
        next.start();
        next.join(10000);
        assertFalse(next.isAlive());
    }
}
