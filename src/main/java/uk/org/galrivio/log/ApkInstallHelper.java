package uk.org.galrivio.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Checks a downloaded APK against the installed packages and readies it for the installer.
 */
public class ApkInstallHelper {

    /**
     * True when the APK's package is installed with the same or a newer version code, so the APK is
     * no update. An archive that cannot be read counts as not installed.
     */
    public static boolean isApkInstalled(Context context, String apkPath) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkPath, 0);

        if (archiveInfo == null)
            return false;

        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(archiveInfo.packageName, 0);
            return archiveInfo.versionCode <= installedInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Makes the APK readable by every user, so the package installer can open it.
     */
    public static void prepareInstall(Context context, String apkPath) {
        new File(apkPath).setReadable(true, false);
    }
}
