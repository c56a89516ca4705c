/*
 * Plays a layout with one two-second image through the PlaybackTestCase helpers, then polls the
 * stat table until a closed layout row and a closed widget row for that image both appear.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import uk.org.galrivio.log.SyncDatabase;

/** Proof of play: the start and end of a layout and of its widget become rows of the stat table. */
public class StatProofOfPlayTest extends PlaybackTestCase {
    /**
     * Reads only rows with todt set, as "type scheduleid layoutid mediaid"; a null mediaid prints
     * as "null", which is how the layout row is matched.
     */
    private Set<String> rows() {
        Set<String> rows = new HashSet<>();
        try (Cursor c = SyncDatabase.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT type, scheduleid, layoutid, mediaid FROM stat WHERE todt IS NOT NULL", null)) {
            while (c.moveToNext())
                rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getString(3));
        }
        return rows;
    }

    @Test
    public void layoutAndWidgetPlaysAreRecorded() throws Exception {
        oneMedia("<media id=\"44\" type=\"image\" duration=\"2\" fileId=\"44\"><options><uri>logo.png</uri></options><raw/></media>");
        start();
        await(ImageView.class);
        Set<String> rows = rows();
        // Each step advances the main looper one second, for at most 60 steps, until two closed
        // rows exist.
        for (int step = 0; step < 60 && rows.size() < 2; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            rows = rows();
        }
        assertTrue(rows.toString(), rows.contains("layout 3 12 null"));
        assertTrue(rows.toString(), rows.contains("media 3 12 44"));
    }
}
