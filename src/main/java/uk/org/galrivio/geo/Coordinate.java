/*
 * Immutable pair of doubles x and y, printed as (x,y) with six decimal places each.
 */
package uk.org.galrivio.geo;

public class Coordinate {
    public final double x, y;

    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override public String toString() {
        return String.format("(%f,%f)", this.x, this.y);
    }
}
