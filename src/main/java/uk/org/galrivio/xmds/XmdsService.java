package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import uk.org.galrivio.device.NetworkHelper;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.ScheduleUpdateEvent;
import uk.org.galrivio.messages.DownloadCompleteEvent;
import uk.org.galrivio.player.AppResources;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.MemoryReport;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.update.UpdateDispatcher;

/**
 * Each intent runs one full collection cycle, sequentially on the IntentService worker thread.
 */
public class XmdsService extends IntentService {

    /// Fields
    private final String logTag = "XFA:XmdsService";
    /**
     * Number of failed XMDS connections at or above which Wi-Fi is cycled. The retry count grows
     * only when XMDS is unreachable on a connected network.
     */
    private final int failureThreshold = 10;

    /// Constructor
    public XmdsService() {
        super("XmdsService");
    }

    /// Runs one XMDS collection cycle
    @Override
    protected void onHandleIntent(Intent intent) {

        // Log activity
        XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.LEVEL_INFO, logTag,
                "onHandleIntent: XMDS intent received at " + DateTime.now() + "." +
                        " There are " + AppState.httpClient.connectionPool().connectionCount() + " HTTP client connections in the pool and " +
                        AppState.httpClient.connectionPool().idleConnectionCount() + " idle."));

        // Load app settings
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Settings are reloaded on every cycle, so changes made since the last one apply.
        AppSettings.loadSettings(prefs, getApplicationContext());

        // Allowed to proceed?
        if (!AppSettings.isConfigured()) {
            AppState.setCollectStatus(getString(AppResources.StringResources.cms_status_config_not_initialised));
            // An unconfigured player stops here without touching the retry count.
            return;
        }

        // Are we preparing for a NIC reset?
        if (AppSettings.isRestartWifiOnConnectionFailure() &&
                AppState.getRetryCount() >= failureThreshold) {

            // Log activity
            XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.LEVEL_WARNING, logTag,
                    "onHandleIntent: There are " + AppState.getRetryCount() + " failed XMDS connections."));

            // If we are on Wifi, we can cycle it
            if (NetworkHelper.isWifiConnected(getApplicationContext())) {
                // The cycle carries on after this, and it repeats on every cycle while the count
                // stays at or above the threshold. The connectivity check below decides whether to
                // continue.
                NetworkHelper.cycleWifi(getApplicationContext());
            }
        }

        // No network does not count as a failed connection, so it never drives the Wi-Fi cycling
        // above.
        if (!NetworkHelper.isConnected(getApplicationContext())) {
            // Log activity
            XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.LEVEL_WARNING, logTag,
                    "onHandleIntent: Network status is disconnected, skipping XMDS check."));

            // Update status
            AppState.setCollectStatus(getString(AppResources.StringResources.cms_status_connection_not_available));

            // Stop processing
            return;
        }

        // The version call doubles as the reachability test for XMDS.
        if (!XmdsClient.checkXmdsAvailable(getApplicationContext())) {
            // Increase retry count
            AppState.incrementRetryCount();

            // Log activity
            XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.LEVEL_WARNING, "onHandleIntent",
                    "Network status is connected, cannot reach XMDS."));

            // Update status
            AppState.setCollectStatus(getString(AppResources.StringResources.cms_status_connection_not_available));

            // Stop processing
            return;
        }

        // Update the last sync time
        AppState.updateSyncTime();

        // Register with the CMS unless XMDS has told us to back off
        boolean isCmsReady = false;

        // Registration can itself set a back-off, so isBackingOff is read again after registering.
        if (!XmdsClient.isBackingOff()) {
            RegisterTask registerTask = new RegisterTask(getApplicationContext());
            registerTask.register();

            // Still not backing off after registering?
            isCmsReady = !XmdsClient.isBackingOff();
        } else {
            // Log activity
            XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.LEVEL_INFO, logTag,
                    "run: XMDS has told us to back-off until " + XmdsClient.getRetryAfter().toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))));
        }

        // Needs both a registration outside any back-off and AppState.getEnabled(). Otherwise both
        // status labels show the CMS as not active.
        if (isCmsReady && AppState.getEnabled()) {

            // Download the schedule only if its checksum has changed
            if (AppState.isScheduleChanged()) {
                ScheduleDownloader scheduler = new ScheduleDownloader(getApplicationContext());
                scheduler.updateSchedule();
            } else {
                // Update the "last update" label
                AppState.setDownloadStatus(getApplicationContext().getString(AppResources.StringResources.status_skipped));
            }

            // Post an event on the bus
            EventBus.getDefault().post(new ScheduleUpdateEvent());

            // Files are still pending while file tasks are queued, or files are not available
            if ((FileManager.getPendingCount() > 0 && XmdsTaskManager.getFileTaskCount() != 0) || !AppSettings.isInsideDownloadWindow(getApplicationContext())) {
                // Update the "last update" label
                AppState.setSendStatus(getApplicationContext().getString(AppResources.StringResources.status_required_files_pending));
            } else {
                // Request the required files
                RequiredFilesTask requiredFilesTask = new RequiredFilesTask(getApplicationContext());
                // Also reached when files are pending but no file task is queued, so the required
                // files are requested again.
                requiredFilesTask.download();
            }

            // If we don't have any pending files, post an event on the bus
            if (FileManager.getPendingCount() <= 0)
                EventBus.getDefault().post(new DownloadCompleteEvent());

            // Check any pending stats
            StatsDispatcher statsDispatcher = new StatsDispatcher(getApplicationContext());
            // Stats, logs and status are only submitted here; this cycle does not wait for them.
            XmdsTaskManager.submitXmdsRequest(statsDispatcher);

            // check any pending logs
            LogDispatcher logDispatcher = new LogDispatcher(getApplicationContext());
            XmdsTaskManager.submitLogDispatcher(logDispatcher);

            // We want to report Collection Status regardless
            // *** Status gets calculated on the caller's thread.  ***
            StatusUpdateDispatcher statusUpdateDispatcher = new StatusUpdateDispatcher(getApplicationContext(), MemoryReport.getFullReport(getApplicationContext()));
            // The memory report is built on this thread before submission.
            XmdsTaskManager.submitXmdsMessage(statusUpdateDispatcher);
        } else {
            // No active CMS
            AppState.setDownloadStatus(getApplicationContext().getString(AppResources.StringResources.status_cms_not_active));
            AppState.setSendStatus(getApplicationContext().getString(AppResources.StringResources.status_cms_not_active));
        }

        // Check for an update
        UpdateDispatcher updateDispatcher = new UpdateDispatcher(getApplicationContext());
        // The update check runs on every cycle that gets past the network and XMDS checks, even
        // when the CMS is not ready or backing off.
        updateDispatcher.dispatch();

        // Log activity
        XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.LEVEL_INFO, "onHandleIntent",
                "XMDS intent completed at " + DateTime.now() + "." +
                        " There are " + AppState.httpClient.connectionPool().connectionCount() + " HTTP client connections in the pool and " +
                        AppState.httpClient.connectionPool().idleConnectionCount() + " idle."));
    }
}
