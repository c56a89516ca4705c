package uk.org.galrivio.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.google.common.base.Strings;

import java.lang.reflect.Field;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.NetworkReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Main full-screen activity. It keeps the screen on, holds a partial wake lock while resumed, and
 * hides the action bar on a repeating timer. When a settings password is set, the settings,
 * connect and licence screens open only through the password dialog.
 */
public class Player
        extends
        Activity
        implements
        uk.org.galrivio.player.PasswordDialogFragment.PasswordDialogListener {
	// The network receiver
	NetworkReceiver networkReceiver;

	protected StatusReport statusMonitor;
	// Display manager shared with preview
	protected DisplayManager displayManager;

	// Reference to our power manager
	private PowerManager.WakeLock wakeLock;
	// The info screen dialog
	private InfoScreenDialog infoDialog;
	private final String tag = "XFA:Player";
	/**
	 * Set on the first heartbeat and never cleared in this class. In the remote action bar modes,
	 * the bar stays hidden from then on.
	 */
	private boolean heartbeatFired = false;
	/**
	 * Counts running-state trim callbacks. It resets to zero each time the eleventh one logs a
	 * memory report.
	 */
	private int memoryEvents = 0;
	/**
	 * Kept alongside the dialog's own state, because the dialog may have been dismissed without
	 * going through toggleInfoScreen.
	 */
	private boolean infoShown = false;
	private Handler handler = new Handler();
	/**
	 * Heartbeat period. onStart sets it from the action bar display seconds, e.g. 10 s becomes
	 * 10000 ms.
	 */
	private int intervalMs = 1000;

	/**
	 * While resumed, this hides the action bar, refreshes the active time and reposts itself every
	 * intervalMs.
	 */
	private Runnable heartbeatTask = new Runnable() {
		@Override
		public void run() {
			heartbeatFired = true;
			setActionBarVisible(false);
			Xibo.setActive(true);
			// Each run posts the next one. Only removeCallbacks in onPause ends the chain.
			handler.postDelayed(heartbeatTask, intervalMs);
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Overlay the action bar on the content
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);


		// Must come after requestWindowFeature, since window features cannot be requested once
		// content is set.
		setContentView(R.layout.main);

		// Create a power manager
		PowerManager powerManager = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// Created here but only acquired in onResume and released in onPause. A partial lock keeps
		// the CPU running; the screen stays on through the window flag instead.
		this.wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "Player:run");

		// Add the keep screen on flag to the window
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Listen for visibility changes
		findViewById(R.id.main_layout).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Any state other than fully visible hides the action bar as well.
				setActionBarVisible(visibility == View.SYSTEM_UI_FLAG_VISIBLE);
			}
		});

		// Default values need to be set in case the user installs the app and
		// never touches the settings screen.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		// Load the application settings
		AppSettings.loadSettings(settings, this.getApplicationContext());

		// check to see if the Hardware Key is blank
		if (Strings.isNullOrEmpty(AppSettings.getHardwareKey())) {
			// Runs only when no key is stored, so an existing key is never replaced here.
			AppSettings.setHardwareKey(this.getApplicationContext(), AppState
					.getInstallationId(this.getApplicationContext()));
		}

		// Schedule the licence check
		LicenceServiceReceiver.scheduleLicenceCheck(this
				.getApplicationContext(), 60);

		// Create the display manager
		displayManager = new DisplayManager(this);

		// Status monitor - used to check if the display is active etc
		statusMonitor = new StatusReport(this.getApplicationContext(),
				displayManager);

		// Create the network receiver and register it here
		networkReceiver = new NetworkReceiver();
		IntentFilter networkReceiverFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered on the application context, so onDestroy must unregister from that same
		// context.
		getApplicationContext().registerReceiver(networkReceiver,
				networkReceiverFilter);

		// Override the menu key handling
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Clearing this private field makes the framework treat the device as having no
			// hardware menu key, so the options appear in the action bar overflow. Any failure is
			// ignored and the default behaviour stays.
			Field menuKeyFieldSHasPermanentMenuKey = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			menuKeyFieldSHasPermanentMenuKey.setAccessible(true);
			menuKeyFieldSHasPermanentMenuKey.setBoolean(config, false);
		} catch (Exception e) {/* ignore */
		}


		// Call the parent method
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_C:
				openConnectWizard(R.id.connectWizard);
				return true;
			case KeyEvent.KEYCODE_I:
				toggleInfoScreen();
				return true;
			case KeyEvent.KEYCODE_S:
				openSettings(R.id.settings);
				return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// Only the initial press is handled. The event is still passed to super in every path.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// In intent mode with an intent configured, a touch broadcasts that intent instead of
			// showing the bar. If the broadcast throws, it falls through to showing the bar here.
			if (AppSettings.getActionBarMode() == AppSettings.actionBarModeIntent && AppSettings.hasActionBarIntent()) {
				try {
					sendBroadcast(AppSettings.getActionBarIntent());
					return super.dispatchTouchEvent(event);
				} catch (Exception e) {
					XmdsTaskManager.submitLogEvent(new LogEntry(this.getApplicationContext(),
							LogEntry.LEVEL_ERROR,
							"onSystemUiVisibilityChange",
							"Unable to dispatch action bar intent. E = " + e.getMessage()));
				}
			}

			setActionBarVisible(true);
		}

		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onStart() {
		// Schedule the action bar timer and the background services
		intervalMs = AppSettings.getActionBarDisplaySeconds() * 1000;
		// removeCallbacks in onPause clears every pending post of the task, including this one.
		handler.postDelayed(heartbeatTask, intervalMs);
		HeartBeatReceiver.scheduleHeartBeat(getApplicationContext());
		XmdsServiceReceiver.scheduleXmdsService(getApplicationContext());

		// Set the correct orientation
		applyOrientation();

		// connect wizard
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		String serverAddress = settings.getString("serverAddress", "");

		// With no server address, only the connect screen opens. The XMDS service and display
		// manager are not started on this start.
		if (Strings.isNullOrEmpty(serverAddress)) {
			// If there's no saved address in the settings show the Connect screen.
			startActivity(new Intent(this, CmsConnectActivity.class));
		} else {
			// Log the application start
			XmdsTaskManager.submitLogEvent(new LogEntry(this.getApplicationContext(), LogEntry.LEVEL_INFO,
					"onStart", "Application started at " + org.joda.time.DateTime.now()));

			// Attempt to start XMDS Service
			try {
				Intent xmds = new Intent(getApplicationContext(),
						XmdsService.class);
				getApplicationContext().startService(xmds);
			} catch (Exception e) {
				// Log to the app that we couldn't start the XMDS Service
				XmdsTaskManager.submitLogEvent(new LogEntry(this.getApplicationContext(), this.tag,
						"Unable to start XMDS Servuce: " + e.getMessage()));
			}

			// Start up the display manager
			try {
				// A throw here skips displayManager.start and is only logged.
				FileManager
						.isStorageWritable(this.getApplicationContext());
				displayManager.start();
			} catch (Exception e) {
				// Log to the app that we couldn't start the display manager
				XmdsTaskManager.submitLogEvent(new LogEntry(this.getApplicationContext(), this.tag,
						"Unable to start display manager: " + e.getMessage()));
			}

		}

		// Call the parent method
		super.onStart();
	}

	@SuppressLint("SourceLockedOrientationActivity")
	private void applyOrientation() {
		// Set the orientation of this activity to the setting
		int orientation = AppSettings.getOrientation();

		// The stored value is matched against ActivityInfo orientation constants. Any other value,
		// including an unset one, gives landscape.
		switch (orientation) {
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			default:
				// Defaults to landscape
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}
	}

	/**
	 * The held check is needed because releasing an unheld wake lock throws.
	 */
	@Override
	protected void onPause() {
		// Release the wake lock so we don't hold up the device
		if (this.wakeLock.isHeld())
			this.wakeLock.release();

		// Set the Xibo active flag
		Xibo.setActive(false);

		// Stops the heartbeat chain, so the bar is not hidden and the active time is not refreshed
		// while paused.
		handler.removeCallbacks(heartbeatTask);

		super.onPause();
	}

	@Override
	protected void onResume() {
		// Acquired without a timeout and held until onPause.
		this.wakeLock.acquire();

		// Set the Xibo active flag
		Xibo.setActive(true);

		handler.postDelayed(heartbeatTask, intervalMs);
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Shut down display manager
		try {
			// Matches displayManager.start in onStart. A failure is logged and does not stop the
			// lifecycle call.
			displayManager.stop();
		} catch (Exception e) {
			// Log to the app that we couldn't stop the display manager
			XmdsTaskManager.submitLogEvent(new LogEntry(this.getApplicationContext(), this.tag,
					"Error stopping Display Manager"));
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregister the network receiver
		getApplicationContext().unregisterReceiver(networkReceiver);

		super.onDestroy();
	}

	@Override
	public void onTrimMemory(final int level) {
		// Determine which lifecycle or system event was raised.
		switch (level) {

			// Only running-state levels are counted. The eleventh such event logs the memory
			// figures in MB and resets the counter.
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
			case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
				memoryEvents++;

				if (memoryEvents > 10) {
					MemoryReport memoryReport = MemoryReport.getFullReport(this.getApplicationContext());
					XmdsTaskManager.submitLogEvent(
							new LogEntry(this.getApplicationContext(), "Memory Alert",
									memoryEvents + " Memory Notifications. Current level=" + level + " at Total:" + memoryReport.maxMemory + ". Used: " +
											(memoryReport.totalMemory - memoryReport.freeMemory) + ". Device Total: " + memoryReport.totalMemory + ". Device Free: " + memoryReport.availableMemory));

					memoryEvents = 0;
				}

				break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		// Protected items pass their menu id to the password dialog, and onPasswordEntered uses it
		// to open the matching screen. About, status and hide navigation never ask for a password.
		if (id == R.id.settings) {
			// Settings
			openSettings(id);
		} else if (id == R.id.connectWizard) {
			// Wizard
			openConnectWizard(id);
		} else if (id == R.id.status) {
			// Status Screen
			toggleInfoScreen();
		} else if (id == R.id.about) {
			// About Screen
			new AboutDialog().show(getFragmentManager(), "AboutScreenDialog");
		} else if (id == R.id.licence_check) {
			// Licence Check
			// Check password settings
			if (AppSettings.getSettingsPassword().isEmpty()) {
				// Just start the activity
				startActivity(new Intent(getApplicationContext(), LicenceCheckActivity.class));
			} else {
				// Password first
				PasswordDialogFragment dialog = new PasswordDialogFragment();
				dialog.setDialogId(id);
				dialog.show(getFragmentManager(), "SettingsPasswordDialog");
			}
		} else if (id == R.id.hide_nav) {
			// Hide the action bar
			setActionBarVisible(false);
		} else if (id == R.id.system_menu) {
			// System settings
			if (AppSettings.getSettingsPassword().isEmpty()) {
				// Just start the activity
				startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
			} else {
				// Password first
				PasswordDialogFragment dialog = new PasswordDialogFragment();
				dialog.setDialogId(id);
				dialog.show(getFragmentManager(), "SettingsPasswordDialog");
			}
		} else {
		    return super.onOptionsItemSelected(item);
        }

		return true;
	}

	/**
	 * With an empty password, settings open at once. Otherwise the dialog carries the id, and the
	 * screen opens only on a matching password.
	 */
	private void openSettings(int id) {
		if (AppSettings.getSettingsPassword().isEmpty()) {
			// Just start the activity
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
		} else {
			// Password first
			PasswordDialogFragment dialog = new PasswordDialogFragment();
			dialog.setDialogId(id);
			dialog.show(getFragmentManager(), "SettingsPasswordDialog");
		}
	}

	private void openConnectWizard(int id) {
		if (AppSettings.getSettingsPassword().isEmpty()) {
			// Just start the activity
			startActivity(new Intent(getApplicationContext(), CmsConnectActivity.class));
		} else {
			// Password first
			PasswordDialogFragment dialog = new PasswordDialogFragment();
			dialog.setDialogId(id);
			dialog.show(getFragmentManager(), "SettingsPasswordDialog");
		}
	}

	/**
	 * Toggles the info screen
	 */
	private void toggleInfoScreen() {
		// If the screen is showing, dismiss it, otherwise show
		if (infoShown && infoDialog != null && !infoDialog.isDismissed()) {
			// Dismiss and forget all about it.
			infoDialog.dismiss();
			// Cleared so the next toggle builds a fresh dialog.
			infoDialog = null;
			infoShown = false;
		} else {
			// Show the info screen
			infoDialog = new InfoScreenDialog();
			infoDialog.setInfoScreen(this.statusMonitor);
			infoDialog.show(getFragmentManager(), "InfoScreenDialog");

			infoShown = true;
		}
	}

	/**
	 * Timed mode follows the visible flag directly. In the two other listed modes, once the
	 * heartbeat has fired, the bar stays hidden even when asked to show. The system UI flags are
	 * always updated, whatever the mode.
	 */
	private void setActionBarVisible(boolean visible) {
		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			if (AppSettings.getActionBarMode() == AppSettings.actionBarModeTimed) {
				if (visible) {
					actionBar.show();
				} else {
					actionBar.hide();
				}
			} else if (AppSettings.getActionBarMode() == AppSettings.actionBarModeHide || AppSettings.getActionBarMode() == AppSettings.actionBarModeIntent) {
				if (heartbeatFired) {
					actionBar.hide();
				} else {
					if (visible) {
						actionBar.show();
					} else {
						actionBar.hide();
					}
				}
			} else {
				if (visible) {
					actionBar.show();
				} else {
					actionBar.hide();
				}
			}
		}

		// The system clears hide-navigation on the next user touch, which comes back through the
		// visibility listener set in onCreate.
		int visibility = visible ? View.SYSTEM_UI_FLAG_VISIBLE : (View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		getWindow().getDecorView().setSystemUiVisibility(visibility);
	}

	@Override
	public void onPasswordEntered(DialogFragment dialog, String password) {

		// A wrong password does nothing. Only the ids handled below open a screen.
		if (password.equals(AppSettings.getSettingsPassword())) {
			PasswordDialogFragment passwordDialog = (PasswordDialogFragment) dialog;
			int id = passwordDialog.getDialogId();

			if (id == R.id.settings) {
				// Settings
				startActivity(new Intent(this, SettingsActivity.class));
			} else if (id == R.id.licence_check) {
				startActivity(new Intent(getApplicationContext(), LicenceCheckActivity.class));
			} else if (id == R.id.connectWizard) {
				startActivity(new Intent(getApplicationContext(), CmsConnectActivity.class));
			} else if (id == R.id.system_menu) {
				startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
			}
		}
	}

	@Override
	public void onPasswordCancelled(DialogFragment dialog) {

	}
}
