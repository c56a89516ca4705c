/*
 * Builds the player's settings screen and reacts to a few of its preferences. onCreate loads one
 * of two preference XML files depending on the XMDS version, then removes each preference whose
 * boolean resource flag is false and attaches listeners to the ones that stay. Changing the email
 * address can clear the licensed state, and changing the collection interval reschedules the XMDS
 * alarm. Picking a splash image goes through an activity result with request code 1. The su check
 * runs over the event bus, which the fragment joins in onStart and leaves in onStop. The static
 * moveLibrary copies non-hidden files from one folder to another.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;

import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.log.ClearLogsTask;
import uk.org.galrivio.log.ClearStatsTask;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.ClearStatsAndLogsEvent;
import uk.org.galrivio.messages.SuCheckEvent;
import uk.org.galrivio.messages.SuCheckResultEvent;
import uk.org.galrivio.messages.MoveLibraryEvent;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.RequiredFile;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class SettingsFragment extends PreferenceFragment {

	private final String logTag = "XFA:SettingsFragment";

	/**
	 * Fragments are recreated by the framework through a public no-argument constructor, so this
	 * must stay even though it is empty.
	 */
	public SettingsFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load our preferences from XML
		final Resources res = getResources();
		
		// Load the correct XML based on client version
        if (AppState.getXmdsVersion(this.getActivity().getApplicationContext(), true) > 3)
		    addPreferencesFromResource(AppResources.XmlResources.preferences_v4);
        else {
	        // If not the correct version, then hide the items that are not required.
            addPreferencesFromResource(AppResources.XmlResources.preferences);

            // Reached only when getXmdsVersion reports 3 or lower. Versions above 3 use
            // preferences_v4 as loaded, so none of the pruning below applies to them.
            final PreferenceCategory licenceCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("pref_cat_lic");

            // Each BoolResources flag decides whether its preference stays on screen; false
            // removes it from its category so the user never sees or edits it.
            if (!res.getBoolean(AppResources.BoolResources.prefs_email_address_enabled)) {
	            licenceCategory.removePreference(this.getPreferenceScreen().findPreference("emailAddress"));
            } else {
                final EditTextPreference emailAddressPreference = (EditTextPreference) this.getPreferenceManager().findPreference("emailAddress");

                emailAddressPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (!newValue.toString().equalsIgnoreCase(AppSettings.getEmailAddress())) {
                            AppState.setLicensed(getActivity(), false);
                        }
                        return true;
                    }
                });
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_password_enabled)) {
	            licenceCategory.removePreference(this.getPreferenceScreen().findPreference("settingsPassword"));
            }

            final PreferenceCategory cmsCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("pref_cat_cms");
            if (!res.getBoolean(AppResources.BoolResources.prefs_display_name_enabled)) {
	            cmsCategory.removePreference(this.getPreferenceScreen().findPreference("displayName"));
            } else {
                EditTextPreference displayNamePreference = (EditTextPreference) getPreferenceScreen().findPreference("displayName");

                // Fills in the device model as the display name when the stored text is null or
                // empty; an existing name is left alone.
                if (Strings.isNullOrEmpty(displayNamePreference.getText())) {
                    displayNamePreference.setText(android.os.Build.MODEL);
                }
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_collection_interval_enabled)) {
	            cmsCategory.removePreference(this.getPreferenceScreen().findPreference("collectInterval"));
            } else {

                final ListPreference collectionIntervalPreference = (ListPreference) this.getPreferenceManager().findPreference("collectInterval");
                collectionIntervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        // The list value is in seconds and AppSettings holds milliseconds. For
                        // example, "300" becomes 300000, and the alarm is rescheduled only when
                        // that differs from the current interval.
                        if (Integer.parseInt(newValue.toString())*1000 != AppSettings.getCollectInterval()) {
                            // Setup the XMDS alarm
                            Intent licenceServiceIntent = new Intent(getActivity(), XmdsServiceReceiver.class);
                            // Request code 0 with FLAG_UPDATE_CURRENT yields the same
                            // PendingIntent as scheduleXmdsService, so setRepeating replaces the
                            // XMDS alarm instead of adding a second one.
                            PendingIntent licenceServicePendingIntent = PendingIntent.getBroadcast(getActivity(), 0, licenceServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            AlarmManager licenceServiceAlarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                            // RTC starts the repeat at the current wall-clock time and does not
                            // wake a sleeping device. The interval is the same
                            // seconds-to-milliseconds value, for example 300000 ms for "300".
                            licenceServiceAlarmManager.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(), Integer.parseInt(newValue.toString())*1000, licenceServicePendingIntent);
                        }

                        // True is returned whether or not the alarm changed, so the chosen
                        // interval is always stored.
                        return true;
                    }
                });
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_cms_address_enabled)) {
	            cmsCategory.removePreference(this.getPreferenceScreen().findPreference("serverAddress"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_cms_key_enabled)) {
	            cmsCategory.removePreference(this.getPreferenceScreen().findPreference("serverKey"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_cms_hardware_key_enabled)) {
	            cmsCategory.removePreference(this.getPreferenceScreen().findPreference("hardwareKey"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_stats_enabled_enabled)) {
	            cmsCategory.removePreference(this.getPreferenceScreen().findPreference("statsEnabled"));
            }
        } // XMDS Version checking

		// This category also holds display items (orientation, action bar, update window and
		// others) that are pruned further down.
		final PreferenceCategory storageCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("pref_cat_store");
        if (!res.getBoolean(AppResources.BoolResources.prefs_external_storage_location_enabled)) {
	        storageCategory.removePreference(this.getPreferenceScreen().findPreference("externalStorageLocation"));
        } else {
            //set up the storage options available
            StorageOptions.refresh(this.getActivity().getApplicationContext());
            ListPreference options = (ListPreference)getPreferenceScreen().findPreference("externalStorageLocation");
            // refresh must run first so the lists reflect the storage currently present. Labels
            // are what the user sees, and the matching path is what gets stored as the value.
            options.setEntries(StorageOptions.getLabels());
            options.setEntryValues(StorageOptions.getPaths());
        }

        if (!res.getBoolean(AppResources.BoolResources.prefs_replace_splash_enabled)) {
	        storageCategory.removePreference(this.getPreferenceScreen().findPreference("splashScreenReplacement"));
        } else {
            Preference splashScreenReplacement = this.getPreferenceManager().findPreference("splashScreenReplacement");
            splashScreenReplacement.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Select file for replacement
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 1 ties the chosen image back to onActivityResult. The chooser
                    // lets the user pick which app supplies the image.
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), 1);
                    return true;
                }
            });
        }

        // For version 4 and above, hardwareKey is looked for in the storage category. Older
        // versions handled the same flag in the CMS category above.
        if (AppState.getXmdsVersion(this.getActivity().getApplicationContext(), true) >= 4) {
            if (!res.getBoolean(AppResources.BoolResources.prefs_cms_hardware_key_enabled)) {
	            storageCategory.removePreference(this.getPreferenceScreen().findPreference("hardwareKey"));
            }
        } else {
            // Below version 4 these display and update-window items are pruned here. Version 4 and
            // above keeps whatever preferences_v4 declares.
            if (!res.getBoolean(AppResources.BoolResources.prefs_orientation_enabled)) {
	            storageCategory.removePreference(this.getPreferenceScreen().findPreference("orientation"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_start_on_boot_enabled)) {
	            storageCategory.removePreference(this.getPreferenceScreen().findPreference("startOnBoot"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_action_bar_mode_enabled)) {
	            storageCategory.removePreference(this.getPreferenceScreen().findPreference("actionBarMode"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_action_bar_duration_enabled)) {
	            storageCategory.removePreference(this.getPreferenceScreen().findPreference("actionBarDisplayDuration"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_prefs_screen_dimensions_enabled)) {
	            storageCategory.removePreference(this.getPreferenceScreen().findPreference("screenDimensions"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_expire_modified_layouts_enabled)) {
	            storageCategory.removePreference(this.getPreferenceScreen().findPreference("expireModifiedLayouts"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_update_start_time_enabled)) {
	            storageCategory.removePreference(this.getPreferenceScreen().findPreference("updateStartWindow"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_update_end_time_enabled)) {
	            storageCategory.removePreference(this.getPreferenceScreen().findPreference("updateEndWindow"));
            }
        } // XMDS Storage Check
		
		// Debug items
		final PreferenceCategory debugCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("pref_cat_debug");
        // A click only posts SuCheckEvent. The check itself runs in onEventAsync, and the answer
        // comes back as a SuCheckResultEvent on the main thread.
        if (!res.getBoolean(AppResources.BoolResources.prefs_check_su_enabled)) {
	        debugCategory.removePreference(this.getPreferenceScreen().findPreference("checkSu"));
        } else {
        	Preference checkbox = findPreference("checkSu");
    		checkbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		    @Override
    		    public boolean onPreferenceClick(Preference preference) {
		            // Post a message to the event bus
		            EventBus.getDefault().post(new SuCheckEvent());

                    return true;
                }
    		});
        }
        
        if (!res.getBoolean(AppResources.BoolResources.prefs_install_with_adb_enabled)) {
	        debugCategory.removePreference(this.getPreferenceScreen().findPreference("installWithAdb"));
        }

        if (!res.getBoolean(AppResources.BoolResources.prefs_restart_wifi_on_connection_failure_enabled)) {
	        debugCategory.removePreference(this.getPreferenceScreen().findPreference("restartWifiOnConnectionFailure"));
        }

        // Only exactly version 3 prunes these debug items; every other version keeps them as the
        // XML loaded them.
        if (AppState.getXmdsVersion(this.getActivity().getApplicationContext(), true) == 3) {
            if (!res.getBoolean(AppResources.BoolResources.prefs_auto_restart_enabled)) {
	            debugCategory.removePreference(this.getPreferenceScreen().findPreference("autoRestart"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_start_on_boot_delay_enabled)) {
	            debugCategory.removePreference(this.getPreferenceScreen().findPreference("startOnBootDelay"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_debug_blacklist_video_enabled)) {
	            debugCategory.removePreference(this.getPreferenceScreen().findPreference("blacklistVideo"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_store_html_on_internal_storage_enabled)) {
	            debugCategory.removePreference(this.getPreferenceScreen().findPreference("storeHtmlOnInternal"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_max_log_age_enabled)) {
	            debugCategory.removePreference(this.getPreferenceScreen().findPreference("maxLogAge"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_screenshot_intent_enabled)) {
	            debugCategory.removePreference(this.getPreferenceScreen().findPreference("screenShotIntent"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_webview_plugin_state_enabled)) {
	            debugCategory.removePreference(this.getPreferenceScreen().findPreference("webViewPluginState"));
            }

            if (!res.getBoolean(AppResources.BoolResources.prefs_hardware_accelerate_webview_state_enabled)) {
	            debugCategory.removePreference(this.getPreferenceScreen().findPreference("hardwareAccelerateWebViewMode"));
            }
        } // v3 check

	}

	@Override
	public void onStart() {
		super.onStart();

		// Subscribe to the event bus on every start, as onStop unsubscribes (e.g. around the
		// image picker)
		EventBus.getDefault().register(this);
	}

	/**
	 * Pairs with onStart, so events such as SuCheckResultEvent reach this fragment only while it
	 * is started. Unregistering comes before super.onStop so no handler runs during teardown.
	 */
	@Override
	public void onStop() {

		// Unsubscribe from the event bus
		EventBus.getDefault().unregister(this);
		
		super.onStop();
	}

	// SU Check
	public void onEventAsync(SuCheckEvent e) {

		// Report whether a shell or root access is available
		if (getResources().getBoolean(AppResources.BoolResources.is_system_uid)) {
            // With the system UID flag set, shell access is reported without probing su. Otherwise
            // Shell.SU.available() probes for root, which can block; that is why this handler is
            // the async variant.
            EventBus.getDefault().post(new SuCheckResultEvent(getString(AppResources.StringResources.pref_sh_available)));
		} else {
            // Do we have root access?
            if (eu.chainfire.libsuperuser.Shell.SU.available()) {

                // Yes we did
                EventBus.getDefault().post(new SuCheckResultEvent(getString(AppResources.StringResources.pref_su_available)));

            } else {

                // No root access
                EventBus.getDefault().post(new SuCheckResultEvent(getString(AppResources.StringResources.pref_su_not_available)));

            }
		}
	}
	
	// SU label change on the main thread
	public void onEventMainThread(SuCheckResultEvent e) {
		// findPreference returns null when checkSu was removed or the fragment is not attached.
		// The exception is swallowed, so in that case the summary simply stays unchanged.
		try {
			findPreference("checkSu").setSummary(e.text);
		} catch (NullPointerException ex) {
			// Fragment probably isn't ready
		}
	}

    // Clear stats/logs
    public void onEventBackgroundThread(ClearStatsAndLogsEvent event) {
        // Both tasks get the application context rather than the activity. They are submitted
        // separately, so stats and logs are cleared independently.
        XmdsTaskManager.submitClearStats(new ClearStatsTask(getActivity().getApplicationContext()));
        XmdsTaskManager.submitClearLogs(new ClearLogsTask(getActivity().getApplicationContext()));
    }

    // Move library
    public static void moveLibrary(Context context, MoveLibraryEvent event) {
        // Do the moving
        File[] files = new File(event.getSourcePath()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // Names starting with a dot are skipped, so hidden files stay in the source folder
                // and are not counted.
                return !name.startsWith(".");
            }
        });

        // A file counts as a failure when the copy throws or when the source delete returns false.
        // In the second case a copy already exists in the destination.
        int failures = 0;

        for (File file : files) {
            // Create a target file handle
            File targetFile = new File(event.getDestinationPath(), file.getName());

            // Copy it
            boolean result = false;
            try {
                // The source is deleted only after the copy returns without throwing, so a failed
                // copy leaves the original in place.
                Files.copy(file, targetFile);
                result = file.delete();
            } catch (IOException ignore) { }

            if (!result)
                failures++;
        }

        // The count is the number of candidate files, not successes. For example, 10 files with 2
        // failures logs "Library move moved 10,2 failures."
        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, "setStorageLocation", "Library move moved " + files.length + "," + failures + " failures."));
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        // Only the splash image chooser started in onCreate uses request code 1; other results are
        // ignored.
        if (requestCode == 1) {
            // make sure the request was successful. We dont mind if the splash screen was cancelled.
            try {

                // Any result other than RESULT_OK falls to the else branch, which clears the
                // stored splash name.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    String selectedPath = uri.getPath();
                    // Asks MediaStore for a file system path. When that gives null, the URI's own
                    // path is used.
                    String realPath = getPathFromUri(uri);

                    if (realPath == null) {
                        realPath = selectedPath;
                    }

                    try {
                        // use the real path
                        Context context = getActivity().getApplicationContext();
                        FileManager fileManager = FileManager.getInstance(context);
                        File fromFile = new File(realPath);
                        // Only the file name is kept. The image is stored in the library under
                        // that name, and the name is what the preference records.
                        String fileName = fromFile.getName();

                        // if we have an existing splash screen we dont need it anymore.
                        if (!AppSettings.getSplashScreenReplacement().equals("")) {
                            // The previous replacement file and its checksum are removed first. If
                            // the new image has the same name, it is simply copied back
                            // afterwards.
                            File oldFile = FileManager.getFile(context, AppSettings.getSplashScreenReplacement());
                            oldFile.delete();
                            fileManager.removeChecksum(oldFile.getName());
                        }

                        // Write the file to our library.
                        File toFile = FileManager.getFile(context, fileName);
                        // After the copy, the MD5 of the library copy is recorded and the
                        // checksums saved, so the library's checksum list matches the stored file.
                        com.google.common.io.Files.copy(fromFile, toFile);

                        // Update the checksum
                        fileManager.putChecksum(fileName, RequiredFile.md5(toFile));
                        fileManager.saveChecksums(context);

                        // Store it in the settings.
                        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit();
                        // commit writes synchronously. FileManager.getFile(context, name) turns
                        // the stored name back into a File, as it does for the old splash file
                        // above.
                        settings.putString("splashScreenReplacement", fileName);
                        settings.commit();

                    } catch (Exception e) {
                        // cannot write to file
                        XmdsTaskManager.submitLogEvent(new LogEntry(this.getActivity().getApplicationContext(), logTag, "Unable to save splash screen file"));
                    }

                }
                else {
                    // reset the preference

                    // Store it in the settings.
                    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit();
                    // A cancelled or failed pick sets the name to empty, which the check above
                    // treats as no replacement. Any previously copied file is not deleted in this
                    // branch.
                    settings.putString("splashScreenReplacement", "");
                    settings.commit();
                }
            } catch (Exception e) {
                // do nothing.
            }
        }
    }

    // UTILITY FUNCTIONS
    public String getPathFromUri(Uri uri) {

        // Only the DATA column is requested; it holds the file path MediaStore has for the item.
        String[] projection = { android.provider.MediaStore.Images.Media.DATA };

        // A null cursor makes this method return null, and the caller then falls back to the URI
        // path.
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            try {
                // If the column is missing, getColumnIndexOrThrow throws IllegalArgumentException,
                // which reaches the outer catch in onActivityResult, so the pick is dropped
                // without change.
                int column_index = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA);

                cursor.moveToFirst();
                return cursor.getString(column_index);
            } finally {
                // The cursor is closed in finally, whether the read returns a value or throws.
                cursor.close();
            }
        } else {

            return null;
        }
    }
}
