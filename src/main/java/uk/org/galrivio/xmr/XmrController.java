package uk.org.galrivio.xmr;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The type Xmr controller.
 *
 * A Thread that handles the subscriber running state
 *
 */
public class XmrController extends Thread {
    private final String TAG = "XFA:XmrController";
    private org.zeromq.ZContext zmqContext;
    private LinkedBlockingQueue<XmrControlMessage> messageQueue = new LinkedBlockingQueue<>();

    /**
     * Instantiates a new Xmr controller.
     *
     * @param context the context
     */
    public XmrController(org.zeromq.ZContext context) {
        this.zmqContext = context;
    }

    /**
     * Used to terminate the queue run from elsewhere
     */
    void terminate() {
        try {
            XmrControlMessage m = new XmrControlMessage();
            m.command = "TERM";
            // put on an unbounded queue does not wait for space, so terminate returns straight
            // away.
            messageQueue.put(m);
        } catch (InterruptedException e) {
            Log.e(TAG, "interruptQueue: " + e.getClass() + "/" + e.getMessage());
        }
    }

    @Override
    public void run() {
        org.zeromq.ZContext exitContext = org.zeromq.ZContext.shadow(zmqContext);

        try {
            org.zeromq.ZMQ.Socket commandSocket = exitContext.createSocket(org.zeromq.ZMQ.PAIR);
            commandSocket.bind("inproc://xmrctl");

            XmrControlMessage m;

            while (!Thread.currentThread().isInterrupted()) {
                m = messageQueue.take();

                if (m.command.equals("TERM")) {
                    // send a terminate signal back to the queue
                    commandSocket.send("TERM".getBytes());
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getClass() + "/" + e.getMessage());
        } finally {
            // exitContext is closed on every exit path, including after TERM.
            exitContext.close();
        }
    }
}
