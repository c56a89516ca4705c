/*
 * Keeps the player's local media library: an MD5 checksum per filename, saved by Java
 * serialisation to the private file FILEMANAGER, decides whether a file counts as present, and
 * getFile decides where each name lives (the external storage path from AppSettings, or the app's
 * internal files folder, with a fixed set of protected names always kept internal). getInstance
 * builds the singleton and loads and prunes the checksums once. downloadFile, saveRemoteResource
 * and copyFromAssets write bytes to disk and then record or drop a checksum, and isFileAvailable
 * later reads those checksums together with the error table and the disk. The download queue and
 * pending count are static state: setDownloadQueue fills them, downloads count down, and
 * reportMediaInventory reads the queue.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.soap.XmdsClientFactory;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.DeviceIdentifier;
import uk.org.galrivio.xmds.RequiredFile;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class FileManager {
    /**
     * Returns the live table rather than a copy; keys are filenames, or URLs when
     * saveRemoteResource stores a failure.
     */
    public Hashtable<String,String> getErrors() {
        return errors;
    }

    private static FileManager instance;
    /**
     * Filename to MD5; getChecksum turns a missing entry into "", which isFileAvailable treats as
     * not downloaded.
     */
    private Hashtable<String, String> checksums = new Hashtable<String, String>();
    private Hashtable<String, String> errors = new Hashtable<String, String>();
    /**
     * Filled lazily on the first isProtectedFile call; getFile keeps every name listed here in
     * internal storage.
     */
    private static ArrayList<String> protectedFiles = new ArrayList<String>();

    /**
     * Static synchronized, so the first callers cannot fill the list twice; the names stay
     * readable when external storage is missing or not writable.
     */
    private synchronized static boolean isProtectedFile(String filename) {
        if (protectedFiles.size() == 0) {
            protectedFiles.add("0.xlf");
            protectedFiles.add("logo.png");
            protectedFiles.add("splash.png");
            protectedFiles.add("rf.xml");
            protectedFiles.add("schedule.xml");
            protectedFiles.add("version.json");
        }

        if (protectedFiles.contains(filename))
            return true;

        return false;
    }

    /**
     * Creates the singleton on first call and loads checksums while still holding the class lock,
     * so no caller sees a half-loaded table; the Context of later calls is not used for loading.
     */
    public synchronized static FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager();
            instance.loadChecksums(context);
        }
        return instance;
    }

    /**
     * Internal storage counts as always writable; with external storage the answer is canWrite on
     * the configured storage path.
     */
    public synchronized static boolean isStorageWritable(Context context) {
        if (!AppSettings.isExternalStorage())
            return true;
        else
            return (new File(AppSettings.getStoragePath()).canWrite());
    }

    /**
     * The checks run in order: storage, recorded error, known checksum, file on disk. Only the
     * last one changes state: if a checksum exists but the file is gone, the checksum is dropped.
     * Example: "12.png" has a checksum but was deleted, so this call removes it and returns false,
     * and the next call stops at the checksum check. loadChecksums relies on that side effect to
     * prune the table.
     */
    public synchronized boolean isFileAvailable(Context context, String filename) {
        // All protected files are always stored internally
        if (!isStorageWritable(context) && !isProtectedFile(filename))
            return false;

        // A file with a recorded error counts as unavailable even if it is on disk, until
        // clearErrors empties the table.
        if (hasError(filename)) {

            return false;
        }

        if (getChecksum(filename).equals(""))
            return false;

        // Check we have it?
        if (getFile(context, filename).exists()) {
            return true;
        }
        else {
            // Missing file, forget its checksum
            removeChecksum(filename);
        }

        return false;
    }

    /**
     * Only the presence of the key matters; the stored message is ignored.
     */
    public boolean hasError(String filename) {
        String data = this.errors.get(filename);
        if (data != null)
            return true;

        return false;
    }

    public String getChecksum(String filename) {
        String data = checksums.get(filename);
        if (data != null)
            return data;

        return "";
    }

    public void removeChecksum(String filename)
    {
        checksums.remove(filename);
    }
    public void putChecksum(String filename, String checksum)
    {
        checksums.put(filename,checksum);
    }
    public void clearErrors() {
        errors.clear();
    }

    public void putError(String filename, String error) {
        errors.put(filename, error);
    }

    /**
     * Applies the same storage gate as isFileAvailable, but logs and throws instead of returning
     * false; the caller owns and must close the stream.
     */
    public FileInputStream openFile(Context context, String filename) throws FileNotFoundException {
        // All protected files are always stored internally
        if (!isStorageWritable(context) &&  !isProtectedFile(filename)) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context.getApplicationContext(), "XFA:FileManager", "External Storage not present"));
            throw new FileNotFoundException("External Storage not present");
        }

        File fin = getFile(context, filename);
        FileInputStream fis = new FileInputStream(fin);
        return fis;
    }

    /**
     * Example: with external storage on, "logo.png" resolves to filesDir/logo.png because it is
     * protected, while "123.jpg" resolves to storagePath/123.jpg.
     */
    public static File getFile(Context context, String filename) {

        if (AppSettings.isExternalStorage() && !isProtectedFile(filename)) {
            // External Private Storage
            return (new File(AppSettings.getStoragePath(), filename));
        }
        else {
            // Internal Private Storage
            return (new File(context.getFilesDir().getPath() + File.separator + filename));
        }
    }

    /**
     * Library root without regard to protected names; gives the same result as getStoragePath.
     */
    public static String getStorageDir(Context context) {
        if (AppSettings.isExternalStorage())
            return AppSettings.getStoragePath();
        else
            return context.getFilesDir().getPath();
    }

    public static String getStoragePath(Context context) {
        return AppSettings.isExternalStorage() ? AppSettings.getStoragePath() : context.getFilesDir().getPath();
    }

    public static String getStorageName() {
        return AppSettings.isExternalStorage() ? "External Storage" : "Internal Storage";
    }

    @SuppressWarnings("unchecked")
    private void loadChecksums(Context context) {
        FileInputStream fis;
        ObjectInputStream is;

        try {
            fis = context.openFileInput("FILEMANAGER");
            is = new ObjectInputStream(fis);
            checksums = (Hashtable<String, String>) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {
            checksums.clear();
        }

        // With unwritable storage no existence checks run, so the checksums stay as they were
        // read.
        if (!isStorageWritable(context))
            return;

        // Confirm the existence of all the files
        int checksumSize = checksums.size();

        // The keys are copied first because isFileAvailable removes entries from checksums, and
        // changing a Hashtable while iterating its keySet would throw
        // ConcurrentModificationException.
        ArrayList<String> filesToRemove = new ArrayList<String>();

        for (String key : checksums.keySet()) {
            filesToRemove.add(key);
        }

        // Files which are not available have their checksum removed
        for (String key : filesToRemove) {
            // The result is ignored; the call is made only for its side effect of dropping
            // checksums of missing files.
            isFileAvailable(context, key);
        }

        filesToRemove.clear();

        // If the checksum size is different, save the changes.
        if (checksumSize != checksums.size()) {
            // Saved only when the count shrank, so a clean start does not rewrite FILEMANAGER.
            saveChecksums(context);
        }
    }

    /**
     * Overwrites FILEMANAGER in internal storage. An IOException is ignored, so the in-memory
     * table can run ahead of the saved copy until a later save succeeds.
     */
    public void saveChecksums(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput("FILEMANAGER", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(checksums);
            os.flush();
            os.close();
            fos.close();
        } catch (IOException e) {
        }
    }

    /***
     * Copy a file from the assets folder
     *
     * @param assetPath
     */
    public void copyFromAssets(Context context, String assetPath) {
        // getFileStreamPath points into the internal files folder, so the asset lands under the
        // same name there; any exception drops the checksum for that name.
        try {
            AssetManager am = context.getAssets();
            File toFile = context.getFileStreamPath(assetPath);
            ByteStreams.copy(am.open(assetPath), Files.asByteSink(toFile).openStream());

            // Record in checksums
            putChecksum(assetPath, RequiredFile.md5(toFile));

        } catch (Exception e) {
            removeChecksum(assetPath);
        }
    }

    /**
     * Defaults to reportErrors = true, so a failure goes to the error table.
     */
    public static void saveRemoteResource(Context context, String remoteResourceUrl, String filename) {
        saveRemoteResource(context, remoteResourceUrl, filename, true);
    }

    /**
     * Streams the URL straight to the library path, then records the MD5 of what was written; the
     * checksum table is not saved to disk here.
     */
    public static void saveRemoteResource(Context context, String remoteResourceUrl, String filename, boolean reportErrors) {

        FileManager fileManager = FileManager.getInstance(context);

        // The file
        File toFile;

        try {
            // Resolve the destination in the library
            toFile = getFile(context, filename);

            // Use Guava to copy the file.
            ByteStreams.copy(
                    com.google.common.io.Resources.asByteSource(new URL(remoteResourceUrl)).openStream(),
                    Files.asByteSink(toFile).openStream()
            );

            // Record
            fileManager.putChecksum(filename, RequiredFile.md5(toFile));

        } catch (Exception e) {
            // When reportErrors is set, the failure is stored against the URL and not the
            // filename, so hasError(filename) does not match it unless the two strings are the
            // same.
            if (reportErrors)
                fileManager.putError(remoteResourceUrl, "Exception: " + e.getMessage());
            else
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "FileManager - Save Remote Resource", "Unable to download: " + e.getMessage()));

            fileManager.removeChecksum(filename);
        }
    }

    /**
     * Flow: choose a fresh or appending sink and matching request, execute, check the status, copy
     * the body, close everything, then compare the MD5 of the whole file with file.md5. Each
     * failure is thrown as an Exception that reaches the outer catch, which drops the checksum and
     * logs. Only full success sets upToDate, records the checksum and saves the table.
     */
    public static void downloadFile(Context context, RequiredFile file) {

        FileManager fileManager = FileManager.getInstance(context);

        try {
            File toFile = getFile(context, file.path);
            Response response = null;

            // Use the client builder
            OkHttpClient client = AppState.createHttpClientBuilder()
                    .retryOnConnectionFailure(true)
                    .build();

            BufferedSink sink;
            Request request;

            // Example: partialLength 1048576 sends "Range: bytes=1048576-" and appends to the
            // bytes already on disk; identity encoding keeps the server's byte offsets equal to
            // the bytes stored.
            if (file.partialLength > 0) {
                // If we are resuming, then open the sink in append mode.
                sink = Okio.buffer(Okio.appendingSink(toFile));

                // If we have a partialLength, then we are trying to resume.
                request = new Request.Builder()
                        .url(file.url)
                        .header("Range", "bytes=" + file.partialLength + "-")
                        .header("Accept-Encoding", "identity")
                        .header("Connection", "close")
                        .build();

            } else {
                // Okio.sink on a File opens it without append, so a fresh download replaces any
                // earlier content.
                sink = Okio.buffer(Okio.sink(toFile));

                // No partial length is specified (it is the first attempt to download).
                request = new Request.Builder()
                        .url(file.url)
                        .header("Connection", "close")
                        .build();
            }

            try
            {
                try {
                    // A blocking call; it runs on the caller's thread.
                    response = client.newCall(request).execute();
                }
                catch (IOException e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "FileManager - Save Remote Resource", "IOException downloading file, trace is: " + android.util.Log.getStackTraceString(e)));
                    throw new Exception("IOException, Cannot get response. " + e.getMessage());
                }
                catch (IllegalStateException e) {
                    throw new Exception("IllegalStateException, Cannot get response. " + e.getMessage());
                }

                try {
                    // Handle a failed file download
                    if (file.partialLength > 0 && response.code() != 206) {
                        boolean isDeleted = toFile.delete();

                        throw new Exception("CMS Web Server does not support resuming partial downloads. Requested: " + file.partialLength + ". Deleted = " + isDeleted);
                    }
                    else if (!response.isSuccessful())
                    {
                        // isSuccessful covers 2xx codes, so a first download answered with 404
                        // ends here.
                        throw new Exception("File not found. " + response.code());
                    }

                    // Read from the response (which throws an IOException)
                    // This also requests the write to disk.
                    sink.writeAll(response.body().source());

                    // Tidy up sink
                    sink.close();
                }
                catch (IOException e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "FileManager - Save Remote Resource", "IOException for [" + file.path + "] trace: " + android.util.Log.getStackTraceString(e)));
                    // The message includes the response's content length, or "empty" when there
                    // was no response.
                    throw new Exception("IO Exception copying byte stream. Response size = " + ((response != null) ? response.body().contentLength() : "empty") + ". E = " + e.getMessage());
                }
            }
            finally {
                // Close the sink (a no-op once closed above), so a failed download leaves no file open
                try {
                    // This close comes before the response body is closed, so buffered bytes are
                    // written out while the connection is still owned here.
                    sink.close();
                } catch (IOException ignored) {
                }

                // Close the body, which also closes the connection
                if (response != null)
                    response.body().close();
            }

            // Confirm the MD5 is right
            file.downloading = false;
            // Reached only after the transfer completed without exception. The hash covers the
            // whole file, including bytes kept from an earlier partial download.
            String isMd5 = RequiredFile.md5(toFile);

            // Case-insensitive, so an upper-case hex value from the server still matches the
            // computed hash.
            if (!isMd5.equalsIgnoreCase(file.md5)) {
                // Remove the checksum
                fileManager.removeChecksum(file.path);

                file.upToDate = false;
                throw new Exception("MD5 error for downloaded file" + ((file.partialLength > 0) ? " during range request" : "" ) + ": " + file.path + ". [Calculated: " + isMd5 + "] " + "[Xmds: " + file.md5 + "]");
            }

            // Update this file object
            file.upToDate = true;

            // Record
            fileManager.putChecksum(file.path, RequiredFile.md5(toFile));

            // If all succeed, we save the checksums.
            fileManager.saveChecksums(context);

        } catch (Exception e) {
            // Remove the checksum
            fileManager.removeChecksum(file.path);

            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "FileManager - Save Remote Resource", "[" + file.path + "] Unable to download: " + e.getMessage()));
        }
    }

    // Synchronization for pendingCount.
    private final static Object lock = new Object();

    /**
     * Read under lock, the same monitor used by setDownloadQueue and decrementPendingCount.
     */
    public static int getPendingCount() {
        synchronized (lock) {
            return pendingCount;
        }
    }

    /**
     * There is no lower bound; calls beyond the pending count make it negative.
     */
    public static void decrementPendingCount() {
        synchronized (lock) {
            pendingCount--;
        }
    }

    private static ArrayList<RequiredFile> downloadQueue = new ArrayList<RequiredFile>();
    private static int pendingCount = 0;

    public static synchronized int getQueueSize() {
        return downloadQueue.size();
    }

    /**
     * Keeps the caller's list object, not a copy, and recounts from scratch. Example: five files
     * with two already up to date gives pendingCount 3.
     */
    public static void setDownloadQueue(ArrayList<RequiredFile> downloadQueue) {
        synchronized (lock) {
            FileManager.downloadQueue = downloadQueue;
            pendingCount = 0;

            // Count up the files which arent up to date
            for (RequiredFile file : downloadQueue) {
                if (file.upToDate != true)
                    pendingCount++;
            }
        }
    }

    public static void reportMediaInventory(Context context) {
        try
        {
            // Construct the XML doc for the media inventory.
            XmdsClient client = XmdsClientFactory.createClient(context);

            String inventoryXml;

            // Only XMDS version 3 gets the client type, version, code and MAC address attributes
            // on the root element.
            if (client.getXmdsVersion() != 3) {
                inventoryXml = "<files>";
            }
            else {
                inventoryXml = "<files clientType=\"android\" clientVersion=\"" + AppState.getVersionName(context) + "\" clientCode=\"" + AppState.getVersionCode(context) + "\" macAddress=\"" + DeviceIdentifier.getMacAddress2(context) + "\">";
            }

            // Example: lastChecked="2000-01-31 13:05:09"; HH is the 24-hour clock.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

            for (RequiredFile file : downloadQueue) {
                // media inventory
                DateTime lastChecked = new DateTime(file.date);
                inventoryXml += "<" + "file type=\"" + file.type + "\" id=\"" + file.id + "\" complete=\"" + ((file.upToDate) ? "1" : "0") + "\" lastChecked=\"" + lastChecked.toString(formatter) + "\" md5=\"" + file.md5 + "\" />";
            }

            inventoryXml += "</files>";

            // Pass the inventory to the client.
            client.mediaInventory(inventoryXml);

        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:FileManager", "Unable to report media inventory: " + e.getMessage()));
        }
    }

    /**
     * Adds the always-kept names to the caller's list, so the argument itself is changed. A file
     * not in the list is deleted when it was last modified more than 604800000 ms (7 × 24 × 3600 ×
     * 1000, one week) ago, or at any age when free space is at or below 10 percent. Each deleted
     * file also loses its checksum, but the table is not saved here.
     */
    public static void tidyLibrary(Context context, ArrayList<String> filesToKeep) {

        FileManager fileManager = FileManager.getInstance(context);

        if (!isStorageWritable(context))
            return;

        // Always add in files that we absolutely need to keep!
        filesToKeep.add("XIBO");
        filesToKeep.add("FILEMANAGER"); // File manager checksums
        filesToKeep.add("schedule.xml"); // The schedule
        filesToKeep.add("rf.xml");
        filesToKeep.add("0.xlf");
        filesToKeep.add("logo.png"); // Logo
        filesToKeep.add("splash.png"); // Default splash screen image
        filesToKeep.add("legacy_jquery-cycle.min.js"); // JS for built-in html-based layouts
        filesToKeep.add("legacy_jquery.fittext.js"); // -- // --
        filesToKeep.add("legacy_jquery.marquee.js"); // -- // --
        filesToKeep.add("legacy_jquery.min.js"); // -- // --
        filesToKeep.add("legacy_xibo-text-render.js"); // -- // --

        // Splash Screen replacement
        if (!AppSettings.getSplashScreenReplacement().isEmpty()) {
            filesToKeep.add(AppSettings.getSplashScreenReplacement());
        }
        // Built once before the loop, so every file is judged against the same free-space figure
        // even as deletions free space.
        MemoryReport memoryReport = MemoryReport.getFullReport(context);

        // Iterate over all files in the library
        File[] files;

        if (AppSettings.isExternalStorage()) {
            files = new File(AppSettings.getStoragePath()).listFiles();
        }
        else {
            files = context.getFilesDir().listFiles();
        }

        for (File file : files) {

            if (filesToKeep.contains(file.getName()))
                continue;

            // Keep files that have been changed in the last week
            if (file.lastModified() + 604800000 < System.currentTimeMillis() || memoryReport.availableSpacePercent <= 10) {
                file.delete();
                fileManager.removeChecksum(file.getName());

                // Example: deleting "55.htz" also removes the sibling folder "package_55"; the
                // folder's contents are removed first.
                if (file.getName().endsWith(".htz")) {
                    File packagedFile = new File(file.getParent() + File.separator + "package_" + file.getName().replace(".htz", ""));

                    if (packagedFile.exists() && packagedFile.isDirectory()) {
                        try {
                            deleteRecursively(packagedFile);
                        } catch (IOException e) {
                            XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:FileManager", "libraryTidy: Unable to delete packaged html folder " + file.getName() + ", e: " + e.getMessage()));
                        }
                    }
                }
            }
        }
    }

    /***
     * Delete a folder recursively
     *
     * @param fileOrDirectory
     * @throws FileNotFoundException
     */
    public static void deleteRecursively(File fileOrDirectory) throws FileNotFoundException {
        // Depth first: children go before their parent, because File.delete fails on a non-empty
        // folder. The first failed delete throws, and anything left after it is not deleted.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);
        }

        if (!fileOrDirectory.delete())
            throw new FileNotFoundException("Failed to delete file: " + fileOrDirectory);

    }

    /***
     * Unzip a zip file to a specified destination.
     *
     * @param sourceZip
     * @param destDirectory
     */
    public static void unzip(File sourceZip, File destDirectory) throws IOException {
        // Each entry's target is resolved against destDirectory. A regular entry overwrites any
        // file of the same name, and both streams are closed in finally blocks even on failure.
        ZipInputStream zipFileStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceZip)));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            String destPath = destDirectory.getCanonicalPath();

            while ((entry = zipFileStream.getNextEntry()) != null) {
                File file = new File(destDirectory, entry.getName());

                String filePath = file.getCanonicalPath();
                // Canonical paths resolve ".." and links. Example: destination /files/package_55
                // with entry "../x.js" resolves to /files/x.js, which fails both tests and aborts
                // the extraction. Appending the separator stops /files/package_555 from passing as
                // inside /files/package_55.
                if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator))
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());

                File dir = entry.isDirectory() ? file : file.getParentFile();
                // A folder that another extraction of the same package made meanwhile counts as made
                if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());

                if (entry.isDirectory())
                    continue;

                FileOutputStream fos = new FileOutputStream(file);
                try {
                    while (true) {
                        // ZipInputStream returns -1 at the end of the current entry rather than
                        // the end of the archive, so this loop copies exactly one entry.
                        int size = zipFileStream.read(buffer);
                        if (size == -1)
                            break;
                        fos.write(buffer, 0, size);
                    }
                } finally {
                    fos.close();
                }
            }
        } finally {
            zipFileStream.close();
        }
    }
}
