package uk.org.galrivio.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The player's database: queued log rows ("log"), unsent stat rows ("stat") and the known members
 * of the sync group ("sync"). Dates in log and stat are text in the form yyyy-MM-dd HH:mm:ss.
 */
public class SyncDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "player.db";
    private static final int DATABASE_VERSION = 1;

    private static SyncDatabase instance;

    private SyncDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized SyncDatabase getInstance(Context context) {
        if (instance == null)
            instance = new SyncDatabase(context.getApplicationContext());

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, dt TEXT, cat TEXT, method TEXT, message TEXT, processing INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE stat (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, fromdt TEXT, todt TEXT, layoutid INTEGER, scheduleid INTEGER, mediaid TEXT, tag TEXT, engagements TEXT, processing INTEGER DEFAULT 0)");
        // One row per display and sync key, so saving an entry again replaces it.
        db.execSQL("CREATE TABLE sync (ipaddress TEXT, service TEXT, key TEXT, time INTEGER, lastaccessed INTEGER, UNIQUE (ipaddress, key))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
