package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.org.galrivio.error.XmdsException;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.AppResources;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.MemoryReport;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.soap.XmdsClientFactory;

public class RequiredFilesTask {
    private final String tag = "XFA:RequiredFiles";
    private final String fileName = "rf.xml";
    private Context context;
    /**
     * Rebuilt by populateFiles on every download, then read by the update, queue and tidy steps
     * that follow.
     */
    private ArrayList<RequiredFile> files = new ArrayList<RequiredFile>();

    public RequiredFilesTask(Context context) {
        this.context = context;
    }

    public void download() {
        if (AppState.isLicensed(context)) {
            if (FileManager.isStorageWritable(context)) {
                try {
                    AppState.setSendStatus(context.getString(AppResources.StringResources.status_required_files_pending));
                    boolean useLastSaved = false;
                    String result = "";

                    // Use the last rf.xml if its checksum has not changed.
                    if (AppState.isRequiredFilesChanged()) {
                        XmdsClient client = XmdsClientFactory.createClient(context);
                        result = client.getRequiredFiles();

                        // An empty reply returns early, leaving the pending status and the saved
                        // rf.xml unchanged.
                        if (result.isEmpty())
                            return;

                        // Save rf.xml first
                        File file = FileManager.getFile(context, fileName);
                        // Both the saved bytes and the stored CRC use the platform default
                        // charset, since crc32 also calls getBytes without a charset.
                        byte[] bytes = result.getBytes();
                        Files.write(bytes, file);

                        AppState.setRequiredFilesCrc(RequiredFile.crc32(result));

                        parseXmlString(result);
                    } else {
                        // Just load from storage and move on
                        loadFromStorage();
                        // Only affects the final status text, which reports the step as skipped
                        // instead of up to date.
                        useLastSaved = true;
                    }

                    // Download files
                    int queued = 0;
                    ArrayList<String> currentFiles = new ArrayList<>();
                    // Acts as a running budget: with 500 MB free and out-of-date files of 300 MB
                    // and 250 MB, the first is queued, leaving 200, and the second is skipped
                    // because 250 > 200.
                    long allocatedSpace = MemoryReport.getAvailableSpace(context);

                    // update() must run first: it sets upToDate and partialLength, appends .xlf to
                    // non-HTTP layout paths and builds resource paths.
                    for (RequiredFile file : this.files)
                        file.update();

                    // The full list is passed on, including files skipped for space or submission
                    // errors. Set before any download is queued, so none finishes uncounted.
                    FileManager.setDownloadQueue(this.files);

                    for (RequiredFile file : this.files) {
                        // If the file is not updated then we need to download it.
                        if (!file.upToDate) {
                            // Check for enough space
                            if (file.size > allocatedSpace) {
                                // A skipped file is not added to currentFiles, because continue
                                // jumps past the add at the end of the loop.
                                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, tag, "Insufficient storage for " + file.path));
                                continue;
                            }

                            // The space is reserved before the download is submitted, so it is
                            // deducted even if submission then throws.
                            allocatedSpace -= file.size;

                            try {
                                // Resources and HTTP downloads go to the XMDS queue as
                                // RemoteResourceTask; all other files go to the file queue as
                                // FileDownloadTask.
                                if (file.type.equals("resource")) {
                                    XmdsTaskManager.submitXmdsTask(new RemoteResourceTask(context, file, file.layoutId, file.regionId, file.mediaId, file.path));
                                } else if(file.httpDownload) {
                                    // Create a HttpFileDownload Task instead
                                    XmdsTaskManager.submitXmdsTask(new RemoteResourceTask(context, file, file.url, file.path));
                                } else {
                                    XmdsTaskManager.submitFileTask(new FileDownloadTask(context, file));
                                }

                                // Only the downloads that were queued are counted.
                                queued++;

                            } catch (XmdsException xe) {
                                // A submission failure is logged and the file is left out of
                                // currentFiles.
                                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, tag, xe.getMessage()));
                                continue;
                            }
                        }
                        // Collects the up-to-date files and those just queued; this is the list of
                        // paths the library tidy is given.
                        currentFiles.add(file.path);
                    }

                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, tag, "Need to download " + queued + " out of " + files.size() + " files"));

                    if (useLastSaved)
                        AppState.setSendStatus(context.getString(AppResources.StringResources.status_skipped));
                    else
                        AppState.setSendStatus(context.getString(AppResources.StringResources.cms_status_schedule_utd));

                    FileManager.reportMediaInventory(context);

                    // Tidy the directory
                    try {
                        // A failure while tidying is logged and does not change the status already
                        // set.
                        FileManager.tidyLibrary(context, currentFiles);
                    } catch (Exception e) {
                        XmdsTaskManager.submitLogEvent(new LogEntry(context, tag, "Unable to tidy the library. " + e.getMessage()));
                    }

                    currentFiles.clear();
                } catch (SoapFault e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, tag, e.getMessage()));
                    // SOAP faults get their own status prefix, separate from other errors.
                    AppState.setSendStatus("SOAP " + context.getString(AppResources.StringResources.status_error));
                } catch (Exception e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, tag, e.getMessage()));
                    AppState.setSendStatus(context.getString(AppResources.StringResources.status_error));
                }
            } else {
                AppState.setSendStatus(context.getString(AppResources.StringResources.status_storage_not_available));
            }
        } else {
            AppState.setSendStatus(context.getString(AppResources.StringResources.cms_status_not_licenced));
        }
    }

    /**
     * The stream is closed in the finally block even if parsing throws, and the exception then
     * reaches download's handler.
     */
    private void loadFromStorage() throws IOException, ParserConfigurationException, SAXException {
        FileInputStream is = FileManager.getInstance(context).openFile(context, fileName);

        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = fact.newDocumentBuilder();

        Document doc;
        try {
            doc = builder.parse(new InputSource(is));
        } finally {
            is.close();
        }
        populateFiles(doc);
    }

    private void parseXmlString(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        Document doc = documentBuilder.parse(new InputSource(new StringReader(xml)));

        populateFiles(doc);
    }

    /**
     * True only for a non-null name with no directory part, excluding "." and "..": "clip.mp4"
     * passes, while "a/clip.mp4" fails because getName returns "clip.mp4".
     */
    private static boolean isLibraryFileName(String name) {
        return name != null
                && name.equals(new File(name).getName())
                && !name.equals(".")
                && !name.equals("..");
    }

    private void populateFiles(Document doc) {
        files.clear();

        // If version is 3 or less then we can pull the version instructions
        XmdsClient client = XmdsClientFactory.createClient(context);

        // For XMDS versions 3 and below, the root's version_instructions attribute is written to
        // version.json; a failure is only logged.
        if (client.getXmdsVersion () <= 3) {
            try {
                String versionInstructions = doc.getDocumentElement().getAttribute("version_instructions");
                File file = FileManager.getFile(context, "version.json");
                byte[] bytes = versionInstructions.getBytes();
                Files.write(bytes, file);
            } catch (Exception e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, "populateRequiredFiles", "Unable to set version information."));
            }
        }

        // Matches file elements at any depth in the document, not just direct children of the
        // root.
        NodeList nList = doc.getElementsByTagName("file");

        for (int i = 0; i < nList.getLength(); i++) {
            Node n = nList.item(i);
            if (n instanceof Element) {
                Element e = (Element) n;

                // Skip blacklists
                String fileType = e.getAttribute("type");
                if (fileType.equals("blacklist"))
                    continue;

                // Create a RequiredFile object
                RequiredFile f = new RequiredFile(context);

                f.type = e.getAttribute("type");
                f.id = e.getAttribute("id");

                // Various other settings depending on the type
                if (f.type.equals("resource")) {
                    // Resource file,
                    try {
                        // If either number fails to parse, both layoutId and updated are set to 0,
                        // even if layoutid itself parsed.
                        f.layoutId = Integer.parseInt(e.getAttribute("layoutid"));
                        f.updated = Integer.parseInt(e.getAttribute("updated"));
                    } catch (NumberFormatException nfe) {
                        f.layoutId = 0;
                        f.updated = 0;
                    }

                    f.regionId = e.getAttribute("regionid");
                    f.mediaId = e.getAttribute("mediaid");
                } else {
                    // media/layout file
                    f.path = e.getAttribute("path");
                    f.md5 = e.getAttribute("md5");

                    try {
                        // A missing or non-numeric size becomes 0, so the space check never skips
                        // that file.
                        f.size = Integer.parseInt(e.getAttribute("size"));
                    } catch (NumberFormatException nfe) {
                        f.size = 0;
                    }

                    // Look for HTTP downloads specifically - resource is to fall through
                    try {
                        // Find out if we should do this as a http download
                        String download = e.getAttribute("download");

                        // For HTTP downloads the original path becomes the URL, and the local name
                        // is saveAs or, when saveAs is empty, the text after the last '/': a path
                        // ending in /media/clip.mp4 is saved as clip.mp4.
                        if(download.equals("http")) {
                            // Set the URL to equal the path ?
                            String saveAs = e.getAttribute("saveAs");

                            // Set it to save with this name
                            f.httpDownload = true;
                            f.url = f.path;

                            // If saveAs is empty
                            if(Strings.isNullOrEmpty(saveAs))
                                saveAs = f.path.substring(f.path.lastIndexOf('/') + 1, f.path.length());

                            f.path = saveAs;
                        }
                    } catch (Exception ex) {
                        // Do not do an http download
                        f.httpDownload = false;
                    }
                }

                // Files are stored by name directly in the library
                String localName = f.type.equals("resource")
                        ? f.layoutId + "_" + f.regionId + "_" + f.mediaId + ".html"
                        : f.path;

                // Uses the same resource naming as RequiredFile.update; layouts are checked before
                // update appends .xlf. Invalid names are logged and left out of the list.
                if (!isLibraryFileName(localName)) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, tag, "Invalid file name for file " + f.id + ": " + localName));
                    continue;
                }

                // Add to the file collection
                files.add(f);
            }
        }
    }
}
