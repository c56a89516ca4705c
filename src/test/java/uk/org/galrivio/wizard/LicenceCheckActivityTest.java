/*
 * Drives the licence wizard when the licence server refuses the check. The activity must first
 * show the trial with all its days left, then, once an email address is submitted, put the
 * failed-trial error on the field and store that the display is not licensed. A LicenceServer on a
 * free port is started and stopped around each test, and LicenceTestState.newProcess clears
 * AppState's cached statics so the licence state is read as in a new player process.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import licence.LicenceServer;
import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.player.R;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.LicenceTestState;

public class LicenceCheckActivityTest extends PlayerTestCase {
    private LicenceServer licence;

    @Before
    public void startLicenceServer() throws Exception {
        // Port 0 gives any free port; getUrl then reports the one taken.
        licence = new LicenceServer(0);
        licence.start();
    }

    @After
    public void stopLicenceServer() {
        licence.stop();
    }

    @Test
    public void refusedCheckShowsTheTrial() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Written before newProcess, which loads the settings from these default preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("licenceServerUrl", licence.getUrl()).commit();
        LicenceTestState.newProcess(context);
        // The first start makes the installation id, as Player does, and the trial begins
        AppState.getInstallationId(context);

        LicenceCheckActivity activity = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.wizard_licence_existing_info);
        // The installation id was only just made, so the trial started now and all 14 of its days
        // remain.
        assertEquals(String.format(activity.getString(R.string.licence_dialog_currentstate_trial), 14), state.getText().toString());

        EditText email = activity.findViewById(R.id.wizard_cms_url);
        email.setText("owner@example.com");
        activity.findViewById(R.id.wizard_licence_button).performClick();
        // Waits up to about 10 seconds for an error to be set, idling the main looper so the
        // result the activity posts back is applied.
        for (int n = 0; n < 200 && email.getError() == null; n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.licence_dialog_failed_trial), String.valueOf(email.getError()));
        // The default is true, so a missing LICENSED key fails; only a stored false passes.
        assertFalse(context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).getBoolean("LICENSED", true));
    }
}
