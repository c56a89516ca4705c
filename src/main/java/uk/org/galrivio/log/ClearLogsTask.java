package uk.org.galrivio.log;

import android.content.Context;

import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Deletes every row of the "log" table. Run with ClearStatsTask, which clears "stat", when stats and
 * logs are cleared.
 */
public class ClearLogsTask implements Runnable {
    private static final String TAG = "XFA:DbEvent";

    private Context context;
    private XmdsTaskManager listener;

    public ClearLogsTask(Context context) {
        this.context = context;
    }

    public void setListener(XmdsTaskManager listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            SyncDatabase.getInstance(context).getWritableDatabase().delete("log", null, null);
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, TAG, "run: Cannot clear logs: " + e.getMessage()));
        }
    }
}
