package uk.org.galrivio.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutStartEvent {
    private String name;
    private  int scheduleId;
    private int layoutId;
    private long tick;

    public LayoutStartEvent(String name, int scheduleId, int layoutId, long tick) {
        this.name = name;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.tick = tick;
    }

    public String getName() {
        return this.name;
    }

    public String toJson() throws JSONException {

        JSONObject obj = new JSONObject();

        // header
        obj.put("type", "StartLayout");
        obj.put("tick", this.tick);

        // body
        obj.put("scheduleId", this.scheduleId);
        obj.put("layoutId", this.layoutId);

        return obj.toString();
    }
}
