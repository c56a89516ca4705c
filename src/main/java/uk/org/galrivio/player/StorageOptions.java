/*
 * Builds a list of writable storage locations for a settings choice, each with a label showing its
 * free space as a percentage and an absolute path. refresh rebuilds the shared static list. On API
 * 19 and later it first adds the app's internal files directory and each mounted, writable
 * external files directory. On every API level it then adds vold-backed mount points read from
 * /proc/mounts, unless a listed entry already covers them. getLabels and getPaths read the same
 * list in the same order, so index i of one matches index i of the other; before any refresh both
 * return empty arrays.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.preferences.StorageOption;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Storage options helper
 */
public class StorageOptions {
    /**
     * Shared by all callers; refresh clears and refills it, so arrays from getLabels and getPaths
     * line up only when both are taken after the same refresh.
     */
    private static ArrayList<StorageOption> options = new ArrayList<>();

    /**
     * Get a list of available labels
     */
    public static String[] getLabels() {
        String[] labels = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            labels[i] = options.get(i).label;
        }
        return labels;
    }

    /**
     * Get a list of available paths
     */
    public static String[] getPaths() {
        String[] paths = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            paths[i] = options.get(i).path;
        }
        return paths;
    }

    /**
     * Refresh options available
     * @param context
     */
    public static synchronized void refresh(Context context) {
        // Clearing first means a location that has since been unmounted drops out instead of
        // lingering from an earlier call.
        options.clear();

        if (Build.VERSION.SDK_INT >= 19) {
            // Internal Storage
            File internalStorage = context.getFilesDir();
            StorageOption option = new StorageOption();
            // Free space over total space, rounded to a whole percent: 2 GB free of 8 GB gives
            // 0.25 * 100 = 25, shown as "25% free."
            option.label = "Internal Storage: " + Math.round((double) internalStorage.getFreeSpace() / (double) internalStorage.getTotalSpace() * 100.0) + "% free.";
            option.path = internalStorage.getAbsolutePath();
            options.add(option);

            // External storage
            for (File fl : context.getExternalFilesDirs(null)) {
                if (fl != null && Environment.getStorageState(fl).equals(Environment.MEDIA_MOUNTED) && fl.isDirectory() && fl.canWrite()) {
                    option = new StorageOption();
                    // Stripping the app's own /Android/data/<package>/files suffix makes the label
                    // show the volume root, so /storage/card/Android/data/<package>/files is
                    // labelled External Storage /storage/card, while the stored path keeps the
                    // full directory.
                    option.label = "External Storage " + fl.getAbsolutePath().replace("/Android/data/" + AppState.getPackageName(context) + "/files", "") + ": " + Math.round((double) fl.getFreeSpace() / (double) fl.getTotalSpace() * 100.0) + "% free.";
                    option.path = fl.getAbsolutePath();
                    options.add(option);
                } else {
                    // Null entries, volumes not in the mounted state, and directories that are
                    // missing or read-only are logged and skipped rather than offered.
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, "XFA:StorageOptions", "Ignoring un-writable point: " + ((fl == null) ? ("Null location from getExternalFilesDirs()") : fl.getAbsolutePath())));
                }
            }
        }

        // Mount points listed in /proc/mounts
        scanMounts(context);
    }

    /**
     * Fallback mount methods
     * @param context
     */
    private static void scanMounts(Context context) {
        try (Scanner mountfile = new Scanner(new File("/proc/mounts"))) {
            while (mountfile.hasNext()) {
                String line = mountfile.nextLine();
                // Only lines for vold-managed block devices are used; the second
                // whitespace-separated field of a /proc/mounts line is the mount point.
                if (line.startsWith("/dev/block/vold/")) {
                    StorageOption option;
                    String path = line.split("\\s+")[1];
                    // Secure, app-container, OBB, device-mapper and tmpfs mount points are skipped
                    // before any file checks.
                    if (path.contains("/mnt/secure")
                            || path.contains("/mnt/asec")
                            || path.contains("/mnt/obb")
                            || path.contains("/dev/mapper")
                            || path.contains("tmpfs")) {
                        continue;
                    }

                    File file = new File(path);
                    if (!file.exists()) {
                        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, "XFA:StorageOptions", "Removing point that doesn't exist: " + file.getAbsolutePath()));
                    } else if (!file.isDirectory()) {
                        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, "XFA:StorageOptions", "Removing point as it is not a directory: " + file.getAbsolutePath()));
                    } else if (!file.canWrite()) {
                        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, "XFA:StorageOptions", "Removing un-writable point: " + file.getAbsolutePath()));
                    } else {
                        option = new StorageOption();
                        option.label = "External Storage " + file.getAbsolutePath().replace("/Android/data/" + AppState.getPackageName(context) + "/files", "") + ": " + Math.round((double) file.getFreeSpace() / (double) file.getTotalSpace() * 100.0) + "% free.";
                        option.path = path;
                        // Unlike the entries added in refresh, mount points go through addUnique,
                        // so a volume already listed through its app files directory is not
                        // offered a second time.
                        addUnique(option);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable /proc/mounts or a line with only one field, ends
            // the scan here; options added before it stay in the list.
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, "XFA:StorageOptions", "Unable to Get Mount file: " + e.getMessage()));
        }
    }

    /**
     * Add a storage option in a sensible way
     * @param option the object to be added if there is nothing similar already in the list
     */
    private static void addUnique(StorageOption option) {
        for (StorageOption o : options) {
            // A match is an existing path that begins with the new one: with
            // /storage/card/Android/data/<package>/files listed, a mount at /storage/card is
            // dropped, but a new path deeper than an existing one is still added.
            if (o.path.startsWith(option.path)) {
                return;
            }
        }
        options.add(option);
    }
}
