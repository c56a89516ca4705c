package uk.org.galrivio.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceSyncMessage {
    private String serviceName;
    private String syncKey;

    public ServiceSyncMessage(String serviceName, String syncKey) {
        this.serviceName = serviceName;
        this.syncKey = syncKey;
    }

    public String getSyncKey() {
        return this.syncKey;
    }

    public String toJson() throws JSONException {

        JSONObject obj = new JSONObject();

        // header
        obj.put("type", "SERVICE");

        // body
        obj.put("serviceName", this.serviceName);
        obj.put("syncKey", this.syncKey);

        return obj.toString();
    }
}
