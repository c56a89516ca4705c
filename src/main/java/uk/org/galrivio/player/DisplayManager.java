/*
 * Coordinates what the player shows on its screen. It owns two LayoutManager runners, "normal" and
 * "interrupt", which share one FrameLayout, plus the list of running overlay Layouts and the queue
 * of override downloads, and it reacts to greenrobot EventBus events. start() must run first: it
 * creates the stat, sync, interrupt and geo helpers, starts the local web server, registers for
 * events and shows the splash; stop() undoes this. A PlayerGroups schedule goes to the normal
 * runner, its overlays are stored for OverlayManageEvent to reconcile, and its interrupts are
 * re-posted for the interrupt runner. Interrupt and overlay events then pause, resume or start
 * Layouts across several event passes.
 */
package uk.org.galrivio.player;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Strings;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import de.greenrobot.event.EventBus;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormat;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.command.RunnableCommand;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.device.NetworkHelper;
import uk.org.galrivio.log.ClearLogsTask;
import uk.org.galrivio.log.ClearStatsTask;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.PrepareNextLayoutEvent;
import uk.org.galrivio.messages.BlacklistDisabledEvent;
import uk.org.galrivio.messages.ClearStatsAndLogsEvent;
import uk.org.galrivio.messages.HeartBeatEvent;
import uk.org.galrivio.messages.InterruptEndEvent;
import uk.org.galrivio.messages.InterruptManageEvent;
import uk.org.galrivio.messages.SyncCheckEvent;
import uk.org.galrivio.messages.InterruptPendingPauseEvent;
import uk.org.galrivio.messages.CollectIntervalChangedEvent;
import uk.org.galrivio.messages.GravityEvent;
import uk.org.galrivio.messages.ClearOverridesEvent;
import uk.org.galrivio.messages.InterruptNowEvent;
import uk.org.galrivio.messages.InterruptScheduleNotifyEvent;
import uk.org.galrivio.messages.LayoutReportPlayDurationEvent;
import uk.org.galrivio.messages.CommandActionEvent;
import uk.org.galrivio.messages.HeartBeatInterlockEvent;
import uk.org.galrivio.messages.LayoutChangedEvent;
import uk.org.galrivio.messages.PlayerGroups;
import uk.org.galrivio.messages.DefaultLayoutEvent;
import uk.org.galrivio.messages.LayoutExpiredEvent;
import uk.org.galrivio.messages.NextScheduleUpdateEvent;
import uk.org.galrivio.messages.ScheduleUpdateEvent;
import uk.org.galrivio.messages.ScreenShotEvent;
import uk.org.galrivio.messages.BitmapLoader;
import uk.org.galrivio.messages.QueuedDownload;
import uk.org.galrivio.messages.StopLayoutEvent;
import uk.org.galrivio.messages.InstallUpdateEvent;
import uk.org.galrivio.messages.StartNextLayoutEvent;
import uk.org.galrivio.messages.ScreenShotIntervalEvent;
import uk.org.galrivio.messages.TitledState;
import uk.org.galrivio.messages.InfoScreenScrapeEvent;
import uk.org.galrivio.messages.LayoutTimeEvent;
import uk.org.galrivio.messages.LayoutSwitchEvent;
import uk.org.galrivio.messages.DownloadCompleteEvent;
import uk.org.galrivio.messages.CollectNowEvent;
import uk.org.galrivio.messages.XmrReconfigureEvent;
import uk.org.galrivio.messages.LicenceCheckEvent;
import uk.org.galrivio.messages.OverlayEndEvent;
import uk.org.galrivio.messages.OverlayManageEvent;
import uk.org.galrivio.messages.OverlayStartEvent;
import uk.org.galrivio.messages.StatusTracker;
import uk.org.galrivio.messages.RegionMediaSwitchedEvent;
import uk.org.galrivio.sync.SyncManager;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.workaround.LocalWebServer;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.LicenceChecker;
import uk.org.galrivio.xmds.ScreenShotDispatcher;
import uk.org.galrivio.xmds.StatusUpdateDispatcher;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmds.XmdsTaskManager;
import uk.org.galrivio.xmr.IXmrSubscriberActivity;
import uk.org.galrivio.xmr.IXmrSubscriberService;
import uk.org.galrivio.xmr.XmrMessage;
import uk.org.galrivio.xmr.XmrSubscriberService;

/**
 * EventBus calls the onEventMainThread methods on the UI thread, the onEventBackgroundThread
 * methods on a background thread and the onEventAsync methods on a pool thread. They are called
 * only while this object is registered, which is from start() until stop().
 */
public class DisplayManager {
    private final String logTag = "XFA:DisplayManager";
    /**
     * Held by the PlayerGroups and InterruptScheduleNotifyEvent handlers, so that their updates to
     * the runners' schedules never run at the same time.
     */
    private final Object scheduleLock = new Object();
    /**
     * Taken only by the QueuedDownload handler. The other code that changes overrideQueue
     * (LayoutExpiredEvent, DownloadCompleteEvent, ClearOverridesEvent, stop) does not take this
     * lock.
     */
    private final Object overrideLock = new Object();

    /**
     * Set in start() and cleared in stop(). Handlers check it so they do not start Layouts or
     * overlays after a stop.
     */
    private boolean running = false;
    /**
     * Set while assessSchedule runs. A request that is not forced and arrives in that window is
     * logged and dropped.
     */
    private boolean updatingSchedule = false;
    /**
     * Set in onServiceConnected and cleared when registration fails, on disconnect, and in
     * unbindXmr. unbindXmr calls unbindService only while it is true.
     */
    private boolean xmrBound = false;

    /**
     * These helpers are created lazily in start() and set to null in stop(). Handlers that reach
     * them after a stop throw, and most of those handlers catch the exception and log it.
     */
    protected InterruptTracker interruptManager;
    protected StatManager statManager;
    protected GeoManager geoManager;
    private SyncManager syncManager;

    /**
     * Created by startWebServer. The heartbeat checks it and restarts it when it is null or its
     * status request fails.
     */
    private LocalWebServer webServer;

    //region XMR stuff
    private IXmrSubscriberService xmrInterface;
    //endregion

    //region root layout stuff
    protected LayoutManager normalRunner;
    /**
     * Plays interrupt Layouts in the same FrameLayout as normalRunner. The InterruptNow and
     * InterruptEnd handlers pause one runner while the other plays.
     */
    protected LayoutManager interruptRunner;
    /**
     * Holds the name of the last PlayerGroups event. It is set before that schedule is applied, so
     * it changes even when applying fails.
     */
    public String lastScheduleId = "";
    /**
     * Stamped by each HeartBeatEvent. It stays null until the first heartbeat, and while it is
     * null the interlock check does nothing.
     */
    public LocalDateTime lastHeartBeat = null;
    /**
     * The heartbeat compares this against now minus 15 minutes to spot a missed schedule check.
     * NextScheduleUpdateEvent replaces it.
     */
    public LocalDateTime nextScheduleUpdate = null;
    protected Player player;
    protected FrameLayout mainLayout;

