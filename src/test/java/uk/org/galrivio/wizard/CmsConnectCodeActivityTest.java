/*
 * Drives the CMS connect-code wizard against a local PairingServer: the activity shows a code it
 * gets from the server, the test pairs that code with a CMS address and key, and the activity must
 * then finish with both stored. A fresh server on a free port is started before each test and
 * stopped after it. The server's URL and the hardware key are written to preferences and loaded
 * into AppSettings before the activity is built.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pairing.PairingServer;
import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.player.R;
import uk.org.galrivio.xmds.AppSettings;

public class CmsConnectCodeActivityTest extends PlayerTestCase {
    private PairingServer pairing;

    @Before
    public void startPairingServer() throws Exception {
        // Port 0 lets the server take any free port; getAddress then gives the URL written to the
        // preferences.
        pairing = new PairingServer(0);
        pairing.start();
    }

    @After
    public void stopPairingServer() {
        pairing.stop();
    }

    @Test
    public void pairingSavesTheCmsAddressAndKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so loadSettings on the next line reads these values.
        prefs.edit().putString("pairingServerUrl", pairing.getAddress()).putString("hardwareKey", "display-1").commit();
        AppSettings.loadSettings(prefs, context, true);

        CmsConnectCodeActivity activity = Robolectric.buildActivity(CmsConnectCodeActivity.class).setup().get();
        TextView code = activity.findViewById(R.id.wizard_cms_code_code);
        // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each turn so
        // that work the activity posted to it, such as showing the code, gets to run.
        for (int n = 0; n < 200 && code.getText().length() == 0; n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The user enters the shown code in the CMS
        assertTrue(pairing.pair(code.getText().toString(), "http://127.0.0.1:9", "cms-key"));
        // idleFor moves the looper clock on 100 ms a turn, so delayed posts come due, which idle()
        // alone would leave waiting.
        for (int n = 0; n < 200 && !activity.isFinishing(); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(activity.isFinishing());
        // The address is read through AppSettings and the key straight from preferences, so both
        // stores must have been updated.
        assertEquals("http://127.0.0.1:9", AppSettings.getServerAddress());
        assertEquals("cms-key", prefs.getString("serverKey", null));
    }
}
