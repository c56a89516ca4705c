/*
 * Checks that XMR messages reach the running player and start the right action. The publisher, on
 * a free local port, seals each message with the display's public key and sends it on the channel
 * given by AppSettings' credentials hash. subscribe starts the player, waits until the channel has
 * a subscriber, then registers the test on the default EventBus; onEvent keeps only action events
 * in a queue that receive polls. The drop tests send a bad message first and a collectNow after,
 * so the first queued event shows whether the bad one got through.
 */
package uk.org.galrivio.xmr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.messages.ClearOverridesEvent;
import uk.org.galrivio.messages.ClearStatsAndLogsEvent;
import uk.org.galrivio.messages.InfoScreenScrapeEvent;
import uk.org.galrivio.messages.CollectNowEvent;
import uk.org.galrivio.messages.LicenceCheckEvent;
import uk.org.galrivio.messages.CommandActionEvent;
import uk.org.galrivio.messages.ScreenShotEvent;
import uk.org.galrivio.messages.QueuedDownload;
import uk.org.galrivio.player.PlaybackTestCase;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import xmr.XmrPublisher;

/**
 * The player's XMR join: Player starts, its DisplayManager binds XmrSubscriberService (Robolectric binds the real
 * service) and registers its own listener, and the stand-in publisher on 127.0.0.1 sends sealed messages. Each action
 * is checked by its effect on the player or by the event it is carried out by.
 */
public class XmrSubscriberServiceTest extends PlaybackTestCase {
    /** The events the actions are carried out by. */
    private static final List<Class<?>> ACTIONS = List.of(CollectNowEvent.class, ScreenShotEvent.class, InfoScreenScrapeEvent.class,
            QueuedDownload.class, ClearOverridesEvent.class, CommandActionEvent.class, ClearStatsAndLogsEvent.class, LicenceCheckEvent.class);
    /**
     * A blocking queue lets the test thread wait up to 10 seconds for an event posted on another
     * thread.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private XmrPublisher publisher;
    private String channel;
    private String publicKey;

    @Before
    public void subscribe() throws Exception {
        // Makes Robolectric run the real service on bind; cleared in unsubscribe so other tests
        // keep the default.
        System.setProperty("robolectric.bindRealServices", "true");
        try (ServerSocket s = new ServerSocket(0)) {
            publisher = new XmrPublisher(s.getLocalPort());
        }
        publisher.start();
        // The command list defines code hello as a broadcast of test.HELLO, which
        // commandActionRunsTheNamedCommand looks for.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("xmrNetworkAddress", publisher.getAddress())
                .putString("commands", "[{\"code\":\"hello\",\"commandString\":\"intent|broadcast|test.HELLO\"}]").commit();
        start();
        // Read after start(), once the player has loaded its settings and key.
        channel = AppSettings.getCredentialsHash();
        publicKey = AppState.getXmrPublicKeyString(context);
        // The bind is carried out on the main looper, and onServiceConnected registers DisplayManager's listener there
        for (int i = 0; i < 100 && !publisher.awaitSubscriber(channel, 100); i++)
            shadowOf(Looper.getMainLooper()).idle();
        // One more idle lets the listener registration on the main looper finish.
        shadowOf(Looper.getMainLooper()).idle();
        // Registered last, so events from the player's start-up are not queued.
        EventBus.getDefault().register(this);
    }

    @After
    public void unsubscribe() throws Exception {
        // The player unbinds on a worker thread; Robolectric then unbinds the service on the main looper
        controller.pause().stop().destroy();
        controller = null;
        // Waits up to 2 seconds (100 × 20 ms) for the unbind to be recorded before the looper runs
        // it.
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty(); i++)
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        publisher.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    public void onEvent(Object event) {
        // Only exact classes in ACTIONS are queued; subclasses and all other events are ignored.
        if (ACTIONS.contains(event.getClass()))
            events.add(event);
    }

    private void send(String action, String... args) throws Exception {
        publisher.send(channel, publicKey, XmrPublisher.message(System.currentTimeMillis(), 60, action, args));
    }

    private void receive(String action, Class<?> type) throws Exception {
        send(action);
        // A null poll result after 10 seconds fails the assertion, with the action and what
        // arrived in the message.
        Object event = events.poll(10, TimeUnit.SECONDS);
        assertTrue(action + " gave " + event, type.isInstance(event));
    }

    @Test
    public void changeLayoutPlaysTheLayoutAsAnOverride() throws Exception {
        // Layout 12 is in the library but not in the schedule: the splash plays until the CMS asks for 12
        library("12.xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\"><region id=\"r1\" width=\"1920\""
                + " height=\"1080\" top=\"0\" left=\"0\" zindex=\"1\"><options><loop>0</loop></options>"
                + "<media id=\"44\" type=\"image\" duration=\"10\" fileId=\"44\"><options><uri>logo.png</uri></options><raw/></media>"
                + "</region></layout>");
        send("changeLayout", "12", "30", "false", "replace");
        await(12, ImageView.class);
    }

    @Test
    public void commandActionRunsTheNamedCommand() throws Exception {
        send("commandAction", "hello");
        // Polls up to 5 seconds for the broadcast the command sends.
        for (int i = 0; i < 100 && !helloSent(); i++)
            Thread.sleep(50);
        assertTrue(helloSent());
    }

    private boolean helloSent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "test.HELLO".equals(i.getAction()));
    }

    @Test
    public void collectNowStartsACollection() throws Exception {
        receive("collectNow", CollectNowEvent.class);
    }

    @Test
    public void screenShotTakesAScreenshotAndSendsTheStatus() throws Exception {
        receive("screenShot", ScreenShotEvent.class);
        // The screenshot is followed by a status event within 10 seconds.
        assertTrue(events.poll(10, TimeUnit.SECONDS) instanceof InfoScreenScrapeEvent);
    }

    @Test
    public void revertToScheduleClearsTheOverrides() throws Exception {
        receive("revertToSchedule", ClearOverridesEvent.class);
    }

    @Test
    public void clearStatsAndLogsEmptiesTheTables() throws Exception {
        receive("clearStatsAndLogs", ClearStatsAndLogsEvent.class);
    }

    @Test
    public void licenceCheckChecksTheLicence() throws Exception {
        receive("licenceCheck", LicenceCheckEvent.class);
    }

    // Each dropped message is followed by a good one: the first event must be the good one's.

    @Test
    public void expiredMessageIsDropped() throws Exception {
        // Created 120 seconds ago with 60 as its second value, so the player must treat it as
        // expired and drop it.
        publisher.send(channel, publicKey, XmrPublisher.message(System.currentTimeMillis() - 120000, 60, "licenceCheck"));
        receive("collectNow", CollectNowEvent.class);
    }

    @Test
    public void messageSealedForAnotherKeyIsDropped() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A fresh 2048-bit RSA key the display does not hold, so the sealed message cannot be
        // opened.
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        publisher.send(channel, otherKey, XmrPublisher.message(System.currentTimeMillis(), 60, "licenceCheck"));
        receive("collectNow", CollectNowEvent.class);
    }

    @Test
    public void messageForAnotherChannelIsIgnored() throws Exception {
        // A valid message on a channel that is not the display's.
        publisher.send("0123456789abcdef0123456789abcdef", publicKey, XmrPublisher.message(System.currentTimeMillis(), 60, "licenceCheck"));
        receive("collectNow", CollectNowEvent.class);
    }
}