    /**
     * Bounds returned by getDisplaySize. start() clears it, then start() and GravityEvent set it.
     */
    private Bounds cachedSize = null;

    /**
     * Needs the Player's content view to be loaded already, because main_layout is looked up here.
     * Both runners receive the same FrameLayout and differ only by their name.
     */
    public DisplayManager(Player context) {
        player = context;
        mainLayout = (FrameLayout) player.findViewById(R.id.main_layout);

        // Starting at now means the heartbeat cannot report a missed schedule check until more
        // than 15 minutes after construction.
        nextScheduleUpdate = LocalDateTime.now();

        normalRunner = new LayoutManager(player, this, mainLayout, "normal");
        interruptRunner = new LayoutManager(player, this, mainLayout, "interrupt");
        // The bundled assets are copied into player storage each time a manager is constructed.
        copyBundledFiles();
    }
    //endregion

    private Context getContext() {
        // Returns the application context rather than the activity, so helpers that keep the
        // context do not hold the Player activity.
        return player.getApplicationContext();
    }

    /**
     * The body runs only when the manager is not already running. The two events at the end are
     * posted on every call, so calling start() again re-runs schedule assessment and rebinds XMR.
     * cachedSize is cleared on every call.
     */
    public void start() {
        cachedSize = null;
        if (!running) {
            running = true;

            // A forced measure ignores any cached size. The result also fills the static
            // MemoryReport screen width and height.
            Bounds dimens = computeDisplaySize(true);
            MemoryReport.screenWidth = dimens.getWidth();
            MemoryReport.screenHeight = dimens.getHeight();
            setCachedSize(dimens);
            // stop() sets these helpers to null, so after a stop each start() builds new ones.
            // They are reused only when start() runs for the first time on a manager whose fields
            // were already set.
            if (statManager == null)
                statManager = new StatManager(getContext());

            statManager.clear();

            if (syncManager == null)
                syncManager = new SyncManager(getContext());

            syncManager.start();

            if (interruptManager == null)
                interruptManager = new InterruptTracker(getContext(), interruptRunner);

            interruptManager.loadState();

            if (geoManager == null) {
                geoManager = new GeoManager(getContext());
            }

            // The Handler binds to the calling thread's Looper, so start() must run on a Looper
            // thread. The running check covers a stop() within the 15 s delay, after which
            // geoManager is null.
            new Handler().postDelayed(() -> {
                        if (!DisplayManager.this.isRunning()) return;
                            geoManager.startUpdates();
                    }, 15000);

            startWebServer();
            // Registration comes before the posts below, so this object's handlers receive the
            // PrepareNextLayoutEvent and the schedule events that start() sends itself.
            EventBus.getDefault().register(this);

            normalRunner.start();
            interruptRunner.start();
            // The splash item is queued so the normal runner has something to play before the
            // first schedule arrives.
            normalRunner.addScheduleItem(ScheduleItem.createSplash());

            // The screenshot alarm is scheduled only for a positive interval.
            // ScreenShotIntervalEvent later cancels it or schedules it again.
            if (AppSettings.getScreenShotRequestInterval() > 0)
                ScreenShotReceiver.scheduleScreenShot(getContext());

            // onEventAsync(PrepareNextLayoutEvent) prepares the next Layout on a pool thread,
            // using the runner chosen by the event's active flag. startNextLayout then runs on the
            // calling thread.
            EventBus.getDefault().post(new PrepareNextLayoutEvent());
            normalRunner.startNextLayout();
        }

        // Outside the running check, so that each call asks for the schedule again. updateSchedule
        // drops the request if an assessment is already in progress.
        EventBus.getDefault().post(new ScheduleUpdateEvent());
        EventBus.getDefault().post(new XmrReconfigureEvent());
    }

    /**
     * Tears down in a fixed order: XMR and the web server on a pool thread, then event
     * unregistering, the helpers, the runners, the overlays and the views. The schedule and
     * override lists are cleared even when the manager was not running. Any exception skips every
     * step after it.
     */
    public void stop() {
        try {
            if (running) {
                // Unbinding XMR and stopping the web server are handed to an AsyncTask pool
                // thread, so stop() does not wait for them on the calling thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        unbindXmr();
                        stopWebServer();
                    }
                });

                // Paired with EventBus.getDefault().register(this) in start().
                EventBus.getDefault().unregister(this);

                // Each helper is stopped and set to null here. The handlers that check for null
                // (stats, getSyncServer) then do nothing.
                if (statManager != null) {
                    statManager.reset();
                    statManager = null;
                }
                if (syncManager != null) {
                    syncManager.stop();
                    syncManager = null;
                }
                if (interruptManager != null) {
                    interruptManager.stop();
                    interruptManager = null;
                }
                if (geoManager != null) {
                    geoManager.stopUpdates();
                    geoManager = null;
                }
                // Cleared before the runners stop, so any handler that checks running while the
                // teardown continues returns early.
                running = false;

                normalRunner.stop();
                interruptRunner.stop();

                // Each overlay is stopped at once and released. The list is then emptied, so after
                // a restart OverlayManageEvent loads fresh overlays.
                if (activeLayouts != null) {
                    for (Layout layout : activeLayouts) {
                        layout.stop(true);
                        layout.release();
                    }
                    activeLayouts.clear();
                }

