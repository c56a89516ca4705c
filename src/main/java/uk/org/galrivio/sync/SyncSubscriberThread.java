package uk.org.galrivio.sync;

import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * Subscribes to sync messages and passes them on to a listener
 */
public class SyncSubscriberThread extends Thread {

	private final String logTag = "XFA:SyncSubscriber";

	private org.b.a_2 context; // Parent context
	private String topic;
	private SyncSubscriberActivity listener;
	private org.a.a.b_2 state;
	private ArrayList<String> filters;
	
	public SyncSubscriberThread(org.b.a_2 context, String topic, ArrayList<String> filters) {
		this.context = context;
		this.topic = topic;
		this.filters = filters;
		
		this.state = org.a.a.b_2.a();
	}

	/**
	 * Returns the value taken at construction, replaced each time a message arrives and before the
	 * listener is called.
	 */
	public synchronized org.a.a.b_2 getLastActivity() {
		return this.state;
	}

	public void setListener(SyncSubscriberActivity listener) {
		this.listener = listener;
	}

	public void sendMessage(String type, String data) throws RemoteException {
		// Does nothing while no listener is set; the listener may be set or replaced after the
		// thread has started.
		if (listener != null)
			listener.onSyncMessage(new SyncMessage(type, data));
	}
	
	@Override
	public void run() {
		// Context for this thread
		org.b.a_2 ctx = org.b.a_2.a(context);
		
		try {
			org.b.b_2.d_2 items = ctx.b(2);
			
			//  Connect to control socket
			org.b.b_2.e_2 subctl = ctx.a(0);
			subctl.b("inproc://subctl");

			// Connect our subscriber socket
			org.b.b_2.e_2 subscriber = ctx.a(2);
			subscriber.b(this.topic);
			subscriber.a("H".getBytes());
			subscriber.a("CTL".getBytes());
			
			// A null filters list throws here and ends the thread through the outer handler; each
			// filter is turned into bytes with the platform default charset.
			for (String filter : filters) {
				subscriber.a(filter.getBytes());
			}

			//  Process messages from both sockets
			items.a(subctl, 1);
			items.a(subscriber, 1);
			
			while (!Thread.currentThread().isInterrupted()) {
				try {
					items.a();

					// The control branch is tested first and breaks, so once it is taken no
					// subscriber message is read in that pass.
					if (items.a(0)) {
						//  Any waiting controller command acts as 'KILL'
						subctl.a();
						break;											//  Exit loop
					}

					if (items.a(1)) {
						//  Receives message from publisher
						SyncMessage msg = new SyncMessage();
						
						// Two reads in a row: the first is taken as the type and the second as the
						// payload, so their order must match the sender's.
						msg.messageType = subscriber.a();
						msg.payload = subscriber.a();
							
						//  Broadcast to subscription endpoint
						this.state = org.a.a.b_2.a();
						
						if (listener != null) {
							// A RemoteException from the listener is not caught by the inner
							// handler; it leaves the loop and is reported by the outer one.
							listener.onSyncMessage(msg);
						}
					}
				} catch (org.b.c_2 ex) {
					// Suppress exception TERM
					if (ex.a() == org.b.b_2.b_3.ETERM.a())
						break;

					// Any error other than ETERM keeps the loop running; the listener gets a
					// failed message and the next pass continues.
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
			// Runs on every exit path, including a control break, ETERM and startup failure.
			ctx.close();
		}
	}
}
