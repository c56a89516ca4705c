package uk.org.galrivio.xmds;

import android.content.Context;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

/**
 * A new process of the player for the licence tests: AppState keeps what it read in static fields, which outlive one
 * test in the same JVM; these are cleared, and the settings are loaded from the given preferences.
 */
public final class LicenceTestState {
    public static void newProcess(Context context) throws Exception {
        for (String name : new String[] { "installationId", "installDate", "licensed" })
            set(name, null);
        set("licenceType", "");
        set("licenceMode", 0);
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = AppState.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