                // Removes every Layout view, both runner and overlay, from the shared FrameLayout.
                mainLayout.removeAllViews();
            }

            if (scheduledLayouts != null) {
                scheduledLayouts.clear();
            }

            if (overrideQueue != null) {
                overrideQueue.clear();
            }

        } catch (Exception e) {
            //do nothing
        }
    }

    //region Schedule Methods
    protected ArrayList<QueuedDownload> overrideQueue = new ArrayList<>();
    /**
     * Overlay items from the latest schedule. Each schedule replaces this list with a clone of the
     * event's list.
     */
    protected ArrayList<ScheduleItem> scheduledLayouts = new ArrayList<>();
    /**
     * Overlay Layouts that are loaded and running. OverlayManageEvent keeps this list in line with
     * scheduledLayouts.
     */
    protected ArrayList<Layout> activeLayouts = new ArrayList<>();

    /**
     * Default Layout item set by DefaultLayoutEvent. It is null until one arrives.
     */
    protected ScheduleItem pendingLayout;

    /**
     * Builds the pending default Layout when one exists and it loads ready. Otherwise it falls
     * back to Layout.create, so it throws only if that fallback throws.
     */
    protected Layout createDefaultLayout() throws Exception {
        Layout defaultLayout;
        if (pendingLayout != null) {
            try {
                defaultLayout = new Layout(player, getDisplaySize(), pendingLayout, mainLayout);
                defaultLayout.load();
                if (!defaultLayout.isReady())
                    throw new Exception("canRun Test");
            } catch (Exception ex) {
                XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_WARNING, logTag, "Default Layout failed: " + ex.getMessage()));
                defaultLayout = Layout.create(player, getDisplaySize(), mainLayout);
            }
        } else {
            defaultLayout = Layout.create(player, getDisplaySize(), mainLayout);
        }

        return defaultLayout;
    }

    public boolean isRunning() {
        return running;
    }

    private void copyBundledFiles() {
        // Copies the bundled Layout, images and script files from the APK assets into player
        // storage through FileManager.
        FileManager env = FileManager.getInstance(player);

        env.copyFromAssets(player, "0.xlf");
        env.copyFromAssets(player, "logo.png");
        env.copyFromAssets(player, "splash.png");
        env.copyFromAssets(player, "legacy_jquery-cycle.min.js");
        env.copyFromAssets(player, "legacy_jquery.fittext.js");
        env.copyFromAssets(player, "legacy_jquery.marquee.js");
        env.copyFromAssets(player, "legacy_jquery.min.js");
        env.copyFromAssets(player, "legacy_xibo-text-render.js");
    }

    private void requestScheduleUpdate() {
        // A request that is not forced, so it is dropped while another assessment is running.
        updateSchedule(false);
    }

    /**
     * forceUpdate=true, as sent by the heartbeat's missed-check path, runs even while
     * updatingSchedule is set. false returns early with a log line in that case.
     */
    private void updateSchedule(boolean forceUpdate) {
        if (updatingSchedule && !forceUpdate) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_INFO, logTag, "updateSchedule: Schedule Update already running."));
            return;
        }

        updatingSchedule = true;

        ScheduleManager scheduleManager = new ScheduleManager(getContext());
        // Gives ScheduleManager the normal schedule, the overlay list, the override queue, the
        // current normal Layout id and the interrupt schedule in one call.
        scheduleManager.assessSchedule(normalRunner.getSchedule(), scheduledLayouts, overrideQueue, normalRunner.getCurrentLayoutId(), interruptRunner.getSchedule());

        updatingSchedule = false;
    }
    //endregion

    //region Layout and Render Methods
    @SuppressLint("NewApi")
    public Bounds getDisplaySize() {
        // Uses the cached bounds when present, otherwise measures the display.
        return computeDisplaySize(false);
    }

    @SuppressLint("NewApi")
    public Bounds computeDisplaySize(boolean forceCompute) {
        Bounds dimens;

        if (cachedSize != null && !forceCompute) {
            // Returns a new Bounds built from the cached one rather than the cached object itself.
            return new Bounds(cachedSize);
        }

        try {
            if (!Strings.isNullOrEmpty(AppSettings.getScreenDimensions())) {
                String[] dims = AppSettings.getScreenDimensions().split(",");
                // A setting with fewer than four comma-separated parts, or a part that is not a
                // number, ends in the catch below and falls back to getSize.
                if (dims.length < 4)
                    throw new Exception("Incorrect Dimensions string");

                // The four numbers go in setting order into the same constructor used below as (0,
                // 0, width, height); "0,0,1920,1080" gives Bounds(0, 0, 1920, 1080).
                dimens = new Bounds(
                            Integer.parseInt(dims[0]),
                            Integer.parseInt(dims[1]),
                            Integer.parseInt(dims[2]),
                            Integer.parseInt(dims[3]));
            } else if (Build.VERSION.SDK_INT >= 17) {
                // getRealSize reports the full panel size without subtracting areas used by system
                // decorations.
                Point size = new Point();
                player.getWindowManager().getDefaultDisplay().getRealSize(size);
                dimens = new Bounds(0, 0, size.x, size.y);
            } else {
                Display display = player.getWindowManager().getDefaultDisplay();
                // Below API 17 the raw size is read through the Display methods getRawWidth and
                // getRawHeight, looked up by reflection.
                Method rawWidth = Display.class.getMethod("getRawWidth");
                Method rawHeight = Display.class.getMethod("getRawHeight");

                int x = (int) rawWidth.invoke(display);
                int y = (int) rawHeight.invoke(display);
                dimens = new Bounds(0, 0, x, y);
            }
        } catch (Exception e) {
            // getSize may report a smaller area than the panel when system decorations take space.
            Point size = new Point();
            player.getWindowManager().getDefaultDisplay().getSize(size);
            dimens = new Bounds(0, 0, size.x, size.y);
        }

        return dimens;
    }

    private void setCachedSize(Bounds dimens) {
        this.cachedSize = dimens;
    }
    //endregion

    //region Forwarders
    public void onEventBackgroundThread(ScheduleUpdateEvent event) {
        // The event's enabled flag becomes forceUpdate.
        updateSchedule(event.getEnabled());
    }

    public void onEventBackgroundThread(ScreenShotIntervalEvent event) {
        // An interval of 0 cancels the screenshot alarm. Any other value, negative ones included,
        // schedules it.
        if (AppSettings.getScreenShotRequestInterval() == 0) {
            ScreenShotReceiver.cancelScreenShot(getContext());
        } else {
            ScreenShotReceiver.scheduleScreenShot(getContext());
        }
    }

    public void onEventMainThread(ScreenShotEvent placeholder) {
        // The pending screenshot request is cleared first. The method then picks one of four
        // capture routes: a TPV device broadcast, the screencap shell command, a configured
        // broadcast intent, or drawing the root view.
        AppSettings.clearScreenShotRequest(getContext());

        if (AppState.isTpvDevice()) {
            // The broadcast asks the device to write screen.jpg to external storage. After a fixed
            // 10 s delay the file is loaded and uploaded through the BitmapLoader handler, with no
            // check that the capture has finished.
            final String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";
            Intent shotIntent = new Intent();
            shotIntent.setAction("php.intent.action.TAKE_SCREENSHOT");
            shotIntent.putExtra("filePath", path);
            player.sendBroadcast(shotIntent);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new BitmapLoader(path));
                }
            }, 10000);
        } else if (!Strings.isNullOrEmpty(AppSettings.getScreenShotIntent()) && AppSettings.getScreenShotIntent().equalsIgnoreCase("screencap")) {
            final String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";
            // screencap -p writes PNG data to the screen.jpg path. The same 10 s delayed
            // BitmapLoader then loads and uploads it.
            XmdsTaskManager.submitCommand(new RunnableCommand(getContext(), "/system/bin/screencap -p " + path));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new BitmapLoader(path));
                }
            }, 10000);
        }
        else if (!Strings.isNullOrEmpty(AppSettings.getScreenShotIntent())) {
            // Any other configured intent is broadcast with no file path, and nothing here posts a
            // BitmapLoader for it.
            Intent shotIntent = new Intent();
            shotIntent.setAction(AppSettings.getScreenShotIntent());
            player.sendBroadcast(shotIntent);
        } else {
            View rootView = player.findViewById(android.R.id.content).getRootView();

            // Drawing the root view into an ARGB_8888 bitmap runs on the UI thread. createBitmap
            // throws if the view has zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            rootView.draw(canvas);
            XmdsTaskManager.submitXmdsCall(new ScreenShotDispatcher(getContext(), bitmap));
        }
    }

    public void onEventMainThread(GravityEvent event) {
        // A fresh measure, so each GravityEvent scales from the full display and not from an
        // earlier scaled size.
        Bounds dimens = computeDisplaySize(true);

        // Example: position 50 with gravity "bottom-right" on a 1920x1080 display gives width 960
        // and height 540, left 1920-960=960 and top 1080-540=540. Position 100 or more keeps the
        // full size. Integer division truncates.
        if (event.getPosition() < 100) {
            int width = dimens.width;
            int height = dimens.height;

            dimens.width = ((dimens.width * event.getPosition()) / 100);
            dimens.height = ((dimens.height * event.getPosition()) / 100);

            // Other gravity strings leave left and top at the measured values, 0 unless the screen
            // dimensions setting gives an offset.
            if (event.getGravity().endsWith("-right"))
                dimens.left = width - dimens.width;

            if (event.getGravity().startsWith("bottom-"))
                dimens.top = height - dimens.height;
        }

        // The new bounds become the cache and go to both runners. Each overlay receives its own
        // Bounds copy.
        setCachedSize(dimens);
        normalRunner.setBounds(dimens);
        interruptRunner.setBounds(dimens);
        for (Layout overlay : activeLayouts)
            overlay.setBounds(new Bounds(dimens));
    }

    public void onEventBackgroundThread(final BitmapLoader event) {
        // Only the TPV and screencap routes post this with a path. An empty path is logged and
        // ignored.
        if (Strings.isNullOrEmpty(event.getPath())) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_INFO, logTag, "External ScreenShot Event without Path"));
            return;
        }
        try {
            Bitmap bitmap = event.loadBitmap();
            XmdsTaskManager.submitXmdsCall(new ScreenShotDispatcher(getContext(), bitmap));
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_INFO, logTag, "Failed to capture external screenshot: " + e.getMessage()));
        }
    }

    public void onEventBackgroundThread(InfoScreenScrapeEvent event) {
        try {
            //always grab status
            if (player.statusMonitor != null) //might be called even if the info screen isn't showing.
            {
                // Sends the status monitor's current text under the key "statusDialog".
                XmdsTaskManager.submitXmdsMessage(new StatusUpdateDispatcher(getContext(), "statusDialog", player.statusMonitor.getStatus()));
            }
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_WARNING, logTag, "Unable to scrape info screen. " + e.getMessage()));
        }
    }

    public void onEventAsync(PrepareNextLayoutEvent event) {
        try {
            // An active event prepares the interrupt runner's next Layout; otherwise the normal
            // runner's. A NullPointerException from the runner is logged and otherwise ignored.
            if (event.getActive()) {
                interruptRunner.setNextLayout();
            } else {
                normalRunner.setNextLayout();
            }
        } catch (NullPointerException e) {
            Log.e("onEventBackgroundThread", "Unable to prepareNextLayout");
        }
    }

    public void onEventMainThread(StartNextLayoutEvent event) {
        // Synchronised starts come with a deadline. Handler.postAtTime compares it with
        // SystemClock.uptimeMillis and runs startNextRunnable on the UI thread at that time. Other
        // starts run at once.
        if (event.getActive()) {
            new Handler().postAtTime(normalRunner.startNextRunnable, event.getDeadline());
        } else {
            try {
                normalRunner.startNextLayout();
            } catch (NullPointerException e) {
                Log.e("onEventMainThread", "Unable to forceNextLayout");
            }
        }

        // Every StartNextLayoutEvent also triggers the heartbeat interlock check.
        EventBus.getDefault().post(new HeartBeatInterlockEvent());
    }

    public void onEventMainThread(StopLayoutEvent stopLayoutEvent) {
        try {
            // Routed to the interrupt or the normal runner by the event's flag. A transition is
            // used unless the event asks for none.
            if (stopLayoutEvent.isInterrupt())
                interruptRunner.stopCurrentLayout(!stopLayoutEvent.isNoTransition());
            else
                normalRunner.stopCurrentLayout(!stopLayoutEvent.isNoTransition());
        } catch (NullPointerException e) {
            Log.e("XFA:DisplayManager", "onEventMainThread: Unable to Stop Layout");
        }
    }

    public void onEventBackgroundThread(final PlayerGroups event) {
        // Applies a new schedule. The normal Layouts go to normalRunner, the overlays to
        // scheduledLayouts and the interrupts onward through InterruptScheduleNotifyEvent. Then
        // playback is started or refreshed as needed.
        lastScheduleId = event.name;

        try {
            boolean scheduleChanged;
            synchronized (scheduleLock) {
                try {
                    scheduleChanged = normalRunner.updateSchedule(event.layouts);

                    // Interrupts are appended only while the sync manager is subscribed and the
                    // list is non-empty.
                    if (syncManager.isSubscribed() && event.interrupts.size() > 0) {
                        normalRunner.appendSchedule(event.interrupts);
                    }
                } catch (Exception e) {
                    // No current Layout yet (updateSchedule has asked for one): the overlays and
                    // the interrupts are still given the schedule.
                    scheduledLayouts = (ArrayList<ScheduleItem>) event.overlays.clone();
                    EventBus.getDefault().post(new InterruptScheduleNotifyEvent(event.interrupts));
                    if (running)
                        EventBus.getDefault().post(new OverlayManageEvent());
                    return;
                }
                scheduledLayouts.clear();
                scheduledLayouts = (ArrayList<ScheduleItem>) event.overlays.clone();
            }

            // Sent even when the player has stopped, so the interrupt schedule gets the
            // interrupts either way.
            EventBus.getDefault().post(new InterruptScheduleNotifyEvent(event.interrupts));

            if (!running)
                return;

            // Collects the distinct, non-empty tags of the normal schedule in order: tags [A,
            // null, A, B] become [A, B]. They are then handed to the sync manager.
            if (AppSettings.isCustomFlag()) {
                ArrayList<String> tags = new ArrayList<>();

                for (ScheduleItem layout : normalRunner.getSchedule()) {
                    if (Strings.isNullOrEmpty(layout.tag) || tags.contains(layout.tag)) continue;
                    tags.add(layout.tag);
                }
                syncManager.setSyncEvents(tags);
            }

            // Always asked for while running, so that overlays match the new scheduledLayouts.
            EventBus.getDefault().post(new OverlayManageEvent());

            // Starts the next Layout when nothing normal has started (id 0) and no interrupt is
            // playing. Otherwise, only when updateSchedule returned false, it starts the next
            // Layout, or posts a StopLayoutEvent if an interrupt is playing.
            if (normalRunner.getCurrentLayoutId() == 0 && !interruptRunner.isCurrentLayoutPlaying())
                EventBus.getDefault().post(new StartNextLayoutEvent());
            else if (!scheduleChanged) {
                if (!interruptRunner.isCurrentLayoutPlaying())
                    EventBus.getDefault().post(new StartNextLayoutEvent());
                else
                    EventBus.getDefault().post(new StopLayoutEvent(false, false));
            }
        } catch (Exception e) {
            //All done in an event, so just in case we need the try.
        }
    }

    public void onEventBackgroundThread(DefaultLayoutEvent holder) {
        try {
            // Only stored here. createDefaultLayout reads it the next time a default Layout is
            // built.
            pendingLayout = holder.player;
        } catch (Exception e) {
            //this is best effort at present
        }
    }

    public void onEventBackgroundThread(NextScheduleUpdateEvent holder) {
        // Read by the heartbeat to detect a missed schedule check.
        nextScheduleUpdate = holder.getModel();
    }

    public void onEventBackgroundThread(final LayoutExpiredEvent event) {
        // Overlays have their own lifecycle in OverlayManageEvent, so their expiry never counts
        // against overrides or advances a runner.
        if (event.isOverlay())
            return;

        // An override uuid of "0" means the finished Layout is not tracked in the override queue,
        // so it goes straight to the done handling below.
        if (overrideQueue.size() > 0 && !event.getOverrideUuid().equals("0")) {
            boolean recognised = false;

            for (QueuedDownload overrideLayout : overrideQueue) {
                // Matched on both Layout id and uuid. Only the first match is counted, then the
                // loop breaks.
                if (overrideLayout.layoutId == event.getLayoutId() && overrideLayout.uuid.equals(event.getOverrideUuid())) {
                    recognised = true;
                    // Example: an override seen for the first time has its count raised from 0 to
                    // 1. QueuedDownload.isReady decides whether that is enough plays for it to
                    // leave the queue.
                    overrideLayout.count = overrideLayout.count + 1;
                    if (overrideLayout.isReady()) {
                        //we can request this layout to go.
                        overrideQueue.remove(overrideLayout);

                        requestScheduleUpdate();

                        return;
                    }
                    break;
                } else {
                    recognised = false;
                }
            }

            // When the queue holds overrides but none matches this Layout, the whole queue is
            // cleared and the schedule is reassessed instead of sending the Layout as done.
            if (!recognised) {
                XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, "DisplayManager - LayoutExpiredEvent", "Lost track of an override Layout. Clearing entire queue to recover."));
                overrideQueue.clear();
                requestScheduleUpdate();
                return;
            }
        }

        //do we need the interrupt?
        if (event.isInterrupt()) {
            // Only Layouts that are not overrides, or overrides matched but not yet ready, reach
            // this point. The runner named by the event's interrupt flag is told its Layout is
            // done.
            interruptRunner.sendLayoutDone();
        } else {
            normalRunner.sendLayoutDone();
        }
    }

    public void onEventAsync(CollectNowEvent event) {
        // Starting XmdsService triggers a collection outside the regular alarm.
        Intent xmdsIntent = new Intent(player.getApplicationContext(), XmdsService.class);
        player.getApplicationContext().startService(xmdsIntent);
    }

    public void onEventBackgroundThread(InstallUpdateEvent event) {
        Intent updateIntent = new Intent(player.getApplicationContext(), InstallService.class);
        // Passes the downloaded APK location to InstallService in the "apkLocation" extra.
        updateIntent.putExtra("apkLocation", event.getText());
        player.getApplicationContext().startService(updateIntent);
    }

    public void onEventBackgroundThread(LayoutChangedEvent event) {
        try {
            if (!running)
                return;

            // The changed Layout id is stopped in both runners, since either may be playing it.
            normalRunner.stopLayoutById(event.getNumber());
            interruptRunner.stopLayoutById(event.getNumber());

            // Reconciling the overlays compares file modification times, so an overlay whose file
            // changed is stopped and loaded again.
            if (activeLayouts.size() > 0)
                EventBus.getDefault().post(new OverlayManageEvent());

        } catch (Exception e) {
        }
    }
    //endregion

    private IXmrSubscriberActivity.XmrSubscriberActivityStub xmrListener = new IXmrSubscriberActivity.XmrSubscriberActivityStub() {
        @Override
        public void deliverMessage(XmrMessage message) {
            if (message.isError()) {
                XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, "mXmrActivity", message.payload));
            } else if (message.source.equalsIgnoreCase("H")) {
                Xibo.refreshCachedNow();
            } else {
                message.dispatch(getContext());
            }
        }
    };

    private ServiceConnection xmrConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set before registering, so both failure branches below can clear it again.
            xmrBound = true;

            xmrInterface = IXmrSubscriberService.XmrSubscriberServiceStub.asInterface(service);
            try {
                xmrInterface.registerActivity(xmrListener);
            } catch (RemoteException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, logTag, "mXmrConnection: Remote exception registering XmrActivity Interface"));
                xmrBound = false;
            } catch (NullPointerException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, logTag, "mXmrConnection: NPE registering XmrActivity Interface"));
                xmrBound = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, logTag, "mXmrConnection: ServiceConnection has disconnected"));
            xmrBound = false;
            xmrInterface = null;
            // On disconnect the binding is released here and xmrBound is cleared, so a later
            // unbindXmr does not unbind a second time.
            getContext().unbindService(xmrConnection);
        }
    };

    private void bindXmr() {
        // The XMR address and the credentials hash go to the service as extras. BIND_AUTO_CREATE
        // creates the service when it is not already running. xmrBound becomes true only once
        // onServiceConnected runs.
        Intent coreIntent = new Intent(player.getApplicationContext(), XmrSubscriberService.class);
        coreIntent.putExtra("XMR_ADDRESS", AppSettings.getXmrNetworkAddress());
        coreIntent.putExtra("XMR_CHANNEL", AppSettings.getCredentialsHash());

        player.getApplicationContext().bindService(coreIntent, xmrConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindXmr() {
        // unbindService is called only when bound. Any exception it throws is logged, and the flag
        // is cleared in every case that does not throw.
        try {
            if (xmrBound)
                player.getApplicationContext().unbindService(xmrConnection);
            xmrBound = false;
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_INFO,"DisplayManager - stopXMR", "Exception stopping XMR: " + e.getClass() + "/" + e.getMessage()));
        }
    }

    public void onEventAsync(final XmrReconfigureEvent event) {
        XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_WARNING, logTag, "XmrReconfigureEvent: XmrService is " + (xmrBound ? "bound": "not bound") + ". Heartbeat timeout is " + event.getActive()));

        // The service is always unbound first, so a rebind picks up the current address and
        // channel. When XMR is disabled, it is only unbound.
        if (AppSettings.isXmrEnabled()) {
            unbindXmr();
            bindXmr();
        } else {
            unbindXmr();
        }
    }

    public void onEventAsync(LicenceCheckEvent event) {
        boolean status = false;

        try {
            // The remote check runs first. The local check runs only if the remote one returned
            // false or threw.
            status = LicenceChecker.checkRemoteLicence(getContext());
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, "LicenceCheck - Remote", e.getMessage()));
        }

        if (!status) {
            try {
                status = LicenceChecker.checkLocalLicence(getContext());
            } catch (Exception e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, "LicenceCheck - Local", e.getMessage()));
            }
        }

        AppState.setLicensed(getContext(), status);
        String versionCode;
        if (status) {
            versionCode = "Licensed fully";
        } else {
            // With no valid licence the status reads "Trial" for a trial licence type and "Not
            // licenced" otherwise.
            versionCode = AppState.getLicenceType().equals("trial")? "Trial" : "Not licenced";
        }

        XmdsTaskManager.submitXmdsMessage(new StatusUpdateDispatcher(getContext(), "licenceResult", versionCode));
    }

    public void onEventBackgroundThread(CollectIntervalChangedEvent event) {
        // Reschedules the XMDS alarm so a changed collection interval takes effect.
        XmdsServiceReceiver.scheduleXmdsService(getContext());
    }

    public void onEventBackgroundThread(QueuedDownload event) {
        // Holding overrideLock makes clearing for a "replace" mode and adding the new entry one
        // step with respect to other QueuedDownload events.
        synchronized (overrideLock) {
            // "replace" drops all queued overrides before adding this one. Any other change mode
            // appends.
            if (event.changeMode.equals("replace"))
                overrideQueue.clear();

            overrideQueue.add(event);

            // A required download starts the XMDS service. Otherwise the schedule is reassessed
            // with the new override.
            if (event.downloadRequired) {
                EventBus.getDefault().post(new CollectNowEvent());
            } else {
                requestScheduleUpdate();
            }
        }
    }

    public void onEventBackgroundThread(DownloadCompleteEvent event) {
        // Does nothing with an empty queue. Otherwise the schedule is reassessed with every
        // override marked as downloaded.
        if (overrideQueue.size() > 0) {
            for (QueuedDownload overrideLayout : overrideQueue) {
                // Marking every override as downloaded and reassessing makes the schedule manager
                // evaluate them again.
                overrideLayout.downloadRequired = false;
            }
            requestScheduleUpdate();
        }
    }

    public void onEventBackgroundThread(ClearOverridesEvent event) {
        // Reassesses only when overrides were actually queued.
        if (overrideQueue.size() > 0) {
            overrideQueue.clear();
            requestScheduleUpdate();
        }
    }

    public void onEventAsync(ClearStatsAndLogsEvent event) {
        // Statistics and logs are cleared by two separate tasks.
        XmdsTaskManager.submitClearStats(new ClearStatsTask(getContext()));
        XmdsTaskManager.submitClearLogs(new ClearLogsTask(getContext()));
    }

    public void onEventBackgroundThread(CommandActionEvent event) {
        try {
            // getCommandByCode throws NoSuchElementException for an unknown code, which is logged.
            // Other exceptions reach EventBus.
            XmdsTaskManager.submitCommand(new RunnableCommand(getContext(), AppSettings.getCommandByCode(event.name)));
        } catch (NoSuchElementException nse) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, logTag, "CommandActionEvent: Unknown Command"));
        }
    }

    //region Interrupt Methods
    public void onEventBackgroundThread(final InterruptScheduleNotifyEvent event) {
        // The interrupt tracker and the interrupt runner both receive the new items under
        // scheduleLock. If interruptManager is null the exception is caught and logged.
        try {
            boolean scheduleChanged;
            synchronized (scheduleLock) {
                interruptManager.updateLayouts(event.getItems());
                scheduleChanged = interruptRunner.updateSchedule(event.getItems());

            }

            if (!running)
                return;

            // A queued override takes priority over a playing interrupt. InterruptEndEvent(true)
            // pauses the interrupt without the follow-up repost.
            if (!overrideQueue.isEmpty() && interruptRunner.isCurrentLayoutPlaying())
                EventBus.getDefault().post(new InterruptEndEvent(true));
            else if (!scheduleChanged) {
                // When updateSchedule returned false, a playing interrupt is ended (with a
                // repost), and otherwise a StopLayoutEvent is posted.
                if (interruptRunner.isCurrentLayoutPlaying())
                    EventBus.getDefault().post(new InterruptEndEvent());
                else
                    EventBus.getDefault().post(new StopLayoutEvent(true, false));
            }
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, logTag, "InterruptScheduleNotifyEvent: " + e.getMessage()));
        }
    }

    public void onEventAsync(InterruptManageEvent event) {
        try {
            // The interrupt tracker decides whether an interrupt is due.
            interruptManager.evaluate();
        } catch (Exception ex) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, logTag, "InterruptManageEvent: " + ex.getMessage()));
        }
    }

    public void onEventAsync(LayoutReportPlayDurationEvent event) {
        try {
            // Reported play durations are added to the interrupt tracker's record.
            interruptManager.addInterruption(event);
        } catch (Exception ex) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, logTag, "LayoutReportPlayDurationEvent: " + ex.getMessage()));
        }
    }

    public void onEventBackgroundThread(InterruptPendingPauseEvent event) {
        try {
            // A pause is requested only when an interrupt is playing.
            if (interruptRunner.isCurrentLayoutPlaying())
                interruptRunner.requestPause();
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, logTag, "InterruptPendingPauseEvent: " + e.getMessage()));
        }
    }

    /**
     * Runs as a series of passes, each reposting itself. Pass 1 pauses the playing normal Layout.
     * Pass 2 pauses every overlay that has an active region and is not paused. The pass that finds
     * nothing left to pause resumes or starts the interrupt and records it. With no interrupt
     * schedule, it only restores normal playback.
     */
    public void onEventMainThread(InterruptNowEvent event) {
        try {
            if (!interruptRunner.hasSchedule()) {
                // With no interrupts scheduled, the next normal Layout starts when none is active,
                // and a paused normal Layout is resumed.
                if (!normalRunner.isCurrentLayoutActive()) {
                    EventBus.getDefault().post(new StartNextLayoutEvent());
                } else if (normalRunner.isCurrentLayoutPaused()) {
                    normalRunner.resumeLayout();
                }
            } else {
                if (interruptRunner.isCurrentLayoutPlaying()) {
                    // An interrupt already playing moves on to the next interrupt Layout.
                    interruptRunner.startNextLayout();
                } else {
                    if (!normalRunner.isCurrentLayoutActive()) {
                        // An interrupt cannot begin without an active normal Layout to pause, so
                        // this one is dropped.
                        XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_WARNING, logTag, "InterruptManageEvent: Skipping this interrupt because the current layout isn't running."));
                        return;
                    }

                    if (!normalRunner.isCurrentLayoutPaused()) {
                        normalRunner.pauseLayout();
                        EventBus.getDefault().post(new InterruptNowEvent());
                        return;
                    }

                    boolean pausingOverlays = false;

                    for (Layout overlay : activeLayouts) {
                        if (!overlay.hasActiveRegion() || overlay.isPaused())
                            continue;
                        else {
                            overlay.pause();
                            pausingOverlays = true;
                        }
                    }

                    if (pausingOverlays) {
                        EventBus.getDefault().post(new InterruptNowEvent());
                    } else {
                        if (interruptRunner.isCurrentLayoutPaused()) {
                            interruptRunner.resumeLayout();
                        } else if (!interruptRunner.isCurrentLayoutActive()) {
                            interruptRunner.startNextLayout();
                        }
                        // Recorded only on the pass that actually resumes or starts the interrupt.
                        interruptManager.recordInterruption();
                    }
                }
            }
        } catch (Exception ex) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, logTag, "InterruptNowEvent: " + ex.getMessage()));
        }
    }

    public void onEventMainThread(InterruptEndEvent event) {
        try {
            //have we completed the current interrupt?
            if (interruptRunner.isCurrentLayoutPlaying()) {
                interruptRunner.pauseLayout();

                // Pausing the interrupt and reposting InterruptEndEvent() lets a later pass take
                // the else branch and resume or restart the normal Layout. InterruptEndEvent(true)
                // pauses without that repost.
                if (!event.getDisabled())
                    EventBus.getDefault().post(new InterruptEndEvent());
            } else {
                // Once no interrupt plays, a paused normal Layout is resumed, or the next one is
                // started. The overlays are then reconciled so paused ones start again.
                if (normalRunner.isCurrentLayoutPaused())
                    normalRunner.resumeLayout();
                else
                    EventBus.getDefault().post(new StartNextLayoutEvent());

                EventBus.getDefault().post(new OverlayManageEvent());
            }
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, logTag, "InterruptEndEvent: " + e.getMessage()));
        }
    }
    //endregion

    //region Overlay Methods
    public void onEventBackgroundThread(OverlayManageEvent event) {
        try {
            // Iterates backwards so removing an overlay does not shift entries not yet visited. An
            // overlay stays only when a scheduled item equals its Layout info and that item's file
            // has the same modification time as when the overlay was loaded.
            for (int i = activeLayouts.size() - 1; i >= 0; i--) {
                Layout overlay = activeLayouts.get(i);

                boolean doStop = true;

                for (ScheduleItem item : scheduledLayouts) {
                    final File f = FileManager.getFile(player, item.fileName);
                    long fileModified = f.lastModified();
                    if (item.equals(overlay.getLayoutInfo()) && fileModified == overlay.modifiedTime) {
                        doStop = false;
                        break;
                    }
                }

                if (doStop) {
                    // Removed from the list at once. Stopping and releasing happen on the UI
                    // thread in OverlayEndEvent.
                    EventBus.getDefault().post(new OverlayEndEvent(overlay));
                    activeLayouts.remove(overlay);
                }
            }

            for (ScheduleItem newLayout : scheduledLayouts) {
                boolean isSet = false;

                for (final Layout overlay : activeLayouts) {
                    if (newLayout.equals(overlay.getLayoutInfo())) {
                        isSet = true;
                        // An overlay that is already loaded is started again only when it has no
                        // active region or is paused.
                        if (!overlay.hasActiveRegion() || overlay.isPaused())
                            EventBus.getDefault().post(new OverlayStartEvent(overlay));
                        break;
                    }
                }

                if (!isSet) {
                    // Each scheduled item that has no loaded overlay is loaded now. A ready
                    // overlay is added and started; one that is not ready marks its item not ready
                    // and is released.
                    final Layout overlay = new Layout(player, getDisplaySize(), newLayout, mainLayout);
                    overlay.load();
                    if (overlay.isReady()) {
                        newLayout.setReady(true);
                        activeLayouts.add(overlay);
                        EventBus.getDefault().post(new OverlayStartEvent(overlay));
                    } else {
                        newLayout.setReady(false);
                        overlay.release();
                    }
                }
            }
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, "DisplayManager - OverlayManageEvent Event", e.getMessage()));
        }
    }

    public void onEventMainThread(OverlayStartEvent event) {
        try {
            // While the normal Layout is paused for an interrupt, overlays wait for the
            // InterruptEndEvent pass that resumes it.
            if (normalRunner.isCurrentLayoutPaused())
                return;

            // A paused overlay resumes and any other starts. The regions are then reset.
            if (event.layout.isPaused())
                event.layout.resume();
            else
                event.layout.start();

            event.layout.resetRegions();
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, "DisplayManager - OverlayStartEvent Event", e.getMessage()));
        }
    }

    public void onEventMainThread(OverlayEndEvent event) {
        try {
            // An overlay with an active region is told to stop without a forced stop.
            if (event.layout.hasActiveRegion())
                event.layout.stop(false);

            // While the overlay is still stopping, the same event is posted again and comes back
            // through the UI thread queue. Once it has stopped, the overlay is released.
            if (event.layout.isStopping())
                EventBus.getDefault().post(event);
            else
                event.layout.release();
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), LogEntry.TYPE_INFO, "DisplayManager - OverlayEndEvent Event", e.getMessage()));
        }
    }

    public void onEventMainThread(RegionMediaSwitchedEvent event) {
        try {
            // resetRegions runs on every active overlay each time a region switches media.
            for (Layout layout : activeLayouts)
                layout.resetRegions();
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), "XFA:DisplayManager", "RegionMediaSwitchedEvent: Cannot bring overlays on top: " + e.getMessage()));
        }
    }
    //endregion

    private void startWebServer() {
        try {
            // Serves files from player storage on the configured host and port. A failure is
            // logged, and the heartbeat later tries again.
            webServer = new LocalWebServer(AppSettings.getLocalHost(), AppSettings.getServerPort(), new File(FileManager.getStorageDir(player.getApplicationContext())));
            webServer.start();
        } catch (Exception ex) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getContext(), "XFA:DisplayManager", "startWebServer - cannot start webserver: " + ex.getMessage()));
        }
    }

    private void stopWebServer() {
        // Stops and clears the server only while it is running. A server that is not running keeps
        // its reference.
        if (webServer != null && webServer.isRunning()) {
            webServer.stop();
            webServer = null;
        }
    }

    public void onEventAsync(HeartBeatEvent event) {
        // Each heartbeat checks XMR freshness, the network, XMDS, the local web server and the
        // schedule check.
        XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_WARNING, logTag, "HeartBeatEvent: Received at " + DateTime.now().toString()));

        lastHeartBeat = LocalDateTime.now();

        boolean networkState = NetworkHelper.isConnected(getContext());
        boolean xmdsAlive = XmdsClient.checkXmdsAvailable(getContext());

        boolean xmrIssueDetected = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the threshold is a fixed 15 minutes. Earlier releases use event.count
            // milliseconds. Example: cached time 10:00 and now 10:16 counts as an issue on API 24
            // and above.
            xmrIssueDetected = Xibo.getCachedNow().plusMinutes(15).isBefore(DateTime.now());
        } else {
            xmrIssueDetected = Xibo.getCachedNow().plusMillis(event.count).isBefore(DateTime.now());
        }

        // XMR is reconfigured only when it is enabled, stale, and the network and XMDS are both
        // fine. Otherwise the network or XMDS problem is logged instead.
        if (AppSettings.isXmrEnabled() && xmrIssueDetected && networkState && xmdsAlive) {
            Period period = new Period(Xibo.getCachedNow(), DateTime.now());
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_INFO, logTag, "HeartBeatEvent: XMR unresponsive, issue reconfigure. Last HeartBeat: " + PeriodFormat.getDefault().print(period)));
            EventBus.getDefault().post(new XmrReconfigureEvent(true));
        } else if (!networkState) {
            Period lastSaveState = NetworkHelper.getOfflinePeriod();
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_INFO, logTag, "HeartBeatEvent: Network currently down " + (lastSaveState != null ? lastSaveState.toString(PeriodFormat.getDefault()) : "")));
        } else if (!xmdsAlive) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_INFO, logTag, "HeartBeatEvent: XMDS not available."));
        }

        if (webServer == null) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_WARNING, logTag, "HeartBeatEvent: Local Web Server isn't running (it is null). Start again."));
            startWebServer();
        } else {
            // Asks the local server for its "status" path. A failing call or a non-2xx response
            // restarts the server.
            Request request = new Request.Builder()
                    .url(AppSettings.getLocalServerUrl() + "status")
                    .build();

            // try-with-resources closes the response body after the check.
            try (Response httpResponse = AppState.httpClient.newCall(request).execute()) {
                if (!httpResponse.isSuccessful())
                    throw new Exception("Web Server status return unsuccessful");

            } catch (Exception ex) {
                XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_INFO, logTag, "HeartBeatEvent: Local Web Server isnt running. e = " + ex.getMessage()));
                startWebServer();
            }
        }

        // The sync manager checks its sync on this event while it is registered
        // (between start and stop)
        EventBus.getDefault().post(new SyncCheckEvent());

        // A missed schedule check sends ScheduleUpdateEvent(true), which its handler passes to
        // updateSchedule as forceUpdate.
        if (nextScheduleUpdate != null && LocalDateTime.now().minusMinutes(15).isAfter(nextScheduleUpdate)) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_INFO, logTag, "HeartBeatEvent: We have missed our schedule check, start one manually. Next update set for: " + nextScheduleUpdate.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))));
            EventBus.getDefault().post(new ScheduleUpdateEvent(true));
        }
    }

    public void onEventAsync(HeartBeatInterlockEvent event) {
        // Example: with a 60000 ms interval, the check fires when the last heartbeat is more than
        // 1 + 5 = 6 minutes old. It then posts a heartbeat at once and schedules the heartbeat
        // alarm again.
        if (lastHeartBeat != null && LocalDateTime.now().minusMillis(HeartBeatReceiver.getIntervalMillis()).minusMinutes(5).isAfter(lastHeartBeat)) {
            XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_INFO, logTag, "HeartBeatInterlockEvent: We have missed our heart beat, try to restart that."));
            EventBus.getDefault().post(new HeartBeatEvent(HeartBeatReceiver.getIntervalMillis()));
            HeartBeatReceiver.scheduleHeartBeat(getContext());
        }
    }

    public void onEventMainThread(final BlacklistDisabledEvent event) {
        FileManager fs = FileManager.getInstance(getContext());
        // Clears the errors FileManager has recorded.
        fs.clearErrors();
    }

    //region SyncManager
    public void onEventBackgroundThread(LayoutTimeEvent event) {
        // The event's offset is shifted by Xibo.getOffset() to get the deadline that the StartNextLayoutEvent
        // handler passes to Handler.postAtTime, so the sum must land on the uptimeMillis clock.
        long deadline = event.getTimeOffset() + Xibo.getOffset();

        // When the synchronised Layout is the one already prepared, it is expired and started at
        // the deadline. Otherwise the runner skips to that event's key, sequence and Layout, using
        // the same deadline.
        if (normalRunner.getNextLayoutId() == event.getLayoutId()) {
            normalRunner.expireNextLayout();
            EventBus.getDefault().post(new StartNextLayoutEvent(true, deadline));
        } else {
            normalRunner.skipToEvent(event.getEventKey(), event.getSequence(), event.getLayoutId(), deadline);
        }
    }

    public void onEventMainThread(LayoutSwitchEvent event) {
        // A sync switch is applied only while a normal Layout is playing.
        if (normalRunner.isCurrentLayoutPlaying())
            normalRunner.onSyncEvent(event);
    }

    public void onEventAsync(StatusTracker tracker) {
        // After stop() statManager is null and playback states are ignored.
        if (statManager != null)
            statManager.handlePlaybackState(tracker);
    }

    public void onEventAsync(TitledState state) {
        // After stop() statManager is null and media events are ignored.
        if (statManager != null)
            statManager.handleMediaEvent(state);
    }

    public String getSyncServer() {
        // Returns an empty summary when no sync manager exists, such as before start() or after
        // stop().
        if (syncManager == null)
            return "";
        return syncManager.getStatusSummary();
    }
    //endregion
}
