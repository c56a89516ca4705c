/*
 * Advertises this device as an _xmr._tcp DNS-SD service through Android's NsdManager, and
 * discovers peers of the same type. Discovery callbacks put matching services on serviceQueue. A
 * background thread takes one entry every two seconds, resolves it, and adds it to foundServices
 * unless its syncKey attribute differs from the key passed to startDiscovery. Resolving the entry
 * whose name equals the name granted at registration sets the local host address. registerService
 * and unregisterService block the caller while the asynchronous callbacks update the registered
 * flag and the listener they share. init must run first, since it supplies the context and the
 * NsdManager that every other method uses.
 */
package uk.org.galrivio.sync;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.FailureReason;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * The NSD Helper is responsible for advertising this service over NSD and for discovering others.
 */
public class NsdHelper {
    // Log tag
    private String logTag = "XFA:NsdHelper";
    /**
     * Set by init; used to get the NSD system service and to build every log entry.
     */
    private Context context;

    // Service name
    private String serviceName = "";

    // Multicast DNS Service Type
    private String serviceType = "_xmr._tcp";

    /**
     * Name that onServiceRegistered reports for this device, which can differ from serviceName
     * when the network already has that name. It stays null until then and is how this device's
     * own advertisement is recognised among discovered services.
     */
    private String localServiceName;

    // Nsd Manager for Discovery
    private NsdManager nsdManager;

    /**
     * Created lazily by registerService. Each failure or unregistration callback sets it to null,
     * and registerService reads null as a failed registration.
     */
    private NsdManager.RegistrationListener registrationListener;
    /**
     * Written both by the registration callbacks and by registerService after its wait;
     * unregisterService polls it to know when to stop retrying.
     */
    private boolean registered = false;

    // Interval between NSD resolutions
    private final int resolveInterval = 2000;
    /**
     * Set when discovery is requested and cleared by the stop and failure callbacks; stopDiscovery
     * only calls stopServiceDiscovery while it is true.
     */
    private boolean discovering = false;

    // Queue
    private LinkedBlockingQueue<NsdServiceInfo> serviceQueue = new LinkedBlockingQueue<>();

    // Time the service was registered
    private org.joda.time.DateTime registeredAt;

    /**
     * Copy-on-write so the resolve callback can add entries while getFoundServices copies the list
     * on another thread.
     */
    private CopyOnWriteArrayList<NsdServiceInfo> foundServices = new CopyOnWriteArrayList<>();

    /**
     * This device's IP, taken from resolving its own advertisement; null until then, after reset,
     * or after its own resolve fails.
     */
    private String resolvedHostAddress;

    // Sync key
    private String syncKey;

    private NsdManager.DiscoveryListener discoveryListener;

    // The NSD Resolve Thread
    private Thread resolveThread;
    /**
     * Worker for resolveThread. It takes one queued service, asks NsdManager to resolve it
     * asynchronously, then sleeps resolveInterval before taking the next, so requests are issued
     * at most once every 2000 ms.
     */
    private Runnable resolveLoop = new Runnable() {
        @Override
        public void run() {
            // The loop ends only when take or sleep throws InterruptedException, which
            // stopResolveThread triggers.
            boolean interrupted = false;

            while (!interrupted) {
                // take blocks while the queue is empty, so an idle thread waits here until
                // discovery queues something or it is interrupted.
                try {
                    // Take work
                    NsdServiceInfo serviceInfo = serviceQueue.take();

                    // Resolve
                    nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "Resolve failed: " + serviceInfo + ". E = " + errorCode));
                            // Only a failure for this device's own name clears the host address,
                            // so hasResolvedHost turns false; failures for peers are only logged.
                            if (serviceInfo.getServiceName().equals(localServiceName)) {
                                // Unable to resolve our own address
                                resolvedHostAddress = null;
                            }
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo serviceInfo) {
                            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "Resolve Succeeded. " + serviceInfo));
                            // Matching the registered name picks out this device's own
                            // advertisement. Its resolved host becomes what getHostAddress
                            // returns, and it is still added to foundServices below.
                            if (serviceInfo.getServiceName().equals(localServiceName)) {
                                // This is this device
                                resolvedHostAddress = serviceInfo.getHost().getHostAddress();
                            }

