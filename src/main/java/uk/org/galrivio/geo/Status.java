package uk.org.galrivio.geo;

public class Status {
    public final double x, y;

    public Status(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override public String toString() {
        return String.format("(%f,%f)", this.x, this.y);
    }
}
