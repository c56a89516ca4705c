package uk.org.galrivio.geo;

import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

public class PointInPolygon {

    /**
     * Each ring is tested on its own, so a point inside any ring returns true. Building a ring
     * with fewer than 3 positions throws a RuntimeException.
     */
    public static boolean contains(Point point, Polygon polygon) {
        Status status = new Status(point.getPosition().getLatitude(), point.getPosition().getLongitude());

        for (Ring ring : polygon.getRings()) {
            Shape.Builder builder = Shape.builder();
            for (Position position : ring.getPositions()) {
                builder.addPoint(new Status(position.getLatitude(), position.getLongitude()));
            }

            if (builder.build().contains(status)) {
                return true;
            }
        }

        return false;
    }
}
