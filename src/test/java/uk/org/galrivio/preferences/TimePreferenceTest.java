/*
 * Opens the settings screen at XMDS version 3 to reach the updateStartWindow TimePreference and
 * drives its dialog methods directly with a TimePicker. It checks the "HH:mm" string the dialog
 * stores, the hour and minute AppSettings parses from it, and that a stored string opens as the
 * same time. Settings are reset after each test.
 */
package uk.org.galrivio.preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

import java.io.File;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.player.SettingsActivity;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/** The update window times chosen on the settings screen, stored as AppSettings reads them. */
public class TimePreferenceTest extends PlayerTestCase {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void forgetSettings() {
        resetSettings(context);
    }

    private TimePreference openUpdateStart(Context context) {
        // External volumes are marked mounted and version 3 is set before the activity is built,
        // since that version's screen carries the update window preference.
        for (File volume : context.getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        }
        AppState.setXmdsVersion(context, 3);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return (TimePreference) screen.findPreference("updateStartWindow");
    }

    @Test
    public void aChosenTimeIsStoredAsHoursAndMinutesAndShownAgain() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        TimePreference start = openUpdateStart(context);
        // These calls follow the dialog's own order: create the picker, bind the stored value, let
        // the user edit, then close with a positive result.
        TimePicker picker = (TimePicker) start.onCreateDialogView();
        start.onBindDialogView(picker);
        picker.setHour(8);
        picker.setMinute(5);
        start.onDialogClosed(true);

        // Hour 8 and minute 5 are zero-padded to "08:05".
        assertEquals("08:05", prefs.getString("updateStartWindow", null));
        AppSettings.loadSettings(prefs, context, true);
        LocalDateTime window = AppSettings.getUpdateStartWindow();
        assertEquals(8, window.getHourOfDay());
        assertEquals(5, window.getMinuteOfHour());

        // A value the CMS sends in the same form opens on the screen as that time.
        prefs.edit().putString("updateStartWindow", "21:40").commit();
        // A new screen is opened so the edited string is read afresh when the picker is bound.
        TimePreference again = openUpdateStart(context);
        picker = (TimePicker) again.onCreateDialogView();
        again.onBindDialogView(picker);
        assertEquals(21, picker.getHour());
        assertEquals(40, picker.getMinute());
    }
}
