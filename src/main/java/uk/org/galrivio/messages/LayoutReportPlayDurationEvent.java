package uk.org.galrivio.messages;

public class LayoutReportPlayDurationEvent {
    // The schedule id of the Layout: the key InterruptTracker counts by.
    private int layoutHash;
    private int duration;

    // layoutId and reason ("stop"/"pause") are not kept: nothing reads them.
    public LayoutReportPlayDurationEvent(int layoutHash, int duration, int layoutId, String reason) {
        this.layoutHash = layoutHash;
        this.duration = duration;
    }

    public int getLayoutHash() {
        return layoutHash;
    }

    public int getDuration() {
        return duration;
    }
}
