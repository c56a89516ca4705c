package uk.org.galrivio.update;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Environment;

import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.ApkInstallHelper;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.AppResources.BoolResources;
import uk.org.galrivio.player.AppResources.StringResources;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Update Service
 * Handles and installs an APK file that has previously been downloaded.
 */
public class InstallService extends IntentService {
    /**
     * Broadcast when a session install is committed; the PendingIntent carrying it uses the
     * session id as request code.
     */
    private final String installCompleteAction = "uk.org.galrivio.player.INSTALL_COMPLETE";

    private final String logTag = "XFA:UpdateService";

    /**
     * Constructor
     */
    public InstallService() {
        super("UpdateService");
    }

    /**
     * Handles an install request.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A missing extra gives null, which the first check turns into a logged failure.
        String apkLocation = workIntent.getStringExtra("apkLocation");

        // Build our message
        StringBuilder message = new StringBuilder();
        // The new text is appended to the saved message and written back at the end, so messages
        // from earlier runs build up.
        message.append(AppSettings.getUpdateMessage()).append("\n");
        message.append(getApplicationContext().getString(StringResources.install_service_started)).append("\n");

        // Every failure below is logged and appended to the message; nothing is rethrown from this
        // service.
        try {
            // Check we have a file set
            if (apkLocation == null || apkLocation.isEmpty())
                throw new Exception("The Player has not provided an APK file to install.");

            // Check if we're already installed
            if (ApkInstallHelper.isApkInstalled(getApplicationContext(), apkLocation))
                throw new Exception("APK already installed");

            message.append("Not already installed.");

            // Check that the download completed successfully
            File apkFile = new File(apkLocation);

            // Did it actually download?
            if (!apkFile.exists())
                throw new Exception("Provided APK does not exist");

            // Prepare for the install
            ApkInstallHelper.prepareInstall(getApplicationContext(), apkLocation);

            // The APK is copied to a fixed update.apk on external storage, replacing any earlier
            // copy, and the install is handed off by broadcast and not awaited.
            if (AppState.isTpvDevice()) {
                // TPV Method
                File updateFile = new File(Environment.getExternalStorageDirectory() + File.separator + "update.apk");

                ByteSource byteSource = Files.asByteSource(apkFile);
                ByteSink byteSink = Files.asByteSink(updateFile);
                byteSource.copyTo(byteSink);

                Intent i = new Intent();
                i.setAction("php.intent.action.UPDATE_APK");
                i.putExtra("filePath", updateFile.getAbsolutePath());
                i.putExtra("packageName", AppState.getPackageName(getApplicationContext()));
                i.putExtra("activityName", "uk.org.galrivio.player.Player");
                i.putExtra("isAllowDowngrade", true);
                i.putExtra("keep", false);
                sendBroadcast(i);
            } else {
                // From Android 5 onwards (but only if this app is a device owner) we use the normal
                // install method, rather than the root method
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && DeviceAdmin.isDeviceAdmin(getApplicationContext())) {
                    // Initialise and input stream for the file we will work with
                    InputStream fileStream = new FileInputStream(apkFile);

                    // The stream is read and closed inside installWithSession.
                    installWithSession(getApplicationContext(), fileStream, getPackageName());
                } else {
                    // Native/Root method
                    // If not SUPERUSER then fail
                    boolean isSystemUid = getResources().getBoolean(BoolResources.is_system_uid);
                    // The root path needs either a system uid build or a working su.
                    if (!isSystemUid && !Shell.SU.available()) {
                        throw new Exception("Not a system application and SuperUser Mode not enabled, cannot continue.");
                    } else {
                        // chmod the file so all users can read it, then run the install
                        ArrayList<String> commands = new ArrayList<>();
                        // Quoted so a path with spaces or quotes stays one shell argument.
                        String quotedApkPath = shellQuote(apkFile.getAbsolutePath());
                        // Listed first because the commands run in order and the installer must be
                        // able to read the file.
                        commands.add("chmod 644 " + quotedApkPath);

                        // -r replaces the installed app and -d allows a lower version; without the
                        // library option the command just starts with a space.
                        if (AppSettings.isInstallWithAdb()) {
                            commands.add(((AppSettings.isInstallWithLoadedLinkLibraries()) ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "") + " adb install -r -d " + quotedApkPath);
                        } else {
                            commands.add(((AppSettings.isInstallWithLoadedLinkLibraries()) ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "") + " pm install -r -d " + quotedApkPath);
                        }

                        // A system uid build runs the commands without su.
                        if (isSystemUid) {
                            Shell.SH.run(commands.toArray(new String[commands.size()]));
                        } else {
                            Shell.SU.run(commands.toArray(new String[commands.size()]));
                        }
                    }
                }
            }

            // For the broadcast and session paths this records the handoff, not a finished
            // install.
            message.append("Installed ").append(apkFile.getName());
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.LEVEL_ERROR, logTag, e.getMessage()));
            message.append(e.getMessage());
        }

        // Save the message
        AppSettings.setUpdateMessage(message.toString());
    }

    /**
     * Wrap a value in single quotes so the shell treats it as one literal argument
     */
    private static String shellQuote(String value) {
        // Worked example: /a/it's.apk becomes '/a/it'\''s.apk', which the shell reads back as
        // /a/it's.apk.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Install the package using a session
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void installWithSession(Context context, InputStream in, String packageName) throws IOException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();

        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);

        final int sessionId = packageInstaller.createSession(params);

        PackageInstaller.Session session = packageInstaller.openSession(sessionId);

        // Offset 0 and length -1 mean the total size is not declared up front.
        OutputStream out = session.openWrite("COSU", 0, -1);
        byte[] buffer = new byte[65536];
        int c;
        while ((c = in.read(buffer)) != -1) {
            out.write(buffer, 0, c);
        }
        // Flushed to storage before the stream is closed and the session committed.
        session.fsync(out);
        in.close();
        out.close();

        // Commit only after every stream opened on the session is closed, which PackageInstaller
        // requires.
        session.commit(createInstallIntentSender(context, sessionId));
    }

    /**
     * Create an intent sender for a pending intent with an install complete broadcast intent
     */
    private IntentSender createInstallIntentSender(Context context, int sessionId) {
        Intent intent = new Intent(installCompleteAction);
        return PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
