package uk.org.galrivio.acra;

import android.content.Context;
import android.util.Log;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class CmsReportSender implements ReportSender {
    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        // Send to XMDS service
        try {
            // The whole crash report goes out as one error log entry. If conversion or submission
            // throws, ACRA is told, so it keeps the report.
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "XFA:CmsSender", errorContent.toJSON().toString()));
        }
        catch (Exception e) {
            Log.e("XFA:CmsSender", "Unable to report crash data.");
            throw new ReportSenderException("Unable to report crash data.", e);
        }
    }
}
