/*
 * Carries one XMR message (source, target, payload and an error flag) across Binder as a
 * Parcelable, and turns a received payload into app events. The parcel constructor and
 * writeToParcel must handle the fields in the same order. dispatch decodes the payload with the
 * stored XMR private key and parses it as JSON. It drops messages whose createdDt plus ttl has
 * passed, then posts an EventBus event chosen by the action field. Unknown actions and any failure
 * are logged through XmdsTaskManager and are not thrown to the caller.
 */
package uk.org.galrivio.xmr;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.LocalDateTime;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.ClearOverridesEvent;
import uk.org.galrivio.messages.ClearStatsAndLogsEvent;
import uk.org.galrivio.messages.InfoScreenScrapeEvent;
import uk.org.galrivio.messages.CollectNowEvent;
import uk.org.galrivio.messages.LicenceCheckEvent;
import uk.org.galrivio.messages.CommandActionEvent;
import uk.org.galrivio.messages.ScreenShotEvent;
import uk.org.galrivio.messages.QueuedDownload;
import uk.org.galrivio.workaround.XmrPayloadHelper;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class XmrMessage implements Parcelable {
    /**
     * Set only by setError; crosses the parcel as the int 1 or 0.
     */
    private boolean error = false;

    public String source;
    public String target;
    public String payload;

    public XmrMessage() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: the flag int, then source, target and
     * payload; any mismatch shifts every later field.
     */
    private XmrMessage(Parcel in) {
        error = (in.readInt() == 1);
        source = in.readString();
        target = in.readString();
        payload = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt((error ? 1 : 0));
        dest.writeString(source);
        dest.writeString(target);
        dest.writeString(payload);
    }

    /**
     * Used by the activity stub's onTransact to rebuild the message from the incoming parcel.
     */
    public static final Creator<XmrMessage> CREATOR = new Creator<XmrMessage>() {
        @Override
        public XmrMessage createFromParcel(Parcel source) {
            return new XmrMessage(source);
        }

        @Override
        public XmrMessage[] newArray(int size) {
            return new XmrMessage[size];
        }
    };

    @Override
    public String toString() {
        return (isError() ? "[ERROR]" : "[SUCCESS]") + source + "/" + target + "/" + payload;
    }

    /**
     * Set an error generated somewhere in the queue run
     *
     * @param message the message
     */
    public void setError(String message) {
        // The error text replaces the payload, so an error message no longer holds the original
        // payload and would fail to decode if dispatched.
        this.payload = message;
        this.error = true;
    }

    /**
     * Is the message an error?
     *
     * @return true, if error
     */
    public boolean isError() {
        return error;
    }

    /**
     * Dispatch the message to the correct internal class
     */
    public void dispatch(Context context) {
        try  {
            // Open the message
            String jsonPayload = XmrPayloadHelper.decodePayload(payload, target, AppState.getXmrPrivateKey(context));

            // Parse the JSON payload and validate
            JSONObject json = new JSONObject(jsonPayload);
            // The parsed time is moved to local time and ttl seconds are added, so a message
            // created 40 seconds ago with a ttl of 30 expired 10 seconds ago.
            LocalDateTime created = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
                    .parseDateTime(json.getString("createdDt"))
                    .toLocalDateTime().plusSeconds(json.getInt("ttl"));

            // An expired message is thrown into the catch below, so it is logged as an error and
            // no event is posted.
            if (created.isBefore(LocalDateTime.now()))
                throw new Exception("Message Expired at " + created.toString());

            String action = json.getString("action");

            if (action.equals("collectNow")) {
                EventBus.getDefault().post(new CollectNowEvent());
            } else if (action.equals("screenShot")) {
                EventBus.getDefault().post(new ScreenShotEvent());
                // A screenShot action posts two separate events.
                EventBus.getDefault().post(new InfoScreenScrapeEvent());
            } else if (action.equals("changeLayout")) {
                // All four fields are required here; if any is missing, getInt, getBoolean or
                // getString throws and the catch below logs the failure.
                EventBus.getDefault().post(new QueuedDownload(json.getInt("layoutId"), json.getInt("duration"), json.getBoolean("downloadRequired"), json.getString("changeMode")));
            } else if (action.equals("revertToSchedule")) {
                EventBus.getDefault().post(new ClearOverridesEvent());
            } else if (action.equals("commandAction")) {
                EventBus.getDefault().post(new CommandActionEvent(json.getString("commandCode")));
            } else if (action.equals("clearStatsAndLogs")) {
                EventBus.getDefault().post(new ClearStatsAndLogsEvent());
            } else if (action.equals("licenceCheck")) {
                EventBus.getDefault().post(new LicenceCheckEvent());
            } else {
                // Unknown action type
                XmdsTaskManager.submitLogEvent(
                        new LogEntry(context, LogEntry.LEVEL_WARNING, "Subscriber", "Unknown Action Received: " + action));
            }

        } catch (Exception e) {
            // Log this message, but dont exit
            XmdsTaskManager.submitLogEvent(
                    new LogEntry(context, LogEntry.LEVEL_ERROR, "Subscriber", "Unable to open message: " + e.getClass().getCanonicalName() + "/" + e.getMessage()));
        }
    }
}
