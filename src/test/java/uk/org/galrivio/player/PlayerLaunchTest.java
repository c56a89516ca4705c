/*
 * Launches Player through the package's launch intent, as a home screen would: with no CMS address
 * it hands over to the connect screen, whose button refuses empty fields, and with an address set
 * it plays the splash layout scaled to the screen.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.wizard.CmsConnectActivity;

public class PlayerLaunchTest extends PlayerTestCase {
    /**
     * Built once per test instance from the launcher entry the package manager reports.
     */
    private final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());

    @Test
    public void firstRunOpensTheConnectScreen() {
        // Null here means no activity is reachable through a launch intent.
        assertNotNull(launch);
        Player player = Robolectric.buildActivity(Player.class, launch).setup().get();
        Intent next = Shadows.shadowOf(player).getNextStartedActivity();
        assertEquals(CmsConnectActivity.class.getName(), next.getComponent().getClassName());

        // Connect pressed with the fields empty: no attempt, the address field asks for a value
        CmsConnectActivity connect = Robolectric.buildActivity(CmsConnectActivity.class, next).setup().get();
        connect.findViewById(R.id.wizard_cms_connect_button).performClick();
        TextView url = connect.findViewById(R.id.wizard_cms_url);
        assertEquals(connect.getString(R.string.wizard_error_field_required), String.valueOf(url.getError()));
    }

    @Test
    public void withACmsAddressPlayerShowsTheSplashLayout() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverAddress", "http://127.0.0.1:9").commit();
        Player player = Robolectric.buildActivity(Player.class, launch).setup().get();
        ViewGroup main = player.findViewById(R.id.main_layout);
        // Polls up to 100 times, 100 ms apart, until main_layout holds at least four children,
        // running due main-looper work each time.
        for (int i = 0; i < 100 && main.getChildCount() < 4; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // 0.xlf (1920x1080) on the 320 px wide screen, scaled by 1/6: its background, then the logo region (480x120)
        View logo = main.getChildAt(2);
        // 480 / 6 = 80 and 120 / 6 = 20.
        assertEquals(80, logo.getWidth());
        assertEquals(20, logo.getHeight());
    }
}
