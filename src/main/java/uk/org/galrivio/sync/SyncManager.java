/*
 * Coordinates a group of displays that play in sync. When custom features are on and sync events
 * are set, a background election registers this device over NSD. It then asks an existing master,
 * a prior master or discovered peers for their world view over ZeroMQ request sockets, and either
 * subscribes to a master or stays a publisher. Publisher and subscriber run as bound Android
 * services: this class holds their binders and bound flags, sends them JSON config, and gets their
 * messages back through listener stubs. Master fields, bound flags, syncEvents and offset samples
 * are shared by the election thread, service callbacks and EventBus async handlers. start()
 * creates the NSD helper that shutdown, the election and several handlers dereference, so it has
 * to run first.
 */
package uk.org.galrivio.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.device.NetworkHelper;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.SyncEntry;
import uk.org.galrivio.messages.SyncSubscribeEvent;
import uk.org.galrivio.messages.SyncCheckEvent;
import uk.org.galrivio.messages.FailureReason;
import uk.org.galrivio.messages.LayoutStartEvent;
import uk.org.galrivio.messages.ServiceSyncMessage;
import uk.org.galrivio.messages.SwitchPublishersCommand;
import uk.org.galrivio.messages.WidgetStartEvent;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class SyncManager {
    private final String logTag = "XFA:SyncManager";
    private Context context;
    /**
     * Channel names this display syncs on. Joined with commas they form the sync key that peer
     * replies and stored entries must match. While it is empty, getStatusSummary returns "" and
     * checkAndStartSync does nothing.
     */
    private ArrayList<String> syncEvents = new ArrayList<>();
    private NsdHelper nsdDiscovery;
    /**
     * Number of NSD services found in the last discovery window; the status summary shows it only
     * when not subscribed.
     */
    private int discoveredCount = 0;

    // This display name
    private String syncName = "";

    // Timestamp we are registered at
    private long registeredTime = 0;

    // Current master
    private String masterHost;
    /**
     * Port of the master's request socket, which queryService asks for world views. masterPort is
     * the port the subscriber service connects to for published messages.
     */
    private int masterRequestPort;
    private int masterPort;

    // Election/discovery
    private final Object electionLock = new Object();
    /**
     * Guarded by electionLock together with electionDeadline. An election counts as running only
     * while both are set and the deadline lies ahead, so an election that never ends stops
     * blocking new ones once its deadline passes.
     */
    private Boolean electionInProgress = false;
    private org.joda.time.DateTime electionDeadline;
    /**
     * Set by checkAndStartSync and cleared by stopElection after interrupting and joining it.
     */
    private Thread electionThread;

    // Background Services
    private ISyncPublisherService publisher = null;
    /**
     * Set only in the publisher connection callback, not when bindService is called.
     * sendSubscribeMessage, publishWorldView and submitToPublisher send nothing while it is false.
     */
    private boolean publisherBound = false;
    /**
     * Publish port handed to the publisher service and shown in the status summary. It is 0 until
     * resolveSyncPort fills it.
     */
    private int syncPort = 0;
    /**
     * Binder for the subscriber service. Only subscriberBound is checked before use elsewhere.
     */
    private ISyncSubscriberService subscriber = null;
    private boolean subscriberBound = false;

    // Offset calculations
    private int maxOffsetSamples = 100;
    /**
     * Sliding window of clock offsets in ms, holding at most maxOffsetSamples entries; the oldest
     * is dropped before each heartbeat adds one. It is cleared and seeded with the single
     * suggested offset whenever configureService picks a master.
     */
    private ArrayList<Long> offsetSamples = new ArrayList<>();

    /**
     * Only stores the context. Nothing is registered or bound until start().
     */
    public SyncManager(Context context) {
        this.context = context;
    }

    /**
     * Builds a multi-line status text. Example: name "Lobby1", request port 9590 and syncPort 5555
     * give "Sync Name: Lobby1 on 9590/5555". A subscriber then adds the master, heartbeat age and
     * offset statistics over all samples; otherwise the last discovery count is added.
     */
    public String getStatusSummary() {
        if (this.syncEvents.size() <= 0)
            return "";

        String status = "Sync Name: " + getSyncName();
        status += " on " + AppSettings.getSyncPublisherPort() + "/" + this.syncPort;

        if (this.subscriberBound && !Strings.isNullOrEmpty(this.masterHost)) {
            // Heartbeat age is the time since the cached secondary clock was last refreshed, which
            // happens on each H message and when a master is chosen.
            Period last = new Period(Xibo.getCachedNowSecondary(), org.joda.time.DateTime.now());
            status += "\nSubscribed to: " + this.masterHost + ":" + this.masterPort + " (heartbeat: " + PeriodFormat.getDefault().print(last) + " ago)";
            status += "\nAverage: " + calculateAverageOffset(this.offsetSamples.size())
                    + ", std dev: " + this.calculateOffsetStdDev(this.offsetSamples.size())
                    + ", sample: " + this.offsetSamples.size();
        }
        else {
            status += "\nLast discovery count: " + this.discoveredCount;
        }

        status += "\nEvents: " + Joiner.on(",").join(this.syncEvents) + "\n";
        return status;
    }

    /**
     * Same test that getStatusSummary uses to choose its subscriber lines.
     */
    public boolean isSubscribed() {
        return this.subscriberBound && !Strings.isNullOrEmpty(this.masterHost);
    }

    /**
     * The hardware key identifies this device in election replies. configureService ignores any
     * reply whose serviceName equals it, so a device never takes itself as master.
     */
    private String getServiceName() {
        return AppSettings.getHardwareKey();
    }


    /**
     * Built lazily from the display name with spaces removed and then cached; e.g. "Front Desk"
     * becomes "FrontDesk". Later display name changes are not seen once a non-empty name is
     * cached.
     */
    private String getSyncName() {
        if (Strings.isNullOrEmpty(this.syncName))
            this.syncName = AppSettings.getDisplayName().replace(" ", "");

        return this.syncName;
    }

    /**
     * Boot time in wall-clock ms, computed once as now minus time since boot; e.g. now 1,000,000
     * and 400,000 since boot give 600,000. configureService adopts a peer whose "time" is below
     * this, so older devices win.
     */
    public long getRegisteredTime() {
        if (this.registeredTime == 0)
            this.registeredTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();

        return this.registeredTime;
    }

    /**
     * Registers with EventBus so the onEventAsync handlers run, creates the NSD helper, and clears
     * events and samples left from a previous run. Sync itself starts later, from setSyncEvents or
     * a SyncCheckEvent.
     */
    public void start() {
        EventBus.getDefault().register(this);

        // Get us on the network
        this.nsdDiscovery = new NsdHelper();
        this.nsdDiscovery.init(this.context, getSyncName());

        this.syncEvents.clear();
        this.offsetSamples.clear();
    }

    /**
     * Unregistering first stops further events from being delivered during teardown.
     */
    public void stop() {
        EventBus.getDefault().unregister(this);
        shutdown();

        // Cleared so that the next setSyncEvents call with a non-empty list differs from the
        // stored one and starts an election.
        this.syncEvents.clear();
    }

    /**
     * The election is stopped first, so its thread is joined before the services and NSD
     * registration it uses are released.
     */
    private void shutdown() {
        stopElection();
        stopPublisher();
        stopSubscriber();
        this.nsdDiscovery.stop();
    }

    /**
     * Unbinds only when bound, but always drops the binder and the NSD registration, so repeated
     * calls are harmless.
     */
    private void stopPublisher() {
        if (this.publisherBound) {
            this.context.unbindService(this.publisherConnection);
            this.publisherBound = false;
        }

        this.publisher = null;
        this.nsdDiscovery.unregisterService();
    }

    /**
     * Forgets the master only when one is set. The blank SUB message below is always attempted,
     * but it reaches the publisher only while that service is bound.
     */
    private void stopSubscriber() {
        try {
            if (this.masterHost != null) {
                if (this.subscriberBound) {
                    this.context.unbindService(this.subscriberConnection);
                    this.subscriberBound = false;
                }

                this.masterHost = null;
                this.masterPort = 0;
                this.masterRequestPort = 0;
            }
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(this.context, LogEntry.LEVEL_ERROR, "SyncManager - stopSub", "Exception stopping Sub: " + e.getClass() + "/" + e.getMessage()));
        }

        // Send a blank message from the subscriber to set ourselves back to a publisher
        sendSubscribeMessage("", 0);
    }

    /**
     * An empty list tears down both roles. A list that differs is de-duplicated through a HashSet,
     * so its order follows hash iteration, and an election starts. An equal list changes nothing.
     */
    public void setSyncEvents(ArrayList<String> syncEvents) {
        // Escape if there is no point
        if (!AppSettings.isCustomFlag())
            return;

        if (syncEvents.size() == 0) {
            stopPublisher();
            stopSubscriber();
        } else if (!this.syncEvents.equals(syncEvents)) {
            XmdsTaskManager.submitLogEvent(new LogEntry(this.context, LogEntry.LEVEL_INFO, this.logTag, "registerSyncEvents: A difference in Sync Events detected, calling checkAndStartSync."));
            this.syncEvents = Lists.newArrayList(Sets.newHashSet(syncEvents));
            checkAndStartSync();
        }
    }

    /**
     * Synchronized so two callers cannot both pass the checks and each start an election thread.
     * It returns without action when offline, while an election is within its deadline, or with no
     * events set.
     */
    public synchronized void checkAndStartSync() {
        // Escape if there is no point without custom features
        if (!AppSettings.isCustomFlag())
            return;

        if (!NetworkHelper.isConnected(this.context) || isElectionRunning() || this.syncEvents.size() <= 0)
            return;

        XmdsTaskManager.submitLogEvent(new LogEntry(this.context, LogEntry.LEVEL_INFO, this.logTag, "checkAndStartSync: We should be syncing, check that we are."));

        // Stop any previous election thread
        if (this.electionThread != null)
            stopElection();

        // Start a new thread to do this work
        this.electionThread = new Thread(this.electionRunnable);
        // The election runs off the caller's thread because it sleeps through a 30 s discovery
        // window and makes blocking network requests.
        this.electionThread.start();
    }
    
    /**
     * timeout is in seconds. The deadline lets isElectionRunning report false once it passes, even
     * if endElection is never reached.
     */
    private void beginElection(int timeout) {
        synchronized (electionLock) {
            this.electionInProgress = true;
            this.electionDeadline = org.joda.time.DateTime.now().plusSeconds(timeout);
        }
    }

    private void endElection() {
        synchronized (electionLock) {
            this.electionInProgress = false;
            this.electionDeadline = null;
        }
    }

    /**
     * Example: begun with 300 at time T, it returns true until T+300 s, then false although
     * electionInProgress is still true.
     */
    private boolean isElectionRunning() {
        synchronized (electionLock) {
            return this.electionInProgress && this.electionDeadline != null && this.electionDeadline.isAfter(org.joda.time.DateTime.now());
        }
    }

    /**
     * Interrupts the thread, which wakes it from the discovery sleep or an NSD register wait, then
     * joins it. join blocks until run() returns. The election state is cleared whatever happened.
     */
    private void stopElection() {
        try {
            if (this.electionThread != null &&
                    this.electionThread.isAlive()) {
                try {
                    this.electionThread.interrupt();
                    this.electionThread.join();
                } catch (InterruptedException e) {
                    // Nothing to do
                }
            }

            this.electionThread = null;
        } catch (Exception e) {
            Log.e(this.logTag, "SyncSubscriberService: Exception stopping: " + e.getClass() + "/" + e.getMessage());
        }

        endElection();
    }

    //#region Thread/Service setup
    private Runnable electionRunnable = new Runnable() {
        // Election order: mark running, update the publisher's sync key, make sure this device is
        // registered, keep an existing master, else try the prior master, else discover for 30 s.
        // It then stores what was found and asks the stored peers in turn until one yields a
        // master or this device's own entry is reached. The interrupted returns leave clearing to
        // stopElection or the deadline.
        public void run() {
            // Guards against a second thread while one election is still within its deadline.
            if (isElectionRunning()) {
                XmdsTaskManager.submitLogEvent(new LogEntry(
                        context, LogEntry.LEVEL_INFO, logTag,
                        "SyncElectAndConfigureEvent: Election already in progress."
                ));
                return;
            }

            // Stays true only when an existing, non-stale registration is reused; it later decides
            // whether failing to see ourselves in discovery needs a re-register.
            boolean myselfRegistered = true;

            // Begin election
            beginElection(300);

            XmdsTaskManager.submitLogEvent(new LogEntry(
                    context, LogEntry.LEVEL_INFO, logTag,
                    "SyncElectAndConfigureEvent: Election in progress. Our Publish Service is "
                            + ((publisherBound) ? "bound" : "disconnected.")
            ));

            // Example: events [layoutA, layoutB] give the key "layoutA,layoutB"; replies with any
            // other key are ignored by configureService.
            String syncKey = Joiner.on(",").join(syncEvents);

            // Bring up (or update) our publisher with the current sync key
            EventBus.getDefault().post(new ServiceSyncMessage(getServiceName(), syncKey));

            // Register ourselves on NSD, unless we are already registered and current
            if (!nsdDiscovery.isRegistered() || nsdDiscovery.isRegistrationStale()) {
                myselfRegistered = false;
                // A stale registration has to be removed before registering again.
                if (nsdDiscovery.isRegistered())
                    nsdDiscovery.unregisterService();

                try {
                    // The registration carries the request port, the sync key and the boot-time
                    // stamp that ranks seniority.
                    nsdDiscovery.registerService(AppSettings.getSyncPublisherPort(), syncKey, getRegisteredTime());
                } catch (InterruptedException e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(
                            context, logTag,
                            "SyncElectAndConfigureEvent: Interrupted waiting for NSD re-register."
                    ));
                    // Returns without endElection; the state expires at its deadline or is cleared
                    // by stopElection.
                    return;
                }
            }

            // If we have a master host then we have already been through the discovery
            // process so we don't need to do it again.
            if (masterHost != null) {
                // An existing master short-circuits the election. The SyncSubscribeEvent handler
                // then binds to it, refreshes the world view, or restarts sync if the heartbeat is
                // too old.
                XmdsTaskManager.submitLogEvent(new LogEntry(
                        context, LogEntry.LEVEL_INFO, logTag,
                        "SyncElectAndConfigureEvent: Election not required as we are an active Sync Subscriber to " + masterHost
                ));

                // false marks this as not a clock reset, so the SyncSubscribeEvent handler applies
                // its heartbeat age check.
                EventBus.getDefault().post(new SyncSubscribeEvent(false));
                endElection();
                return;
            }

            // If we have a prior master, then talk to it first
            String priorMaster = AppState.getSyncMaster(context);
            // The prior master is stored by the SyncSubscribeEvent handler each time it binds to a
            // master.
            if (!Strings.isNullOrEmpty(priorMaster)) {
                XmdsTaskManager.submitLogEvent(new LogEntry(
                        context, LogEntry.LEVEL_INFO, logTag,
                        "SyncElectAndConfigureEvent: Attempting to connect to prior master " + priorMaster
                ));

                try {
                    // Any failure, including a reply missing expected keys, clears the stored
                    // prior master so it is not tried first next time.
                    JSONObject response = queryService(priorMaster, AppSettings.getSyncPublisherPort());
                    configureServiceFromJson(syncKey, response);
                } catch (Exception e) {
                    AppState.setSyncMaster(context, "");
                    XmdsTaskManager.submitLogEvent(new LogEntry(
                            context, LogEntry.LEVEL_ERROR, logTag,
                            "SyncElectAndConfigureEvent: Failed to connect to prior master "
                                    + priorMaster + ". e = " + e.getMessage()
                    ));
                }
            }

            // If the prior master gave us a master, there is no need for an election
            if (!Strings.isNullOrEmpty(masterHost)) {
                // submitToPublisher tells the publisher whom to follow and posts
                // SyncSubscribeEvent(true), which binds the subscriber service.
                submitToPublisher();

                // Get the current world view
                publishWorldView(getSyncEntries(syncKey));

                // End the election
                endElection();
                return;
            }

            // Establish a new Publisher, by running Election
            AppState.setSyncMaster(context, "");

            // Listen on NSD for an interval
            nsdDiscovery.startDiscovery(syncKey);
            // Discovery listens for a fixed 30 s. An interrupt cuts the wait short, but the
            // election carries on with whatever was found, and discovery is stopped either way.
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "Interrupted waiting for NSD discovery."));
            } finally {
                nsdDiscovery.stopDiscovery();
            }

            // We might not have found ourselves
            if (!nsdDiscovery.hasResolvedHost() && myselfRegistered) {
                XmdsTaskManager.submitLogEvent(new LogEntry(
                        context, LogEntry.LEVEL_INFO, logTag,
                        "SyncElectAndConfigureEvent: We did not discover ourselves so we need to re-register"
                ));
                // Only a reused registration is redone here; one made fresh in this run is left
                // alone.
                nsdDiscovery.unregisterService();
                try {
                    nsdDiscovery.registerService(AppSettings.getSyncPublisherPort(), syncKey, getRegisteredTime());
                } catch (InterruptedException e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(
                            context, logTag,
                            "SyncElectAndConfigureEvent: Interrupted registering service."
                    ));
                    return;
                }
            }

            // Store every discovered service with its registration tick
            ArrayList<NsdServiceInfo> discovered = nsdDiscovery.getFoundServices();
            discoveredCount = discovered.size();
            // Each found service is stored as a SyncEntry keyed by its host address, with the
            // current time as its timestamp. The loop below walks whatever getSyncEntries returns
            // for the key, including entries saved earlier from peers' world views.
            for (NsdServiceInfo entry : discovered) {
                // Long.MAX_VALUE marks an unknown tick: below Lollipop, with no tick attribute, or
                // with unparsable text. NSD TXT attributes can only be read from Lollipop on.
                long discoveredTick = Long.MAX_VALUE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Read the registration tick, if advertised
                    if (entry.getAttributes().containsKey("tick")) {
                        byte[] tickBytes = entry.getAttributes().get("tick");
                        if (tickBytes != null) {
                            try {
                                // The tick is advertised as UTF-8 decimal text and trimmed; e.g. "
                                // 12345 " parses to 12345.
                                discoveredTick = Long.parseLong(new String(tickBytes, Charset.forName("UTF-8")).trim());
                            } catch (NumberFormatException e) {
                                XmdsTaskManager.submitLogEvent(new LogEntry(
                                        context, LogEntry.LEVEL_INFO, logTag,
                                        "SyncElectAndConfigureEvent: Unreadable tick advertised by " + entry.getServiceName()
                                ));
                            }
                        }
                    }
                }

                // Store the sync entry externally
                addSyncEntry(entry.getHost().getHostAddress(), entry.getServiceName(), syncKey, discoveredTick, System.currentTimeMillis());
            }

            // With all of the discovered entries we can now query the world view
            // we are looking for one (any one) of them to point us to a master
            for (SyncEntry entry : getSyncEntries(syncKey)) {

                // if we have reached ourselves before anyone else then we are the master
                if (entry.ipAddress.equals(nsdDiscovery.getHostAddress())) {

                    // the registration tick is only read on Lollipop and above, so below that
                    // we cannot use ourselves as the elected service
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From Lollipop on, reaching our own entry ends the search with no master,
                        // so this device stays a publisher.
                        XmdsTaskManager.submitLogEvent(new LogEntry(
                                context, LogEntry.LEVEL_INFO, logTag,
                                "SyncElectAndConfigureEvent: Reached myself before anyone else, assume I am the master."
                        ));

                        break;
                    }

                    // Below Lollipop our own entry is skipped and the search goes on to later
                    // entries.
                    continue;
                }

                // Skip the prior master, it has already been tried
                if (Strings.isNullOrEmpty(priorMaster) || !priorMaster.equals(entry.ipAddress)) {
                    // Each peer other than the prior master is asked on its request port. A reply
                    // can set masterHost through the publisher it names, or because the peer
                    // registered before us.
                    try {
                        JSONObject json = queryEntryService(entry);
                        configureServiceFromJson(syncKey, json);

                        // Master host is now established
                        // drop out and publish to it
                        if (!Strings.isNullOrEmpty(masterHost)) {
                            // The first peer that yields a master wins; the remaining entries are
                            // not asked.
                            submitToPublisher();
                            break;
                        }

                        // The reply parsed but gave no master, e.g. a younger peer or one with a
                        // different sync key.
                        XmdsTaskManager.submitLogEvent(new LogEntry(
                                context, LogEntry.LEVEL_INFO, logTag,
                                "SyncElectAndConfigureEvent: Discarding " + json.toString()
                        ));
                    }
                    catch (Exception e) {
                        // A failing peer is logged and the search moves on to the next entry.
                        XmdsTaskManager.submitLogEvent(new LogEntry(
                                context, LogEntry.LEVEL_INFO, logTag,
                                "SyncElectAndConfigureEvent: Failure testing service: " + entry
                                        + ". E = " + e.getMessage()
                        ));
                    }
                }
                else {
                    XmdsTaskManager.submitLogEvent(new LogEntry(
                            context, LogEntry.LEVEL_INFO, logTag,
                            "SyncElectAndConfigureEvent: Discounting prior master as we've already tested it."
                    ));
                }
            }

            // what is the world view?
            publishWorldView(getSyncEntries(syncKey));

            // masterHost still null here means no peer qualified and this device remains the
            // publisher.
            XmdsTaskManager.submitLogEvent(new LogEntry(
                    context, LogEntry.LEVEL_INFO, logTag,
                    "SyncElectAndConfigureEvent: Election ended as " + ((masterHost == null)
                            ? "a publisher"
                            : "a subscriber to " + masterHost
                    )
            ));

            // End the election
            endElection();
        }
    };

    private ServiceConnection subscriberConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder ibinder) {
            // The flag is set before the listener is registered and reset if that fails, so
            // isSubscribed stays false for a subscriber that cannot report back.
            subscriberBound = true;
            subscriber = ISyncSubscriberService.SyncSubscriberServiceStub.asInterface(ibinder);

            try {
                subscriber.registerActivity(subscriberListener);
            } catch (RemoteException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "mSyncSubscriber: onServiceConnected: Remote exception providing Activity Interface"));
                subscriberBound = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "mSyncSubscriber: onServiceDisconnected: ServiceConnection has disconnected. We will wait for HeartBeat to re-elect."));

            // Unbind only; the heartbeat check will trigger a new election
            subscriberBound = false;
            // masterHost is kept. The next election therefore takes the existing-master path, and
            // SyncSubscribeEvent rebinds because subscriberBound is now false.
            context.unbindService(subscriberConnection);
        }
    };

    /**
     * Messages from the subscriber service: errors are logged, H carries the master's tick, T
     * starts a check on the master, and any other type is handed to the message's own dispatch.
     */
    private SyncSubscriberActivity.SyncSubscriberActivityStub subscriberListener = new SyncSubscriberActivity.SyncSubscriberActivityStub() {
        @Override
        public void onSyncMessage(SyncMessage syncMessage) {
            if (syncMessage.isError()) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "mSyncSubscriber:" + syncMessage.payload));
            } else if (syncMessage.messageType.equalsIgnoreCase("H")) {
                // calculate new offset
                Xibo.refreshCachedNowSecondary();

                // Offset is local uptime minus the master tick plus the retry limit. Example: tick
                // 10,000, retry limit 50, uptime 70,000 give 70,000 − 10,050 = 59,950 ms.
                try {
                    // Assume our tick is uptimeMillis
                    long messageOffset = Long.parseLong(syncMessage.payload);

                    messageOffset += Xibo.getRetryLimit();

                    // now
                    long uptimeMillis = SystemClock.uptimeMillis();
                    long newOffset = uptimeMillis - messageOffset;

                    // The average covers at most the latest 25 samples and is taken before the new
                    // one is added, so it reflects history only; delta below is used only for
                    // logging.
                    long averageOffset = calculateAverageOffset(25);
                    long currentOffset = Xibo.getOffset();
                    long delta = newOffset - currentOffset;

                    // Window the array
                    if (offsetSamples.size() >= maxOffsetSamples)
                        offsetSamples.remove(0);

                    // Always record the new offset
                    offsetSamples.add(newOffset);

                    String statusMessage = "Source Clock: "
                            + messageOffset + ", My Clock: "
                            + uptimeMillis
                            + ", New Offset: "
                            + newOffset + ", Current Offset: "
                            + currentOffset + ", Diff: "
                            + delta + ", Average: "
                            + averageOffset + ", Count: "
                            + offsetSamples.size() + ".";

                    // If the current offset differs from the average by 1.5s or more
                    // then something has gone wrong and we should reset the offset
                    if (offsetSamples.size() >= 25
                            && Math.abs(currentOffset - averageOffset) >= 1500) {
                        // A reset needs at least 25 samples and the stored offset to be 1500 ms or
                        // more from their average. Example: average 59,900 and current 62,000
                        // differ by 2,100, so the new sample replaces the offset outright.
                        XmdsTaskManager.submitLogEvent(new LogEntry(
                                context, LogEntry.LEVEL_INFO, logTag,
                                "mSyncSubscriber: clockCalc: : Unrealistic current offset calculated, resetting: "
                                        + statusMessage
                        ));

                        // Go with the new offset
                        Xibo.setOffset(newOffset);
                    } else {
                        // Otherwise only ever lower the offset
                        if (newOffset < currentOffset) {
                            // Otherwise the offset only moves down: current 59,950 and new 60,010
                            // keep 59,950, while 59,900 replaces it. Longer delivery delay raises
                            // uptime at arrival and so the offset, so the lowest value comes from
                            // the fastest heartbeat.
                            Xibo.setOffset(newOffset);
                        }
                    }
                } catch (NumberFormatException e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "mSyncSubscriber: receiveMessage: Unexpected data in heartbeat."));
                }
            } else if (syncMessage.messageType.equalsIgnoreCase("T")) {
                // When online, the master's request port is queried. configureService with
                // skipTick may replace the master through the publisher the master names, but
                // leaves the offset untouched on its fallback path.
                boolean isConnected = NetworkHelper.isConnected(context);
                Period lastHeartbeat = new Period(Xibo.getCachedNowSecondary(), org.joda.time.DateTime.now());

                if (isConnected) {
                    try {
                        JSONObject json = queryService(masterHost, masterRequestPort);
                        String syncKey = Joiner.on(",").join(syncEvents);

                        // Parse the new world view from JSON, saving anything we don't already know
                        String previousMasterHost = masterHost;
                        int previousMasterPort = masterPort;
                        configureService(syncKey, json, true);

                        // Same host and port means the master answered and is still the one to
                        // follow. A change goes to the SwitchPublishersCommand handler, which
                        // restarts sync toward the new master.
                        if (previousMasterHost.equals(masterHost) && previousMasterPort == masterPort) {
                            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "mSyncSubscriber: Last Sync Message is old but master responded. Last heartbeat [" + PeriodFormat.getDefault().print(lastHeartbeat) + "]"));
                        } else {
                            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "mSyncSubscriber: Current Sync Master suggested a new master, switch."));
                            EventBus.getDefault().post(new SwitchPublishersCommand(masterHost, masterRequestPort, masterPort));
                        }
                    } catch (Exception e) {
                        // Last sync message is old and the master won't respond
                        // need to recalculate discovery
                        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "mSyncSubscriber: Current Sync Master gone."));
                        // No reply: the master is forgotten and a fresh election starts.
                        stopSubscriber();
                        checkAndStartSync();
                    }
                } else {
                    // we have lost network and the last heartbeat was old

                    Period hardTime = NetworkHelper.getOfflinePeriod();
                    // Offline: only logged. checkAndStartSync would return at once without a
                    // network anyway.
                    XmdsTaskManager.submitLogEvent(new LogEntry(
                            context, LogEntry.LEVEL_ERROR, logTag,
                            "mSyncSubscriber: Last Sync Message is old ["
                                    + PeriodFormat.getDefault().print(lastHeartbeat) + "], but network is down "
                                    + ((hardTime != null)
                                        ? lastHeartbeat.toString(PeriodFormat.getDefault())
                                        : "")
                    ));
                }
            } else {
                syncMessage.dispatch(context);
            }
        }
    };

    private ServiceConnection publisherConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder ibinder) {
            publisher = ISyncPublisherService.SyncPublisherServiceStub.asInterface(ibinder);
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, logTag, "mSyncPublisher: onServiceConnected: ServiceConnection has connected"));
            // Flag set before registering the listener; a failure below resets it so later sends
            // are skipped.
            publisherBound = true;

            try {
                publisher.registerActivity(publisherListener);

                // Tell the publisher who our master is, if we have one
                if (!Strings.isNullOrEmpty(masterHost)) {
                    // A master chosen before the publisher finished binding is passed on here,
                    // since sendSubscribeMessage drops messages while unbound.
                    sendSubscribeMessage(masterHost, masterRequestPort);
                }
            } catch (RemoteException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "mSyncPublisher: Remote exception registering mSyncPublisher Interface"));
                publisherBound = false;
            } catch (NullPointerException e) {
                // An NPE here comes from a null binder returned by asInterface or from
                // registerActivity, and is handled like a remote failure.
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "mSyncPublisher: NPE registering mSyncPublisher Interface"));
                publisherBound = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Releases everything tied to the publisher, including the NSD registration, then
            // starts over; the election's ServiceSyncMessage binds a new publisher.
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "mSyncPublisher: onServiceConnected: ServiceConnection has disconnected"));
            publisher = null;
            publisherBound = false;
            context.unbindService(publisherConnection);
            nsdDiscovery.unregisterService();

            // Try and start syncing again
            checkAndStartSync();
        }
    };

    /**
     * A PING payload is used as a peer IP address: its entry's last-accessed time is updated and
     * the refreshed world view is pushed back to the publisher.
     */
    private SyncPublisherActivity.SyncPublisherActivityStub publisherListener = new SyncPublisherActivity.SyncPublisherActivityStub() {

        @Override
        public void onSyncMessage(SyncMessage syncMessage) {
            if (syncMessage.isError())
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, syncMessage.payload));
            else if (syncMessage.messageType.equalsIgnoreCase("PING")) {
                // Make any changes to the world view necessary
                updateLastAccessed(syncMessage.payload);

                // Get the updated world view
                String syncKey = Joiner.on(",").join(syncEvents);
                publishWorldView(getSyncEntries(syncKey));
            }
        }
    };

    /**
     * Sends {"type":"SUB","host":...,"port":...} with an empty name; nothing is sent while the
     * publisher is unbound.
     */
    private void sendSubscribeMessage(String host, int port) {
        if (publisherBound) {
            try {
                JSONObject messageBody = new JSONObject();
                messageBody.put("type", "SUB");
                messageBody.put("host", host);
                messageBody.put("port", port);
                publisher.setSyncConfig("", messageBody.toString());
            } catch (JSONException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "SyncPubLayoutStart: Message format incorrect: " + e.getMessage()));
            } catch (RemoteException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "SyncPubLayoutStart: Cannot send message: " + e.getMessage()));
            }
        }
    }
    //#endregion

    //#region Event Handlers
    public void onEventAsync(SyncCheckEvent payload) {
        // Delivered on a background thread; all gating is inside checkAndStartSync.
        checkAndStartSync();
    }

    /**
     * Any failure event cancels a running election and does not start another one.
     */
    public void onEventAsync(FailureReason failureReason) {
        XmdsTaskManager.submitLogEvent(new LogEntry(this.context, LogEntry.LEVEL_INFO, this.logTag, "SyncElectionCancel: " + failureReason.getReason()));
        stopElection();
    }

    /**
     * clockReset true comes from submitToPublisher right after a master is chosen. False comes
     * from an election that found an existing master, and only then is heartbeat age checked.
     */
    public void onEventAsync(SyncSubscribeEvent clockReset) {
        Period lastHeartbeat = new Period(Xibo.getCachedNowSecondary(), org.joda.time.DateTime.now());
        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, logTag, "SyncSubscribeEvent: Last Sync Message is from " + PeriodFormat.getDefault().print(lastHeartbeat) + " ago."));

        // If the last message was long ago
        if (!clockReset.getValue() && Xibo.getCachedNowSecondary().plusMinutes(15).isBefore(System.currentTimeMillis())) {
            // Take our IDs down and restart the stack
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "SyncSubscribeEvent: Last Sync Message is very old, restart the stack [" + PeriodFormat.getDefault().print(lastHeartbeat) + "]"));
            // Example: a heartbeat clock refreshed 20 minutes ago exceeds the 15-minute limit, so
            // the subscription is dropped and an election restarts.
            stopSubscriber();
            checkAndStartSync();
        } else {
            // First check to see if we have bound to it or not
            if (!subscriberBound) {
                // Bring up a connection to our Sync Subscriber class
                Intent subscriberIntent = new Intent(context, SyncSubscriberService.class);
                // The subscriber service connects to the master's publish port and subscribes to
                // each event as a channel.
                subscriberIntent.putExtra("SYNC_ADDRESS", "tcp://" + masterHost + ":" + masterPort);
                subscriberIntent.putExtra("SYNC_CHANNELS", syncEvents);
                // Binding completes asynchronously; subscriberBound is set only in
                // subscriberConnection's callback.
                context.bindService(subscriberIntent, subscriberConnection, Context.BIND_AUTO_CREATE);

                // Save the current sync master so we can ask it first next time
                AppState.setSyncMaster(this.context, this.masterHost);

                // Tell our publisher who we subscribe to
                sendSubscribeMessage(masterHost, masterRequestPort);
            } else {
                // Sync Group member
                // Query our master node for its latest world view
                try {
                    // Already bound, so only the stored world view is refreshed from the master. A
                    // JSON error is only logged, while any other failure restarts the election.
                    JSONObject json = queryService(masterHost, masterRequestPort);
                    JSONArray world = json.getJSONArray("world");

                    // Populate our sync entries with the world view
                    for (int i = 0; i < world.length(); i++) {
                        saveSyncEntry(new SyncEntry(world.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "SyncSubscribeEvent: My master gave me a bad world view. e: " + e.getMessage()));
                } catch (Exception e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "SyncSubscribeEvent: My master didn't reply. e: " + e.getMessage()));

                    // Try to reconnect to the sync group
                    stopSubscriber();
                    checkAndStartSync();
                }
            }
        }
    }

    /**
     * Ends any election and subscription, adopts the given master unless it is this device's own
     * address, then restarts sync, which takes the existing-master path when a master was adopted.
     */
    public void onEventAsync(SwitchPublishersCommand syncSwitchPublishersEvent) {

        XmdsTaskManager.submitLogEvent(new LogEntry(
                context, LogEntry.LEVEL_INFO, logTag,
                "SyncPubSwitchPublishers: we have been asked to switch publishers."
        ));

        // Stop any running election
        stopElection();
        // stopSubscriber clears masterHost first, so when the target is this device a full
        // election follows.
        stopSubscriber();

        // Take the new master, unless it is us
        if (syncSwitchPublishersEvent.getHost().equals(nsdDiscovery.getHostAddress())) {
            XmdsTaskManager.submitLogEvent(new LogEntry(
                    context, LogEntry.LEVEL_INFO, logTag,
                    "SyncPubSwitchPublishers: won't switch to myself, start publishing"
            ));
        }
        else {
            masterHost = syncSwitchPublishersEvent.getHost();
            masterRequestPort = syncSwitchPublishersEvent.getRequestPort();
            masterPort = syncSwitchPublishersEvent.getPort();
        }

        checkAndStartSync();
    }

    /**
     * Mean of the latest window samples, truncated toward zero. Example: window 3 over [100, 200,
     * 300, 401] averages 200, 300, 401 to 300. With no samples it returns 0.
     */
    private long calculateAverageOffset(int window) {
        synchronized (this) {
            double sum = 0;
            if (!offsetSamples.isEmpty()) {

                // See if the array is large enough to return the whole thing
                List<Long> thisArray = offsetSamples;
                if (offsetSamples.size() > window)
                    thisArray = offsetSamples.subList(Math.max(offsetSamples.size() - window, 0), offsetSamples.size());

                for (long offset : thisArray) {
                    sum += offset;
                }
                return (long) (sum / thisArray.size());
            } else {
                return 0;
            }
        }
    }

    /**
     * Sample standard deviation, dividing by n − 1, over the same latest window around the
     * truncated mean. Example: 10, 20, 30 give mean 20, squared deviations 100 + 0 + 100, variance
     * 100, result 10.
     */
    private double calculateOffsetStdDev(int window) {
        synchronized (this) {
            double sum = 0;
            if (!this.offsetSamples.isEmpty()) {
                long mean = this.calculateAverageOffset(window);
                for (long offset : this.offsetSamples.subList(Math.max(this.offsetSamples.size() - window, 0), this.offsetSamples.size())) {
                    sum += (offset - mean) * (offset - mean);
                }

                double variance = sum / (this.offsetSamples.subList(Math.max(this.offsetSamples.size() - window, 0), this.offsetSamples.size()).size() - 1);

                return Math.sqrt(variance);
            } else {
                return 0;
            }
        }
    }

    /**
     * Pass the sync key to our publisher, binding a new publisher if we have none.
     */
    public void onEventAsync(ServiceSyncMessage serviceSyncMessage) {
        // If we are currently publishing
        // Drop the message straight in
        if (publisherBound) {
            // A bound publisher gets the new key as JSON and the method returns. A failed send
            // falls through and binds a fresh publisher instead.
            try {
                publisher.setSyncConfig("", serviceSyncMessage.toJson());
                return;
            } catch (JSONException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "SyncPubLayoutStart: Message format incorrect: " + e.getMessage()));
            } catch (RemoteException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "SyncPubLayoutStart: Cannot send message: " + e.getMessage()));
            }
        }

        // Spawn a new publisher with our details and sync key
        Intent publisherIntent = new Intent(context, SyncPublisherService.class);
        // Extras give the publisher its identity, request port, publish port, seniority stamp and
        // sync key; resolveSyncPort may pick and persist a new publish port here.
        publisherIntent.putExtra("SYNC_SERVICE_NAME", getServiceName());
        publisherIntent.putExtra("SYNC_REQ_PORT", AppSettings.getSyncPublisherPort());
        publisherIntent.putExtra("SYNC_PUB_PORT", resolveSyncPort());
        publisherIntent.putExtra("SYNC_REGISTERED_TIME", getRegisteredTime());
        publisherIntent.putExtra("SYNC_KEY", serviceSyncMessage.getSyncKey());
        context.bindService(publisherIntent, publisherConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Only a pure publisher forwards layout starts, named by layout, so a subscribed device does
     * not broadcast its own.
     */
    public void onEventAsync(LayoutStartEvent layoutStartEvent) {
        // If we are currently publishing
        // Drop the message straight in
        if (publisherBound && !subscriberBound) {
            try {
                publisher.setSyncConfig(layoutStartEvent.getName(), layoutStartEvent.toJson());
            } catch (JSONException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "SyncPubLayoutStart: Message format incorrect: " + e.getMessage()));
            } catch (RemoteException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "SyncPubLayoutStart: Cannot send message: " + e.getMessage()));
            }
        }
    }

    /**
     * Same rule as layout starts: only a bound publisher that is not also subscribed forwards
     * widget starts.
     */
    public void onEventAsync(WidgetStartEvent widgetStartEvent) {
        // If we are currently publishing
        // Drop the message straight in
        if (publisherBound && !subscriberBound) {
            try {
                publisher.setSyncConfig(widgetStartEvent.getName(), widgetStartEvent.toJson());
            } catch (JSONException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "SyncPubWidgetStart: Message format incorrect: " + e.getMessage()));
            } catch (RemoteException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "SyncPubWidgetStart: Cannot send message: " + e.getMessage()));
            }
        }
    }
    //#endregion

    //#region World View related calls
    private void addSyncEntry(String address, String machineName, String syncKey, long tick, long timeStamp) {
        // Persisted through SyncEntry with the context; getSyncEntries loads entries back by sync
        // key.
        new SyncEntry(address, machineName, syncKey, tick, timeStamp).save(this.context);
    }

    private void saveSyncEntry(SyncEntry entry) {
        entry.save(this.context);
    }

    private void updateLastAccessed(String ipAddress) {
        // Called for each PING from the publisher, with its payload as the address.
        SyncEntry.updateLastAccessed(this.context, ipAddress);
    }

    public ArrayList<SyncEntry> getSyncEntries(String syncKey) {
        return SyncEntry.loadEntries(this.context, syncKey);
    }

    /**
     * Serialises the entries and sends them to the publisher with an empty name; nothing happens
     * while unbound.
     */
    public void publishWorldView(ArrayList<SyncEntry> syncEntries) {
        if (publisherBound) {
            try {
                String worldView = SyncEntry.toEntriesJson(syncEntries).toString();
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, logTag, "updateSyncEntries: World View: " + worldView));
                publisher.setSyncConfig("", worldView);
            } catch (JSONException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "updateSyncEntries: Message format incorrect: " + e.getMessage()));
            } catch (RemoteException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "updateSyncEntries: Cannot send message: " + e.getMessage()));
            }
        }
    }
    //#endregion

    //#region Web Service work
    private JSONObject queryEntryService(SyncEntry entry) throws Exception {
        // Uses this device's own configured request port, unless the stored address carries its
        // own port.
        return this.queryService(entry.ipAddress, AppSettings.getSyncPublisherPort());
    }

    /**
     * One blocking request/reply exchange: it sends {"type":"SUB","sourceIp":...}, waits up to 2 s
     * each way, parses the reply and records the host and port that answered. It throws when no
     * reply arrives or the reply is not JSON.
     */
    private JSONObject queryService(String host, int port) throws Exception {
        // A stored peer or prior master given as "ip:port" is asked on its own port (several
        // players on one host, e.g. on loopback).
        if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) {
            port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
            host = host.substring(0, host.indexOf(':'));
        }
        String address = "tcp://" + host + ":" + port;
        JSONObject requestBody = new JSONObject();
        requestBody.put("type", "SUB");
        requestBody.put("sourceIp", getLocalAddress());

        JSONObject response;
        // A fresh context per call, closed in finally, which also closes its socket, so a REQ
        // socket left waiting after a timeout is never reused.
        org.zeromq.ZContext zContext = new org.zeromq.ZContext();
        try {
            // Request socket
            org.zeromq.ZMQ.Socket requestSocket = zContext.createSocket(org.zeromq.ZMQ.REQ);
            requestSocket.setReceiveTimeOut(2000);
            requestSocket.setSendTimeOut(2000);
            requestSocket.connect(address);
            requestSocket.send(requestBody.toString());

            // recvStr returns null when nothing arrives within the 2 s timeout, and the empty
            // check turns that into an exception.
            String responseString = requestSocket.recvStr();
            if (Strings.isNullOrEmpty(responseString)) {
                throw new Exception("Service didn't respond");
            }

            response = new JSONObject(responseString);
            // Recorded after the split, so configureService adopts the host and port actually
            // contacted.
            response.put("requestHost", host);
            response.put("requestPort", port);
        } finally {
            zContext.close();
        }

        return response;
    }

    private void configureServiceFromJson(String syncKey, JSONObject json) throws JSONException {
        // Used by the election paths, where a newly adopted master also resets the offset.
        this.configureService(syncKey, json, false);
    }
    /**
     * Stores the peer's world view, then accepts the reply only if the key matches, a serviceName
     * is present and it is not ours. A master comes either from the publisher the peer names
     * (subHost/subPort), confirmed by querying it, or from the peer itself when it registered
     * before us. skipTick matters only in that second case.
     */
    private void configureService(String syncKey, JSONObject json, boolean skipTick) throws JSONException {
        // Save all sync entries we have been given
        JSONArray world = json.getJSONArray("world");
        for (int i = 0; i < world.length(); i++) {
            saveSyncEntry(new SyncEntry(world.getJSONObject(i)));
        }

        String responseSyncKey = json.getString("syncKey");
        String serviceName = json.getString("serviceName");

        if (!syncKey.equals(responseSyncKey) ||
                Strings.isNullOrEmpty(serviceName) ||
                getServiceName().equals(serviceName))
            return;

        // subHost and subPort are required keys; a reply without them throws JSONException to the
        // caller.
        String publisherHost = json.getString("subHost");
        int publisherPort = json.getInt("subPort");

        // If we were given it, then submit a query there
        if (publisherPort != 0 && !Strings.isNullOrEmpty(publisherHost) && !publisherHost.equals(nsdDiscovery.getHostAddress())) {
            // Skipped when the peer names no master, port 0, or our own address.
            try {
                JSONObject response = queryService(publisherHost, publisherPort);

                // Save all sync entries we have been given
                JSONArray responseWorld = response.getJSONArray("world");
                for (int i = 0; i < responseWorld.length(); i++) {
                    saveSyncEntry(new SyncEntry(responseWorld.getJSONObject(i)));
                }

                // What did it actually tell us to do?
                responseSyncKey = response.getString("syncKey");
                serviceName = response.getString("serviceName");

                // Was that still going to be a master for us?
                if (syncKey.equals(responseSyncKey) &&
                        !Strings.isNullOrEmpty(serviceName) &&
                        !getServiceName().equals(serviceName)) {

                    // Set the master
                    masterHost = publisherHost;
                    masterRequestPort = publisherPort;
                    masterPort = response.getInt("port");

                    // Configure the offset so we know it's a suggested offset
                    offsetSamples.clear();

                    try {
                        // Example: uptime 50,000, master tick 20,000 and retry limit 50 give
                        // 50,000 − 20,000 + 50 = 30,050 ms.
                        long suggestedOffset = SystemClock.uptimeMillis() - response.getLong("tick") + Xibo.getRetryLimit();
                        Xibo.setOffset(suggestedOffset);

                        //  add to the sample list
                        offsetSamples.add(suggestedOffset);
                    } catch (NumberFormatException e) {
                        // In the case where this can't be set (i.e. it becomes 0)
                        // we will wait for the next heartbeat
                        Xibo.setOffset(0);
                        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "configureService: Error configuring tick, will wait for heartbeat."));
                    }
                }
            } catch (Exception e) {
                // A suggested publisher that fails leaves masterHost empty, so the seniority check
                // below can still pick the peer itself.
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "configureService: Suggested Publisher failed to resolve: " + e.getMessage()));
            }
        }

        // In the event that it didn't provide a suggested publisher, we must still be able to determine if
        // the service we are pointing at has a master. In that case, the master registration time will also be older than us
        // and we can subscribe to that.
        if (Strings.isNullOrEmpty(masterHost) && json.getLong("time") < getRegisteredTime()) {
            // A peer registered before us becomes master. Example: peer time 600,000 and ours
            // 650,000 make the peer master; equal times do not.
            masterHost = json.getString("requestHost");
            masterRequestPort = json.getInt("requestPort");
            masterPort = json.getInt("port");

            if (!skipTick) {
                // Configure the offset so we know it's a suggested offset
                offsetSamples.clear();

                try {
                    // Same formula as the suggested-publisher path, using the tick of the peer
                    // that replied.
                    long suggestedOffset = SystemClock.uptimeMillis() - json.getLong("tick") + Xibo.getRetryLimit();
                    Xibo.setOffset(suggestedOffset);

                    //  add to the sample list
                    offsetSamples.add(suggestedOffset);
                } catch (NumberFormatException e) {
                    // In the case where this can't be set (i.e. it becomes 0)
                    // we will wait for the next heartbeat
                    Xibo.setOffset(0);
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, logTag, "SyncElectAndConfigureEvent: Error configuring tick, will wait for heartbeat."));
                }
            }
        }
    }

    /**
     * Sends the chosen master as a CTL command when bound, restarts heartbeat age from now, and
     * posts SyncSubscribeEvent(true), which binds the subscriber service.
     */
    private void submitToPublisher() {
        if (this.publisherBound) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, logTag, "SyncElectAndConfigureEvent: Publisher should submit to " + this.masterHost + "."));
            try {
                SwitchPublishersCommand cmd = new SwitchPublishersCommand(masterHost, masterRequestPort, masterPort);
                publisher.setSyncConfig("CTL", cmd.toJson());
            } catch (JSONException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "SyncElectAndConfigureEvent: Message format incorrect: " + e.getMessage()));
            } catch (RemoteException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "SyncElectAndConfigureEvent: Cannot send message: " + e.getMessage()));
            }
        }

        // Init our sync store
        Xibo.refreshCachedNowSecondary();

        // Send a master established event
        EventBus.getDefault().post(new SyncSubscribeEvent(true));
    }

    /**
     * Reuses the stored port while it can still be bound; otherwise asks the OS for a free one and
     * stores it. A stored 0 always triggers a new pick.
     */
    private int resolveSyncPort() {
        this.syncPort = AppState.getSyncSubPort(this.context);
        if (this.syncPort == 0 || !isPortFree(this.syncPort)) {
            this.syncPort = findFreePort();
            AppState.setSyncSubPort(this.context, this.syncPort);
        }

        return this.syncPort;
    }

    /**
     * Find a free port to listen on.
     *
     * @return port, or 0 if none could be found
     */
    private int findFreePort() {
        ServerSocket socket = null;
        try {
            // Port 0 lets the OS choose an ephemeral port. The socket is closed before returning,
            // so the port was free then but is not reserved.
            socket = new ServerSocket(0);
            socket.setReuseAddress(true);
            int port = socket.getLocalPort();
            try {
                socket.close();
            } catch (IOException e) {
            }
            return port;
        } catch (IOException ignored) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        return 0;
    }

    /**
     * Can we bind to the port?
     *
     * @param port the port to test
     * @return true if the port could be bound
     */
    private boolean isPortFree(int port) {
        ServerSocket socket = null;
        try {
            // Binds and closes at once; true only says the port was free at that moment.
            socket = new ServerSocket(port);
            socket.setReuseAddress(true);
            return true;
        } catch (IOException ignored) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Get IP address from first non-localhost interface
     *
     * @return address or empty string
     */
    private String getLocalAddress() {
        // The NSD host address wins. Otherwise the first non-loopback IPv4 address across
        // interfaces is used, judged by having no colon in its text form.
        if (!Strings.isNullOrEmpty(this.nsdDiscovery.getHostAddress()))
            return this.nsdDiscovery.getHostAddress();

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();

                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (isIPv4) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Empty when nothing matches or the interface enumeration fails.
        return "";
    }
    //#endregion
}
