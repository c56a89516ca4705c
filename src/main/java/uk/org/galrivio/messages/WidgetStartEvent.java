package uk.org.galrivio.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetStartEvent {
    private String name;
    private int scheduleId;
    private int layoutId;
    private String regionId;
    private int sequence;
    private long tick;

    public WidgetStartEvent(String name, int scheduleId, int layoutId, String regionId, int sequence,  long tick) {
        this.name = name;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.sequence = sequence;
        this.tick = tick;
    }

    public String getName() {
        return this.name;
    }

    public String toJson() throws JSONException {

        JSONObject obj = new JSONObject();

        // header
        obj.put("type", "StartWidget");
        obj.put("tick", this.tick);

        // body
        obj.put("scheduleId", this.scheduleId);
        obj.put("layoutId", this.layoutId);
        obj.put("regionId", this.regionId);
        obj.put("sequence", this.sequence);

        return obj.toString();
    }
}
