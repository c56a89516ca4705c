package uk.org.galrivio.sync;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * ZMQ Thread used to publish events
 */
public class SyncPublisherThread extends Thread {
    private final String logTag = "XFA:SyncPublisher";
    private org.b.a_2 zmqContext;
    private LinkedBlockingQueue<SyncMessage> messageQueue = new LinkedBlockingQueue<>();
    private int port;

    /**
     * New Sync Publisher Thread
     */
    public SyncPublisherThread(org.b.a_2 zmqContext, int port) {
        this.zmqContext = zmqContext;
        this.port = port;
    }

    /**
     * Enqueue some work
     *
     * @throws InterruptedException
     */
    public void enqueue(SyncMessage syncMessage) throws InterruptedException {
        messageQueue.put(syncMessage);
    }

    /**
     * Interrupt the queue with a terminate message
     */
    void terminate() {
        try {
            SyncMessage interruptMessage = new SyncMessage("TERM", "");
            messageQueue.put(interruptMessage);
        } catch (InterruptedException e) {
            Log.e(logTag, "interruptQueue: " + e.getClass() + "/" + e.getMessage());
        }
    }

    /**
     * Thread run
     */
    public void run() {
        // Create a new ZMQ context for this thread
        org.b.a_2 context = org.b.a_2.a(this.zmqContext);

        try {
            // Control channel to the responder thread
            org.b.b_2.e_2 serviceComms = context.a(0);
            serviceComms.a("inproc://pubctl");

            // Yippee, lets set up our publisher
            org.b.b_2.e_2 publisher = context.a(1);
            publisher.a("tcp://*:" + port);

            // Loop
            while (!Thread.currentThread().isInterrupted()) {
                SyncMessage next = messageQueue.take();

                if (next.messageType.equals("TERM")) {
                    // Send it down to the other thread
                    serviceComms.b("TERM".getBytes());
                    break;
                }

                // Publish this message
                publisher.d(next.messageType);
                publisher.c(next.payload);
            }
        } catch (Exception e) {
            Log.e(logTag, "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
        } finally {
            context.close();
        }
    }
}
