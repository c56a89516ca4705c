/*
 * Holds a schedule id, layout id, region id, widget index and long start time, each fixed by the
 * constructor and read through its own getter. The first constructor argument is accepted but not
 * stored, so nothing can read it back. No value is checked or converted on the way in or out.
 */
package uk.org.galrivio.messages;

public class LayoutSwitchEvent {
    private int scheduleId;
    private int layoutId;
    private String regionId;
    private int widgetIndex;
    private long startTime;

    // name is the sync topic; nothing reads it.
    public LayoutSwitchEvent(String name, int scheduleId, int layoutId, String regionId, int widgetIndex, long startTime) {
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.widgetIndex = widgetIndex;
        this.startTime = startTime;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public String getRegionId() {
        return regionId;
    }

    public int getWidgetIndex() {
        return widgetIndex;
    }

    public long getStartTime() {
        return startTime;
    }
}
