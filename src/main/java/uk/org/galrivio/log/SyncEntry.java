/*
 * Holds one row of the sync table (IP address, service name, key, time, last-accessed time) and
 * converts it to and from JSON. save upserts the row, and updateLastAccessed stamps rows by IP.
 * loadEntries first deletes rows idle for over two days, then returns the rows for one key, oldest
 * time first. toEntriesJson wraps a list in an ENTRIES object.
 */
package uk.org.galrivio.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.xmds.XmdsTaskManager;

public class SyncEntry {
    private final String logTag = "XFA:SyncEntry";

    public String ipAddress;
    public String serviceName;
    public String key;
    /**
     * time sets the order in loadEntries; lastAccessed, in epoch milliseconds when set by
     * updateLastAccessed, decides trimming.
     */
    public long time;
    public long lastAccessed;

    public SyncEntry(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public SyncEntry(String ipAddress, String serviceName, String key, long time, long lastAccessed) {
        this.ipAddress = ipAddress;
        this.serviceName = serviceName;
        this.key = key;
        this.time = time;
        this.lastAccessed = lastAccessed;
    }

    /**
     * Reads the keys toJson writes, including service_name and last_accessed. The two times are
     * read as text and parsed, so a missing key or non-numeric text throws.
     */
    public SyncEntry(JSONObject entry) throws JSONException {
        this.ipAddress = entry.getString("ipAddress");
        this.serviceName = entry.getString("service_name");
        this.key = entry.getString("key");
        this.time = Long.parseLong(entry.getString("time"));
        this.lastAccessed = Long.parseLong(entry.getString("last_accessed"));
    }

    /**
     * Falls back to the bare IP address if building the JSON fails.
     */
    @Override
    public String toString() {
        try {
            return this.toJson().toString();
        } catch (JSONException e) {
            return this.ipAddress;
        }
    }

    public void save(Context context) {
        try {
            // Save this object in the database
            ContentValues entry = new ContentValues();
            entry.put("ipaddress", this.ipAddress);
            entry.put("service", this.serviceName);
            entry.put("key", this.key);
            entry.put("time", this.time);
            entry.put("lastaccessed", this.lastAccessed);

            SQLiteDatabase db = SyncDatabase.getInstance(context).getWritableDatabase();
            // CONFLICT_REPLACE makes this an upsert: a row that clashes with a unique constraint
            // in the table is replaced rather than duplicated.
            db.insertWithOnConflict("sync", null, entry, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            // Failures are logged instead of thrown, so callers cannot tell whether the save took
            // place.
            XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, "commit: Cannot save " + this.serviceName + ": " + e.getMessage()));
        }
    }

    public static void updateLastAccessed(Context context, String ipAddress) {
        try {
            SQLiteDatabase db = SyncDatabase.getInstance(context).getWritableDatabase();

            ContentValues entry = new ContentValues();
            entry.put("lastaccessed", System.currentTimeMillis());

            // Stamps every row for that IP with the current time, whatever its key, which keeps
            // those rows out of the next trim.
            db.update("sync", entry, "ipaddress = ?", new String[]{ipAddress});
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:SyncEntry", "update: Cannot update " + ipAddress + ": " + e.getMessage()));
        }
    }

    public static ArrayList<SyncEntry> loadEntries(Context context, String key) {
        ArrayList<SyncEntry> result = new ArrayList<>();

        try {
            SQLiteDatabase db = SyncDatabase.getInstance(context).getReadableDatabase();

            // first, trim database.
            trimInactive(context);

            // trimInactive runs before the query, so stale rows never reach the result; only rows
            // for this key are read.
            Cursor cursor = db.query("sync", new String[] {
                    "ipaddress", // 0
                    "service", // 1
                    "key", // 2
                    "time", // 3
                    "lastaccessed" // 4
            }, "key = ?", new String[]{key}, null, null, "time ASC");

            // iterate over the records
            cursor.moveToFirst();
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped
            // and an empty list is returned.
            while (!cursor.isAfterLast()) {
                // add to the list
                SyncEntry entry = new SyncEntry(cursor.getString(cursor.getColumnIndex("ipaddress")));
                entry.key = cursor.getString(cursor.getColumnIndex("key"));
                entry.serviceName = cursor.getString(cursor.getColumnIndex("service"));
                entry.time = cursor.getLong(cursor.getColumnIndex("time"));
                entry.lastAccessed = cursor.getLong(cursor.getColumnIndex("lastaccessed"));

                result.add(entry);

                // next
                cursor.moveToNext();
            }

            cursor.close();
        }
        catch (Exception e) {
            // On any error, whatever was collected before the failure is returned, never null.
            XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:SyncEntry", "loadSyncEntries: exception: " + e.getMessage()));
        }

        return result;
    }



    private static void trimInactive(Context context) {
        try {
            // Trim based on last accessed time.
            // remove those which haven't been accessed in the last 2 days
            SQLiteDatabase db = SyncDatabase.getInstance(context).getReadableDatabase();

            // Two days is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, so a row last accessed at
            // 1,000,000,000,000 is deleted once the clock passes 1,000,172,800,000.
            long twoDays = 172800000;
            db.delete("sync", "lastaccessed < ?", new String[]{(System.currentTimeMillis() - twoDays) + ""});
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:SyncEntry", "trimInactive: Cannot trim: " + e.getMessage()));
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("ipAddress", this.ipAddress);
        // A null or empty service name is written as Unknown, so reading the JSON back turns an
        // empty name into Unknown.
        result.put("service_name", Strings.isNullOrEmpty(this.serviceName) ? "Unknown" : this.serviceName);
        result.put("key", this.key);
        result.put("time", this.time);
        result.put("last_accessed", this.lastAccessed);

        return result;
    }

    /**
     * An empty list gives an ENTRIES object with an empty entries array.
     */
    public static JSONObject toEntriesJson(ArrayList<SyncEntry> entries) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("type", "ENTRIES");
        result.put("entries", toJsonArray(entries));

        return result;
    }

    public static JSONArray toJsonArray(ArrayList<SyncEntry> entries) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (SyncEntry entry : entries) {
            jsonArray.put(entry.toJson());
        }

        return jsonArray;
    }
}
