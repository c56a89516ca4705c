/*
 * Robolectric tests that open SettingsActivity for a chosen XMDS version and drive its preferences
 * by hand, the way their dialogs and pickers would. Each test then checks what the change left
 * behind: the stored SharedPreferences value, the AppSettings value, the re-armed XMDS alarm,
 * library files moved to another volume, or log rows removed. setUp seeds a server address,
 * reloads AppSettings and marks every external volume mounted, so the storage list has something
 * to offer. The @After hook resets the settings so no test leaks state into the next. File moves
 * and log clearing finish some time after the call that starts them, so those checks poll with
 * short sleeps.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.SyncDatabase;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/** The settings screen: which preferences it shows, where it stores them and what a change does. */
public class SettingsScreenTest extends PlayerTestCase {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A known server address is stored and loaded before any screen opens, so each test starts
        // from a configured player.
        prefs.edit().putString("serverAddress", "http://127.0.0.1:9").commit();
        AppSettings.loadSettings(prefs, context, true);
        // The flag is cleared after the load so the address change test starts with it down.
        AppSettings.setServerChanged(false);
        // A device reports a state for every volume; Robolectric only for those it is told of.
        for (File volume : context.getExternalFilesDirs(null)) {
            // Without this the external volume would not count as mounted, and the storage list
            // checked further down would hold only internal storage.
            ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        }
    }

    @After
    public void forgetSettings() {
        resetSettings(context);
    }

    /**
     * The XMDS version must be stored before the activity is built, because the screen picks its
     * preferences from it when created. Idling the main looper lets posted setup work finish
     * before the fragment is looked up.
     */
    private ActivityController<SettingsActivity> open(int xmdsVersion) {
        AppState.setXmdsVersion(context, xmdsVersion);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private SettingsFragment fragment(ActivityController<SettingsActivity> controller) {
        // The settings fragment is the one placed in the activity's content view.
        return (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void theScreenFollowsTheCmsXmdsVersion() {
        // Version 3 screens carry the collect interval and update window; version 5 drops the
        // collect interval and shows the hardware key and storage location instead.
        SettingsFragment v3 = fragment(open(3));
        assertNotNull(v3.findPreference("collectInterval"));
        assertNotNull(v3.findPreference("updateStartWindow"));

        SettingsFragment v5 = fragment(open(5));
        assertNull(v5.findPreference("collectInterval"));
        assertNotNull(v5.findPreference("hardwareKey"));
        assertNotNull(v5.findPreference("externalStorageLocation"));
    }

    @Test
    public void aNewCollectIntervalReArmsTheXmdsAlarmAndIsApplied() {
        ActivityController<SettingsActivity> controller = open(3);
        ListPreference interval = (ListPreference) fragment(controller).findPreference("collectInterval");

        // What the list dialog does on a choice: ask the listener, then store the value.
        assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "600"));
        // The value is stored only after the listener returned true, matching the dialog's order.
        interval.setValue("600");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm xmds = null;
        // Every scheduled alarm is scanned for the one whose PendingIntent targets
        // XmdsServiceReceiver; if several match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (XmdsServiceReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                xmds = alarm;
            }
        }
        // A choice of "600" seconds gives an alarm repeating every 600 × 1000 = 600000 ms.
        assertEquals(600000, xmds.getIntervalMs());

        // The stored string and AppSettings are read only after the screen has paused and stopped.
        controller.pause().stop();
        assertEquals("600", prefs.getString("collectInterval", null));
        assertEquals(600000, AppSettings.getCollectInterval());
    }

    @Test
    public void thePickedSplashJoinsTheLibraryAndAStorageChangeMovesTheLibrary() throws Exception {
        ActivityController<SettingsActivity> controller = open(3);
        SettingsFragment screen = fragment(controller);
        File image = new File(context.getCacheDir(), "splash.png");
        Files.write(image.toPath(), "not really a png".getBytes(StandardCharsets.UTF_8));

        Preference splash = screen.findPreference("splashScreenReplacement");
        // Clicking the splash preference starts a picker for a result. The result is delivered
        // only after the screen has been restarted, as the picker would return it.
        splash.getOnPreferenceClickListener().onPreferenceClick(splash);
        Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The picker covers the settings screen, which is stopped and started again.
        controller.pause().stop().restart().resume();
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        // Only the file name is stored, while the image itself is copied into the library under
        // that name.
        assertEquals("splash.png", prefs.getString("splashScreenReplacement", null));
        File old = FileManager.getFile(context, "splash.png");
        assertTrue(old.exists());

        // The choices are the internal storage and the mounted external volume
        ListPreference storage = (ListPreference) screen.findPreference("externalStorageLocation");
        File target = context.getExternalFilesDir(null);
        // Internal storage is listed first and the external files dir second; selecting the second
        // is what triggers the move.
        assertArrayEquals(new String[] {context.getFilesDir().getAbsolutePath(), target.getAbsolutePath()}, storage.getEntryValues());
        storage.setValue(target.getAbsolutePath());

        File moved = new File(target, "splash.png");
        // Waits up to 100 × 100 ms = 10 s for the background move to remove the old copy.
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(moved.exists());
        assertFalse(old.exists());
        assertEquals(target.getAbsolutePath(), AppSettings.getStoragePath());
    }

    @Test
    public void aStorageLocationFromTheCmsMovesTheLibraryWithNoScreenOpen() throws Exception {
        // Loading first with the default storage puts the media file in the internal library
        // before the location changes.
        AppSettings.loadSettings(prefs, context, true);
        File old = FileManager.getFile(context, "7.png");
        Files.write(old.toPath(), "media".getBytes(StandardCharsets.UTF_8));

        // As the registration stores the CMS's settings and reloads them
        File target = context.getExternalFilesDir(null);
        prefs.edit().putString("externalStorageLocation", target.getAbsolutePath()).commit();
        AppSettings.loadSettings(prefs, context, true);
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(target, "7.png").exists());
    }

    @Test
    public void aNewCmsAddressClearsTheStatsAndLogsOfTheOldOne() throws Exception {
        // The entry is written at once with "SettingsTest" as its method, which is how oldLogs
        // finds it later.
        new LogEntry(context, LogEntry.LEVEL_ERROR, "SettingsTest", "from the old CMS").run();
        assertEquals(1, oldLogs());

        // The address is changed on the settings screen and the screen closes, with no player running to take an event.
        ActivityController<SettingsActivity> settings = open(3);
        ((EditTextPreference) fragment(settings).findPreference("serverAddress")).setText("http://127.0.0.1:10");
        // Stopping the screen is what lets the new address take effect, with no player running.
        settings.pause().stop();

        for (int i = 0; i < 100 && oldLogs() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, oldLogs());
    }

    private long oldLogs() {
        // Counts rows in the log table whose method column equals "SettingsTest".
        return DatabaseUtils.queryNumEntries(SyncDatabase.getInstance(context).getReadableDatabase(), "log", "method = ?", new String[] {"SettingsTest"});
    }
}
