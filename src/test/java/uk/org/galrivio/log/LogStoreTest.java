/*
 * Exercises the player's local log and stat tables through the task manager's asynchronous
 * submissions. Entries are queued and written in the background, then observed by polling the
 * backlog counts until they settle. The first test checks level filtering: errors are stored
 * whatever the setting, and info entries only while audit level is on. It then reads the stored
 * columns back. The second test fills both tables and checks that the two clear tasks empty them.
 */
package uk.org.galrivio.log;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class LogStoreTest extends PlayerTestCase {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void emptyTables() {
        // The database helper is a singleton, so rows of an earlier test in this JVM are still there.
        SyncDatabase.getInstance(context).getWritableDatabase().delete("log", null, null);
        SyncDatabase.getInstance(context).getWritableDatabase().delete("stat", null, null);
    }

    /**
     * Polls every 50 ms, at most 100 times (about 5 s), until the count equals the expected value.
     * It returns the last count read, so an assertion that times out shows the real count. Any
     * table name other than "log" is counted as the stat backlog.
     */
    private long waitForCount(String table, long expected) throws InterruptedException {
        long count = -1;
        for (int i = 0; i < 100 && count != expected; i++) {
            Thread.sleep(50);
            count = table.equals("log") ? LogBacklog.getCount(context) : StatBacklog.getCount(context);
        }
        return count;
    }

    @Test
    public void errorsAreKeptAndInfoOnlyAtAuditLevel() throws Exception {
        // With audit off, the info entry submitted next is expected to be dropped while the error
        // is kept.
        AppSettings.setAuditLogLevel(false);
        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, "test", "not kept"));
        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "test", "kept error"));
        // The level is switched on between submissions, so the expected total of two rows depends
        // on the setting in force when each entry is submitted.
        AppSettings.setAuditLogLevel(true);
        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, "test", "kept audit"));
        assertEquals(2, waitForCount("log", 2));

        // Read back with the columns the log submission sends (the db pool has two threads: any order).
        Cursor cursor = SyncDatabase.getInstance(context).getReadableDatabase().query("log",
                new String[]{"cat", "method", "message"}, "processing = ?", new String[]{"0"}, null, null, "message ASC");
        cursor.moveToFirst();
        // Info entries at audit level are stored with cat "audit". Sorting by message puts "kept
        // audit" before "kept error", whatever order the writes finished in.
        assertEquals("audit test kept audit", cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
        cursor.moveToNext();
        assertEquals("error test kept error", cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
        cursor.close();
    }

    @Test
    public void clearingStatsAndLogsEmptiesBothTables() throws Exception {
        AppSettings.setAuditLogLevel(false);
        XmdsTaskManager.submitLogEvent(new LogEntry(context, "test", "an error"));
        StatRecord record = new StatRecord(context, 1, 2);
        // Gives the record a one-minute span that ends now.
        record.setFrom(org.joda.time.LocalDateTime.now().minusMinutes(1));
        record.setTo(org.joda.time.LocalDateTime.now());
        XmdsTaskManager.submitDbTask(record);
        assertEquals(1, waitForCount("log", 1));
        assertEquals(1, waitForCount("stat", 1));

        // Both clear tasks go through their own queue methods, and each table is then polled until
        // it reaches zero.
        XmdsTaskManager.submitClearStats(new ClearStatsTask(context));
        XmdsTaskManager.submitClearLogs(new ClearLogsTask(context));
        assertEquals(0, waitForCount("log", 0));
        assertEquals(0, waitForCount("stat", 0));
    }
}
