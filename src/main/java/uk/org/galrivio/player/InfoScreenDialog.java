package uk.org.galrivio.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * DialogFragment that displays status messages to the user. Set InfoScreen
 * before calling show(). Clears InfoScreen on dismiss.
 *
 */
public class InfoScreenDialog extends DialogFragment {
	public final String tag = "XFA:InfoScreenDialog";

	/**
	 * Set once on dismiss and never cleared; each timer tick checks it before posting a refresh.
	 */
	private boolean dismissed = false;
	private StatusReport infoScreen = null;
	private TextView statusText = null;
	private TextView errorText = null;
	private Timer refreshTimer = null;;

	/**
	 * Set the InfoScreen backing object
	 */
	public void setInfoScreen(StatusReport infoScreen) {
		this.infoScreen = infoScreen;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState ) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Pass null as the parent view because its going in the dialog layout
		View v = inflater.inflate(R.layout.infoscreen_dialog, null);

		builder.setView(v)
		.setTitle(R.string.infoscreen_dialog_heading);

		// Set up the views
		try {
			statusText = (TextView)v.findViewById(R.id.infoscreen_text);
			errorText = (TextView)v.findViewById(R.id.infoscreen_error_text);
			// Without a StatusReport the text views keep their layout defaults.
			if (infoScreen != null) {
				statusText.setText(infoScreen.getStatus());
				errorText.setText(infoScreen.getLicenceProblem());
			}
		} catch(NullPointerException e) {
			XmdsTaskManager.submitLogEvent(new LogEntry(getActivity().getApplicationContext(), tag, "NullPointer setting up info screen - must be one of the text views"));
		}

		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Start a timer to refresh the display every 10 seconds
		refreshTimer = new Timer();
		// Fires at once (delay 0), then every 10,000 ms on the Timer's own thread; the refresh is
		// posted to the UI thread because views may only be touched there.
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// Checked on every tick so no refresh is posted after dismissal or once the
					// report has been cleared.
					if (!dismissed && infoScreen != null)
						getActivity().runOnUiThread(refreshTask);
				} catch(NullPointerException e) {
					// Stop doing this if the activity goes away
				}
			}
		}, 0, 10*1000);

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Runs on the UI thread. onDismiss may clear infoScreen after the post; the resulting
	 * NullPointerException is caught and that refresh is skipped.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (statusText != null)
					statusText.setText(infoScreen.getStatus());

				if (errorText != null) {
					errorText.setText(infoScreen.getLicenceProblem());
				}
			} catch(NullPointerException e) {
				// Stop doing this if the activity goes away
			}
		}
	};

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Set the flag and cancel the timer before dropping infoScreen; a tick that still slips
		// through finds dismissed true or ends in the caught NullPointerException.
		dismissed = true;
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		infoScreen = null;
		super.onDismiss(dialog);
	}

	public boolean isDismissed() {
		return dismissed;
	}
}
