/*
 * Checks that a geo-aware layout is chosen only while the last reported location lies inside its
 * GeoJSON polygon, and not inside the polygon's hole. Each probe feeds a location to GeoManager
 * and then assesses the schedule. A temporary EventBus subscriber captures the PlayerGroups event
 * posted during that assessment, and the probe reads the chosen layout ids from it.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.messages.PlayerGroups;

/** A geo-aware layout plays only while the location the device reports lies inside its fence. */
public class GeoFenceTest extends PlayerTestCase {
    /**
     * EventBus delivers to public onEvent methods by parameter type. This subscriber keeps only
     * the last PlayerGroups event it receives.
     */
    public static class Listener {
        public PlayerGroups last;

        public void onEvent(PlayerGroups event) {
            last = event;
        }
    }

    private static long time = System.currentTimeMillis();

    private List<Integer> playingAt(Context context, GeoManager geo, double latitude, double longitude) {
        Location location = new Location("network");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Each fix is stamped 10 minutes (600000 ms) after the previous one, so every location
        // passed in is strictly newer.
        location.setTime(time += 600000);
        geo.onLocationChanged(location);
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        // The PlayerGroups event has to be posted during this call. Otherwise listener.last stays
        // null and reading its layouts fails.
        new ScheduleManager(context).assessSchedule(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, new ArrayList<>());
        EventBus.getDefault().unregister(listener);
        List<Integer> ids = new ArrayList<>();
        for (ScheduleItem item : listener.last.layouts)
            ids.add(item.layoutId);
        return ids;
    }

    @Test
    public void aFencedLayoutPlaysInsideItsPolygonOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a square from 0 to 10 degrees with a hole from 4 to 6 (GeoJSON: longitude, latitude)
        String fence = "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":["
                + "[[0,0],[10,0],[10,10],[0,10],[0,0]],[[4,4],[6,4],[6,6],[4,6],[4,4]]]}}";
        // The fence is quoted with single quotes because its JSON contains double quotes. Layout 5
        // is the default, shown whenever the fenced layout 12 is left out.
        PlaybackTestCase.write(context, "schedule.xml", "<schedule><default file=\"5\"/>"
                + "<layout file=\"12\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" priority=\"0\" scheduleid=\"3\""
                + " isGeoAware=\"1\" geoLocation='" + fence + "'/></schedule>");
        PlaybackTestCase.write(context, "5.xlf", "<layout width=\"100\" height=\"100\"/>");
        PlaybackTestCase.write(context, "12.xlf", "<layout width=\"100\" height=\"100\"/>");
        GeoManager geo = new GeoManager(context);

        // Latitude 2, longitude 3 is the GeoJSON point [3,2], inside the outer square and outside
        // the hole, so layout 12 plays.
        assertEquals(List.of(12), playingAt(context, geo, 2, 3));
        // The point [5,5] lies in the hole from 4 to 6, so only the default plays.
        assertEquals(List.of(5), playingAt(context, geo, 5, 5));
        // Latitude 20 is beyond the square's top edge at 10.
        assertEquals(List.of(5), playingAt(context, geo, 20, 3));
    }
}
