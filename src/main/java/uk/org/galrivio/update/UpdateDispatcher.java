package uk.org.galrivio.update;

import android.content.Context;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.json.JSONObject;

import uk.org.galrivio.log.ApkInstallHelper;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.InstallUpdateEvent;
import uk.org.galrivio.player.AppResources.StringResources;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Decides whether a downloaded APK named in the saved status message should be sent for install.
 */
public class UpdateDispatcher {
    private Context context;

    public UpdateDispatcher(Context context) {
        this.context = context;
    }

    /**
     * Dispatches an update with a publisher.
     */
    public void dispatch() {
        try {
            // With no version instructions nothing happens and the update message is left as it was.
            if (Strings.isNullOrEmpty(AppSettings.getVersionInstructions()))
                return;

            // Parse the version instructions into JSON
            JSONObject status = new JSONObject(AppSettings.getVersionInstructions());

            // Is the file available in the FileManager?
            if (!FileManager.getInstance(context).isFileAvailable(context, status.getString("file"))) {
                // Thrown so the not-ready case ends in the same log entry as any other failure.
                throw new Exception(context.getString(StringResources.install_service_file_not_ready));
            }

            // Get the file
            File apkFile = FileManager.getFile(context, status.getString("file"));

            // Is the APK installed?
            if (ApkInstallHelper.isApkInstalled(context, apkFile.getAbsolutePath())) {
                // An installed APK stops here, before the update window is checked.
                AppSettings.setUpdateMessage(context.getString(StringResources.install_service_up_to_date));
                return;
            }

            // Set before the window check so the status reads as ready even outside the window.
            AppSettings.setUpdateMessage(context.getString(StringResources.install_service_new_update_ready));

            // Are we inside the update window?
            if (!AppSettings.isInsideUpdateWindow())
                return;

            // Post the downloaded update for install
            EventBus.getDefault().post(new InstallUpdateEvent(apkFile.getAbsolutePath()));
        } catch (Exception e) {
            // All failures, JSON parsing included, are only logged.
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "UpdateDispatcher - dispatch", e.getMessage()));
        }
    }
}
