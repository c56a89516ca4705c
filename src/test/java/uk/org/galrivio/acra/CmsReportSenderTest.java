/*
 * Checks that a crash reported to ACRA ends up as an error row in the player's log. ACRA is
 * started again on the current Application, and a silent exception is handed to it. The sender
 * service's work method is then invoked with the extras ACRA's starter would give it, and the test
 * polls the log for the row stored under the CMS sender's tag.
 */
package uk.org.galrivio.acra;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.PlayerTestCase;

public class CmsReportSenderTest extends PlayerTestCase {
    @Test
    public void crashBecomesAnErrorLogRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ACRA keeps the first test's Application in static fields: start it as in a new process
        for (String name : new String[] { "mApplication", "configProxy", "errorReporterSingleton" }) {
            Field field = ACRA.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        ACRA.init(RuntimeEnvironment.getApplication());
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("Crash for the test"));

        // The work ACRA's SenderServiceStarter gives its sender service, which runs the app's senders
        Intent work = new Intent().putExtra(SenderService.EXTRA_ONLY_SEND_SILENT_REPORTS, true)
                .putExtra(SenderService.EXTRA_APPROVE_REPORTS_FIRST, true).putExtra(SenderService.EXTRA_ACRA_CONFIG, ACRA.getConfig());
        SenderService service = Robolectric.buildService(SenderService.class).create().get();
        Method onHandleWork = SenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // onHandleWork is not public, so it is called by reflection on the test's own thread
        // instead of through a started service.
        onHandleWork.invoke(service, work);

        String row = LogRows.waitFor(context, "XFA:CmsSender");
        // The row is also the failure message, so a failing run shows what was stored; null means
        // no row came within the LogRows wait.
        assertTrue(row, row != null && row.startsWith("error: ") && row.contains("Crash for the test"));
    }
}
