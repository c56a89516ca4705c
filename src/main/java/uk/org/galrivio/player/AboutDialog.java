/*
 * Builds an alert dialog from the about layout, titled by a string resource. The header shows the
 * application label followed by the version name and, in brackets, the version code, both read
 * from the package manager; the body shows the about text. A single Close button dismisses the
 * dialog.
 */
package uk.org.galrivio.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * DialogFragment that shows the application name, its version and the about text.
 */
public class AboutDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Pass null as the parent view because its going in the dialog layout
		View v = inflater.inflate(R.layout.aboutscreen_dialog, null);

		builder.setView(v)
		.setTitle(R.string.about_dialog_heading);

		// Version from the package manager
		String version;
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = pInfo.versionName + " (" + pInfo.versionCode + ")";
		} catch (NameNotFoundException e) {
			version = "Unknown";
		}

		TextView header = (TextView) v.findViewById(R.id.aboutscreen_dialog_header);
		header.setText(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()) + " " + version);

		TextView text = (TextView) v.findViewById(R.id.aboutscreen_text);
		text.setText(R.string.about_text);

		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}
}
