/*
 * Immutable holder of an event key, a sequence number, a layout id and a long time offset, each
 * set once by the constructor and read through its own getter. No value is checked or converted,
 * so receivers get exactly what the sender passed.
 */
package uk.org.galrivio.messages;

public class LayoutTimeEvent {
    private String eventKey;
    private int sequence;
    private int layoutId;
    private long timeOffset;

    public LayoutTimeEvent(String eventKey, int sequence, int layoutId, long timeOffset) {
        this.eventKey = eventKey;
        this.sequence = sequence;
        this.layoutId = layoutId;
        this.timeOffset = timeOffset;
    }

    public String getEventKey() {
        return eventKey;
    }

    // The schedule id of the synced Layout.
    public int getSequence() {
        return sequence;
    }

    public int getLayoutId() {
        return layoutId;
    }

    // The publisher tick.
    public long getTimeOffset() {
        return timeOffset;
    }
}
