package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.wizard.CmsConnectActivity;

public class PlayerLaunchTest extends PlayerTestCase {
    @Test
    public void firstRunOpensTheConnectScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        Player player = Robolectric.buildActivity(Player.class, launch).setup().get();
        Intent next = Shadows.shadowOf(player).getNextStartedActivity();
        assertEquals(CmsConnectActivity.class.getName(), next.getComponent().getClassName());
    }

}
