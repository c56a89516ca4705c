package uk.org.galrivio.messages;

public class GravityEvent {
    private int position;
    private String gravity;

    public GravityEvent(int position) {
        this(position, "top-left");
    }

    public GravityEvent(int position, String gravity) {
        this.position = position;
        this.gravity = gravity;
    }

    public int getPosition() {
        return position;
    }

    public String getGravity() {
        return gravity;
    }
}
