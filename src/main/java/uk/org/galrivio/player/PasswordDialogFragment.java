package uk.org.galrivio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Password prompt whose OK and Cancel buttons report back to the host activity through
 * PasswordDialogListener.
 */
public class PasswordDialogFragment extends DialogFragment {
	// allows callbacks to be handled
	public interface PasswordDialogListener {
		void onPasswordEntered(DialogFragment dialog, String password);
		void onPasswordCancelled(DialogFragment dialog);
	}
	
	// store the ID of this dialog
	private int dialogId;
	
	/**
	 * Set in onAttach. The host activity itself is the listener, so it must implement the
	 * interface or attaching throws.
	 */
	PasswordDialogListener listener;
	
	/**
	 * Caller-assigned id, so a host showing several of these dialogs can tell them apart from the
	 * fragment passed to the callbacks.
	 */
	public void setDialogId(int dialogId) {
		this.dialogId = dialogId;
	}
	
	public int getDialogId() {
		return dialogId;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Verify that the host activity implements the callback interface
		try {
            // Keep the host activity as the listener so we can send events to it
            listener = (PasswordDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept so that a recreated dialog still opens the screen it was shown for
		outState.putInt("dialogId", dialogId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			dialogId = savedInstanceState.getInt("dialogId");
		}

		// Use the builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    final View dialogView = inflater.inflate(AppResources.LayoutResources.settings_password_dialog, null);
	    
	    builder.setView(dialogView);
	    
	    final EditText passwordField = (EditText) dialogView.findViewById(AppResources.IdResources.settings_password);
	    
	    builder.setTitle(AppResources.StringResources.password_text)
	    	   .setCancelable(false)
	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   // Send the positive button event back to the host activity
	            	   String password = passwordField.getText().toString();

                       // The entered text is passed as typed and may be empty. Checking it is left
                       // to the listener.
                       listener.onPasswordEntered(PasswordDialogFragment.this, password);
	               }
	           })
	           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Send the negative button event back to the host activity
	            	   dialog.dismiss();

	            	   // The dialog is dismissed before the cancel callback, so the listener sees
	            	   // it already closing.
	            	   listener.onPasswordCancelled(PasswordDialogFragment.this);
	               }
	           });
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
}
