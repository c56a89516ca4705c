package uk.org.galrivio.xmr;

import android.util.Log;

/**
 * The type Xmr subscriber thread.
 *
 * Subscribes to a channel, converts a message into a task for the ReceiverActivity or pushes errors if they are to happen
 *
 */
public class XmrSubscriberThread extends Thread {
    private org.zeromq.ZContext zmqContext;
    private String address;
    private String channel;

    private volatile IXmrSubscriberActivity activity;

    /**
     * Instantiates a new Xmr subscriber thread.
     *
     * @param context the context
     * @param addr    the addr
     * @param chan    the chan
     */
    public XmrSubscriberThread(org.zeromq.ZContext context, String addr, String chan) {
        zmqContext = context;
        address = addr;
        channel = chan;
    }

    /**
     * Sets activity.
     *
     * @param activity the activity
     */
    public void setActivity(IXmrSubscriberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // runContext is closed in finally on every exit path.
        org.zeromq.ZContext runContext = org.zeromq.ZContext.shadow(zmqContext);

        try {
            org.zeromq.ZMQ.Poller poller = runContext.createPoller(2);

            // Create a socket that allows us to control this thread
            org.zeromq.ZMQ.Socket receiver = runContext.createSocket(org.zeromq.ZMQ.PAIR);
            receiver.connect("inproc://xmrctl");

            // Open the socket
            org.zeromq.ZMQ.Socket subscriber = runContext.createSocket(org.zeromq.ZMQ.SUB);
            subscriber.connect(address);
            // channel must be non-null; onBind passes "" when none is given.
            subscriber.subscribe(channel.getBytes());
            subscriber.subscribe("H".getBytes());

            // assign the sockets to the poller
            poller.register(receiver, org.zeromq.ZMQ.Poller.POLLIN);
            poller.register(subscriber, org.zeromq.ZMQ.Poller.POLLIN);

            XmrMessage message;

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // poll the sockets (this can throw ETERM)
                    poller.poll();

                    // did we get a terminate?
                    if (poller.pollin(0)) {
                        // receive and return
                        receiver.recvStr();
                        // Control is checked before data, so a pending TERM wins over waiting
                        // messages.
                        break;
                    }

                    // new message?
                    if (poller.pollin(1)) {
                        // Each message is read as three consecutive frames in the order source,
                        // target, payload.
                        message = new XmrMessage();
                        message.source = subscriber.recvStr();
                        message.target = subscriber.recvStr();
                        message.payload = subscriber.recvStr();

                        // Only dispatch if we have an activity
                        if (activity != null)
                            activity.deliverMessage(message);
                    }

                } catch (org.zeromq.ZMQException zmqE) {
                    // ETERM ends the loop quietly with no error delivered. Other socket errors are
                    // delivered and polling continues.
                    if (zmqE.getErrorCode() == org.zeromq.ZMQ.Error.ETERM.getCode())
                        break;

                    Log.e("XFA:Subscriber", "Error processing message: " + zmqE.getMessage());

                    // store the error message
                    message = new XmrMessage();
                    message.setError(zmqE.getMessage());

                    // Only dispatch if we have an activity
                    if (activity != null)
                        activity.deliverMessage(message);
                }
            }

        } catch (Exception e) {
            // Reaching here ends the thread. This includes a RemoteException from deliverMessage,
            // which the inner catch does not handle.
            Log.e("XFA:Subscriber", "Exception in XMR queue run: " + e.getClass() + "/" + e.getMessage());

            // Only dispatch if we have an activity
            if (activity != null) {
                // store the error
                XmrMessage message = new XmrMessage();
                message.setError(e.getMessage());

                try {
                    activity.deliverMessage(message);
                } catch (android.os.RemoteException e2) {
                    Log.e("XFA:Subscriber", "Exception sending XMR error message: " + e2.getClass() + "/" + e2.getMessage());
                }
            }
        } finally {
            runContext.close();
        }
    }
}
