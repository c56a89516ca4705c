package uk.org.galrivio.sync;

import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * Subscribes to sync messages and passes them on to a listener
 */
public class SyncSubscriberThread extends Thread {

	private final String logTag = "XFA:SyncSubscriber";

	/**
	 * Only shadowed in run, so the sockets belong to the shadow and the inproc control endpoint
	 * can reach sockets made from this same parent.
	 */
	private org.zeromq.ZContext context; // Parent context
	private String address;
	private volatile SyncSubscriberActivity listener;
	/**
	 * Starts at construction time, so getLastActivity never returns null even before the first
	 * message arrives.
	 */
	private volatile org.joda.time.DateTime lastActivity;
	/**
	 * Extra topic prefixes, subscribed alongside H and CTL; an empty list leaves only those two.
	 */
	private ArrayList<String> filters;
	
	public SyncSubscriberThread(org.zeromq.ZContext context, String address, ArrayList<String> filters) {
		this.context = context;
		this.address = address;
		this.filters = filters;
		
		this.lastActivity = org.joda.time.DateTime.now();
	}

	public synchronized org.joda.time.DateTime getLastActivity() {
		return this.lastActivity;
	}

	public void setListener(SyncSubscriberActivity listener) {
		this.listener = listener;
	}

	/**
	 * Delivers on the caller's thread, not the poll thread; does nothing while no listener is set.
	 */
	public void sendMessage(String type, String data) throws RemoteException {
		if (listener != null)
			listener.onSyncMessage(new SyncMessage(type, data));
	}
	
	@Override
	public void run() {
		// Context for this thread
		org.zeromq.ZContext ctx = org.zeromq.ZContext.shadow(context);
		
		try {
			// Register order fixes the poll indexes: 0 is the control socket and 1 is the
			// subscriber.
			org.zeromq.ZMQ.Poller poller = ctx.createPoller(2);
			
			//  Connect to control socket
			org.zeromq.ZMQ.Socket subctl = ctx.createSocket(org.zeromq.ZMQ.PAIR);
			subctl.connect("inproc://subctl");

			// Connect our subscriber socket
			org.zeromq.ZMQ.Socket subscriber = ctx.createSocket(org.zeromq.ZMQ.SUB);
			subscriber.connect(this.address);
			// SUB subscriptions match by prefix on the first frame, so H accepts any type
			// beginning with H.
			subscriber.subscribe("H".getBytes());
			subscriber.subscribe("CTL".getBytes());
			
			for (String filter : filters) {
				subscriber.subscribe(filter.getBytes());
			}

			//  Process messages from both sockets
			poller.register(subctl, org.zeromq.ZMQ.Poller.POLLIN);
			poller.register(subscriber, org.zeromq.ZMQ.Poller.POLLIN);
			
			// poll() has no timeout, so an interrupt is only noticed after some socket becomes
			// readable.
			while (!Thread.currentThread().isInterrupted()) {
				try {
					poller.poll();

					if (poller.pollin(0)) {
						//  Any waiting controller command acts as 'KILL'
						subctl.recvStr();
						break;											//  Exit loop
					}

					if (poller.pollin(1)) {
						//  Receives message from publisher
						SyncMessage msg = new SyncMessage();
						
						// Expects exactly two frames per message: type first, payload second.
						msg.messageType = subscriber.recvStr();
						msg.payload = subscriber.recvStr();
							
						//  Broadcast to subscription endpoint
						this.lastActivity = org.joda.time.DateTime.now();
						
						if (listener != null) {
							listener.onSyncMessage(msg);
						}
					}
				} catch (org.zeromq.ZMQException ex) {
					// Suppress exception TERM
					if (ex.getErrorCode() == org.zeromq.ZMQ.Error.ETERM.getCode())
						break;

					// Other ZeroMQ errors do not stop the loop; polling resumes after the listener
					// is told.
					Log.e(this.logTag, "Error processing message: " + ex.getMessage());
					
					// Send the exception to the listener
					SyncMessage msg = new SyncMessage();
					msg.markFailed(ex.getMessage());

					if (listener != null) {
						listener.onSyncMessage(msg);
					}
				}

			}
		} catch (Exception e) {
			// A RemoteException thrown by the listener inside the loop also lands here and ends
			// the thread.
			Log.e(this.logTag, "Unable to start Sync queue: " + e.getClass() + "/" + e.getMessage());
			if (listener != null) {
				SyncMessage msg = new SyncMessage();
				msg.markFailed(e.getMessage());

				try {
					listener.onSyncMessage(msg);
				} catch (RemoteException ex) {
					Log.e(this.logTag, "Unable to start XMR queue: " + ex.getClass() + "/" + ex.getMessage());
				}
			}
		} finally {
			// Closing the shadow destroys its sockets but leaves the parent context open.
			ctx.close();
		}
	}
}
