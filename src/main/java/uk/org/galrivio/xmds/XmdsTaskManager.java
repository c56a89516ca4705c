package uk.org.galrivio.xmds;

import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uk.org.galrivio.command.RunnableCommand;
import uk.org.galrivio.error.XmdsException;
import uk.org.galrivio.log.ClearLogsTask;
import uk.org.galrivio.log.ClearStatsTask;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.StatRecord;
import uk.org.galrivio.player.Xibo;

/**
 * The type Xmds task manager.
 *
 * Splits tasks across three executors: one for XMDS calls, one for files and one for the database.
 *
 */
public class XmdsTaskManager {

    /**
     * The single shared instance, built in the static initializer. Every static submit method
     * hands it to the task as its listener or handler.
     */
    private static XmdsTaskManager INSTANCE;

    private final ThreadPoolExecutor xmdsExecutor;
    private final ThreadPoolExecutor fileExecutor;
    private final ThreadPoolExecutor dbExecutor;

    static {
        INSTANCE = new XmdsTaskManager();
    }

    /**
     * Create a new XMDS task manager
     */
    private XmdsTaskManager() {
        // The queues are unbounded, so a pool only grows past its core size of 2 if a queue
        // refuses a task, and these never do. Each pool therefore runs at most 2 threads, and
        // further work waits in the queue.
        LinkedBlockingQueue xQueue = new LinkedBlockingQueue<Runnable>();
        LinkedBlockingQueue fQueue = new LinkedBlockingQueue<Runnable>();
        LinkedBlockingQueue dQueue = new LinkedBlockingQueue<Runnable>();

        // The name formats number threads from 0, e.g. "xmds-mgr-0" and "xmds-mgr-1". The db pool
        // keeps idle extra threads for 2 minutes, the others for 1.
        xmdsExecutor = new ThreadPoolExecutor(2, 4, 1L, TimeUnit.MINUTES, xQueue, new ThreadFactoryBuilder().setNameFormat("xmds-mgr-%d").build());
        dbExecutor = new ThreadPoolExecutor(2, 4, 2L, TimeUnit.MINUTES, dQueue, new ThreadFactoryBuilder().setNameFormat("db-mgr-%d").build());
        fileExecutor = new ThreadPoolExecutor(2, 4, 1L, TimeUnit.MINUTES, fQueue, new ThreadFactoryBuilder().setNameFormat("file-mgr-%d").build());
    }

    /**
     * Gets file task queue size
     *
     * @return the file task count
     */
    public static int getFileTaskCount() {
        // Counts running plus waiting tasks, e.g. 2 active and 5 queued gives 7. The two reads are
        // separate snapshots, so the sum can be off by a task that moves between them.
        return INSTANCE.fileExecutor.getActiveCount() + INSTANCE.fileExecutor.getQueue().size();
    }

    /**
     * Gets xmds task queue size
     *
     * @return the xmds task count
     */
    public static int getXmdsTaskCount() {
        return INSTANCE.xmdsExecutor.getActiveCount() + INSTANCE.xmdsExecutor.getQueue().size();
    }

    /**
     * Submit a raw file download task
     *
     * @param task the task
     * @throws XmdsException the xmds exception
     */
    public static void submitFileTask(FileDownloadTask task) throws XmdsException {
        // Unlike the dispatcher submits, which return silently, this refuses with an exception
        // that the caller must handle.
        if (!Xibo.isEnabled())
            throw new XmdsException("XMDS unavailable");

        task.setListener(INSTANCE);
        INSTANCE.fileExecutor.execute(task);
    }

    /**
     * Submit an xmds backed remote task
     *
     * @param task the task
     * @throws XmdsException the xmds exception
     */
    public static void submitXmdsTask(RemoteResourceTask task) throws XmdsException {
        // Only tasks with a required file are refused while disabled. The rest run anyway.
        if (task.hasRequiredFile() && !Xibo.isEnabled())
            throw new XmdsException("XMDS unavailable");

        task.setXmdsHandler(INSTANCE);

        // tasks flagged as write to file run on the xmds executor, everything else on the file executor
        if (task.isWriteToFile())
            INSTANCE.xmdsExecutor.execute(task);
        else
            INSTANCE.fileExecutor.execute(task);
    }

    /**
     * Submit a statistics record, if stats are enabled
     *
     * @param r the record
     */
    public static void submitDbTask(StatRecord r) {
        // When stats are disabled the record is dropped without a listener being set.
        if (!AppSettings.isStatsEnabled())
            return;

        r.setListener(INSTANCE);
        INSTANCE.dbExecutor.execute(r);
    }

    /**
     * Submit a log event to the system
     *
     * @param l the log entry
     */
    public static void submitLogEvent(LogEntry l) {
        // Null or empty messages are dropped before anything is logged or queued.
        if (Strings.isNullOrEmpty(l.getMessage()))
            return;

        // Errors also go straight to logcat, except those tagged "XFA:CmsSender". An error entry
        // must have a non-null tag or equals throws.
        if (l.isError() && !l.getTag().equals("XFA:CmsSender"))
            Log.e(l.getTag(), l.getMessage());

        l.setListener(INSTANCE);
        INSTANCE.dbExecutor.execute(l);
    }

    /**
     * Submit a stats dispatch request
     *
     * @param s the dispatcher
     */
    public static void submitXmdsRequest(StatsDispatcher s) {
        // While disabled, the dispatch request is discarded with no error.
        if (!Xibo.isEnabled())
            return;

        s.setXmdsHandler(INSTANCE);
        INSTANCE.xmdsExecutor.execute(s);
    }

    /**
     * Submit a log dispatch request
     *
     * @param l the dispatcher
     */
    public static void submitLogDispatcher(LogDispatcher l) {
        if (!Xibo.isEnabled())
            return;

        l.setListener(INSTANCE);
        INSTANCE.xmdsExecutor.execute(l);
    }

    /**
     * Submit a status update to the system
     *
     * @param dispatcher the status update dispatcher
     */
    public static void submitXmdsMessage(StatusUpdateDispatcher dispatcher) {
        if (!Xibo.isEnabled())
            return;

        dispatcher.setXmdsHandler(INSTANCE);
        INSTANCE.xmdsExecutor.execute(dispatcher);
    }

    /**
     * Submit a screenshot to the system
     *
     * @param screenShot the screen shot
     */
    public static void submitXmdsCall(ScreenShotDispatcher screenShot) {
        if (!Xibo.isEnabled())
            return;

        screenShot.setXmdsHandler(INSTANCE);
        INSTANCE.xmdsExecutor.execute(screenShot);
    }

    /**
     * Submit a task that empties the stat table
     *
     * @param query the query
     */
    public static void submitClearStats(ClearStatsTask query) {
        // Database requests, events and commands have no enabled check. Commands share the db pool
        // with logs and stats.
        query.setListener(INSTANCE);
        INSTANCE.dbExecutor.execute(query);
    }

    /**
     * Submit a task that empties the log table
     *
     * @param dbEvent the db event
     */
    public static void submitClearLogs(ClearLogsTask dbEvent) {
        dbEvent.setListener(INSTANCE);
        INSTANCE.dbExecutor.execute(dbEvent);
    }

    /**
     * Submit a remote command for execution
     *
     * @param cmd the cmd
     */
    public static void submitCommand(RunnableCommand cmd) {
        cmd.setListener(INSTANCE);
        INSTANCE.dbExecutor.execute(cmd);
    }
}
