/*
 * Tests for joining and keeping a sync group over loopback sockets. Each peer is built from an
 * intent carrying its name, request and publish ports, boot time and sync key, and is driven
 * through its binder's setSyncConfig to publish messages or replies. The node under test is
 * started only after the prior master address is stored, and its status summary is parsed to see
 * which publisher it is subscribed to and how many clock samples it has. await polls a condition
 * while idling the main looper, and stopAll tears down the node and every peer after each test.
 */
package uk.org.galrivio.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.log.SyncEntry;
import uk.org.galrivio.messages.FailureReason;
import uk.org.galrivio.messages.LayoutStartEvent;
import uk.org.galrivio.messages.LayoutTimeEvent;
import uk.org.galrivio.messages.SwitchPublishersCommand;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/**
 * Sync group on 127.0.0.1: the node under test is a SyncManager (its publisher and subscriber services bound by
 * Robolectric), its peers are SyncPublisherServices (responder and publisher threads) on free ports. NSD resolves
 * nothing here, so peers are found as the prior master or as stored sync entries ("ip:port" on one host).
 */
public class SyncGroupTest extends PlayerTestCase {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ServiceController<SyncPublisherService>> peers = new ArrayList<>();
    /**
     * Wall-clock time at which the device booted. Peers are given boot times relative to it, so a
     * lower value means a peer that booted earlier than this node.
     */
    private final long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    private SyncManager node;
    /**
     * Volatile so an event stored by the EventBus handler is seen by the polling loop.
     */
    private volatile LayoutTimeEvent layoutStart;

    @Before
    public void bindRealServices() {
        // Cleared again in stopAll so the setting stays within these tests.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void stopAll() {
        if (node != null) {
            node.stop();
            // Idling lets work posted during shutdown run before the peers go away.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ServiceController<SyncPublisherService> peer : peers) {
            // Peers were only created and bound in peer(), so each is released with the intent it
            // was bound with.
            peer.get().onUnbind(peer.getIntent());
        }
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void twoNodesExchangeWorldViewAndLayoutStarts() throws Exception {
        // Index 0 of each port pair is the peer's request port and index 1 its publish port, as
        // peer() assigns them.
        int[] a = {freePort(), freePort()};
        ISyncPublisherService master = peer("A", boot - 60000, a);
        master.setSyncConfig("", SyncEntry.toEntriesJson(new ArrayList<>(Arrays.asList(
                new SyncEntry("10.0.0.9", "C", "tag1", 5, System.currentTimeMillis())))).toString());

        startNode("127.0.0.1:" + a[0]);
        await(() -> node.isSubscribed());
        boolean saved = false;
        for (SyncEntry entry : SyncEntry.loadEntries(context, "tag1")) {
            saved |= entry.ipAddress.equals("10.0.0.9");
        }
        assertTrue(saved);

        EventBus.getDefault().register(this);
        // The start message is resent on every poll because a message published before the
        // subscription is in place is lost.
        await(() -> {
            master.setSyncConfig("tag1", new LayoutStartEvent("tag1", 7, 42, 123456).toJson());
            return layoutStart != null;
        });
        // Key, sequence 7, layout 42 and offset 123456 must arrive as sent.
        assertEquals("tag1", layoutStart.getEventKey());
        assertEquals(7, layoutStart.getSequence());
        assertEquals(42, layoutStart.getLayoutId());
        assertEquals(123456, layoutStart.getTimeOffset());
    }

    /**
     * EventBus delivers LayoutTimeEvents here once the test registers; only the latest one is
     * kept.
     */
    public void onEvent(LayoutTimeEvent event) {
        layoutStart = event;
    }

    @Test
    public void electionPicksTheEarliestBootedPeer() throws Exception {
        int[] young = {freePort(), freePort()};
        int[] old = {freePort(), freePort()};
        // YOUNG booted a minute after this node and OLD a minute before it. Only OLD is stored as
        // a sync entry, so it is the peer the election can reach.
        peer("YOUNG", boot + 60000, young);
        peer("OLD", boot - 60000, old);
        new SyncEntry("127.0.0.1:" + old[0], "OLD", "tag1", boot - 60000, System.currentTimeMillis()).save(context);

        // The prior master answers but booted after us, so an election follows: its 30 s NSD listen is cut
        // short by the election's own cancel event, then the stored peers are asked.
        startNode("127.0.0.1:" + young[0]);
        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));
        // The failure is posted only once a discovery listener exists, so it lands during the NSD
        // listen rather than before it.
        await(() -> nsd.getDiscoveryListeners("_xmr._tcp") != null && !nsd.getDiscoveryListeners("_xmr._tcp").isEmpty());
        EventBus.getDefault().post(new FailureReason("test"));

