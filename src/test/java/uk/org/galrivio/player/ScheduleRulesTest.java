/*
 * Runs ScheduleManager.assessSchedule directly, with no Player, on a schedule.xml and minimal
 * layout files written to the library, and reads its decisions from what it posts on the default
 * EventBus. A Listener registered before each test collects every PlayerGroups and
 * DefaultLayoutEvent; assess returns the last PlayerGroups once the call returns. The tests cover
 * time windows, priority, the default and splash fallbacks, interrupts with share of voice, and a
 * dated command that must run once.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.messages.PlayerGroups;
import uk.org.galrivio.messages.DefaultLayoutEvent;
import uk.org.galrivio.xmds.AppSettings;

/** The schedule rules: which layouts ScheduleManager picks from schedule.xml and the library. */
public class ScheduleRulesTest extends PlayerTestCase {
    /**
     * EventBus matches onEvent methods by parameter type, so each list gets only its own event
     * class, in posting order.
     */
    public static class Listener {
        public final List<PlayerGroups> groups = new ArrayList<>();
        public final List<DefaultLayoutEvent> defaults = new ArrayList<>();

        public void onEvent(PlayerGroups event) {
            groups.add(event);
        }

        public void onEvent(DefaultLayoutEvent event) {
            defaults.add(event);
        }
    }

    private Context context;
    private final Listener listener = new Listener();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registered before any assess so that no posted event is missed.
        EventBus.getDefault().register(listener);
    }

    private void library(String name, String content) throws Exception {
        PlaybackTestCase.write(context, name, content);
    }

    /**
     * scheduleid is set to the file id, and more is pasted inside the tag before /> to add
     * attributes.
     */
    private static String item(String tag, int file, String from, String to, int priority, String more) {
        return "<" + tag + " file=\"" + file + "\" fromdt=\"" + from + "\" todt=\"" + to + "\" priority=\"" + priority
                + "\" scheduleid=\"" + file + "\"" + more + "/>";
    }

    /**
     * A PAST to FUTURE window spans the time the tests run, so such items are in their window.
     */
    private static final String PAST = "2000-01-01 00:00:00", FUTURE = "2100-01-01 00:00:00";

    /**
     * Each listed id gets a 100x100 layout file; ids left out stay missing from the library, which
     * the fallback tests rely on.
     */
    private PlayerGroups assess(String schedule, int... layouts) throws Exception {
        library("schedule.xml", "<schedule>" + schedule + "</schedule>");
        for (int id : layouts)
            library(id + ".xlf", "<layout width=\"100\" height=\"100\"/>");
        // Empty lists and 0 are passed for the other inputs; the result is read only from the
        // posted event.
        new ScheduleManager(context).assessSchedule(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, new ArrayList<>());
        return listener.groups.get(listener.groups.size() - 1);
    }

    private static List<Integer> ids(List<ScheduleItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (ScheduleItem item : items)
            ids.add(item.layoutId);
        return ids;
    }

    @Test
    public void layoutsInTheirWindowPlay() throws Exception {
        // Layout 14's window opens later, so only 12 and 13 play, in schedule order, and default 5
        // is not chosen.
        PlayerGroups groups = assess("<default file=\"5\"/>" + item("layout", 12, PAST, FUTURE, 0, "")
                + item("layout", 13, PAST, FUTURE, 0, "") + item("layout", 14, "2099-01-01 00:00:00", FUTURE, 0, ""), 5, 12, 13, 14);
        assertEquals(List.of(12, 13), ids(groups.layouts));
    }

    @Test
    public void theHighestPriorityWinsAndTiesAllPlay() throws Exception {
        // Priorities 0, 2, 2, 1: both items at 2 play in schedule order, and those at 1 and 0 are
        // dropped.
        PlayerGroups groups = assess(item("layout", 12, PAST, FUTURE, 0, "") + item("layout", 13, PAST, FUTURE, 2, "")
                + item("layout", 14, PAST, FUTURE, 2, "") + item("layout", 15, PAST, FUTURE, 1, ""), 12, 13, 14, 15);
        assertEquals(List.of(13, 14), ids(groups.layouts));
    }

    @Test
    public void theDefaultPlaysWhenNothingIsInItsWindowAndStaysTheFallback() throws Exception {
        PlayerGroups groups = assess("<default file=\"5\"/>" + item("layout", 12, "2099-01-01 00:00:00", FUTURE, 0, "")
                + "<overlays>" + item("overlay", 30, PAST, FUTURE, 0, "") + "</overlays>", 5, 12, 30);
        assertEquals(List.of(5), ids(groups.layouts));
        assertEquals(List.of(30), ids(groups.overlays));
        // the display manager's fallback layout is the CMS default, not the splash of the interrupts pass
        assertEquals(5, listener.defaults.get(listener.defaults.size() - 1).player.layoutId);
    }

    @Test
    public void theSplashPlaysWhenTheDefaultOrADependentIsMissing() throws Exception {
        // Only 12.xlf is written: default 6 has no file and 12 lists a dependent not in the
        // library, so the splash from 0.xlf plays as the single layout.
        PlayerGroups groups = assess("<default file=\"6\"/>" + item("layout", 12, PAST, FUTURE, 0, " dependents=\"missing.png\""), 12);
        assertEquals(1, groups.layouts.size());
        assertEquals("splash", groups.layouts.get(0).type);
        assertEquals("0.xlf", groups.layouts.get(0).fileName);
    }

    @Test
    public void interruptsAreKeptApartWithTheirShareOfVoice() throws Exception {
        // shareOfVoice 600 moves layout 20 into the interrupts with a playLimit of 600, while 12
        // stays a normal layout.
        PlayerGroups groups = assess(item("layout", 12, PAST, FUTURE, 0, "") + item("layout", 20, PAST, FUTURE, 0, " shareOfVoice=\"600\""), 12, 20);
        assertEquals(List.of(12), ids(groups.layouts));
        assertEquals(List.of(20), ids(groups.interrupts));
        assertEquals(600, groups.interrupts.get(0).playLimit);
    }

    @Test
    public void aScheduledCommandRunsOnceAtItsTime() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The command code is mapped to a broadcast intent string, and loadSettings rereads the
        // preferences so the mapping is in force.
        prefs.edit().putString("commands", "[{\"code\":\"once\",\"commandString\":\"intent|broadcast|test.ONCE\"}]").commit();
        AppSettings.loadSettings(prefs, context, true);
        // Dated to the current second, so the command is due at the first assess.
        String command = "<command code=\"once\" date=\"" + LocalDateTime.now().toString("yyyy-MM-dd HH:mm:ss") + "\"/>";
        assess(command);
        // The same command assessed again must not run a second time.
        assess(command);
        // Waits up to 5 s for the first broadcast, then 500 ms more so that a late second one
        // would be counted.
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty(); i++)
            Thread.sleep(50);
        Thread.sleep(500);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }
}
