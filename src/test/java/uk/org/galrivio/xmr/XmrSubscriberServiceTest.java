package uk.org.galrivio.xmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.messages.ClearOverridesEvent;
import uk.org.galrivio.messages.ClearStatsAndLogsEvent;
import uk.org.galrivio.messages.EmptyNotice;
import uk.org.galrivio.messages.EmptyToken;
import uk.org.galrivio.messages.LicenceCheckEvent;
import uk.org.galrivio.messages.NameHolder;
import uk.org.galrivio.messages.Placeholder;
import uk.org.galrivio.messages.QueuedDownload;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import xmr.XmrPublisher;

/**
 * The display's XMR subscriber, bound as DisplayManager binds it, receives sealed messages from the stand-in
 * publisher on 127.0.0.1 and posts the event each action is carried out by.
 */
public class XmrSubscriberServiceTest extends PlayerTestCase {
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private XmrPublisher publisher;
    private ServiceController<XmrSubscriberService> service;
    private String channel;
    private String publicKey;

    @Before
    public void subscribe() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        publisher = new XmrPublisher(port);
        publisher.start();

        channel = AppSettings.getCredentialsHash();
        publicKey = AppState.getXmrPublicKeyString(context);
        Intent intent = new Intent(context, XmrSubscriberService.class);
        intent.putExtra("XMR_ADDRESS", publisher.getAddress());
        intent.putExtra("XMR_CHANNEL", channel);
        service = Robolectric.buildService(XmrSubscriberService.class, intent).create();
        // The listener does what DisplayManager's does with a message that is not an error or a heartbeat.
        IXmrSubscriberService.XmrSubscriberServiceStub.asInterface(service.get().onBind(intent))
                .registerActivity(new IXmrSubscriberActivity.XmrSubscriberActivityStub() {
                    @Override
                    public void deliverMessage(XmrMessage message) {
                        if (!message.isError() && !message.source.equals("H"))
                            message.dispatch(context);
                    }
                });
        EventBus.getDefault().register(this);
        assertTrue(publisher.awaitSubscriber(channel, 10000));
    }

    @After
    public void unsubscribe() {
        service.unbind();
        publisher.stop();
    }

    public void onEvent(Object event) {
        events.add(event);
    }

    private <T> T receive(String action, Class<T> type, String... args) throws Exception {
        publisher.send(channel, publicKey, XmrPublisher.message(System.currentTimeMillis(), 60, action, args));
        Object event = events.poll(10, TimeUnit.SECONDS);
        assertTrue(action + " gave " + event, type.isInstance(event));
        return type.cast(event);
    }

    @Test
    public void collectNowStartsACollection() throws Exception {
        receive("collectNow", EmptyToken.class);
    }

    @Test
    public void screenShotTakesAScreenshotAndSendsTheStatus() throws Exception {
        receive("screenShot", Placeholder.class);
        assertTrue(events.poll(10, TimeUnit.SECONDS) instanceof EmptyNotice);
    }

    @Test
    public void changeLayoutQueuesTheLayoutForItsDuration() throws Exception {
        QueuedDownload override = receive("changeLayout", QueuedDownload.class, "12", "30", "false", "replace");
        assertEquals(12, override.scheduleId);
        assertEquals(30, override.layoutId);
        assertEquals("replace", override.queueName);
    }

    @Test
    public void revertToScheduleClearsTheOverrides() throws Exception {
        receive("revertToSchedule", ClearOverridesEvent.class);
    }

    @Test
    public void commandActionRunsTheNamedCommand() throws Exception {
        assertEquals("reboot", receive("commandAction", NameHolder.class, "reboot").name);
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
        publisher.send(channel, publicKey, XmrPublisher.message(System.currentTimeMillis() - 120000, 60, "licenceCheck"));
        receive("collectNow", EmptyToken.class);
    }

    @Test
    public void messageSealedForAnotherKeyIsDropped() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        publisher.send(channel, otherKey, XmrPublisher.message(System.currentTimeMillis(), 60, "licenceCheck"));
        receive("collectNow", EmptyToken.class);
    }

    @Test
    public void messageForAnotherChannelIsIgnored() throws Exception {
        publisher.send("0123456789abcdef0123456789abcdef", publicKey, XmrPublisher.message(System.currentTimeMillis(), 60, "licenceCheck"));
        receive("collectNow", EmptyToken.class);
    }
}
