package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Base64;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.error.RequestException;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.AppResources;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.workaround.TlsSocketFactory;

public class AppState {
    private static String installationId;
    private static String macAddress;

    private static Date installDate;
    private static String versionName;
    private static int versionCode;

    private static int xmdsVersion;
    private static KeyPair keyPair;
    private static LocalDateTime syncTime;

    private static Boolean enabled = false;
    private static Boolean licensed = null;
    private static String licenceType = "";
    private static int licenceMode = 0;

    private static boolean interrupted = false;

    private static String collectStatus = "Not Active";
    private static String downloadStatus = "Not Active";
    private static String sendStatus = "Not Active";

    private static String normalStatus = "Initialised";
    private static String interruptStatus = "Initialised";

    private static String cmsRequiredFilesCrc = "";
    private static String cmsScheduleCrc = "";
    private static String requiredFilesCrc = "";
    private static String scheduleCrc = "";

    private static int retryCount = 0;
    private static String packageName = "";

    public static final okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient();

    private static String syncMaster = null;
    private static int syncSubPort = 0;

    /**
     * Get the Installation ID
     *
     * @param context The Context
     * @return The installation ID
     */
    public static synchronized String getInstallationId(Context context) {
        // Try to get from memory, then disk
        if (AppState.installationId == null) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            AppState.installationId = settings.getString("INSTALLATION", null);

            // No ID stored, generate one and record the install date
            if (AppState.installationId == null) {
                AppState.installationId = DeviceIdentifier.getDeviceId2(context).toString();

                Date installate_date = new Date();
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("INSTALLATION", AppState.installationId);
                if (!settings.contains("INSTALL_DATE"))
                    editor.putLong("INSTALL_DATE", installate_date.getTime());
                editor.commit();
            }
        }

