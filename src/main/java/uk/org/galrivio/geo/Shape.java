/*
 * Decides whether a coordinate lies inside a polygon by ray casting. The Builder turns added
 * points into consecutive edge segments while widening a bounding box, and build closes the ring
 * with a last-to-first edge. contains rejects points outside the box, casts a segment from just
 * left of the box's lower-left corner to the point, and counts the edges it crosses; an odd count
 * means inside.
 */
package uk.org.galrivio.geo;

import java.util.ArrayList;
import java.util.List;

public class Shape {
    private final List<Segment> segments;
    private final Bounds bounds;

    private Shape(List<Segment> segments, Bounds bounds) {
        this.segments = segments;
        this.bounds = bounds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(Coordinate point) {
        if (inBounds(point)) {
            Segment ray = rayTo(point);
            int intersections = 0;

            for (Segment segment : segments) {
                if (segmentsIntersect(ray, segment)) {
                    intersections++;
                }
            }

            // Each crossing flips between outside and inside, so one crossing puts the point
            // inside, while two mean the ray entered and left again before reaching it.
            if (intersections % 2 != 0) {
                return true;
            }
        }
        // "Even" points not in bounds:
        return false;
    }

    /**
     * Intersects the two infinite lines, then accepts the point only if it lies within both
     * segments' boxes. Example: ray y = x and edge y = -x + 4 meet at x = (4 - 0) / (1 - (-1)) =
     * 2, y = 2. Parallel or both-vertical pairs count as no crossing.
     */
    private boolean segmentsIntersect(Segment ray, Segment segment) {
        Coordinate intersection = null;

        if (!ray.isVertical() && !segment.isVertical()) {
            if ((ray.getSlope() - segment.getSlope()) == 0) {
                // When does a segment within a ray overlap? What shall we do!?
                return false;
            }
            double intersectionX = (segment.getIntercept() - ray.getIntercept()) / (ray.getSlope() - segment.getSlope());
            double intersectionY = segment.getIntercept() + (segment.getSlope() * intersectionX);
            intersection = new Coordinate(intersectionX, intersectionY);
        } else if (ray.isVertical() && !segment.isVertical()) {
            double intersectionX = ray.getStart().x;
            double intersectionY = segment.getSlope() * intersectionX + segment.getIntercept();
            intersection = new Coordinate(intersectionX, intersectionY);
        } else if (!ray.isVertical()) {
            double intersectionX = segment.getStart().x;
            double intersectionY = ray.getSlope() * intersectionX + ray.getIntercept();
            intersection = new Coordinate(intersectionX, intersectionY);
        } else {
            // Again, when does a segment within a ray overlap? What shall we do!?
            return false;
        }

        if (segment.containsPoint(intersection) && ray.containsPoint(intersection)) {
            return true;
        }

        return false;
    }

    private Segment rayTo(Coordinate point) {
        // The start sits a ten-millionth of the box width left of minX, so width 10 gives an
        // offset of 0.000001 and a start outside the box; a zero-width box gives no offset.
        final double RAY_DISTANCE_NEG = (bounds.maxX - bounds.minX) / 10000000;
        return new Segment(new Coordinate(bounds.minX - RAY_DISTANCE_NEG, bounds.minY), point);
    }

    /**
     * Points on the edge of the box count as in bounds.
     */
    private boolean inBounds(Coordinate point) {
        return !(point.x < bounds.minX
                || point.x > bounds.maxX
                || point.y < bounds.minY
                || point.y > bounds.maxY
        );
    }

    /**
     * Box around all added points; the infinities are replaced by the first point's values.
     */
    private static class Bounds {
        public double maxX = Double.NEGATIVE_INFINITY;
        public double minX = Double.NEGATIVE_INFINITY;
        public double maxY = Double.NEGATIVE_INFINITY;
        public double minY = Double.NEGATIVE_INFINITY;
    }

    public static class Builder {
        private List<Coordinate> points;
        private List<Segment> segments;
        private Bounds bounds;
        /**
         * True until the first point creates the bounds.
         */
        private boolean first;
        private boolean closed;

        public Builder() {
            this.points = new ArrayList<>();
            this.segments = new ArrayList<>();
            this.bounds = null;
            this.first = true;
            this.closed = false;
        }

        /**
         * Each point after the first adds an edge from the previous point. After build, the next
         * point starts a new point list while the earlier segments and bounds stay.
         */
        public Builder addPoint(Coordinate point) {
            if (this.closed) {
                this.points = new ArrayList<>();
                this.closed = false;
            }

            updateBounds(point);
            this.points.add(point);

            if (this.points.size() > 1) {
                Segment segment = new Segment(this.points.get(this.points.size() - 2), point);
                this.segments.add(segment);
            }

            return this;
        }

        public Shape build() {
            checkMinPoints();
            // Points A, B, C give edges AB and BC, and here CA; closed stops a second build from
            // adding that edge again.
            if (!this.closed) {
                this.segments.add(new Segment(this.points.get(this.points.size() - 1), this.points.get(0)));
                this.closed = true;
            }
            return new Shape(this.segments, this.bounds);
        }

        private void updateBounds(Coordinate point) {
            if (this.first) {
                this.bounds = new Bounds();
                this.bounds.maxX = point.x;
                this.bounds.minX = point.x;
                this.bounds.maxY = point.y;
                this.bounds.minY = point.y;
                this.first = false;
            } else {
                // The else-if is enough because min and max start equal, so no point can both
                // exceed the max and fall below the min.
                if (point.x > this.bounds.maxX) {
                    this.bounds.maxX = point.x;
                } else if (point.x < this.bounds.minX) {
                    this.bounds.minX = point.x;
                }
                if (point.y > this.bounds.maxY) {
                    this.bounds.maxY = point.y;
                } else if (point.y < this.bounds.minY) {
                    this.bounds.minY = point.y;
                }
            }
        }

        private void checkMinPoints() {
            // This also keeps get(0) in build from reaching an empty list.
            if (this.points.size() < 3) {
                throw new RuntimeException("Polygon must have at least 3 points");
            }
        }
    }
}
