/*
 * Bound service that runs a ZeroMQ sync subscriber. onBind reads the address and channel list from
 * the intent, creates one shared context, and starts a SyncController, the SyncSubscriberThread
 * and a heartbeat thread on it. The binder only hands the client's listener to the subscriber.
 * onUnbind runs the stop task off the calling thread. It queues a TERM on the controller, which
 * sends it to the subscriber over its inproc socket, then closes the context and interrupts and
 * joins each thread, clearing each field once its thread has joined.
 */
package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class SyncSubscriberService extends Service {
    private final String logTag = "XFA:SyncSubService";
    private org.zeromq.ZContext zmqContext = null;
    private SyncController controller;
    private SyncSubscriberThread subscriber;
    private Thread heartbeatThread;
    private Runnable heartbeatTask;
    private Runnable stopTask;
    private final ISyncSubscriberService.SyncSubscriberServiceStub binder = new ISyncSubscriberService.SyncSubscriberServiceStub() {
        @Override
        public void registerActivity(SyncSubscriberActivity subscriberActivity) {
            // Needs a subscriber, so it works only after onBind has started one.
            subscriber.setListener(subscriberActivity);
        }
    };

    public SyncSubscriberService() {
        // Define the "stop" task.
        stopTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Close our own controller to interrupt the subscriber thread.
                    controller.interruptQueue();
                    Thread.sleep(100);
                    // Tidy
                    if (zmqContext != null) {
                        zmqContext.close();
                        // Cleared so a repeated stop pass skips the close.
                        zmqContext = null;
                    }

                    // Clean up all existing threads.
                    if (heartbeatThread != null && heartbeatThread.isAlive()) {
                        try {
                            heartbeatThread.interrupt();
                            heartbeatThread.join();
                            // Fields are cleared only after a completed join; if the join is
                            // interrupted, the field keeps its thread.
                            heartbeatThread = null;
                        } catch (InterruptedException e) {}
                    }

                    if (subscriber != null && subscriber.isAlive()) {
                        try {
                            subscriber.interrupt();
                            subscriber.join();
                            subscriber = null;
                        } catch (InterruptedException e) {}
                    }

                    if (controller != null && controller.isAlive()) {
                        try {
                            controller.interrupt();
                            controller.join();
                            controller = null;
                        } catch (InterruptedException e) {}
                    }

                } catch (Exception e) {
                    Log.e(logTag, "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
                }
            }
        };

        // Heartbeat runnable
        heartbeatTask = new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Send a heartbeat once 30 seconds have passed since the last message
                        if (subscriber != null && subscriber.getLastActivity().plusSeconds(30).isBefore(org.joda.time.DateTime.now())) {
                            subscriber.sendMessage("T", "");
                        }

                        Thread.sleep(15000);
                    }
                } catch (Exception e) {
                    // An interrupt during the sleep ends the loop here, which is how the stop task
                    // shuts the heartbeat down.
                    Log.e(logTag, "mHeartbeat: " + e.getClass() + "/" + e.getMessage());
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

        // Get the address and channels from the intent
        String configuredAddress = extras.getString("SYNC_ADDRESS");
        ArrayList<String> channels = extras.getStringArrayList("SYNC_CHANNELS");

        zmqContext = new org.zeromq.ZContext();

        // Start a controller, which we can use to control the subscriber thread.
        controller = new SyncController(zmqContext);
        controller.start();

        // Start the subscriber
        subscriber = new SyncSubscriberThread(zmqContext, configuredAddress, channels);
        subscriber.start();

        // Start a heartbeat
        heartbeatThread = new Thread(heartbeatTask);
        heartbeatThread.start();

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // We've lost our binding, so stop.
        AsyncTask.execute(stopTask);
        // Returns at once; the stop task runs on AsyncTask's serial executor, so its pause and
        // joins do not block this callback.
        return super.onUnbind(intent);
    }
}