        return AppState.installationId;
    }

    /**
     * Set a new installation Id
     *
     * @param context The Context
     * @param id      The new ID
     */
    public static synchronized void setInstallationId(Context context, String id) {
        AppState.installationId = id;

        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("INSTALLATION", AppState.installationId);
        editor.commit();
    }


    /**
     * Get the MAC Address
     *
     * @param context The Context
     * @return The MAC Address
     */
    public static String getMacAddress(Context context) {
        if (Strings.isNullOrEmpty(AppState.macAddress)) {
            AppState.macAddress = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).getString("MAC_ADDRESS", "");
        }

        if (Strings.isNullOrEmpty(AppState.macAddress)) {
            AppState.macAddress = DeviceIdentifier.getMacAddress2(context);

            // Store the MAC address.
            SharedPreferences.Editor editor = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit();
            editor.putString("MAC_ADDRESS", AppState.macAddress);
            editor.apply();
        }

        return AppState.macAddress;
    }

    /**
     * Set the Run State
     *
     * @param enabled The new Enabled state
     */
    public static void setEnabled(Boolean enabled) {
        AppState.enabled = enabled;
    }

    /**
     * Is the Service Enabled
     *
     * @return The Enabled state
     */
    public static synchronized Boolean getEnabled() {
        return AppState.enabled;
    }

    /**
     * Mark the Service as interrupted
     */
    public static void markInterrupted() {
        AppState.interrupted = true;
    }

    /**
     * Has the Service received an interrupt
     *
     * @return true if it has been interrupted
     */
    public static synchronized Boolean isInterrupted() {
        return interrupted;
    }

    /**
     * Get the installation date
     *
     * @param context The Context
     * @return The installation Date
     */
    public static synchronized Date getInstallDate(Context context) {
        if (AppState.installDate == null) {
            // Try to get from memory, then disk
            SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            AppState.installDate = new Date(settings.getLong("INSTALL_DATE", 0));
        }

        return AppState.installDate;
    }

    /**
     * Are we licensed
     *
     * @param context The Context
     * @return Is the App Licenced
     */
    public static synchronized Boolean isLicensed(Context context) {
        if (AppState.licensed == null) {
            // Try to get from memory, then disk
            AppState.licensed = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).getBoolean("LICENSED", false);
        }

        // Reset the given out licence
        if (AppState.licensed) {
            AppState.licenceType = "full";
            return true;
        }

        // We are not licenced
        // Check our install date to see if we're in a trial
        AppState.licenceType = "";

        Calendar cal = Calendar.getInstance();
        cal.setTime(AppState.getInstallDate(context));
        cal.add(Calendar.DATE, 14);

        if (cal.getTime().after(new Date())) {
            AppState.licenceType = "trial";
            return true;
        }

        // We are not licenced and we're not in the trial period
        return false;
    }

    /**
     * Is a Licence Recheck due
     *
     * @param context
     * @return true if its due
     */
    public static synchronized boolean isLicenceRecheckDue(Context context) {
        Date now = new Date();

        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        Calendar cal = Calendar.getInstance();

        // Should we recheck at all?
        cal.setTime(new Date(settings.getLong("LAST_LICENSE_CHECK", 0)));
        cal.add(Calendar.DATE, 30);

        return !cal.getTime().after(now);
    }

    /**
     * Is a Licence Check due
     *
     * @param context
     * @return true if its due
     */
    public static synchronized boolean isLicenceCheckDue(Context context) {
        Date now = new Date();
        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        Calendar cal = Calendar.getInstance();

        // Has it been the licence check duration since we last checked?
        cal.setTime(new Date(settings.getLong("LAST_LICENSE_CHECK", 0)));
        cal.add(Calendar.DATE, 15);

        return !cal.getTime().after(now);
    }

    /**
     * Set the apps licenced state
     *
     * @param context  The Context
     * @param licensed The licensed state
     */
    public static synchronized void setLicensed(Context context, boolean licensed) {
        AppState.licensed = licensed;
        Date now = new Date();

        // Record the licenced state and when we checked it
        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("LICENSED", licensed);
        editor.putLong("LAST_LICENSE_CHECK", now.getTime());
        editor.apply();
    }

    /**
     * Get the version name for this build.
     *
     * @param context The Context
     * @return The version name
     */
    public static String getVersionName(Context context) {
        if (AppState.versionName == null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                AppState.versionName = pInfo.versionName;
                AppState.versionCode = pInfo.versionCode;
            } catch (NameNotFoundException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, "Installation", "Unable to get version name"));
                AppState.versionName = "Unknown";
            }
        }

        return AppState.versionName;
    }

    /**
     * Set the download status
     *
     * @param status The new status
     */
    public static void setDownloadStatus(String status) {
        AppState.downloadStatus = status;
    }

    /**
     * The current download status
     *
     * @return The download status
     */
    public static String getDownloadStatus() {
        return AppState.downloadStatus;
    }

    /**
     * Set the current send status
     *
     * @param status The new status
     */
    public static void setSendStatus(String status) {
        AppState.sendStatus = status;
    }

    /**
     * The Send status
     *
     * @return The current send status
     */
    public static String getSendStatus() {
        return AppState.sendStatus;
    }

    /**
     * Set the new collection status
     *
     * @param status
     */
    public static void setCollectStatus(String status) {
        AppState.collectStatus = status;
    }

    /**
     * The collection status
     *
     * @return The Collection status
     */
    public static String getCollectStatus() {
        return AppState.collectStatus;
    }

    public static void setStatus(boolean interrupt, String status) {
        if (interrupt)
            interruptStatus = status;
        else
            normalStatus = status;
    }

    public static String describeStatus() {
        return "Normal: " + normalStatus + " / Interrupt: " + interruptStatus;
    }

    /**
     * Get the version code for this build.
     *
     * @param context The Context
     * @return The version code.
     */
    public static int getVersionCode(Context context) {
        if (AppState.versionCode == 0) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                AppState.versionName = pInfo.versionName;
                AppState.versionCode = pInfo.versionCode;
            } catch (NameNotFoundException e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, "Installation", "Unable to get version code"));
                AppState.versionName = "Unknown";
                AppState.versionCode = -1;
            }
        }

        return AppState.versionCode;
    }

    /**
     * What type of licence do we have.
     *
     * @return Trial or full
     */
    public static String getLicenceType() {
        return licenceType;
    }

    /**
     * How many days do we have left?
     */
    public static int getTrialDaysLeft(Context context) {
        // Days have mS in them, so we need to get it to days
        Date now = new Date();
        long diff = now.getTime() - AppState.getInstallDate(context).getTime();

        // Install Date + 14 days will be the expiry day, so say we were installed 13 days ago, we would get 13 days difference, so 14 - 13 = 1 day left yes?
        return 14 - (int) (diff / (1000 * 60 * 60 * 24));
    }

    /**
     * Is this a white label version of the app?
     *
     * @param context The Context
     * @return The white label state
     */
    public static boolean isWhiteLabel(Context context) {
        return context.getResources().getBoolean(AppResources.BoolResources.is_white_label);
    }

    /**
     * Get the licence mode
     *
     * @param context The Context
     * @return The licence mode
     */
    public static int getLicenceMode(Context context) {
        if (AppState.licenceMode == 0) {
            AppState.licenceMode = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).getInt("LICENCE_MODE", 1);
        }

        return AppState.licenceMode;
    }

    /**
     * Set the licence mode
     *
     * @param context The Context
     * @param mode    The licence mode
     */
    public static void setLicenceMode(Context context, int mode) {
        AppState.licenceMode = mode;

        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LICENCE_MODE", AppState.licenceMode);
        editor.commit();
    }

    /**
     * Gets the CMS XMDS Version
     *
     * @param context The Context
     * @param force   Query the version again if the server has changed
     * @return The CMS XMDS Version
     */
    public static int getXmdsVersion(Context context, boolean force) {
        if (AppState.xmdsVersion == 0) {
            // Try to get from memory, then disk
            AppState.xmdsVersion = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).getInt("XMDS_VERSION", 0);
        }

        // Re-call?
        if (AppState.xmdsVersion == 0 || (AppSettings.isServerChanged() && force)) {
            int version = XmdsClient.fetchXmdsVersion(context);

            if (version > 0) {
                setXmdsVersion(context, version);
            }
        }

        return AppState.xmdsVersion;
    }

    /**
     * Query the version, that doesn't require valid creds
     *
     * @param context The Context
     * @return The CMS XMDS Version
     */
    public static int queryXmdsVersion(Context context, String serverUrl) {
        return XmdsClient.fetchXmdsVersionFrom(context, serverUrl + "?what");
    }

    /**
     * Set the XMDS Version
     *
     * @param context The Context
     * @param version The version of the CMS
     */
    public static void setXmdsVersion(Context context, int version) {
        AppState.xmdsVersion = version;

        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("XMDS_VERSION", AppState.xmdsVersion);
        editor.apply();
    }

    public static void syncSystemClock(Context context, String cmsTime, String timezone) {
        if (Strings.isNullOrEmpty(cmsTime))
            return;

        DateTimeFormatter tz = DateTimeFormat.forPattern(timezone);

        // What is now?
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime cms = LocalDateTime.parse(cmsTime, tz);

        // Calculate the difference
        int millis = Math.abs(Minutes.minutesBetween(now, cms).getMinutes());

        // If we're > 3 second otu then try to sync
        if (millis <= 3)
            return;

        boolean isSystemUid = context.getResources().getBoolean(AppResources.BoolResources.is_system_uid);

        // Work out if we have root or can get root or both?
        if (!isSystemUid && !eu.chainfire.libsuperuser.Shell.SU.available())
            return;

        String setDateCommand;

        // Format date correctly
        if (Build.VERSION.SDK_INT < 23) {
            setDateCommand = "date -s " + cms.toString(DateTimeFormat.forPattern("yyyyMMdd.HHmmss"));
        } else {
            setDateCommand = "date " + cms.toString(DateTimeFormat.forPattern("MMddHHmmYY.ss"));
        }

        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, "setDateTime", "Running: " + setDateCommand));

        if (isSystemUid) {
            eu.chainfire.libsuperuser.Shell.SH.run(setDateCommand);
        } else {
            eu.chainfire.libsuperuser.Shell.SU.run(setDateCommand);
        }
    }

    public static RSAPrivateKey getXmrPrivateKey(Context context) throws RequestException {
        try {
            ensureKeyPair(context);
            return (RSAPrivateKey) keyPair.getPrivate();
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.ERROR, "getXmrPrivateKey", "Key Pair generation failure. " + e.getClass().getCanonicalName()));
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, "getXmrPrivateKey", e.getMessage()));
            throw new RequestException("Cannot get Private RSA Key");
        }
    }

    public static String getXmrPublicKeyString(Context context) throws RequestException {
        try {
            ensureKeyPair(context);
            return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT);
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.ERROR, "getXmrPubKeyString", "Key Pair generation failure. " + e.getClass().getCanonicalName()));
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, "getXmrPubKeyString", e.getMessage()));
            throw new RequestException("Cannot get Public RSA Key");
        }
    }

    private static synchronized void ensureKeyPair(Context context) throws IOException, NoSuchAlgorithmException {
        if (keyPair != null)
            return;

        String keyName = "xmrKey";
        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        String keyText = settings.getString(keyName, "");
        if(com.google.common.base.Strings.isNullOrEmpty(keyText)) {
            // no key, generate
            keyPair = generateKeyPair();
            saveKeyPair(settings, keyName);
            return;
        }
        // try to load existing key.
        try {
            byte[] kp = Base64.decode(keyText, Base64.DEFAULT);
            ByteArrayInputStream bis = new ByteArrayInputStream(kp);
            ObjectInputStream ois = new ObjectInputStream(bis);
            keyPair = (KeyPair) ois.readObject();
        } catch (Exception e) {
            // generate anew!
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, "setXmrKey", "Existing RSA key is corrupt, generating a new key. " + e.getMessage()));

            // a corrupted key should be replaced.
            keyPair = generateKeyPair();
            saveKeyPair(settings, keyName);
        }
    }

    /**
     * Generate a new key pair
     *
     * @throws NoSuchAlgorithmException
     */
    private static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    private static void saveKeyPair(SharedPreferences settings, String keyName) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = new ObjectOutputStream(bos);
        out.writeObject(keyPair);
        String objectAsString = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        settings.edit().putString(keyName, objectAsString).apply();
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static void incrementRetryCount() {
        AppState.retryCount++;
    }

    public static void resetRetryCount() {
        AppState.retryCount = 0;
    }

    public static String getPackageName(Context context) {
        if (Strings.isNullOrEmpty(AppState.packageName)) {
            AppState.packageName = context.getPackageName();
        }

        return AppState.packageName;
    }

    public static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo.loadLabel(context.getPackageManager()).toString();
    }

    public static long getLastUpdateTime(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.lastUpdateTime == 0 ? pInfo.firstInstallTime : pInfo.lastUpdateTime;
        } catch (NameNotFoundException e) {
            return 0;
        }
    }

    public static String getSyncMaster(Context context) {
        if (AppState.syncMaster == null) {
            AppState.syncMaster = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).getString("SYNC_MASTER", "");
        }

        return AppState.syncMaster;
    }

    public static void setSyncMaster(Context context, String syncMaster) {
        AppState.syncMaster = syncMaster;

        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SYNC_MASTER", AppState.syncMaster);
        editor.apply();
    }

    public static int getSyncSubPort(Context context) {
        if (AppState.syncSubPort == 0) {
            AppState.syncSubPort = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).getInt("SYNC_SUB_PORT", 0);
        }

        return AppState.syncSubPort;
    }

    public static void setSyncSubPort(Context context, int syncPort) {
        AppState.syncSubPort = syncPort;

        SharedPreferences settings = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("SYNC_SUB_PORT", AppState.syncSubPort);
        editor.apply();
    }

    public static boolean isTpvDevice() {
        return Build.MANUFACTURER.equals("TPV");
    }

    public static void setCmsRequiredFilesCrc(String crc) {
        AppState.cmsRequiredFilesCrc = crc;
    }

    public static void setRequiredFilesCrc(String crc) {
        AppState.requiredFilesCrc = crc;
    }

    public static boolean isRequiredFilesChanged() {
        return Strings.isNullOrEmpty(AppState.cmsRequiredFilesCrc)
                || !AppState.cmsRequiredFilesCrc.equalsIgnoreCase(AppState.requiredFilesCrc);
    }

    public static void setCmsScheduleCrc(String crc) {
        AppState.cmsScheduleCrc = crc;
    }

    public static void setScheduleCrc(String crc) {
        AppState.scheduleCrc = crc;
    }

    public static boolean isScheduleChanged() {
        return Strings.isNullOrEmpty(AppState.cmsScheduleCrc)
                || !AppState.cmsScheduleCrc.equalsIgnoreCase(AppState.scheduleCrc);
    }

    public static LocalDateTime getSyncTime() {
        return AppState.syncTime == null
                ? LocalDateTime.now().minusYears(1)
                : AppState.syncTime;
    }

    public static void updateSyncTime() {
        AppState.syncTime = LocalDateTime.now();
    }

    /**
     * Creates a new OkHttpClient Builder
     *
     * @return
     */
    public static okhttp3.OkHttpClient.Builder createHttpClientBuilder() {
        okhttp3.OkHttpClient.Builder newClient = AppState.httpClient.newBuilder();

        if (android.os.Build.VERSION.SDK_INT < 20) {
            try {
                newClient.sslSocketFactory(new TlsSocketFactory());
            } catch (Exception e) {
                // Keep the default socket factory
            }
        }

        return newClient;
    }
}
