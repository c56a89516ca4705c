package uk.org.galrivio.log;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.joda.time.LocalDateTime;

/**
 * The log rows waiting to be sent and the time logs were last sent. The time is held in memory
 * only and reads 1970-01-01 00:00:00 until the first send.
 */
public class LogBacklog {
    private static volatile LocalDateTime lastSent = new LocalDateTime(1970, 1, 1, 0, 0);

    /**
     * Rows not yet picked up by a send.
     */
    public static long getCount(Context context) {
        SQLiteDatabase db = SyncDatabase.getInstance(context).getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "log", "processing = ?", new String[]{"0"});
    }

    public static LocalDateTime getLastSubmitted() {
        return lastSent;
    }

    public static void setLastSent(LocalDateTime time) {
        lastSent = time;
    }
}
