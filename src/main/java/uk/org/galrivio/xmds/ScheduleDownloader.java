/*
 * Downloads the schedule from the XMDS service, saves it as schedule.xml only when it parses as
 * XML, and reports each outcome through AppState's download status. An unlicensed player makes no
 * request. Any failure, including invalid XML or a failed write, is logged and leaves the stored
 * CRC unchanged.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.io.Files;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.AppResources;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.soap.XmdsClientFactory;

public class ScheduleDownloader {
    private Context context;

    public ScheduleDownloader(Context context) {
        this.context = context;
    }

    /**
     * Sets "Pending..." before the request; every path inside the licensed branch then replaces it
     * with a success or error status.
     */
    public void updateSchedule() {
        // Get the schedule.
        if (AppState.isLicensed(context)) {
            // Set status as Pending
            AppState.setDownloadStatus("Pending...");

            try {
                XmdsClient xmdsClient = XmdsClientFactory.createClient(context);
                String schedule = xmdsClient.getSchedule();

                // Verify that the schedule is valid xml.
                if (isValidXml(schedule)) {
                    // Save the schedule results to file.
                    File scheduleXml = FileManager.getFile(context, "schedule.xml");
                    Files.write(schedule.getBytes(), scheduleXml);

                    // Update View
                    AppState.setDownloadStatus(context.getString(AppResources.StringResources.cms_status_schedule_utd));
                    // Set only after the file write succeeds, so a write failure leaves the CRC
                    // matching the previous file.
                    AppState.setScheduleCrc(RequiredFile.crc32(schedule));
                }
                else {
                    // Thrown into the method's own catch so invalid XML shares the logging and
                    // error-status path.
                    throw new Exception("Invalid XML returned by XMDS Schedule, ignoring.");
                }

            } catch (Exception e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, "Schedule", e.getMessage()));

                // UI Changes
                AppState.setDownloadStatus(context.getString(AppResources.StringResources.cms_status_schedule_error));
            }
        }
        else {
            // UI Changes
            AppState.setDownloadStatus(context.getString(AppResources.StringResources.cms_status_not_licenced));
        }
    }

    /**
     * Checks well-formedness only, with no schema; any parser exception, including one from a null
     * string, yields false.
     */
    private boolean isValidXml(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
