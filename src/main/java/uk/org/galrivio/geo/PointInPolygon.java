package uk.org.galrivio.geo;

import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

public class PointInPolygon {

    /**
     * The first ring is the outline and the others are holes: the point is inside when the outline
     * holds it and no hole does. Building a ring with fewer than 3 positions throws a
     * RuntimeException.
     */
    public static boolean contains(Point point, Polygon polygon) {
        Coordinate coordinate = new Coordinate(point.getPosition().getLatitude(), point.getPosition().getLongitude());

        boolean outline = true;
        for (Ring ring : polygon.getRings()) {
            Shape.Builder builder = Shape.builder();
            for (Position position : ring.getPositions()) {
                builder.addPoint(new Coordinate(position.getLatitude(), position.getLongitude()));
            }

            if (builder.build().contains(coordinate) != outline) {
                return false;
            }
            outline = false;
        }

        return !outline;
    }
}
