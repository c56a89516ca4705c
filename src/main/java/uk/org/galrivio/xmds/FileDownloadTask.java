/*
 * Downloads one required file from the XMDS service in chunks and appends each chunk to the local
 * file. It then checks the file's MD5 and records or removes the checksum in FileManager.
 * setListener must be called before run, because setWorkerThread synchronizes on the listener.
 * After success or failure alike it lowers FileManager's pending count. If the count is zero or
 * below after that, it reports the media inventory and posts a schedule update.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import de.greenrobot.event.EventBus;

import org.ksoap2.SoapFault;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.ScheduleUpdateEvent;
import uk.org.galrivio.messages.LayoutChangedEvent;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.soap.XmdsClientFactory;

public class FileDownloadTask implements Runnable {

    final private String logTag = "XFA:GetFile";

    private XmdsTaskManager listener;
    private Context context;
    private RequiredFile request;
    private Thread workerThread;

    public FileDownloadTask(Context context, RequiredFile request) {
        this.context = context;
        this.request = request;
    }

    public void setListener(XmdsTaskManager listener) {
        this.listener = listener;
    }


    public void setWorkerThread(Thread workerThread) {
        // A null listener makes this block throw NullPointerException, so setListener must come
        // first.
        synchronized (listener) {
            this.workerThread = workerThread;
        }
    }

    @Override
    public void run() {

        setWorkerThread(Thread.currentThread());
        // downloading is true only while chunks are being fetched.
        request.downloading = true;

        try {

            // A request already marked up to date skips the loop and goes straight to the MD5
            // check.
            while (!request.upToDate) {
                downloadChunk();
                advanceChunk();
            }

            request.downloading = false;

            final String fileMd5 = RequiredFile.md5(FileManager.getFile(context, request.path));
            final FileManager fileManager = FileManager.getInstance(context);
            if (fileMd5.equalsIgnoreCase(request.md5)) {
                request.upToDate = true;
                fileManager.putChecksum(request.path, request.md5);
            } else {
                // Get rid of the entry
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.ERROR, logTag, "MD5 error for downloaded file: " + request.path + ". [Calculated: " + fileMd5 + "] [Xmds: " + request.md5 + "]"));
                fileManager.removeChecksum(request.path);
                request.upToDate = false;
            }

            // Save the checksums
            fileManager.saveChecksums(context);

        } catch (SoapFault soapFault) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, logTag, soapFault.getMessage()));
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.ERROR, logTag, e.getMessage()));
        }

        // If this is a layout then update our tracking
        if (AppSettings.isExpireModifiedLayouts() && request.type.equals("layout")) {
            try {
                // Raise a notification that this layout has changed
                EventBus.getDefault().post(new LayoutChangedEvent(Integer.parseInt(request.id)));
            } catch (NumberFormatException e) {
                // Ignore these.
            }
        }

        // Cleared again here because an exception skips the reset inside the try.
        request.downloading = false;

        FileManager.decrementPendingCount();

        if (FileManager.getPendingCount() <= 0) {
            FileManager.reportMediaInventory(context);
            EventBus.getDefault().post(new ScheduleUpdateEvent());
        }
    }

    /**
     * Layouts arrive in one request. Other files move forward by sizeLimit: size 2500 with limit
     * 1000 fetches 0-1000 and 1000-2000, shrinks the limit to 500 for the last chunk, and stops at
     * 2500.
     */
    private void advanceChunk() {
        if (request.type.equals("layout")) {
            request.upToDate = true;
        } else {
            request.partialLength += request.sizeLimit;
            if (request.size > request.partialLength) {
                // final chunk may need to be smaller
                final long remaining = request.size - request.partialLength;
                if (remaining < request.sizeLimit) {
                    request.sizeLimit = remaining;
                }
            } else {
                request.upToDate = true;
            }
        }
    }

    private void downloadChunk() throws Exception {
        final XmdsClient xmdsClient = XmdsClientFactory.createClient(context);
        // Version 3 services identify the file by its path, others by its id.
        final byte[] data = xmdsClient.getFileChunk(xmdsClient.getXmdsVersion() == 3 ? request.path : request.id + "", request.type, request.partialLength, request.sizeLimit);

        if (data.length == 0) {
            throw new Exception("Empty response from web service");
        }

        final File f = FileManager.getFile(context, request.path);
        // Opens in append mode, so chunks build the file in request order after any bytes already
        // in it.
        final FileOutputStream fos = new FileOutputStream(f, true);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }
}
