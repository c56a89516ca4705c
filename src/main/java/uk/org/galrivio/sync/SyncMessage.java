/*
 * Carries one sync message: a message type, a payload string and an error flag. It can be written
 * to and rebuilt from a Parcel so it can cross a binder. dispatch reads the payload as a JSON
 * object and, by its "type" field, posts one matching command or event on the default EventBus. An
 * unknown type is logged as a warning; an unreadable payload or a missing field is logged as an
 * error, and no event is posted.
 */
package uk.org.galrivio.sync;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.LayoutSwitchEvent;
import uk.org.galrivio.messages.LayoutTimeEvent;
import uk.org.galrivio.messages.SwitchPublishersCommand;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Sub Pub Message, contains the message type and its payload
 */
public class SyncMessage implements Parcelable {
    public String messageType;
    public String payload;
    private boolean error = false;

    public SyncMessage() {

    }

    public SyncMessage(String messageType, String payload) {
        this.messageType = messageType;
        this.payload = payload;
    }

    // Flattening Constructor
    private SyncMessage(Parcel in) {
        // Reads the fields in the same order writeToParcel writes them: error flag as 1 or 0, then
        // type, then payload.
        error = (in.readInt() == 1);
        messageType = in.readString();
        payload = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(error ? 1 : 0);
        dest.writeString(messageType);
        dest.writeString(payload);
    }

    @Override
    public int describeContents() {
        // no special content
        return 0;
    }

    @Override
    public String toString() {
        // Example: a successful message of type H with payload 12345 prints [SUCCESS]H/12345.
        return ((this.isError()) ? ("[ERROR]") : ("[SUCCESS]")) + messageType + "/" + payload;
    }

    public void markFailed(String message) {
        // The failure text replaces the payload, so toString of a failed message shows the reason.
        payload = message;
        error = true;
    }

    public boolean isError() {
        return error;
    }

    /**
     * Open a message, decode it and dispatch its events.
     *
     * @param context
     */
    public void dispatch(Context context) {
        // Open up the message and post the matching event.
        try {
            JSONObject json = new JSONObject(this.payload);
            // A payload without a "type" field throws JSONException here, which the catch below
            // logs as an error.
            String type = json.getString("type");

            // Dispatch by message type
            switch (type) {
                case "SwitchPublishers":
                    EventBus.getDefault().post(new SwitchPublishersCommand(json.getString("host"), json.getInt("reqPort"), json.getInt("port")));
                    break;
                case "StartLayout":
                    // The message type is passed along with the payload fields; a payload such as
                    // {"type":"StartLayout","scheduleId":3,"layoutId":7,"tick":1000} posts a
                    // LayoutTimeEvent carrying those values.
                    EventBus.getDefault().post(new LayoutTimeEvent(messageType, json.getInt("scheduleId"), json.getInt("layoutId"), json.getLong("tick")));
                    break;
                case "StartWidget":
                    EventBus.getDefault().post(new LayoutSwitchEvent(messageType, json.getInt("scheduleId"), json.getInt("layoutId"), json.getString("regionId"), json.getInt("sequence"), json.getLong("tick")));
                    break;
                default:
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, "SyncMessage", "Unknown Message Received: " + json.getString("type")));
            }

        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "SyncMessage", "Unable to open message: " + e.getClass().getCanonicalName() + "/" + e.getMessage()));
        }
    }

    /**
     * Used by Parcel readers to rebuild messages through the private Parcel constructor.
     */
    public static final Creator<SyncMessage> CREATOR = new Creator<SyncMessage>() {

        @Override
        public SyncMessage[] newArray(int size) {
            return new SyncMessage[size];
        }

        @Override
        public SyncMessage createFromParcel(Parcel source) {
            return new SyncMessage(source);
        }
    };

}
