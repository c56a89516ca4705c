/*
 * Hands ACRA a new CmsReportSender on each create call, ignoring the context and configuration it
 * receives.
 */
package uk.org.galrivio.acra;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class CmsSenderFactory implements ReportSenderFactory {
    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new CmsReportSender();
    }
}
