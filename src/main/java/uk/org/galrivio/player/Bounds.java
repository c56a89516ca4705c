package uk.org.galrivio.player;

/**
 * A rectangle in screen pixels: position of the top left corner and size.
 */
public class Bounds {
    public int top;
    public int left;
    public int width;
    public int height;

    public Bounds(int top, int left, int width, int height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public Bounds(Bounds bounds) {
        this(bounds.top, bounds.left, bounds.width, bounds.height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
