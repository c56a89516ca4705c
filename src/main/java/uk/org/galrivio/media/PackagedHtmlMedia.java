package uk.org.galrivio.media;

import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Packaged HTML
 */
public class PackagedHtmlMedia extends WebViewMedia {
    final public String typeTag = "XFA:PackagedHtml";

    private String sourceUri = "";
    private Thread extractThread = null;

    private boolean extracting = false;
    private boolean pendingStart = false;

    public PackagedHtmlMedia(Player player, FrameLayout container) {
        super(player, container);
    }

    @Override
    public void markReady() {
        super.markReady();

        this.transparent = false;
        this.useCache = true;
        this.sourceUri = this.options.get("uri");

        // Set the uri to work from
        this.options.put("uri", AppSettings.getLocalServerUrl() + "package_" + resolveFileId() + "/" + this.options.getOr("nominatedFile", "index.html"));
        setReady(true);
    }

    @Override
    public boolean isAvailable() {
        if (!isReady())
            return false;

        return FileManager.getInstance(this.player).isFileAvailable(this.player, this.sourceUri);
    }

    @Override
    public void preload() {
        super.preload();

        this.pendingStart = false;
        this.extracting = false;

        final File packageDir = new File(FileManager.getStorageDir(player.getApplicationContext()) + File.separator + "package_" + resolveFileId());

        // See if we have a directory already
        if (!packageDir.exists()) {
            // Extract the package
            this.extracting = true;
            extractThread = new Thread(extractTask, "ExtractPackage" + fileId);
            extractThread.setName("ExtractPackage" + fileId);
            extractThread.start();
        }
    }

    private Runnable extractTask = new Runnable() {
        @Override
        public void run() {
            try {
                File packageDir = new File(FileManager.getStorageDir(player.getApplicationContext()) + File.separator + "package_" + resolveFileId());
                File packageFile = FileManager.getFile(player.getApplicationContext(), sourceUri);

                // Has the package already been exploded?
                if (!packageDir.exists() || !packageDir.isDirectory()) {
                    // Explode the Archive
                    try {
                        FileManager.unzip(packageFile, packageDir);
                    } catch (IOException e) {
                        XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_GENERAL, typeTag, "preLoad: Unable to extract PackagedHtml archive: " + e.getMessage()));

                        setReady(false);
                    }
                }

                // Start the packaged HTML (if we need to). Locked with start, so a start deferred
                // there is seen here.
                synchronized (PackagedHtmlMedia.this) {
                    extracting = false;

                    if (pendingStart && active) {
                        player.runOnUiThread(startTask);
                    }
                }
            } catch (NullPointerException e) {
                // Released before or while extracting: the media has no player or options left
                Log.e(typeTag, "Unable to extract the package of a released media");
            }
        }
    };

    @Override
    public synchronized void start(int offset) throws Exception {
        // A start that no preload came before extracts the archive first
        if (!this.preloaded)
            preload();

        if (this.extracting) {
            this.pendingStart = true;
            return;
        }

        if (!isReady())
            throw new Exception("Problem loading Package HTML");

        super.start(offset);
    }

    private Runnable startTask = new Runnable() {
        @Override
        public void run() {
            if (active) {
                try {
                    start(0);
                } catch (Exception e) {
                    // No startup action
                }
            }
        }
    };

    private String resolveFileId() {
        return this.options.getOr("fileId", getFileId());
    }
}
