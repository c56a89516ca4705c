package uk.org.galrivio.log;

import android.content.Context;

import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Deletes every row of the "stat" table. Run with ClearLogsTask, which clears "log", when stats and logs
 * are cleared.
 */
public class ClearStatsTask implements Runnable {
    private static final String TAG = "XFA:DbRequest";

    private Context context;
    private XmdsTaskManager listener;

    public ClearStatsTask(Context context) {
        this.context = context;
    }

    public void setListener(XmdsTaskManager listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            SyncDatabase.getInstance(context).getWritableDatabase().delete("stat", null, null);
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, TAG, "run: Cannot clear stats: " + e.getMessage()));
        }
    }
}
