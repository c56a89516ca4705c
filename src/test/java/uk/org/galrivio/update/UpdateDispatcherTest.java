/*
 * Checks when UpdateDispatcher posts an InstallUpdateEvent for a player APK found in the library.
 * An APK with version code 0 is skipped with the up-to-date message, and one with version code 2
 * is dispatched, including at 23:00 inside a window that crosses midnight. offerApk stages the
 * APK, its checksum and its package info, then registers InstallRequests, which records the posted
 * path. One test then hands that path to InstallService and checks that a package-installer
 * session was opened for this package.
 */
package uk.org.galrivio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.preference.PreferenceManager;

import com.google.common.io.Files;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.messages.InstallUpdateEvent;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.R;
import uk.org.galrivio.xmds.AppSettings;

public class UpdateDispatcherTest extends PlayerTestCase {
    /**
     * EventBus subscriber that keeps the path of the last install request; it stays null when
     * nothing was posted.
     */
    public static class InstallRequests {
        public String apkLocation;

        public void onEvent(InstallUpdateEvent event) {
            apkLocation = event.getText();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final InstallRequests requests = new InstallRequests();

    /** The CMS names player.apk in version_instructions and the library holds it, of the given version code. */
    private String offerApk(int versionCode) throws Exception {
        // Settings are reloaded before the version instructions are set, so the instruction names
        // player.apk on fresh settings.
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        AppSettings.setVersionInstructions("{\"file\":\"player.apk\"}");
        File apk = FileManager.getFile(context, "player.apk");
        Files.write(new byte[] { 1, 2, 3 }, apk);
        // The library records a checksum for the file under its library name.
        FileManager.getInstance(context).putChecksum("player.apk", "5289df737df57326fcdd22597afb1fac");
        PackageInfo info = new PackageInfo();
        info.packageName = context.getPackageName();
        info.versionCode = versionCode;
        // Robolectric's package manager returns this info for the file's path, so the version code
        // set here is the one the dispatcher reads.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
        // The subscriber is registered only after setup, so it sees only events from the dispatch
        // that follows.
        EventBus.getDefault().register(requests);
        return apk.getAbsolutePath();
    }

    @Test
    public void olderApkIsSkipped() throws Exception {
        offerApk(0);
        new UpdateDispatcher(context).dispatch();
        assertNull(requests.apkLocation);
        assertEquals(context.getString(R.string.install_service_up_to_date), AppSettings.getUpdateMessage());
    }

    @Test
    public void newerApkIsInstalledThroughASession() throws Exception {
        String apk = offerApk(2);
        // The player is made device owner before this dispatch.
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(DeviceAdmin.getComponentName(context));
        new UpdateDispatcher(context).dispatch();
        assertEquals(apk, requests.apkLocation);

        // DisplayManager starts the install service with the posted path
        InstallService service = Robolectric.buildService(InstallService.class).create().get();
        // The service is handed the posted path under the "apkLocation" extra.
        service.onHandleIntent(new Intent(context, InstallService.class).putExtra("apkLocation", requests.apkLocation));
        List<PackageInstaller.SessionInfo> sessions = context.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(context.getPackageName(), sessions.get(0).getAppPackageName());
        assertTrue(AppSettings.getUpdateMessage(), AppSettings.getUpdateMessage().endsWith("Installed player.apk"));
    }

    @Test
    public void overnightUpdateWindowIsOpenBeforeMidnight() throws Exception {
        // A 22:00 to 06:00 window crosses midnight.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("updateStartWindow", "22:00")
                .putString("updateEndWindow", "06:00").commit();
        String apk = offerApk(2);
        // Only the Joda clock is shifted to 23:00 today, and the finally block restores it even if
        // dispatch throws.
        DateTimeUtils.setCurrentMillisOffset(LocalDateTime.now().withTime(23, 0, 0, 0).toDateTime().getMillis() - System.currentTimeMillis());
        try {
            new UpdateDispatcher(context).dispatch();
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
        assertEquals(apk, requests.apkLocation);
    }
}