        await(() -> node.isSubscribed());
        // The node ends up on OLD's publish port.
        assertTrue(node.getStatusSummary(), node.getStatusSummary().contains("Subscribed to: 127.0.0.1:" + old[1]));
    }

    @Test
    public void switchPublishersMovesTheSubscriber() throws Exception {
        int[] a = {freePort(), freePort()};
        int[] next = {freePort(), freePort()};
        ISyncPublisherService master = peer("A", boot - 60000, a);
        // A2 booted two minutes before this node, earlier than A.
        peer("A2", boot - 120000, next);
        startNode("127.0.0.1:" + a[0]);
        await(() -> node.isSubscribed());
        // Uptime heartbeats are sent until more than one sample is counted, which shows that data
        // is flowing on the subscription.
        await(() -> {
            master.setSyncConfig("H", "" + SystemClock.uptimeMillis());
            return samples() > 1;
        });

        // The command names A2's request and publish ports, and the node must move to A2's publish
        // port.
        master.setSyncConfig("CTL", new SwitchPublishersCommand("127.0.0.1", next[0], next[1]).toJson());
        await(() -> node.getStatusSummary().contains("Subscribed to: 127.0.0.1:" + next[1]));
    }

    @Test
    public void suggestedMasterOfAnotherSyncGroupIsNotTaken() throws Exception {
        int[] a = {freePort(), freePort()};
        int[] other = {freePort(), freePort()};
        ISyncPublisherService master = peer("A", boot - 60000, a);
        // X announces itself as belonging to tag2 while the master suggests subscribing to X. The
        // node should stay on A's publish port.
        peer("X", boot - 120000, other).setSyncConfig("", "{\"type\":\"SERVICE\",\"serviceName\":\"X\",\"syncKey\":\"tag2\"}");
        master.setSyncConfig("", "{\"type\":\"SUB\",\"host\":\"127.0.0.1\",\"port\":" + other[0] + "}");

        startNode("127.0.0.1:" + a[0]);
        await(() -> node.isSubscribed());
        assertTrue(node.getStatusSummary(), node.getStatusSummary().contains("Subscribed to: 127.0.0.1:" + a[1]));
    }

    @Test
    public void failedNsdRegistrationIsNotReportedAsRegistered() throws Exception {
        // registerService waits for the NSD outcome, so it runs on its own thread while the test
        // finds and fails the registration listener for service "B" of type "_xmr._tcp".
        NsdHelper nsd = new NsdHelper();
        nsd.init(context, "B");
        Thread register = new Thread(() -> {
            try {
                nsd.registerService(freePort(), "tag1", boot);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        register.start();
        ShadowNsdManager shadow = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("B");
        info.setServiceType("_xmr._tcp");
        await(() -> shadow.getRegistrationListener(info) != null);
        shadow.getRegistrationListener(info).onRegistrationFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
        register.join();
        assertFalse(nsd.isRegistered());
    }

    @Test
    public void malformedRequestIsAnsweredAndResponderKeepsServing() throws Exception {
        int[] a = {freePort(), freePort()};
        peer("A", boot, a);
        try (ZContext zmq = new ZContext()) {
            ZMQ.Socket request = zmq.createSocket(SocketType.REQ);
            // A REQ socket must alternate send and receive. The five-second timeout makes a
            // missing reply fail the test instead of hanging it.
            request.setReceiveTimeOut(5000);
            request.connect("tcp://127.0.0.1:" + a[0]);
            // Broken JSON and a PING both get an empty reply. A SUB request afterwards still gets
            // A's service info, which shows the responder survived the bad input.
            request.send("{not json");
            assertEquals("", request.recvStr());
            request.send("{\"type\":\"PING\"}");
            assertEquals("", request.recvStr());
            request.send("{\"type\":\"SUB\",\"sourceIp\":\"\"}");
            assertEquals("A", new JSONObject(request.recvStr()).getString("serviceName"));
        }
    }

    @Test
    public void clockOffsetIsOnlyLoweredUntilTheAverageDisagrees() throws Exception {
        int[] a = {freePort(), freePort()};
        ISyncPublisherService master = peer("A", boot - 60000, a);
        startNode("127.0.0.1:" + a[0]);
        await(() -> node.isSubscribed());
        // The master now follows another node, so its own heartbeats stop and only the ones below arrive.
        master.setSyncConfig("", "{\"type\":\"SUB\",\"host\":\"10.0.0.8\",\"port\":0}");

        // Heartbeat payload is the master's uptime; offset = our uptime - (tick + 5). Robolectric's clock stands still.
        long now = SystemClock.uptimeMillis();
        // With the tick at now + 295, the offset is now − (now + 300) = −300.
        master.setSyncConfig("H", "" + (now + 295));
        await(() -> Xibo.getOffset() == -300);
        for (int i = 0; i < 20; i++) {
            // A tick of now − 3005 gives now − (now − 3000) = 3000. Twenty such samples must leave
            // the offset at −300.
            master.setSyncConfig("H", "" + (now - 3005));
        }
        await(() -> samples() >= 22);
        assertEquals(-300, Xibo.getOffset());
        for (int i = 0; i < 5; i++) {
            master.setSyncConfig("H", "" + (now - 3005));
        }
        // Five more disagreeing samples move the offset to 3000.
        await(() -> Xibo.getOffset() == 3000);
    }

    private int samples() {
        // Reads the first "sample: N" in the status summary, or 0 when it is absent.
        Matcher count = Pattern.compile("sample: (\\d+)").matcher(node.getStatusSummary());
        return count.find() ? Integer.parseInt(count.group(1)) : 0;
    }

    private ISyncPublisherService peer(String name, long bootTime, int[] ports) {
        Intent intent = new Intent(context, SyncPublisherService.class)
                .putExtra("SYNC_SERVICE_NAME", name)
                .putExtra("SYNC_REQ_PORT", ports[0])
                .putExtra("SYNC_PUB_PORT", ports[1])
                .putExtra("SYNC_REGISTERED_TIME", bootTime)
                .putExtra("SYNC_KEY", "tag1");
        // The service is only created here; onBind returns the binder, which asInterface wraps so
        // the test can call setSyncConfig.
        ServiceController<SyncPublisherService> peer = Robolectric.buildService(SyncPublisherService.class, intent).create();
        peers.add(peer);
        return ISyncPublisherService.SyncPublisherServiceStub.asInterface(peer.get().onBind(intent));
    }

    private void startNode(String priorMaster) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // "B" is the node's hardware key, and its publisher gets its own free port.
        prefs.edit().putString("hardwareKey", "B").putString("syncPublisherPort", "" + freePort())
                .putBoolean("customFlag", true).commit();
        AppSettings.loadSettings(prefs, context, true);
        // The prior master must be stored before the SyncManager is built and started, since that
        // is the first peer the node asks.
        AppState.setSyncMaster(context, priorMaster);
        node = new SyncManager(context);
        node.start();
        // The node follows only tag1 events, the key the peers carry.
        node.setSyncEvents(new ArrayList<>(Arrays.asList("tag1")));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Gives up after 20 s. Each round idles the main looper so posted callbacks can change the
        // condition.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, which is read and released at once.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
