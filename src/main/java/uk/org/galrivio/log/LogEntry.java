package uk.org.galrivio.log;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * One log line, stored as a row of the "log" table when run. Errors are always stored, other
 * levels only while the audit log level was on when the entry was made.
 */
public class LogEntry implements Runnable {
    private static final String TAG = "XFA:LogEntry";

    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_INFO = 3;

    // Other names for the same three levels
    public static final int ERROR = LEVEL_ERROR;
    public static final int TYPE_ERROR = LEVEL_ERROR;
    public static final int WARNING = LEVEL_WARNING;
    public static final int TYPE_WARNING = LEVEL_WARNING;
    public static final int INFO = LEVEL_INFO;
    public static final int TYPE_INFO = LEVEL_INFO;
    public static final int TYPE_GENERAL = LEVEL_INFO;

    private Context context;
    private XmdsTaskManager listener;
    private int level;
    private String tag;
    private String message;
    private String date;
    private boolean audit;

    /**
     * An entry without a level is an error.
     */
    public LogEntry(Context context, String tag, String message) {
        this(context, LEVEL_ERROR, tag, message);
    }

    public LogEntry(Context context, int level, String tag, String message) {
        this.context = context;
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.date = LocalDateTime.now().toString("yyyy-MM-dd HH:mm:ss");
        this.audit = AppSettings.isAuditLogLevel();
    }

    public String getMessage() {
        return message;
    }

    public String getTag() {
        return tag;
    }

    public boolean isError() {
        return level == LEVEL_ERROR;
    }

    public void setListener(XmdsTaskManager listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (!isError() && !audit)
            return;

        try {
            // The category is what the CMS log level calls it: "error", or "audit" for the rest.
            ContentValues values = new ContentValues();
            values.put("dt", date);
            values.put("cat", isError() ? "error" : "audit");
            values.put("method", tag);
            values.put("message", message);
            values.put("processing", 0);

            SyncDatabase.getInstance(context).getWritableDatabase().insert("log", null, values);
        } catch (Exception e) {
            // Not logged through a LogEntry, which would fail the same way.
            Log.e(TAG, "run: Cannot save log entry: " + e.getMessage());
        }
    }
}