                            // TXT attributes are read only on API 21 and up; on older devices
                            // every resolved service is added without a key check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // An empty or null local key disables the filter, and a service
                                // with no syncKey attribute is also accepted. With local key "A",
                                // attribute "B" returns before the add, attribute "A" reaches it,
                                // and no attribute reaches it.
                                if (!Strings.isNullOrEmpty(syncKey)) {
                                    // Resolve the syncKey
                                    try {
                                        // Does it have a syncKey?
                                        if (serviceInfo.getAttributes().containsKey("syncKey")) {
                                            // Attribute values arrive as raw bytes and are decoded
                                            // as UTF-8 text before comparing.
                                            String resolvedSyncKey = new String(serviceInfo.getAttributes().get("syncKey"), Charset.forName("UTF-8"));

                                            // Compare
                                            if (!resolvedSyncKey.equals(syncKey)) {
                                                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "Resolved service is not for the right syncKey. " + resolvedSyncKey));
                                                // Leaving here drops the service: it is not added to
                                                // foundServices and is not queued again.
                                                return;
                                            }
                                        }
                                    } catch (NullPointerException error) {
                                        // A missing attribute map or a key with no value ends up
                                        // here. The service is then still added below, as if it
                                        // had no key.
                                        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "NPE trying to resolve sync key on . " + serviceInfo));
                                    }
                                }
                            }

                            foundServices.add(serviceInfo);
                        }
                    });

                    // Sleep for 2 seconds between resolutions
                    Thread.sleep(resolveInterval);

                } catch (InterruptedException error) {
                    // Leaving the loop ends the thread, which lets the join in stopResolveThread
                    // return.
                    interrupted = true;
                }
            }
        }
    };

    /**
     * Init
     */
    public void init(Context context, String serviceName) {
        // Starts a fresh session. registrationListener, localServiceName and registeredAt are left
        // as they were, so an earlier registration still counts.
        this.context = context;
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.serviceName = serviceName;
        this.syncKey = "";
        this.discovering = false;
        this.registered = false;
        this.serviceQueue.clear();
        this.foundServices.clear();
    }

    /***
     * Is registered
     */
    public boolean isRegistered() {
        return registered;
    }

    /***
     * Check the registration time against the current time (true if not yet registered)
     */
    public boolean isRegistrationStale() {
        // registeredAt is set at the start of every registerService call, even one that then
        // fails. Registered 16 minutes ago returns true; 14 minutes ago returns false.
        return (registeredAt == null || registeredAt.isBefore(org.joda.time.DateTime.now().minusMinutes(15)));
    }

    /**
     * Get the found services
     */
    public ArrayList<NsdServiceInfo> getFoundServices() {
        // Returns a snapshot, so callers can iterate it while resolves keep adding to the live
        // list.
        return new ArrayList<>(foundServices);
    }

    /**
     * Get the resolved host address, or an empty string
     */
    public String getHostAddress() {
        // A null address becomes an empty string; use hasResolvedHost to tell "not resolved"
        // apart.
        return (resolvedHostAddress == null) ? "" : resolvedHostAddress;
    }

    /**
     * Have we resolved the host address
     */
    public boolean hasResolvedHost() {
        return resolvedHostAddress != null;
    }

    /**
     * Start NSD Discovery
     */
    public void startDiscovery(String syncKey) {
        // Set up a listener for discovery
        this.discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Clearing the flag keeps stopDiscovery from trying to stop a discovery that never
                // started.
                discovering = false;
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.ERROR, logTag, "onStartDiscoveryFailed: Error code:" + errorCode));
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                discovering = false;
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.ERROR, logTag, "onStopDiscoveryFailed: Error code:" + errorCode));
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                discovering = true;
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "Service discovery started"));
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                discovering = false;
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "onDiscoveryStopped: " + serviceType));
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "Service discovery success: " + serviceInfo));

                // Check the service type
                String type = serviceInfo.getServiceType();

                // Strip a trailing dot
                if (type.endsWith(".")) {
                    // The framework can report the type with a trailing dot. For example,
                    // "_xmr._tcp." becomes "_xmr._tcp" before the comparison.
                    type = type.substring(0, type.length() - 1);
                }

                // serviceType here is the helper's field, since this callback has no parameter of
                // that name.
                if (!type.equals(serviceType)) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "Unknown Service Type: " + type + ", expecting: " + serviceType));
                } else if (serviceInfo.getServiceName().equals(localServiceName)) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "Same machine: " + localServiceName));
                    // This device's own advertisement is queued too, so the resolve loop can fill
                    // in resolvedHostAddress from it.
                    serviceQueue.offer(serviceInfo);
                } else {
                    serviceQueue.offer(serviceInfo);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "onServiceLost: " + serviceInfo));

                // Removes the entry whether it is still waiting to be resolved or already
                // resolved, so a lost peer is neither resolved later nor returned by
                // getFoundServices.
                serviceQueue.remove(serviceInfo);
                foundServices.remove(serviceInfo);
            }
        };

        // Reset
        reset();

        // Store sync key
        this.syncKey = syncKey;

        // Start discovery
        // Begin discovery of the type.
        discovering = true;
        // discovering is set before this call, so a stopDiscovery issued before onDiscoveryStarted
        // arrives still stops discovery.
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);

        // Start resolve thread
        resolveThread = new Thread(resolveLoop);
        // stopDiscovery, or stop, interrupts this thread and waits for it to end.
        resolveThread.start();
    }

    /**
     * Stop Discovery
     */
    public void stopDiscovery() {
        // Stopping needs both the listener it was started with and an active discovery.
        if (discoveryListener != null && discovering) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (IllegalArgumentException e) {
                // NsdManager throws IllegalArgumentException for a listener it is not using; this
                // is logged and the resolve thread is still stopped below.
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "Unable to stop service discovery. e = " + e.getMessage()));
            }
        }
        // With the listener cleared, a second stopDiscovery skips the NSD call and only stops the
        // thread.
        discoveryListener = null;

        stopResolveThread();
    }

    /***
     * Stop the resolve thread
     */
    private void stopResolveThread() {
        if (resolveThread != null && resolveThread.isAlive()) {
            try {
                // The interrupt wakes the loop's take or sleep, and join waits for it to exit. An
                // interrupt of the caller during join is swallowed so shutdown carries on.
                resolveThread.interrupt();
                resolveThread.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Create Registration Listener
     */
    private void createRegistrationListener() {
        registrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "onServiceRegistered: " + nsdServiceInfo));
                // The reported name replaces localServiceName; onServiceFound and the resolve
                // callbacks compare against it to spot this device.
                localServiceName = nsdServiceInfo.getServiceName();
                registered = true;
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.ERROR, logTag, "onRegistrationFailed: " + nsdServiceInfo + ". Error: " + errorCode));
                registered = false;
                // A null listener makes the next registerService build a new one, and tells the
                // waiting registerService that this attempt failed.
                registrationListener = null;
                // Failure is also posted on the default EventBus as a FailureReason for its
                // subscribers.
                EventBus.getDefault().post(new FailureReason("Failed for " + nsdServiceInfo));
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "onServiceUnregistered: " + nsdServiceInfo));
                registered = false;
                // After unregistering, the next registerService creates a fresh listener.
                registrationListener = null;
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.ERROR, logTag, "onUnregistrationFailed: " + nsdServiceInfo + ". Error: " + errorCode));
                registered = false;
                registrationListener = null;
            }

        };
    }

    /**
     * Register Service Discovery
     *
     * @throws InterruptedException
     */
    public void registerService(int port, String syncKey, long tick) throws InterruptedException {
        // Blocks the caller for five seconds after the request. registered then becomes true
        // unless onRegistrationFailed has already run, even if onServiceRegistered has not arrived
        // yet.
        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "registerService: Register " + serviceType + " service with port " + port));

        // Create the registration listener if we don't have one
        if (registrationListener == null) {
            createRegistrationListener();
        }

        // Set the registration time
        this.registeredAt = org.joda.time.DateTime.now();

        // Advertised under the name given to init; the name the framework finally grants is stored
        // in localServiceName.
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType(serviceType);
        serviceInfo.setPort(port);

        // TXT attributes need API 21. Peers' resolve loops compare this syncKey with their own
        // key. Concatenating with "" turns a null key or tick into the text "null".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            serviceInfo.setAttribute("tick", "" + tick);
            serviceInfo.setAttribute("syncKey", "" + syncKey);
        }

        try {
            // NsdManager throws IllegalArgumentException for bad service info or a listener
            // already in use. That is logged, and registered keeps its earlier value.
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);

            // Wait 5 seconds for the registration
            Thread.sleep(5000);

            // A failed registration has already cleared the listener
            this.registered = this.registrationListener != null;
        } catch (IllegalArgumentException error) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, logTag, "SyncElectAndConfigureEvent: Illegal argument on register: " + error.getMessage()));
        }
    }

    /**
     * Un-Register the service
     */
    public void unregisterService() {
        // Sends an unregister request every five seconds until a callback clears registered.
        // retryAttempts reaches 10 on the tenth check, so at most nine requests, about 45 seconds,
        // are made before giving up.
        if (this.registrationListener != null) {
            int retryAttempts = 0;
            try {
                while (this.isRegistered()) {
                    if (++retryAttempts >= 10) {
                        XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "SyncElectAndConfigureEvent: Max tries reached waiting for NSD unregister"));
                        return;
                    }

                    nsdManager.unregisterService(registrationListener);

                    // Wait 5 seconds for the unregister
                    Thread.sleep(5000);
                }
            } catch (InterruptedException ignored) {
                // An interrupt ends the wait early, so registered may still be true afterwards.
                XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "SyncElectAndConfigureEvent: Interrupted waiting for NSD unregister."));
            }
        }
    }

    /**
     * Stop Everything
     */
    public void stop() {
        // reset
        reset();

        // stop any NSD
        unregisterService();

        // Stop discovery
        stopDiscovery();
    }

    /**
     * reset
     */
    private void reset() {
        // Clears only discovery state; registration fields and localServiceName are kept.
        resolvedHostAddress = null;
        syncKey = "";
        foundServices.clear();
        serviceQueue.clear();
    }
}
