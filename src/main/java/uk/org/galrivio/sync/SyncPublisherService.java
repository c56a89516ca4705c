/*
 * Bound service that publishes sync messages to subscribers over ZeroMQ. onBind reads the service
 * name, ports, registration time and key from the intent, creates one shared context, and starts a
 * responder thread, a publisher thread and a heartbeat thread on it. Clients then call
 * setSyncConfig through the binder. An empty message type carries a JSON system message that
 * updates the host, port, service details or entries; any other type is queued on the publisher.
 * onUnbind runs the stop task off the calling thread, which terminates the publisher, closes the
 * context, then interrupts and joins each thread.
 */
package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.google.common.base.Strings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.log.SyncEntry;

public class SyncPublisherService extends Service {
    private final String logTag = "XFA:SyncPublishService";
    private org.zeromq.ZContext zmqContext = null;
    private SyncResponderThread responder;
    private SyncPublisherThread sender;
    private Thread heartbeatThread;
    /**
     * Built once in the constructor; setSyncConfig starts a new thread from it whenever the
     * previous heartbeat thread has ended.
     */
    private Runnable heartbeatTask;
    private Runnable stopTask;
    private SyncPublisherActivity listener;
    /**
     * Set by a SUB system message; isConnected reports true once host is non-empty, which stops
     * the heartbeat from sending.
     */
    public String host;
    public int port;
    public String serviceName;
    /**
     * Replaced wholesale, not merged, by each ENTRIES system message.
     */
    public ArrayList<SyncEntry> entries = new ArrayList<>();
    public String syncKey;

    // This is the object that receives interactions from client
    private final ISyncPublisherService.SyncPublisherServiceStub binder = new ISyncPublisherService.SyncPublisherServiceStub() {
        @Override
        public void setSyncConfig(String messageType, String payload) {
            if (Strings.isNullOrEmpty(messageType)) {
                // System message
                try {
                    JSONObject msg = new JSONObject(payload);
                    String type = msg.getString("type");
                    // SUB updates the subscriber's host and port, SERVICE replaces the name and
                    // key read from the intent, and ENTRIES rebuilds the entry list; a missing
                    // field throws JSONException, and any fields assigned before it stay set.
                    if (type.equals("SUB")) {
                        // SUB
                        host = msg.getString("host");
                        port = msg.getInt("port");
                    } else if (type.equals("SERVICE")) {
                        serviceName = msg.getString("serviceName");
                        syncKey = msg.getString("syncKey");
                    } else if (type.equals("ENTRIES")) {
                        entries.clear();
                        JSONArray entryArray = msg.getJSONArray("entries");
                        for (int i = 0; i < entryArray.length(); i++) {
                            entries.add(new SyncEntry(entryArray.getJSONObject(i)));
                        }
                    } else {
                        Log.e(logTag, "ISyncPublisherService: unknown message: " + payload);
                    }
                } catch (JSONException e) {
                    Log.e(logTag, "ISyncPublisherService: exception, message corrupt. E = " + e.getMessage());
                }

                // Runs after every system message, even a corrupt one, so a heartbeat thread that
                // ended on an exception is restarted.
                if (heartbeatThread == null || !heartbeatThread.isAlive()) {
                    heartbeatThread = new Thread(heartbeatTask);
                    heartbeatThread.start();
                }
            } else {
                // Before onBind has created the publisher, ordinary messages are dropped without a
                // log.
                if (sender == null)
                    return;

                SyncMessage message = new SyncMessage();
                message.messageType = messageType;
                message.payload = payload;
                try {
                    sender.enqueue(message);
                } catch (InterruptedException e) {
                    Log.e(logTag, "ISyncPublisherService: interrupted, message not sent.");
                } catch (Exception e) {
                    Log.e(logTag, "ISyncPublisherService: exception, message not sent. E = " + e.getMessage());
                }
            }
        }

        @Override
        public void registerActivity(SyncPublisherActivity listener) {
            SyncPublisherService.this.listener = listener;
        }
    };

    public SyncPublisherService() {
        // Define the "stop" task.
        stopTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // The publisher is told to finish first and given 500 ms before the shared
                    // context is closed underneath it.
                    sender.terminate();
                    Thread.sleep(500);
                    if (zmqContext != null) {
                        zmqContext.close();
                    }

                    // Clean up all existing threads when we stop.
                    if (heartbeatThread.isAlive()) {
                        try {
                            heartbeatThread.interrupt();
                            heartbeatThread.join();
                        } catch (InterruptedException e) {
                        }
                    }

                    if (responder.isAlive()) {
                        try {
                            responder.interrupt();
                            responder.join();
                        } catch (InterruptedException e) {
                        }
                    }

                    if (sender.isAlive()) {
                        try {
                            sender.interrupt();
                            sender.join();
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Exception e) {
                    // Any other failure ends the stop task at that step and is only logged, so the
                    // later steps do not run.
                    Log.e(logTag, "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
                }
            }
        };

        // Heartbeat
        heartbeatTask = new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Are we connected?
                        if (!isConnected()) {
                            // Not yet, so dump out a status message on the general channel
                            sender.enqueue(new SyncMessage("H", SystemClock.uptimeMillis() + ""));
                        }

                        Thread.sleep(15000);
                    }
                } catch (Exception e) {
                    // An interrupt during the sleep lands here and ends the thread, which is how
                    // the stop task shuts it down.
                    Log.e(logTag, "mHeartbeat: Exception sending heartbeat: " + e.getClass() + "/" + e.getMessage());
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            // Without extras nothing is started and no binder is returned.
            return null;
        }

        // Get the service name and other details from the intent
        serviceName = extras.getString("SYNC_SERVICE_NAME");
        // Missing integer and long extras read as 0.
        int publishPort = extras.getInt("SYNC_PUB_PORT");
        int requestPort = extras.getInt("SYNC_REQ_PORT");
        long registeredTime = extras.getLong("SYNC_REGISTERED_TIME");
        syncKey = extras.getString("SYNC_KEY");

        zmqContext = new org.zeromq.ZContext();

        // Start a request/response for talking to subscribers
        responder = new SyncResponderThread(this, zmqContext, requestPort, publishPort, registeredTime);
        responder.start();

        // Start a publisher for sending anything to subscribers
        sender = new SyncPublisherThread(zmqContext, publishPort);
        sender.start();

        // Heartbeat
        heartbeatThread = new Thread(heartbeatTask);
        heartbeatThread.start();

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clean up and stop
        AsyncTask.execute(stopTask);
        // Returns at once; the stop task runs on AsyncTask's serial executor, so its sleep and
        // joins do not block this callback.
        return super.onUnbind(intent);
    }

    /**
     * Are we connected to a subscriber?
     * @return true if we are connected, false otherwise
     */
    public boolean isConnected() {
        // Connection is judged only by whether a SUB message has supplied a host.
        return !Strings.isNullOrEmpty(host);
    }

    public void sendPing(String message) throws RemoteException {
        // Pings are dropped until a listener has been registered through the binder; a
        // RemoteException from the listener passes to the caller.
        if (listener != null) {
            listener.onSyncMessage(new SyncMessage("PING", message));
        }
    }
}
