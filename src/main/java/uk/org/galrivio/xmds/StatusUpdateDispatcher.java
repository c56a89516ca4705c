/*
 * Sends one JSON status payload, built when the object is constructed, to the XMDS service through
 * notifyStatus when run. Constructors take a key and value plus package and application names, a
 * layout id, a ready JSON object, or a memory report; if building fails the payload stays null and
 * run returns without sending. run also skips sending while the server is flagged as changed.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.base.Strings;

import org.json.JSONObject;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.MemoryReport;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.soap.XmdsClientFactory;

public class StatusUpdateDispatcher implements Runnable {
    private final String tag = "XFA:StatusUpdateDispatch";

    private Context context;
    private String payload;

    private XmdsTaskManager xmdsHandler;
    private Thread thread;

    /**
     * E.g. key currentLayoutId and value 12 give an object holding that pair with packageName and
     * applicationName beside it.
     */
    public StatusUpdateDispatcher(Context appContext, String key, String value) {
        context = appContext;

        // Update the values
        try {
            JSONObject obj = new JSONObject();
            obj.put(key, value);
            obj.put("packageName", AppState.getPackageName(context));
            obj.put("applicationName", AppState.getAppLabel(context));
            payload = obj.toString();
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, tag, e.getMessage()));
        }
    }

    public StatusUpdateDispatcher(Context appContext, int layoutId) {
        // The layout id is sent as a string, not a number.
        this(appContext, "currentLayoutId", layoutId + "");
    }

    public StatusUpdateDispatcher(Context appContext, JSONObject statusObject) {
        context = appContext;
        payload = statusObject.toString();
    }

    public StatusUpdateDispatcher(Context appContext, MemoryReport memoryReport) {
        context = appContext;

        // Update the values
        try {
            payload = memoryReport.toJson().toString();
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, tag, e.getMessage()));
        }
    }


    public void setXmdsHandler(XmdsTaskManager xmdsHandler) {
        this.xmdsHandler = xmdsHandler;
    }

    /**
     * Locks on the handler, so setXmdsHandler must be called first; a null handler throws, which
     * run catches and logs, skipping notifyStatus.
     */
    public void setThread(Thread thread) {
        synchronized (xmdsHandler) {
            this.thread = thread;
        }
    }

    @Override
    public void run() {
        // Don't do anything if there is no payload.
        if (Strings.isNullOrEmpty(payload))
            return;

        try {
            // This code will actually run in the other thread; the one
            // calling the method will simply return after having
            // created the new thread.

            setThread(Thread.currentThread());

            // If we are resetting don't bother.
            if (AppSettings.isServerChanged()) {

                return;
            }

            XmdsClient xmdsClient = XmdsClientFactory.createClient(context);
            // A failure here is logged once with no retry.
            xmdsClient.notifyStatus(payload);
        }
        catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:StatusUpdateDispatch - Run", e.getMessage()));
        }
    }
}
