package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.io.Files;

import java.io.File;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.messages.ScheduleUpdateEvent;
import uk.org.galrivio.messages.LayoutChangedEvent;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.soap.XmdsClientFactory;

public class RemoteResourceTask implements Runnable {

    private final String tag = "XFA:RetrieveRemoteResource";
    private Context context;

    private boolean writeToFile = false;

    private RequiredFile requiredFile;
    private String sourceUrl;
    private String fileName;

    // Fields related to an XMDS resource
    private String regionId;
    private String mediaId;
    private int layoutId;

    private double viewportWidth;


    private XmdsTaskManager xmdsHandler;
    private Thread thread;

    /**
     * Constructor for a remote resource associated with a required file
     */
    public RemoteResourceTask(Context appContext, RequiredFile requiredFile, String url, String localFileName) {
        this(appContext, url, localFileName);
        setRequiredFile(requiredFile);
    }

    /**
     * Constructor for a remote resource saved to a local file
     */
    public RemoteResourceTask(Context appContext, String sourceUrl, String localFileName) {
        context = appContext;
        this.sourceUrl = sourceUrl;
        fileName = localFileName;
    }

    public RemoteResourceTask(Context appContext, RequiredFile requiredFile, int layoutId, String regionId, String mediaId, String localFileName) {
        this(appContext, layoutId, regionId, mediaId, 0, localFileName);
        setRequiredFile(requiredFile);
    }

    public RemoteResourceTask(Context appContext, int layoutId, String regionId, String mediaId, double viewportWidth, String localFileName) {
        context = appContext;
        writeToFile = true;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.mediaId = mediaId;
        this.viewportWidth = viewportWidth;
        fileName = localFileName;
    }

    public void setXmdsHandler(XmdsTaskManager xmdsHandler) {
        this.xmdsHandler = xmdsHandler;
    }


    public void setThread(Thread thread) {
        synchronized (xmdsHandler) {
            this.thread = thread;
        }
    }

    public void setRequiredFile(RequiredFile requiredFile) {
        this.requiredFile = requiredFile;
    }

    /**
     * Does this Task have a required file associated to it
     * @return true or false
     */
    public boolean hasRequiredFile() {
        return requiredFile != null;
    }

    public boolean isWriteToFile() {
        return writeToFile;
    }

    @Override
    public void run() {
        try {
            setThread(Thread.currentThread());

            if (requiredFile != null)
                requiredFile.downloading = true;

            // If we have a regionId, then we should use the XMDS GetResource method instead
            if (writeToFile) {
                try {
                    // Get the resource
                    XmdsClient xmdsClient = XmdsClientFactory.createClient(context);
                    String resourceHtml = xmdsClient.getResource(layoutId, regionId, mediaId);

                    if (requiredFile != null)
                        requiredFile.downloading = false;

                    if (viewportWidth > 0) {
                        resourceHtml = resourceHtml.replace("[[ViewPortWidth]]", viewportWidth + "");
                    }

                    // Write to a file.
                    File webTemplate = FileManager.getFile(context, fileName);

                    Files.write(resourceHtml.getBytes(), webTemplate);

                    if (requiredFile != null)
                        requiredFile.upToDate = true;

                } catch (Exception e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, tag, "Unable to get: " + fileName + ". E = " + e.getMessage()));
                }
            }
            else {
                // Download from the required file
                if (requiredFile != null) {
                    FileManager.downloadFile(context, requiredFile);
                } else {
                    FileManager.saveRemoteResource(context, sourceUrl, fileName);
                }
            }
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, "RetrieveRemoteResource - Run", e.getMessage()));
        }

        // Any post-processing that we might do after calling saveRemoteResource() within the try

        if (requiredFile != null) {

            if (!requiredFile.downloading) {
                // What type is it? Is it a layout? Do we need to expire it from cache?
                try {
                    if (AppSettings.isExpireModifiedLayouts() && requiredFile.type.equals("layout")) {
                        // Expire the layout
                        EventBus.getDefault().post(new LayoutChangedEvent(Integer.parseInt(requiredFile.id)));
                    }
                } catch (NumberFormatException nfe) {
                    // Ignore
                }
            }

            requiredFile.downloading = false;
            FileManager.decrementPendingCount();

            if (FileManager.getPendingCount() <= 0) {
                FileManager.reportMediaInventory(context);

                // Event to kick off the next stage of processing
                EventBus.getDefault().post(new ScheduleUpdateEvent());
            }
        }
    }
}
