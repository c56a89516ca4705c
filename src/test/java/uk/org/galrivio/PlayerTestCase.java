package uk.org.galrivio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/**
 * Base of the Robolectric tests. Robolectric creates the Application anew for every test in one JVM, and the
 * Application installs EventBus's default instance, which EventBus allows only once: it is cleared after each test.
 * Each test has its own app folders too, so the library folder the settings resolved is forgotten: the next test's
 * first settings load is then no move of the library from this test's folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestCase {
    /** Settings are process-wide: leave them as a fresh install has them for the tests that follow. */
    protected static void resetSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Key by key: clear() tells listeners of a null key, which a settings screen still listening can't take
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            editor.remove(key);
        }
        editor.commit();
        AppSettings.loadSettings(prefs, context, true);
        AppState.setXmdsVersion(context, 0);
    }

    @After
    public void clearDefaultEventBus() throws Exception {
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field storage = AppSettings.class.getDeclaredField("storagePath");
        storage.setAccessible(true);
        storage.set(null, null);
    }
}
