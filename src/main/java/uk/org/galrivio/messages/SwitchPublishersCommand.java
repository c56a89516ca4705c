/*
 * Holds a host and two ports and serializes them as a JSON object tagged with type
 * SwitchPublishers.
 */
package uk.org.galrivio.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchPublishersCommand {
    private String host;
    private int requestPort;
    private int port;

    public SwitchPublishersCommand(String host, int requestPort, int port) {
        this.host = host;
        this.requestPort = requestPort;
        this.port = port;
    }

    public String getHost() {
        return this.host;
    }

    public int getRequestPort() {
        return this.requestPort;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Builds a new object on every call; requestPort goes out under the key reqPort, so host h
     * with ports 5556 and 5555 yields type, host h, reqPort 5556 and port 5555.
     */
    public String toJson() throws JSONException {

        JSONObject obj = new JSONObject();

        obj.put("type", "SwitchPublishers");
        obj.put("host", this.host);
        obj.put("reqPort", this.requestPort);
        obj.put("port", this.port);

        return obj.toString();
    }
}
