/*
 * Checks that an ended trial stays enforced. With the install date set 15 days back, a licence
 * check that the licence server refuses must leave the display unlicensed, and a schedule download
 * in a later simulated process must report the not-licensed status. A LicenceServer on a free port
 * runs around each test.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import licence.LicenceServer;
import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.player.R;

public class LicenceServiceTest extends PlayerTestCase {
    private LicenceServer licence;

    @Before
    public void startLicenceServer() throws Exception {
        licence = new LicenceServer(0);
        licence.start();
    }

    @After
    public void stopLicenceServer() {
        licence.stop();
    }

    @Test
    public void trialEndsAfterItsDaysAndSchedulesStop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("licenceServerUrl", licence.getUrl()).putString("emailAddress", "owner@example.com").commit();
        // Installed 15 days ago: the 14-day trial is over
        context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit()
                .putLong("INSTALL_DATE", System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000).commit();
        // Statics are cleared after INSTALL_DATE is written, so AppState reads the backdated date
        // rather than a cached one.
        LicenceTestState.newProcess(context);

        // The licence alarm's check: refused by the licence server, and no CMS to ask
        Robolectric.buildService(LicenceService.class).create().get().onHandleIntent(new Intent(context, LicenceService.class));

        // Still over in the next process
        LicenceTestState.newProcess(context);
        // Run after a second newProcess, so the outcome must have been stored in preferences
        // rather than only held in statics.
        new ScheduleDownloader(context).updateSchedule();
        assertEquals(context.getString(R.string.cms_status_not_licenced), AppState.getDownloadStatus());
    }
}
