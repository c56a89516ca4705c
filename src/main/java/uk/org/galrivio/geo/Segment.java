/*
 * A straight line segment between two coordinates, storing the slope and y-intercept of its line
 * so Shape can intersect segments algebraically, with a flag for vertical segments where those
 * values are undefined.
 */
package uk.org.galrivio.geo;

public class Segment {
    private final Coordinate start, end;
    private double slope = Double.NaN, intercept = Double.NaN;
    private boolean vertical = false;

    public Segment(Coordinate start, Coordinate end) {
        this.start = start;
        this.end = end;

        // Equal x values would divide by zero, so vertical segments keep NaN slope and intercept;
        // for example (0,1)-(2,5) gives slope 2 and intercept 1.
        if (this.end.x - this.start.x != 0) {
            slope = (this.end.y - this.start.y) / (this.end.x - this.start.x);
            intercept = this.start.y - (slope * this.start.x);
        } else {
            vertical = true;
        }
    }

    /**
     * Only a bounding-box test: it is exact for points already on the segment's line, which is how
     * Shape uses it.
     */
    public boolean containsPoint(Coordinate point) {
        double minX = (this.start.x < this.end.x) ? this.start.x : this.end.x;
        double maxX = (this.start.x > this.end.x) ? this.start.x : this.end.x;

        double minY = (this.start.y < this.end.y) ? this.start.y : this.end.y;
        double maxY = (this.start.y > this.end.y) ? this.start.y : this.end.y;

        return (point.x >= minX && point.x <= maxX && point.y >= minY && point.y <= maxY);
    }

    public boolean isVertical() {
        return vertical;
    }

    public double getSlope() {
        return slope;
    }

    public double getIntercept() {
        return intercept;
    }

    public Coordinate getStart() {
        return start;
    }

    @Override public String toString() {
        return String.format("%s-%s", this.start.toString(), this.end.toString());
    }
}
