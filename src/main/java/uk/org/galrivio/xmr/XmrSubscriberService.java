package uk.org.galrivio.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Binding starts a controller thread and a subscriber thread on one shared context. Unbinding
 * tears them down.
 */
public class XmrSubscriberService extends Service {
    private static String TAG = "XFA:XmrSubService";
    private org.zeromq.ZContext zmqContext = null;
    private XmrSubscriberThread subscriberThread;
    private XmrController controller;

    @Override
    public IBinder onBind(Intent intent) {
        Bundle extras = intent.getExtras();

        // Without extras, no threads start and binding returns null.
        if (extras == null)
            return null;

        // get the address and channel from the service binder
        String address = extras.getString("XMR_ADDRESS", "");
        String channel = extras.getString("XMR_CHANNEL", "");

        // shared context for the controller and the subscriber
        zmqContext = new org.zeromq.ZContext();

        // Create a Thread that will control this ZMQ Context
        controller = new XmrController(zmqContext);
        controller.start();

        // starts a thread that subscribes to an address and routes messages to an activity
        subscriberThread = new XmrSubscriberThread(zmqContext, address, channel);
        subscriberThread.start();

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Teardown sleeps and joins threads, so it runs on AsyncTask's executor instead of the
        // calling thread.
        AsyncTask.execute(closeRunnable);

        return super.onUnbind(intent);
    }

    /**
     * registerActivity relies on onBind having already created subscriberThread.
     */
    private final IXmrSubscriberService.XmrSubscriberServiceStub binder = new IXmrSubscriberService.XmrSubscriberServiceStub() {
        /**
         * Register the subscribers activity
         *
         * @param activity the activity
         */
        @Override
        public void registerActivity(IXmrSubscriberActivity activity) {
            // register the bound activity with the subscriber thread
            subscriberThread.setActivity(activity);
        }
    };

    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                // tell the controller to send a terminate signal to the subscriber
                controller.terminate();

                // Give the terminate signal time to arrive
                Thread.sleep(100);

                // exit and clean the ZMQ context
                if (zmqContext != null) {
                    zmqContext.close();
                    zmqContext = null;
                }

                if (subscriberThread != null && subscriberThread.isAlive()) {
                    try {
                        subscriberThread.interrupt();
                        // join waits for the thread to finish. If interrupted, the reference is
                        // left in place.
                        subscriberThread.join();
                        subscriberThread = null;
                    } catch (InterruptedException e) {
                        // ignored
                    }
                }

                if (controller != null && controller.isAlive()) {
                    try {
                        controller.interrupt();
                        controller.join();
                        controller = null;
                    } catch (InterruptedException e) {
                        // ignored
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to close ZContext: " + e.getClass() + "/" + e.getMessage());
            }
        }
    };
}
