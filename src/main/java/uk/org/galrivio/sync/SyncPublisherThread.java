package uk.org.galrivio.sync;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * ZMQ Thread used to publish events
 */
public class SyncPublisherThread extends Thread {
    private final String logTag = "XFA:SyncPublisher";
    private org.zeromq.ZContext zmqContext;
    private LinkedBlockingQueue<SyncMessage> messageQueue = new LinkedBlockingQueue<>();
    private int port;

    /**
     * New Sync Publisher Thread
     */
    public SyncPublisherThread(org.zeromq.ZContext zmqContext, int port) {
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
        org.zeromq.ZContext context = org.zeromq.ZContext.shadow(this.zmqContext);

        try {
            // Control channel to the responder thread
            org.zeromq.ZMQ.Socket serviceComms = context.createSocket(org.zeromq.ZMQ.PAIR);
            serviceComms.bind("inproc://pubctl");

            // Yippee, lets set up our publisher
            org.zeromq.ZMQ.Socket publisher = context.createSocket(org.zeromq.ZMQ.PUB);
            publisher.bind("tcp://*:" + port);

            // Loop
            while (!Thread.currentThread().isInterrupted()) {
                SyncMessage next = messageQueue.take();

                if (next.messageType.equals("TERM")) {
                    // Send it down to the other thread
                    serviceComms.send("TERM".getBytes());
                    break;
                }

                // Publish this message
                publisher.sendMore(next.messageType);
                publisher.send(next.payload);
            }
        } catch (Exception e) {
            Log.e(logTag, "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
        } finally {
            context.close();
        }
    }
}
