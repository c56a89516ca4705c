/*
 * Sends queued log rows from the local SQLite "log" table to the CMS as one XML document, after
 * deleting rows older than the configured maximum age. run() first checks whether the XMDS client
 * is suspended; if so it only logs when the suspension ends. Otherwise it calls sendLogs once, or
 * three times with ten-second pauses when built with retry. sendLogs flags up to 100 rows with
 * processing = 1, reads the flagged rows in date order into a <log> of <trace> elements, submits
 * it and deletes the flagged rows. On any exception it resets processing to 0 on every row, so
 * those rows are picked up by a later send.
 */
package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.LogBacklog;
import uk.org.galrivio.log.SyncDatabase;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.soap.XmdsClientFactory;

public class LogDispatcher implements Runnable {
    private static String TAG = "XFA:LogDispatch";
    private Context context;
    private XmdsTaskManager listener;
    /**
     * When true, run makes three sendLogs passes, each followed by a ten-second sleep; each pass
     * sends at most 100 rows.
     */
    private boolean retry;

    public LogDispatcher(Context context) {
        this.context = context;
    }

    public LogDispatcher(Context context, boolean retry) {
        this.context = context;
        this.retry = retry;
    }

    @Override
    public void run() {
        // While suspended nothing is trimmed or sent; the only effect is a log entry carrying the
        // suspension end time.
        if (XmdsClient.isSuspended()) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, TAG, "run: XMDS has told us to back-off until " + XmdsClient.getSuspendedUntil().toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))));
        } else {
            if (retry) {
                int tries = 3;
                while (tries > 0) {
                    try {
                        sendLogs();
                        Thread.sleep(10000);
                        tries--;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } else {
                sendLogs();
            }
        }
    }

    /**
     * Send the logs to the CMS
     */
    public void sendLogs() {
        try {
            SQLiteDatabase db = SyncDatabase.getInstance(context).getReadableDatabase();

            // If the MaxLogAge is not 0 then we should trim the logs table according to date
            if (AppSettings.getMaxLogAge() != 0) {
                // The threshold is now minus MaxLogAge days; with a max age of 7 at 12:00, rows
                // whose dt is more than seven days before 12:00 are removed.
                LocalDateTime logThreshold = LocalDateTime.now().minusDays(AppSettings.getMaxLogAge());

                // dt is compared as text, which orders correctly because yyyy-MM-dd HH:mm:ss sorts
                // in time order, provided stored dt values use the same format.
                int deleted = db.delete("log", "dt < ?", new String[]{logThreshold.toString("yyyy-MM-dd HH:mm:ss", Locale.getDefault())});

                if (deleted > 0) {
                    // Log that we have deleted some logs
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, "LogDispatch", "Deleted " + deleted + " logs older than " + logThreshold.toString("yyyy-MM-dd HH:mm:ss", Locale.getDefault())));
                }
            }

            // Trimming has already run, but when disabled the method returns before any row is
            // flagged, so nothing is sent or deleted.
            if (!Xibo.isEnabled()) {
                return;
            }

            // If there are no logs to transmit, then get out of here
            ContentValues values = new ContentValues();
            values.put("processing", 1);

            // Flags the 100 lowest _id rows; the limit is passed as a bound argument. A result of
            // 0 means the table is empty, so the method returns.
            int updated = db.update("log", values, "_id IN (SELECT _id FROM log ORDER BY _id LIMIT ?)", new String[]{"100"});

            if (updated <= 0)
                return;

            StringBuilder xml = new StringBuilder();

            xml.append("<log>");
            String[] projection = {"dt", "cat", "method", "message"};

            // Reads every row with processing = 1 and orders by dt rather than _id, so traces
            // appear in time order.
            Cursor cursor = db.query("log", projection, "processing = ?", new String[]{"1"}, null, null, "dt ASC");

            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                xml.append("<trace date=\"" + escapeXml(cursor.getString(cursor.getColumnIndex("dt"))) + "\" category=\"" + escapeXml(cursor.getString(cursor.getColumnIndex("cat"))) + "\"><method>" + escapeXml(cursor.getString(cursor.getColumnIndex("method"))) + "</method><message>" + escapeXml(cursor.getString(cursor.getColumnIndex("message"))) + "</message></trace>");

                cursor.moveToNext();
            }

            cursor.close();
            // To finish with
            xml.append("</log>");

            XmdsClient client = XmdsClientFactory.createClient(context);
            client.submitLog(xml.toString());

            // Delete the sent logs from the database
            // Will get here if there wasn't an exception
            db.delete("log", "processing = ?", new String[]{"1"});
            // The last-sent time is recorded only after submitLog returned without throwing and
            // the sent rows were deleted.
            LogBacklog.setLastSent(LocalDateTime.now());
        } catch (Exception e) {
            // Reset the processing flag on all logs
            try {
                ContentValues values = new ContentValues();
                values.put("processing", 0);

                // Clears the flag on every row, not just this batch, and ignores any failure while
                // doing so.
                SyncDatabase.getInstance(context).getReadableDatabase().update("log", values, null, null);
            } catch (Exception e2) {
                // Discard this
            }

            // Problem sending logs, submit own log event
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, "LogDispatch", "Problem sending logs to CMS: " + e.getMessage()));
        }
    }

    // Escape values placed into the log XML
    private static String escapeXml(String value) {
        // htmlEncode escapes the characters that would break the XML attributes and text; a null
        // column becomes the literal text "null".
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }

    public void setListener(XmdsTaskManager listener) {
        this.listener = listener;
    }
}
