package uk.org.galrivio.xmr;

import android.util.Log;

/**
 * The type Xmr subscriber thread.
 *
 * Subscribes to a channel, converts a message into a task for the ReceiverActivity or pushes errors if they are to happen
 *
 */
public class XmrSubscriberThread extends Thread {
    private org.b.a_2 zmqContext;
    private String address;
    private String channel;

    private IXmrSubscriberActivity activity;

    /**
     * Instantiates a new Xmr subscriber thread.
     *
     * @param context the context
     * @param addr    the addr
     * @param chan    the chan
     */
    public XmrSubscriberThread(org.b.a_2 context, String addr, String chan) {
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
        org.b.a_2 runContext = org.b.a_2.a(zmqContext);

        try {
            org.b.b_2.d_2 poller = runContext.b(2);

            // Create a socket that allows us to control this thread
            org.b.b_2.e_2 receiver = runContext.a(0);
            receiver.b("inproc://xmrctl");

            // Open the socket
            org.b.b_2.e_2 subscriber = runContext.a(2);
            subscriber.b(address);
            // channel must be non-null; onBind passes "" when none is given.
            subscriber.a(channel.getBytes());
            subscriber.a("H".getBytes());

            // assign the sockets to the poller
            poller.a(receiver, 1);
            poller.a(subscriber, 1);

            XmrMessage message;

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // poll the sockets (this can throw ETERM)
                    poller.a();

                    // did we get a terminate?
                    if (poller.a(0)) {
                        // receive and return
                        receiver.a();
                        // Control is checked before data, so a pending TERM wins over waiting
                        // messages.
                        break;
                    }

                    // new message?
                    if (poller.a(1)) {
                        // Each message is read as three consecutive frames in the order source,
                        // target, payload.
                        message = new XmrMessage();
                        message.source = subscriber.a();
                        message.target = subscriber.a();
                        message.payload = subscriber.a();

                        // Only dispatch if we have an activity
                        if (activity != null)
                            activity.deliverMessage(message);
                    }

                } catch (org.b.c_2 zmqE) {
                    // ETERM ends the loop quietly with no error delivered. Other socket errors are
                    // delivered and polling continues.
                    if (zmqE.a() == org.b.b_2.b_3.ETERM.a())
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
