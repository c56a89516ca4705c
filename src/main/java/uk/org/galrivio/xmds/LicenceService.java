/*
 * Runs one licence check per intent on the IntentService worker thread, starting from the licence
 * state held by AppState and trying a remote check, then a local one, through LicenceChecker.
 * Settings are loaded first. The run stops early when there is no email address, in licence mode
 * 3, or when already licensed with no check due and the interrupted flag set. Each step is logged
 * through XmdsTaskManager, and the final result is written back with AppState.setLicensed.
 */
package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.org.galrivio.log.LogEntry;

public class LicenceService extends IntentService {

    private final String logTag = "XFA:LicenceService";

    public LicenceService() {
        super("LicenceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Load settings
        AppSettings.loadSettings(prefs, getApplicationContext());

        // If we do not have valid settings, then stop this check
        if (AppSettings.getEmailAddress().isEmpty())
            return;

        // Licence mode 3 needs no check
        if (AppState.getLicenceMode(getApplicationContext()) == 3)
            return;

        // Nothing to do when licensed, no check is due and the interrupted flag is set
        if(AppState.isLicensed(getApplicationContext()) && !AppState.isLicenceRecheckDue(getApplicationContext()) &&
                !AppState.isLicenceCheckDue(getApplicationContext()) && AppState.isInterrupted()){
            return ;
        }

        // Starts from the stored state, so a remote failure while no recheck is due keeps the
        // current answer.
        boolean isLicenced = AppState.isLicensed(getApplicationContext());

        // Log activity
        XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.LEVEL_INFO, logTag,
                "Calling licence service, currently " + ((isLicenced) ? "licenced" : "not licenced")));

        // First remote check
        try {
            isLicenced = LicenceChecker.checkRemoteLicence(getApplicationContext());
        } catch (Exception e) {
            // Log activity
            XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.LEVEL_INFO, logTag,
                    "Remote Licence failed, e = " + e.getMessage()));

            // Example: stored licensed, remote throws, recheck due, so the result becomes false
            // and the local check below runs; with no recheck due it stays licensed and the local
            // check is skipped.
            if (AppState.isLicenceRecheckDue(getApplicationContext()))
                isLicenced = false;
        }

        // Log activity
        XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.LEVEL_INFO, logTag,
                ((isLicenced) ? "licenced" : "not licenced") + " after remote check"));

        // The local check runs only when the remote step left the result false.
        if (!isLicenced) {
            // Then local
            try {
                isLicenced = LicenceChecker.checkLocalLicence(getApplicationContext());
            } catch (Exception e) {
                // Log activity
                XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.LEVEL_INFO, logTag,
                        "Local Licence failed, e = " + e.getMessage()));

                if (AppState.isLicenceRecheckDue(getApplicationContext()))
                    isLicenced = false;
            }

            // Log activity
            XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.LEVEL_INFO, logTag,
                    ((isLicenced) ? "licenced" : "not licenced") + " after local check"));
        }

        AppState.markInterrupted();
        // Every run that gets past the early returns ends here and stores the result, whether it
        // came from a check or from the stored state.
        AppState.setLicensed(getApplicationContext(), isLicenced);
    }
}
