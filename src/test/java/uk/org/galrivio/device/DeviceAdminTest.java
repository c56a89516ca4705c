/*
 * Checks that the device admin receiver writes an audit-level log row when it is handed the
 * admin-enabled broadcast. The log level is stored as "audit" in the default preferences and
 * reloaded into AppSettings before the broadcast, because the row under test is at that level.
 */
package uk.org.galrivio.device;

import static org.junit.Assert.assertEquals;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.acra.LogRows;
import uk.org.galrivio.xmds.AppSettings;

public class DeviceAdminTest extends PlayerTestCase {
    @Test
    public void enablingIsLogged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("logLevel", "audit").commit();
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        // onReceive is called directly with the enabling action. DeviceAdminReceiver dispatches
        // that action to onEnabled, which is the method named in the expected row.
        new DeviceAdmin().onReceive(context, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertEquals("audit: onEnabled: Device admin mode enabled.", LogRows.waitFor(context, "DeviceAdmin"));
    }
}
