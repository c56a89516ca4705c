package uk.org.galrivio.sync;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The Sync Subscriber Controller.
 * <p>
 * This is a thread, which controls the subscriber thread. It is only concerned with
 * interrupting the subscriber cleanly when the service is shut down (just sending a TERM message).
 */
public class SyncController extends Thread {
    private final String logTag = "XFA:SyncController";
    private org.zeromq.ZContext zmqContext;
    /**
     * Unbounded, so put never waits for space.
     */
    private LinkedBlockingQueue<SyncCommand> commandQueue = new LinkedBlockingQueue<>();

    public SyncController(org.zeromq.ZContext context) {
        zmqContext = context;
    }

    /**
     * Pushes a TERM message to the command queue, which this controller will pick up and
     * pass into the subscriber.
     */
    void interruptQueue() {
        // put throws only if the calling thread is interrupted while enqueuing. The TERM is then
        // lost and only logged.
        try {
            SyncCommand command = new SyncCommand();
            command.command = "TERM";
            commandQueue.put(command);
        } catch (InterruptedException e) {
            Log.e(logTag, "interruptQueue: " + e.getClass() + "/" + e.getMessage());
        }
    }

    @Override
    public void run() {
        // Each Thread will need its own context instance
        org.zeromq.ZContext context = org.zeromq.ZContext.shadow(zmqContext);

        try {
            // Get a socket to send commands to the subscriber.
            org.zeromq.ZMQ.Socket commandSocket = context.createSocket(org.zeromq.ZMQ.PAIR);
            commandSocket.bind("inproc://subctl");

            // Wait for commands from the queue
            while (!Thread.currentThread().isInterrupted()) {
                // Wait for a command request from the target thread.
                SyncCommand command = commandQueue.take();
                // Commands other than TERM are taken from the queue and ignored.
                if (command.command.equals("TERM")) {
                    // Send a TERM request back to the subscriber thread and break out of
                    // this loop to stop.
                    commandSocket.send("TERM".getBytes());
                    // After sending TERM, the loop exits and this thread ends.
                    break;
                }
            }
        } catch (Exception e) {
            // An interrupt during take arrives here as InterruptedException and also ends the
            // thread.
            Log.e(logTag, e.getClass() + "/" + e.getMessage());
        } finally {
            // We always close our context when we stop, don't leave connections lying around
            context.close();
        }
    }
}
