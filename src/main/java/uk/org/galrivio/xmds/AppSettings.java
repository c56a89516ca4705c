/*
 * Holds the player's settings as static fields that loadSettings fills from SharedPreferences and
 * that the rest of the player reads through static getters. loadSettings reads only on the first
 * call of a process unless forced. On each reload it compares old and new values and reacts to
 * changes. A new server URL, server key or hardware key resets the credentials hash and clears
 * stats and logs. A changed XMR address, collect interval or screenshot interval, or turning off
 * the video blacklist, posts an EventBus event, and a changed storage path starts a library move
 * on its own thread. The update and download windows are kept as HH:mm strings and turned into
 * today's times at each check.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import de.greenrobot.event.EventBus;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.ClearLogsTask;
import uk.org.galrivio.log.ClearStatsTask;
import uk.org.galrivio.messages.XmrReconfigureEvent;
import uk.org.galrivio.messages.BlacklistDisabledEvent;
import uk.org.galrivio.messages.InfoScreenScrapeEvent;
import uk.org.galrivio.messages.CollectIntervalChangedEvent;
import uk.org.galrivio.messages.MoveLibraryEvent;
import uk.org.galrivio.messages.ScreenShotEvent;
import uk.org.galrivio.messages.ScreenShotIntervalEvent;
import uk.org.galrivio.player.AppResources;
import uk.org.galrivio.player.SettingsFragment;

public final class AppSettings {

    private static String settingsPassword = "";
    private static String splashScreenReplacement = "";
    /**
     * Milliseconds. loadSettings stores the saved seconds times 1000 and raises the result to at
     * least minCollectInterval.
     */
    private static int collectInterval = 60000;
    private static String displayName;
    private static String emailAddress;
    private static String screenDimensions = "";

    private static String serverAddress = "";
    private static String serverUrl = "";
    private static String serverKey = "";
    private static String hardwareKey = "";
    private static String newCmsAddress;
    private static String newCmsKey;
    /**
     * Set by the first loadSettings call; after that, loadSettings returns at once unless it is
     * forced.
     */
    private static boolean initialized;
    /**
     * Raised by loadSettings when the server URL, server key or hardware key changes; only
     * setServerChanged can lower it again.
     */
    private static boolean serverChanged;

    private static String xmrNetworkAddress;

    /**
     * Lower bound for the collect interval, in milliseconds.
     */
    private static int minCollectInterval = 30000;

    private static boolean autoRestart = true;
    private static int orientation;
    private static int startOnBootDelay = 60;
    private static boolean startOnBoot = true;
    private static int actionBarMode = 1;
    private static int actionBarDisplaySeconds = 30;
    private static String actionBarIntent = "";
    private static boolean blacklistVideoEnabled = true;
    private static String versionInstructions = "";
    private static String updateMessage = "";
    private static boolean sendLayoutStatus;
    private static boolean screenShotRequested;
    private static int screenShotRequestInterval;
    private static String screenShotIntent;
    private static int screenShotSize;
    private static int maxLogAge = 10;
    private static boolean expireModifiedLayouts;
    private static boolean licenceProvidedByCms;

    /**
     * Window times in HH:mm form.
     */
    private static String updateStartWindow = "00:00";
    private static String updateEndWindow = "00:00";
    private static String updateWindowStatus = "";
    private static String downloadStartWindow = "00:00";
    private static String downloadEndWindow = "00:00";
    private static String downloadWindowStatus = "";

    /**
     * Audit logging is active when this is 'audit'.
     */
    private static String logLevel = "";

    private static String displayTimeZone;
    private static String aggregationLevel = "Individual";
    private static String serverVersion = "3";

    private static boolean installWithAdb;
    private static String webViewPluginState = "";
    private static boolean timeSyncFromCms;
    private static int hardwareAccelerateMode = 2;
    private static boolean statsEnabled = true;
    private static boolean useSurfaceVideoView = true;
    /**
     * Cached by getCredentialsHash. It is set to null whenever the server URL or either key
     * changes, so the next read builds it again.
     */
    private static String credentialsHash;

    private static boolean customFlag;
    private static boolean webCacheEnabled = false;
    private static boolean restartWifiOnConnectionFailure = false;
    /**
     * Rebuilt from the saved JSON on each load; getCommandByCode searches it.
     */
    private static ArrayList<Command> commands;
    private static int serverPort = 9696;
    private static int syncPublisherPort = 9590;

    /**
     * Left at 0, so the three action bar modes are 0, 1 and 2. loadSettings defaults actionBarMode
     * to 1, the timed mode.
     */
    public static int actionBarModeHide;

    public static int actionBarModeTimed = 1;
    public static int actionBarModeIntent = 2;
    private static boolean externalStorage;
    /**
     * Set by configureStorage; it stays null until the first load.
     */
    private static String storagePath;
    private static boolean installWithLoadedLinkLibraries = true;
    private static boolean forceHttps = false;
    private static String licenceServerUrl;
    private static String pairingServerUrl;

    /**
     * Reads preferences only on the first call of a process; later calls keep the values already
     * loaded.
     */
    public static void loadSettings(final SharedPreferences sharedPref, final Context context) {
        loadSettings(sharedPref, context, false);
    }

    /**
     * Synchronized so that two callers cannot interleave the first-load check and the old/new
     * comparisons below.
     */
    public synchronized static void loadSettings(final SharedPreferences sharedPref,
                                                 final Context context, boolean force) {

        if (initialized && !force) {
            return;
        }
        // Captured before initialized is set, so the server-change branch can tell a first load
        // from a reload.
        boolean firstLoad = !initialized;
        initialized = true;

        // Earlier values kept for the change checks. On a first load these are the field defaults:
        // empty strings, or null for the XMR address.
        String oldServerUrl = serverUrl;
        String oldServerKey = serverKey;
        String oldHardwareKey = hardwareKey;
        String oldXmrNetworkAddress = xmrNetworkAddress;

        serverAddress = readString(sharedPref, "serverAddress", "");
        // The endpoint is derived from the address, so an address a gives a/xmds.php. An empty
        // address still yields /xmds.php, which is why isConfigured tests serverAddress and not
        // this field.
        serverUrl = serverAddress + "/xmds.php";
        serverKey = readString(sharedPref, "serverKey", "");
        hardwareKey = readString(sharedPref, "hardwareKey", "");

        // Not read from preferences; it is set back to 3 on every load.
        serverVersion = "3";

        newCmsAddress = readString(sharedPref, "newCmsAddress", "");
        newCmsKey = readString(sharedPref, "newCmsKey", "");
        forceHttps = readBoolean(sharedPref, "forceHttps", false);

        displayName = readString(sharedPref, "displayName", "");
        // A missing or empty name falls back to one built from the device model and serial.
        if (Strings.isNullOrEmpty(displayName)) {
            displayName = getDefaultDisplayName();
        }

        xmrNetworkAddress = readString(sharedPref, "xmrNetworkAddress", "");

        // Server details have changed
        if (!oldServerUrl.equals(serverUrl) || !oldServerKey.equals(serverKey)
                || !oldHardwareKey.equals(hardwareKey)) {
            // Reset the credentials hash and notify
            serverChanged = true;
            // With the cache cleared, getCredentialsHash computes the hash from the new URL and
            // keys on its next call.
            credentialsHash = null;
            // Cleared here and now, where the change is seen: an event found no subscriber while
            // the player was stopped. The first load of a process compares against nothing and
            // clears nothing.
            if (!firstLoad) {
                // Both tasks run on the calling thread and finish before loading continues.
                new ClearStatsTask(context).run();
                new ClearLogsTask(context).run();
            }
        }

        // Only a change away from a non-empty earlier address counts, so a first load, where the
        // old value is null, posts nothing.
        if (!Strings.isNullOrEmpty(oldXmrNetworkAddress) && !oldXmrNetworkAddress.equals(xmrNetworkAddress)) {
            // The XMR address has changed
            EventBus.getDefault().post(new XmrReconfigureEvent());
        }

        int oldCollectInterval = collectInterval;
        // Saved as seconds, so 300 becomes 300000 ms. A saved 10 becomes 10000 and is raised to
        // 30000 by the next line; a value that cannot be parsed gives 300.
        collectInterval = readInt(sharedPref, "collectInterval", 300) * 1000;
        collectInterval = Math.max(collectInterval, minCollectInterval);

        // On a first load the old value is the 60000 field default, so the event is posted unless
        // the loaded value is also 60000.
        if (oldCollectInterval != collectInterval) {
            EventBus.getDefault().post(new CollectIntervalChangedEvent());
        }

        // Storage
        configureStorage(context, readString(sharedPref, "externalStorageLocation", ""));

        autoRestart = readBoolean(sharedPref, "autoRestart", true);
        startOnBoot = readBoolean(sharedPref, "startOnBoot", true);
        startOnBootDelay = readInt(sharedPref, "startOnBootDelay", 60);
        actionBarMode = readInt(sharedPref, "actionBarMode", 1);
        // The preference key differs from the field name. getActionBarDisplaySeconds raises any
        // value below 5 to 5.
        actionBarDisplaySeconds = readInt(sharedPref, "actionBarDisplayDuration", 30);

        actionBarIntent = readString(sharedPref, "actionBarIntent", "");

        maxLogAge = readInt(sharedPref, "maxLogAge", 10);

        // WebView
        webViewPluginState = readString(sharedPref, "webViewPluginState", "DEMAND");
        hardwareAccelerateMode = readInt(sharedPref, "hardwareAccelerateWebViewMode", 2);

        // Time
        timeSyncFromCms = readBoolean(sharedPref, "timeSyncFromCms", false);
        statsEnabled = readBoolean(sharedPref, "statsEnabled", true);
        aggregationLevel = readString(sharedPref, "aggregationLevel", "Individual");
        // Defaults to error here, although the field starts empty. Only the exact, case-sensitive
        // value audit turns audit logging on.
        logLevel = readString(sharedPref, "logLevel", "error");
        displayTimeZone = readString(sharedPref, "displayTimeZone", "");

        // Blacklists
        boolean savedBlacklistVideoEnabled = readBoolean(sharedPref, "blacklistVideo", true);
        // Fires only when the setting turns from true to false. The field starts as true, so a
        // saved false also posts the event on the first load.
        if (!savedBlacklistVideoEnabled && blacklistVideoEnabled) {
            EventBus.getDefault().post(new BlacklistDisabledEvent());
        }
        blacklistVideoEnabled = savedBlacklistVideoEnabled;

        // Other
        emailAddress = readString(sharedPref, "emailAddress", "");
        setSettingsPassword(readString(sharedPref, "settingsPassword", ""));
        setSplashScreenReplacement(readString(sharedPref, "splashScreenReplacement", ""));
        setOrientation(readInt(sharedPref, "orientation", 0));
        screenDimensions = readString(sharedPref, "screenDimensions", "");

        sendLayoutStatus = readBoolean(sharedPref, "sendCurrentLayoutAsStatusUpdate", false);

        // Kept for the comparison after reading. The field default of 0 matches the preference
        // default, so a first load with nothing saved posts nothing.
        int oldScreenShotRequestInterval = screenShotRequestInterval;
        screenShotRequestInterval = readInt(sharedPref, "screenShotRequestInterval", 0);
        screenShotRequested = readBoolean(sharedPref, "screenShotRequested", false);
        // Uses a null default, so readString returns null when the key is missing or empty.
        screenShotIntent = readString(sharedPref, "screenShotIntent", null);
        screenShotSize = readInt(sharedPref, "screenShotSize", 640);

        // Notify any registered interest on the new screenshot interval.
        if (oldScreenShotRequestInterval != screenShotRequestInterval) {
            EventBus.getDefault().post(new ScreenShotIntervalEvent(screenShotRequestInterval));
        }

        // Both events are posted on every load while the flag is set. clearScreenShotRequest
        // lowers the field and writes false back.
        if (screenShotRequested) {
            EventBus.getDefault().post(new ScreenShotEvent());
            EventBus.getDefault().post(new InfoScreenScrapeEvent());
        }

        expireModifiedLayouts = readBoolean(sharedPref, "expireModifiedLayouts", false);
        licenceProvidedByCms = readBoolean(sharedPref, "licenceProvidedByCms", false);

        // Install with ADB
        installWithAdb = readBoolean(sharedPref, "installWithAdb", false);
        installWithLoadedLinkLibraries = readBoolean(sharedPref, "installWithLoadedLinkLibraries", true);

        // CMS Control
        updateStartWindow = readString(sharedPref, "updateStartWindow", "00:00");
        updateEndWindow = readString(sharedPref, "updateEndWindow", "00:00");
        downloadStartWindow = readString(sharedPref, "downloadStartWindow", "00:00");
        downloadEndWindow = readString(sharedPref, "downloadEndWindow", "00:00");

        // Use a separate Surface Video View for videos
        useSurfaceVideoView = readBoolean(sharedPref, "useSurfaceVideoView", true);

        // Whether to enable WebView caching
        webCacheEnabled = readBoolean(sharedPref, "webCacheEnabled", false);

        // Whether to restart the WiFi interface on connection failures
        restartWifiOnConnectionFailure = readBoolean(sharedPref, "restartWifiOnConnectionFailure", false);

        // Commands
        commands = parseCommands(readString(sharedPref, "commands", ""));

        // Ports are read as strings and converted to int.
        serverPort = readInt(sharedPref, "serverPort", 9696);
        // A value that is not a number falls back to the default through readInt.
        syncPublisherPort = readInt(sharedPref, "syncPublisherPort", 9590);

        customFlag = readBoolean(sharedPref, "customFlag", false);
        // Both server URLs use these defaults when their key is missing or empty.
        licenceServerUrl = readString(sharedPref, "licenceServerUrl", "http://activation.example/licence_2.php");
        pairingServerUrl = readString(sharedPref, "pairingServerUrl", "https://pairing.example");
    }

    /**
     * Returns the saved string, or defaultValue when the value is missing, empty or stored as
     * another type (ClassCastException).
     */
    private static String readString(SharedPreferences sharedPref, final String key, final String defaultValue) {
        String setting;
        try {
            setting = sharedPref.getString(key, defaultValue);
            if (!Strings.isNullOrEmpty(setting)) {
                setting = sharedPref.getString(key, defaultValue);
            } else {
                setting = defaultValue;
            }
        } catch (ClassCastException e) {
            setting = defaultValue;
        }
        return setting;
    }

    /**
     * Ints are stored as strings and parsed here. A non-string or non-numeric value gives
     * defaultValue, so "abc" under collectInterval yields 300.
     */
    private static int readInt(SharedPreferences sharedPref, final String key, final int defaultValue) {
        int result;
        try {
            final String value = sharedPref.getString(key, defaultValue + "");
            result = Integer.parseInt(value);
        } catch (ClassCastException e) {
            result = defaultValue;
        } catch (NumberFormatException e) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * A value stored under another type, such as a string, gives defaultValue instead of throwing.
     */
    private static boolean readBoolean(SharedPreferences sharedPref, final String key, final boolean defaultValue) {
        boolean result;
        try {
            result = sharedPref.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * The address, server key and hardware key must all be non-empty. serverUrl is not tested
     * because it always has at least the /xmds.php suffix.
     */
    public static boolean isConfigured() {
        return !Strings.isNullOrEmpty(serverAddress)
                && !Strings.isNullOrEmpty(serverKey)
                && !Strings.isNullOrEmpty(hardwareKey);
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static String getServerKey() {
        return serverKey;
    }

    public static String getHardwareKey() {
        return hardwareKey;
    }

    /**
     * Updates the field and commits the preference synchronously. It neither sets serverChanged
     * nor clears stats and logs. A later forced loadSettings reads the same key it now holds, so
     * it sees no change either.
     */
    public static void setHardwareKey(final Context context, final String hardwareKey) {
        AppSettings.hardwareKey = hardwareKey;
        // The hash is made from the hardware key, so it is made again
        credentialsHash = null;

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("hardwareKey", hardwareKey);
        editor.commit();
    }

    public static String getDisplayName() {
        return displayName;
    }

    /**
     * Joins model and serial with a dash, so model X and serial 123 give X-123. Without a serial
     * it appends a fixed suffix to the model.
     */
    private static String getDefaultDisplayName() {
        if (Strings.isNullOrEmpty(Build.SERIAL)) {
            return Build.MODEL + " Android Player";
        }

        return Build.MODEL + "-" + Build.SERIAL;
    }

    public static int getCollectInterval() {
        return collectInterval;
    }

    public static String getEmailAddress() {
        return emailAddress;
    }

    public static boolean isAutoRestart() {
        return autoRestart;
    }

    public static boolean isExternalStorage() {
        return externalStorage;
    }

    /**
     * Resolves the chosen location into storagePath. An empty path means the app's internal files
     * folder, and a path already containing the package name is used as given. Any other path
     * becomes that root's Android/data/<package>/files folder, which is created if missing.
     */
    private static void configureStorage(final Context context, final String path) {
        final String oldStoragePath = storagePath;
        final String myPackage = AppState.getPackageName(context);

        // Work out which of the accessible storage locations the user has selected.
        if (Strings.isNullOrEmpty(path)) {
            // Internal storage
            storagePath = context.getFilesDir().getAbsolutePath();
        } else if (path.contains(myPackage)) {
            // The path already contains our package.
            storagePath = path;
        } else {
            // It's a clean path (not containing our package yet)

            // External storage, stored within our package folder.
            storagePath = path + "/Android/data/" + myPackage + "/files/";

            // Check to see if the old ones still exist
            final File newPath = new File(storagePath);
            // When the running package is not the fixed name, a folder under that name is renamed
            // into place. This happens only if the new folder does not exist yet, so a present new
            // folder is left as it is.
            if (!myPackage.equals("uk.org.galrivio.client")) {
                final File legacyPath = new File(path + "/Android/data/uk.org.galrivio.client/files/");
                if (legacyPath.exists() && !newPath.exists()) {
                    // Migrate from the old package folder
                    legacyPath.renameTo(newPath);
                }
            }

            // Runs after any rename, so it creates the folder only when nothing was moved in.
            newPath.mkdirs();
        }

        // Do we need to react to the old storage path?
        if (!Strings.isNullOrEmpty(oldStoragePath) && !oldStoragePath.equals(storagePath)) {
            // Move files from this location to the new one
            final MoveLibraryEvent moveEvent = new MoveLibraryEvent(oldStoragePath, storagePath);
            // Moved here, where the change is seen (a CMS setting too): an event found no
            // subscriber unless the settings screen was open.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on a new thread so the file move does not block loadSettings. The
                    // application context is passed, not the caller's.
                    SettingsFragment.moveLibrary(context.getApplicationContext(), moveEvent);
                }
            }).start();
        }

        // True whenever storagePath is not the internal files folder, including a user path that
        // already contains the package name.
        externalStorage = !context.getFilesDir().getAbsolutePath().equals(getStoragePath());
    }

    public static String getStoragePath() {
        return storagePath;
    }

    public static void setServerChanged(boolean serverChanged) {
        AppSettings.serverChanged = serverChanged;
    }

    public static boolean isServerChanged() {
        return serverChanged;
    }

    public static void setSettingsPassword(String settingsPassword) {
        AppSettings.settingsPassword = settingsPassword;
    }

    public static String getSettingsPassword() {
        return settingsPassword;
    }

    public static String getServerAddress() {
        return serverAddress;
    }

    public static void setSplashScreenReplacement(String splashScreenReplacement) {
        AppSettings.splashScreenReplacement = splashScreenReplacement;
    }

    public static String getSplashScreenReplacement() {
        return splashScreenReplacement;
    }

    public static int getOrientation() {
        return orientation;
    }

    public static void setOrientation(int orientation) {
        AppSettings.orientation = orientation;
    }

    public static boolean isStartOnBoot() {
        return startOnBoot;
    }

    public static int getStartOnBootDelay() {
        return startOnBootDelay;
    }

    public static int getActionBarMode() {
        return actionBarMode;
    }

    /**
     * Clamps to a minimum of 5, so a saved 2 returns 5.
     */
    public static int getActionBarDisplaySeconds() {
        if (actionBarDisplaySeconds < 5)
            return 5;

        return actionBarDisplaySeconds;
    }

    public static boolean hasActionBarIntent() {
        return !Strings.isNullOrEmpty(actionBarIntent);
    }

    /**
     * Parses action|key,value. The text before the first bar is the action, and the second part,
     * split on commas, adds one string extra from its first two items. So a.b|k,v gives action a.b
     * with extra k=v, and a.b|k adds no extra.
     */
    public static Intent getActionBarIntent() {
        final Intent intent = new Intent();

        final String[] parts = actionBarIntent.split("\\|");
        intent.setAction(parts[0]);

        if (parts.length > 1) {
            String[] extra = parts[1].split(",");
            if (extra.length > 1) {
                intent.putExtra(extra[0], extra[1]);
            }
        }

        return intent;
    }

    public static boolean isBlacklistVideoEnabled() {
        return blacklistVideoEnabled;
    }

    public static String getScreenDimensions() {
        return screenDimensions;
    }

    public static int getMaxLogAge() {
        return maxLogAge;
    }

    public static boolean isSendLayoutStatus() {
        return sendLayoutStatus;
    }

    public static int getScreenShotRequestInterval() {
        return screenShotRequestInterval;
    }

    /**
     * Lowers the flag in memory and writes false back asynchronously with apply, so later loads no
     * longer post the screenshot events.
     */
    public static void clearScreenShotRequest(Context context) {
        screenShotRequested = false;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("screenShotRequested", String.valueOf(false));
        editor.apply();
    }

    public static String getScreenShotIntent() {
        return screenShotIntent;
    }

    public static int getScreenShotSize() {
        return screenShotSize;
    }

    public static boolean isExpireModifiedLayouts() {
        return expireModifiedLayouts;
    }

    public static boolean isLicenceProvidedByCms() {
        return licenceProvidedByCms;
    }

    public static String getUpdateMessage() {
        return updateMessage;
    }

    public static void setUpdateMessage(String updateMessage) {
        AppSettings.updateMessage = updateMessage;
    }

    /**
     * Builds today's date at the saved HH:mm. Any text that cannot be used, such as a missing
     * colon, non-digits or an hour out of range, gives today's midnight.
     */
    public static LocalDateTime getUpdateStartWindow() {
        try {
            String[] parts = updateStartWindow.split(":");
            return LocalDateTime.now().withTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0, 0);
        } catch (Exception ex) {
            return LocalDateTime.now().withTime(0, 0, 0, 0);
        }
    }

    public static LocalDateTime getUpdateEndWindow() {
        try {
            String[] parts = updateEndWindow.split(":");
            return LocalDateTime.now().withTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0, 0);
        } catch (Exception ex) {
            return LocalDateTime.now().withTime(0, 0, 0, 0);
        }
    }

    public static String getUpdateWindowStatus() {
        return updateWindowStatus;
    }

    /**
     * Also writes updateWindowStatus as a side effect, so getUpdateWindowStatus reports the latest
     * check.
     */
    public static boolean isInsideUpdateWindow() {

        // Get the configured from/to parameters
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime start = getUpdateStartWindow();
        LocalDateTime end = getUpdateEndWindow();

        // If the start and the end are the same, assume 24 hours.
        if (start.isEqual(end)) {
            // Equal times, including the default 00:00 to 00:00, cover the full day from today's
            // start.
            end = end.plusDays(1);
        } else if (end.isBefore(start)) {
            // Start overnight: the part before midnight runs to tomorrow's end
            if (now.isBefore(end)) {
                // With a window of 22:00 to 06:00: at 03:00 the start moves to yesterday 22:00,
                // and at 23:00 the end moves to tomorrow 06:00. At 12:00 the window becomes today
                // 22:00 to tomorrow 06:00, so noon is outside.
                start = start.minusDays(1);
            } else {
                end = end.plusDays(1);
            }
        }

        // Both bounds are exclusive, so a check made exactly at the start instant counts as
        // outside.
        if (now.isAfter(start) && now.isBefore(end)) {
            updateWindowStatus = "Inside Upgrade Window";
            return true;
        }

        DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");
        // Shows the shifted start and end, so for an overnight window the printed times are still
        // HH:mm only, without dates.
        updateWindowStatus = "Now: " + now.toString(fmt) + " not between " + start.toString(fmt) + " and " + end.toString(fmt);
        return false;
    }

    public static LocalDateTime getDownloadStartWindow() {
        try {
            String[] parts = downloadStartWindow.split(":");
            return LocalDateTime.now().withTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0, 0);
        } catch (Exception ex) {
            return LocalDateTime.now().withTime(0, 0, 0, 0);
        }
    }

    public static LocalDateTime getDownloadEndWindow() {
        try {
            String[] parts = downloadEndWindow.split(":");
            return LocalDateTime.now().withTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0, 0);
        } catch (Exception ex) {
            return LocalDateTime.now().withTime(0, 0, 0, 0);
        }
    }

    public static String getDownloadWindowStatus() {
        return downloadWindowStatus;
    }

    /**
     * Uses the same window logic as isInsideUpdateWindow. The context is needed only to fetch the
     * inside-window status text from resources.
     */
    public static boolean isInsideDownloadWindow(final Context context) {

        // Get the configured from/to parameters
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime start = getDownloadStartWindow();
        LocalDateTime end = getDownloadEndWindow();

        // If the start and the end are the same, assume 24 hours.
        if (start.isEqual(end)) {
            end = end.plusDays(1);
        } else if (end.isBefore(start)) {
            // Start overnight: the part before midnight runs to tomorrow's end
            if (now.isBefore(end)) {
                start = start.minusDays(1);
            } else {
                end = end.plusDays(1);
            }
        }

        if (now.isAfter(start) && now.isBefore(end)) {
            downloadWindowStatus = context.getString(AppResources.StringResources.status_download_window);
            return true;
        }

        DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");
        downloadWindowStatus = "Now: " + now.toString(fmt) + " not between " + start.toString(fmt) + " and " + end.toString(fmt);
        return false;
    }

    public static boolean isInstallWithAdb() {
        return installWithAdb;
    }

    public static boolean isInstallWithLoadedLinkLibraries() {
        return installWithLoadedLinkLibraries;
    }

    public static void setVersionInstructions(String versionInstructions) {
        AppSettings.versionInstructions = versionInstructions;
    }

    public static String getVersionInstructions() {
        return versionInstructions;
    }

    /**
     * Matches without regard to case. An empty or unrecognised value gives ON_DEMAND.
     */
    public static WebSettings.PluginState getWebViewPluginState() {
        if (Strings.isNullOrEmpty(webViewPluginState) || webViewPluginState.equalsIgnoreCase("DEMAND"))
            return WebSettings.PluginState.ON_DEMAND;
        else if (webViewPluginState.equalsIgnoreCase("ON"))
            return WebSettings.PluginState.ON;
        else if (webViewPluginState.equalsIgnoreCase("OFF"))
            return WebSettings.PluginState.OFF;

        return WebSettings.PluginState.ON_DEMAND;
    }

    public static int getHardwareAccelerateMode() {
        return hardwareAccelerateMode;
    }

    public static boolean isTimeSyncFromCms() {
        return timeSyncFromCms;
    }

    public static boolean isStatsEnabled() {
        return statsEnabled;
    }

    public static boolean isUseSurfaceVideoView() {
        return useSurfaceVideoView;
    }

    public static boolean isWebCacheEnabled() {
        return webCacheEnabled;
    }

    public static String getCredentialsHash() {
        if (Strings.isNullOrEmpty(credentialsHash)) {
            // MD5 hex of the URL, server key and hardware key joined with no separator, hashed in
            // the platform default charset.
            credentialsHash = Hashing.md5().hashString(serverUrl + serverKey + hardwareKey, Charset.defaultCharset()).toString();
        }
        return credentialsHash;
    }

    public static String getXmrNetworkAddress() {
        return xmrNetworkAddress;
    }

    /**
     * Any case of DISABLED turns XMR off even though an address is set.
     */
    public static boolean isXmrEnabled() {
        // Enable XMR if we have an address, and it is not disabled.
        return !Strings.isNullOrEmpty(getXmrNetworkAddress())
                && !getXmrNetworkAddress().equalsIgnoreCase("DISABLED");
    }

    public static String serializeCommands(final ArrayList<Command> commands) {
        final Gson serializer = new Gson();
        return serializer.toJson(commands);
    }

    /**
     * Any exception while parsing yields a new empty list.
     */
    private static ArrayList<Command> parseCommands(final String commands) {
        try {
            final Type commandList = new TypeToken<ArrayList<Command>>() {
            }.getType();
            return new Gson().fromJson(commands, commandList);
        } catch (final Exception e) {
            // Ignore
        }

        return new ArrayList<>();
    }

    /**
     * Looks for an exact code match in load order. It throws NoSuchElementException instead of
     * returning null, so callers must handle a missing code.
     */
    public static Command getCommandByCode(final String code) {
        for (final Command command : commands) {
            if (command.code.equals(code)) {
                return command;
            }
        }

        throw new NoSuchElementException("Command not found");
    }

    public static boolean isAuditLogLevel() {
        return logLevel.equals("audit");
    }

    public static boolean isRestartWifiOnConnectionFailure() {
        return restartWifiOnConnectionFailure;
    }

    public static int getServerPort() {
        return serverPort;
    }

    public static String getLocalHost() {
        return "localhost";
    }

    /**
     * Builds a plain http URL to localhost on serverPort, ending with a slash.
     */
    public static String getLocalServerUrl() {
        return "http://" + getLocalHost() + ":" + getServerPort() + "/";
    }

    public static String getDisplayTimeZone() {
        return displayTimeZone;
    }

    /**
     * Switches only between audit and error, so any other loaded level is replaced.
     */
    public static void setAuditLogLevel(final boolean value) {
        logLevel = value ? "audit" : "error";
    }

    public static int getSyncPublisherPort() {
        return syncPublisherPort;
    }

    public static String getLicenceServerUrl() {
        return licenceServerUrl;
    }

    public static String getPairingServerUrl() {
        return pairingServerUrl;
    }

    public static boolean isCustomFlag() {
        return customFlag;
    }

    public static String getAggregationLevel() {
        return aggregationLevel;
    }

    public static String getNewCmsAddress() {
        return newCmsAddress;
    }

    public static String getNewCmsKey() {
        return newCmsKey;
    }

    public static boolean isForceHttps() {
        return forceHttps;
    }
}
