package uk.org.galrivio.sync;

import android.os.SystemClock;
import android.util.Log;

import com.google.a.n;

import org.json.JSONObject;

import uk.org.galrivio.log.SyncEntry;

public class SyncResponderThread extends Thread {
    private final String logTag = "XFA:SyncResponder";

    private long startTime;
    private int listenPort;
    private int publishPort;
    private SyncPublisherService publisherService;
    private org.b.a_2 zmqContext;

    /**
     * Sync Responder Thread
     */
    public SyncResponderThread(SyncPublisherService publisherService, org.b.a_2 zmqContext, int listenPort, int publishPort, long startTime) {
        this.publisherService = publisherService;
        this.zmqContext = zmqContext;
        this.listenPort = listenPort;
        this.publishPort = publishPort;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        // Create a new ZMQ context for this thread
        org.b.a_2 context = org.b.a_2.a(this.zmqContext);

        try {
            org.b.b_2.d_2 poller = context.b(2);

            // Control channel from the publisher thread
            org.b.b_2.e_2 serviceComms = context.a(0);
            serviceComms.b("inproc://pubctl");

            // Expose the response socket to discover other subscribers
            org.b.b_2.e_2 responder = context.a(4);
            responder.a("tcp://*:" + listenPort);

            // Poller
            poller.a(serviceComms, 1);
            poller.a(responder, 1);

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    poller.a(); // Forever waiting on messages

                    if (poller.a(0)) {
                        // If we are from the service, then we are done
                        break;
                    }

                    //  Handle request
                    if (poller.a(1)) {
                        String rawMsg = responder.a();

                        try {
                            JSONObject syncMessage = new JSONObject(rawMsg);
                            String requestHandler = syncMessage.getString("type");

                            // Post our payload
                            JSONObject payload = new JSONObject();
                            payload.put("time", startTime);
                            payload.put("tick", SystemClock.uptimeMillis());
                            payload.put("serviceName", publisherService.serviceName);
                            payload.put("syncKey", publisherService.syncKey);
                            payload.put("port", publishPort);
                            payload.put("world", SyncEntry.toJsonArray(publisherService.entries));

                            if (requestHandler.equals("SUB")) {
                                if (publisherService.isConnected()) {
                                    payload.put("subHost", publisherService.host);
                                    payload.put("subPort", publisherService.port);
                                } else {
                                    payload.put("subHost", "");
                                    payload.put("subPort", 0);
                                }

                                // Send
                                responder.b(payload.toString().getBytes());

                                // Double up
                                try {
                                    // Send a reciprocal PING
                                    publisherService.sendPing(syncMessage.getString("sourceIp"));
                                } catch (Exception e) {
                                    // Doesn't matter, we have already replied to the one they sent
                                }
                            }
                        } catch (n je) {
                            Log.e(logTag, "run: Message Received isn't well formed: " + rawMsg);
                        }
                    }
                } catch (org.b.c_2 ee) {
                    if (ee.a() == org.b.b_2.b_3.ETERM.a()) {
                        break;
                    }

                    Log.e(logTag, "Error processing message: " + ee.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
        } finally {
            context.close();
        }
    }
}
