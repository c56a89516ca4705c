package uk.org.galrivio.log;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.xmds.AppSettings;

/**
 * The stat rows waiting to be sent and the time stats were last sent. The time is held in memory
 * only and reads 1970-01-01 00:00:00 until the first send.
 */
public class StatBacklog {
    private static volatile LocalDateTime lastSubmitted = new LocalDateTime(1970, 1, 1, 0, 0);

    /**
     * Rows not yet picked up by a send.
     */
    public static long getCount(Context context) {
        SQLiteDatabase db = SyncDatabase.getInstance(context).getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "stat", "processing = ?", new String[]{"0"});
    }

    /**
     * The number of stat elements those rows make once merged: one per type, schedule, tag and
     * media in each day (Daily) or each hour (any other level).
     */
    public static long getAggregatedCount(Context context) {
        // Length of the fromdt prefix that names the day ("yyyy-MM-dd") or the hour
        // ("yyyy-MM-dd HH")
        String period = AppSettings.getAggregationLevel().equalsIgnoreCase("daily") ? "10" : "13";

        SQLiteDatabase db = SyncDatabase.getInstance(context).getReadableDatabase();
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM (SELECT DISTINCT type, scheduleid, tag, mediaid, substr(fromdt, 1, CAST(? AS INTEGER)) FROM stat WHERE processing = ?)", new String[]{period, "0"});
    }

    public static LocalDateTime getLastSubmitted() {
        return lastSubmitted;
    }

    public static void setLastSubmitted(LocalDateTime time) {
        lastSubmitted = time;
    }
}
