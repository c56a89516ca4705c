/*
 * Hosts the settings fragment and reloads AppSettings from the default preferences when they
 * change. A change to the external storage location reloads at once, while any other change only
 * sets a flag, so a single reload happens when the screen stops. The preference listener is
 * registered in onCreate and removed in onDestroy.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import uk.org.galrivio.xmds.AppSettings;

public class SettingsActivity extends Activity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private boolean settingsChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		preferences.registerOnSharedPreferenceChangeListener(this);

		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new uk.org.galrivio.player.SettingsFragment())
				.commit();

		Xibo.setActive(true);
	}

	@Override
	protected void onStart() {
		// Cleared on each start, so only changes made while this screen is visible trigger the
		// reload in onStop.
		this.settingsChanged = false;

		super.onStart();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Reloads immediately and does not set the flag, so a session that changes only this key
		// reloads once, not twice.
		if (key.equals("externalStorageLocation")) {
			AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()),
					this.getApplicationContext(), true);
		} else {
			this.settingsChanged = true;
		}
	}

	@Override
	protected void onStop() {
		if (this.settingsChanged) {
			AppSettings.loadSettings(
					PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()),
					this.getApplicationContext(),
					true);

			this.settingsChanged = false;
		}

		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Active again whenever the screen returns, as onPause clears it
		Xibo.setActive(true);
	}

	@Override
	protected void onPause() {
		Xibo.setActive(false);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}
}
