package uk.org.galrivio.acra;

import android.content.Context;
import android.database.Cursor;

import uk.org.galrivio.log.SyncDatabase;

/** Waits (up to 10 s) for the log row the player's log writer thread stores under a method (tag). */
public final class LogRows {
    /** @return "category: message" of the first row with that method, or null when none came. */
    public static String waitFor(Context context, String method) throws InterruptedException {
        for (int n = 0; n < 200; n++) {
            Cursor cursor = SyncDatabase.getInstance(context).getReadableDatabase()
                    .query("log", new String[] { "cat", "message" }, "method = ?", new String[] { method }, null, null, "_id");
            try {
                if (cursor.moveToFirst())
                    return cursor.getString(0) + ": " + cursor.getString(1);
            } finally {
                cursor.close();
            }
            Thread.sleep(50);
        }
        return null;
    }
}
