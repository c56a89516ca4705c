/*
 * Answers peer queries with this device's sync state over a ZeroMQ request/reply socket. It stops
 * when a message arrives on the in-process control channel or when the context is terminated. It
 * shares a ZMQ context with the publisher thread through a shadow, so its PAIR socket can reach
 * the inproc endpoint the publisher binds and on which the publisher sends TERM. SUB requests get
 * a JSON payload of start time, uptime tick, service name, sync key, publish port, entries and
 * current upstream host, and then trigger a ping back to the requester. Other requests and
 * malformed ones get an empty reply.
 */
package uk.org.galrivio.sync;

import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;

import org.json.JSONObject;

import uk.org.galrivio.log.SyncEntry;

public class SyncResponderThread extends Thread {
    private final String logTag = "XFA:SyncResponder";

    /**
     * Sent unchanged to peers as the "time" field of every SUB reply.
     */
    private long startTime;
    private int listenPort;
    private int publishPort;
    private SyncPublisherService publisherService;
    private org.zeromq.ZContext zmqContext;

    /**
     * Sync Responder Thread
     */
    public SyncResponderThread(SyncPublisherService publisherService, org.zeromq.ZContext zmqContext, int listenPort, int publishPort, long startTime) {
        this.publisherService = publisherService;
        this.zmqContext = zmqContext;
        this.listenPort = listenPort;
        this.publishPort = publishPort;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        // Create a new ZMQ context for this thread
        org.zeromq.ZContext context = org.zeromq.ZContext.shadow(this.zmqContext);

        try {
            // Sized for the two sockets registered below.
            org.zeromq.ZMQ.Poller poller = context.createPoller(2);

            // Control channel from the publisher thread
            org.zeromq.ZMQ.Socket serviceComms = context.createSocket(org.zeromq.ZMQ.PAIR);
            // inproc endpoints only connect sockets within one context, which is why this thread
            // uses a shadow of the shared context.
            serviceComms.connect("inproc://pubctl");

            // Expose the response socket to discover other subscribers
            org.zeromq.ZMQ.Socket responder = context.createSocket(org.zeromq.ZMQ.REP);
            responder.bind("tcp://*:" + listenPort);

            // Poller
            poller.register(serviceComms, org.zeromq.ZMQ.Poller.POLLIN);
            // The order of registration fixes the poll indices: 0 is the control channel and 1 is
            // the responder.
            poller.register(responder, org.zeromq.ZMQ.Poller.POLLIN);

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // No timeout is given, so the interrupt check in the loop condition only runs
                    // after an event or an error wakes the poller.
                    poller.poll(); // Forever waiting on messages

                    // Any control message ends the loop; it is not read, since TERM is the only
                    // thing the publisher sends.
                    if (poller.pollin(0)) {
                        // If we are from the service, then we are done
                        break;
                    }

                    //  Handle request
                    if (poller.pollin(1)) {
                        String rawMsg = responder.recvStr();

                        try {
                            JSONObject syncMessage = new JSONObject(rawMsg);
                            String requestType = syncMessage.getString("type");

                            // Post our payload
                            JSONObject payload = new JSONObject();
                            payload.put("time", startTime);
                            // uptimeMillis counts milliseconds since boot, not counting deep
                            // sleep, so peers can compare it with the tick attribute advertised
                            // over NSD.
                            payload.put("tick", SystemClock.uptimeMillis());
                            payload.put("serviceName", publisherService.serviceName);
                            payload.put("syncKey", publisherService.syncKey);
                            payload.put("port", publishPort);
                            payload.put("world", SyncEntry.toJsonArray(publisherService.entries));

                            if (requestType.equals("SUB")) {
                                // Without an upstream connection, the reply carries an empty host
                                // and port 0 rather than leaving the fields out.
                                if (publisherService.isConnected()) {
                                    payload.put("subHost", publisherService.host);
                                    payload.put("subPort", publisherService.port);
                                } else {
                                    payload.put("subHost", "");
                                    payload.put("subPort", 0);
                                }

                                // Send
                                responder.send(payload.toString().getBytes());

                                // Double up
                                try {
                                    // Send a reciprocal PING
                                    publisherService.sendPing(syncMessage.getString("sourceIp"));
                                } catch (Exception e) {
                                    // Doesn't matter, we have already replied to the one they sent
                                }
                            } else {
                                // A REP socket must send exactly one reply per request before it
                                // can receive again; this empty reply keeps it in step.
                                responder.send("");
                            }
                        } catch (JSONException je) {
                            Log.e(logTag, "run: Message Received isn't well formed: " + rawMsg);
                            // Malformed JSON also gets an empty reply for the same REP reason;
                            // otherwise the next recvStr would fail.
                            responder.send("");
                        }
                    }
                } catch (org.zeromq.ZMQException ee) {
                    // ETERM means the shared context is being terminated, so the thread exits. Any
                    // other ZMQ error is logged and the loop keeps serving.
                    if (ee.getErrorCode() == org.zeromq.ZMQ.Error.ETERM.getCode()) {
                        break;
                    }

                    Log.e(logTag, "Error processing message: " + ee.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
        } finally {
            // Closing the shadow closes the sockets created on it and leaves the shared context to
            // its owner.
            context.close();
        }
    }
}
