package uk.org.galrivio.messages;

import org.joda.time.LocalDateTime;

public class StatusTracker {

    public static String LAYOUT_START_EVENT = "layout_start";
    public static String LAYOUT_END_EVENT = "layout_end";

    public static String WIDGET_START_EVENT = "widget_start";
    public static String WIDGET_END_EVENT = "widget_end";

    private int widgetId;
    private int layoutId;
    private String regionId;
    private LocalDateTime store;
    private boolean logEnabled;
    private String type;

    public StatusTracker(String type, boolean logEnabled) {
        this.store = LocalDateTime.now();
        this.type = type;
        this.logEnabled = logEnabled;
    }

    public void setIds(int layoutId, int widgetId) {
        this.layoutId = layoutId;
        this.widgetId = widgetId;
    }

    public void setIdsAndRegion(int layoutId, int widgetId, String regionId) {
        this.layoutId = layoutId;
        this.widgetId = widgetId;
        this.regionId = regionId;
    }

    public String getKey() {
        return this.getLayoutId() + "-" + this.getRegionId();
    }

    public int getLayoutId() {
        return this.layoutId;
    }

    public int getWidgetId() {
        return this.widgetId;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getName() {
        return type;
    }

    public LocalDateTime getStore() {
        return this.store;
    }

    public boolean isLogEnabled() {
        return this.logEnabled;
    }
}
