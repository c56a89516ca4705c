package uk.org.galrivio.player;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.json.JSONException;

import uk.org.galrivio.geo.PointInPolygon;

/**
 * A single item in the schedule
 */
public class ScheduleItem {

    public String tag;
    public boolean exclusive;
    public boolean isOverlay;
    public int priority;
    public boolean showAlways;
    public String type;
    public int layoutId;
    public int scheduleId;
    public String fileName;
    public boolean isEnabled;
    public LocalDateTime fromDate;
    public LocalDateTime toDate;
    public int sortOrder;
    public String uuid;
    public int playCount;
    public int playLimit;
    public ArrayList<String> fileIds;
    boolean geoFenced;
    private boolean inside;
    private Point lastPoint;
    String geoJson;
    private String cachedKey = null;
    private boolean ready;

    /**
     * playLimit 0 means no limit (see hasPlayLimit). uuid defaults to "0". Items start not ready.
     */
    public ScheduleItem() {
        this.type = null;
        this.fileName = null;
        this.fileIds = null;
        this.sortOrder = 0;
        this.playLimit = 0;
        this.uuid = "0";
        this.tag = "";
        this.playCount = 0;
        this.geoJson = "";
        this.inside = true;

        this.ready = false;
    }

    /**
     * Create the splash screen ad schedule item
     * @return a schedule item object
     */
    public static ScheduleItem createSplash() {
        // Unlike the default constructor, the splash item is ready at creation and always shown.
        ScheduleItem scheduleItem = new ScheduleItem();
        scheduleItem.type = "splash";
        scheduleItem.layoutId = 0;
        scheduleItem.scheduleId = 0;
        scheduleItem.fileName = "0.xlf";
        scheduleItem.exclusive = false;
        scheduleItem.isOverlay = false;
        scheduleItem.priority = 0;
        scheduleItem.showAlways = true;
        scheduleItem.isEnabled = true;
        scheduleItem.fromDate = LocalDateTime.now().minusSeconds(1);
        scheduleItem.toDate = LocalDateTime.now().plusYears(1);

        scheduleItem.ready = true;

        return scheduleItem;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public String getKey() {
        // The key is built once, on first use. Fields changed later do not alter it, and equals
        // compares these keys. scheduleId, fileName, fileIds and geoJson are not part of it, and a
        // null type becomes the text "null".
        if (cachedKey == null) {
            cachedKey = type +
                    this.layoutId +
                    this.exclusive +
                    this.isOverlay +
                    this.priority +
                    this.showAlways +
                    this.fromDate +
                    this.toDate +
                    this.sortOrder +
                    this.uuid +
                    this.tag +
                    this.playLimit;
        }
        return cachedKey;
    }


    /**
     * @return True or false - has this layout a play limit?
     */
    public boolean hasPlayLimit() {
        return (playLimit > 0);
    }

    /**
     * @return True or false - this layout has a play limit and is reached
     */
    public boolean isPlayLimitReached() {
        return (playLimit > 0 && playCount >= playLimit);
    }

    /***
     * Get a day offset used when scoring layouts with a play limit
     * @return Offset in days
     */
    public int getDayOffset() {
        LocalDateTime displayFrom = LocalDateTime.now().withMinuteOfHour(0).withSecondOfMinute(0).plusHours(1);
        LocalDateTime displayTo;

        if (displayFrom.isBefore(toDate)) {
            displayTo = displayFrom;
        }
        else {
            displayTo = toDate;
        }
        Seconds displayOffset = Seconds.secondsBetween(LocalDateTime.now(), displayTo);
        return displayOffset.getSeconds();
    }

    /**
     * @param maxDays Maximum number of days of the display period
     * @return A score for this layout
     */
    public double getScore(int maxDays) {
        // Example: playLimit 4, playCount 1, maxDays 7 and a day offset of 2 give 3/4 + 5/7 ≈
        // 1.46. Fewer plays left or a larger offset lowers the score.
        if (playLimit > 0 && playCount < playLimit) {
            // Has a play limit set
            return ((double)playLimit-(double)playCount)/(double)playLimit + ((double)maxDays-(double)getDayOffset())/(double)maxDays;
        }
        else {
            // No play limit, or the play limit is reached
            return 0;
        }
    }
    boolean checkGeofence() throws JSONException {
        // Items without a fence always pass. A fenced one fails while no location is available.
        if (!geoFenced) return true;
        if (!GeoManager.isAvailable()) return false;
        Point point = new Point(GeoManager.getLastLocation().getLatitude(),GeoManager.getLastLocation().getLongitude(),GeoManager.getLastLocation().getAltitude());
        // The GeoJSON is parsed again only when the location changes. Otherwise the last answer is
        // reused.
        if (lastPoint == null || lastPoint.getPosition().getLatitude() != point.getPosition().getLatitude() || lastPoint.getPosition().getLongitude() != point.getPosition().getLongitude()) {
            GeoJSONObject geoJSONObject = GeoJSON.parse(geoJson);
            // Every geometry must be a Polygon, or the cast throws ClassCastException. In a
            // collection the point counts as inside if any feature contains it.
            if (geoJSONObject.getType().equalsIgnoreCase("Feature")) {
                inside = PointInPolygon.contains(point,(Polygon)((Feature)geoJSONObject).getGeometry());
            } else if (geoJSONObject.getType().equalsIgnoreCase("FeatureCollection")) {
                FeatureCollection collection = (FeatureCollection) geoJSONObject;
                for (Feature feature : collection.getFeatures()) {
                    inside = PointInPolygon.contains(point, (Polygon) feature.getGeometry());
                    if (inside) break;
                }
            } else {
                inside = PointInPolygon.contains(point, (Polygon) geoJSONObject);
            }
            lastPoint = point;
        }
        return inside;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if(!(other instanceof ScheduleItem)) return false;
        ScheduleItem scheduleItem = (ScheduleItem) other;
        return scheduleItem.getKey().equals(getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
