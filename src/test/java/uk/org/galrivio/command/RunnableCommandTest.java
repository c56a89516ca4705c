/*
 * Runs each kind of command the way the app submits it, through XmdsTaskManager, then waits up to
 * about 10 s for its effect. That effect may be a broadcast, a changed default time zone, an
 * EventBus event, bytes written to a shadowed USB serial device, a packet at a local SICP display
 * server, a log row, or a report reaching a local HTTP CMS. Before each test the server URL points
 * at that CMS, the XMDS version is set to 5, the player is enabled and the log table is emptied.
 * Afterwards the URL, the enabled flag and the default time zone are put back.
 */
package uk.org.galrivio.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import sicp.SicpServer;
import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.SyncDatabase;
import uk.org.galrivio.messages.GravityEvent;
import uk.org.galrivio.messages.LicenceCheckEvent;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.sicp.SicpConnection;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

/** Each command type run as the app submits it. */
@Config(shadows = RunnableCommandTest.SerialDevice.class)
public class RunnableCommandTest extends PlayerTestCase {
    private final Application context = RuntimeEnvironment.getApplication();
    private final TimeZone timeZone = TimeZone.getDefault();
    /**
     * A StringBuffer, because the HTTP server's thread appends request bodies while the test
     * thread reads them.
     */
    private final StringBuffer cmsRequests = new StringBuffer();
    private HttpServer cms;
    /**
     * Volatile, because the EventBus handlers may set it on a different thread from the one where
     * the waitFor loop reads it.
     */
    private volatile Object event;

    /** The USB serial device: records what is written to it and answers "OK". */
    @Implements(UsbDeviceConnection.class)
    public static class SerialDevice extends ShadowUsbDeviceConnection {
        /**
         * Static, so the test can reach what a shadow instance recorded; serialDevice resets it
         * before each use.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Set on the command's thread and polled on the test's thread, hence volatile.
         */
        static volatile boolean closed;
        /**
         * Kept per connection: the first read gets the answer, and every later read waits out its
         * timeout and returns -1.
         */
        private boolean answered;

        @Implementation
        protected void close() {
            closed = true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Writes from the command go to the OUT endpoint; all length bytes are kept and
            // reported as written.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                received.write(buffer, 0, length);
                return length;
            }
            if (answered) {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return -1;
            }
            answered = true;
            // Four bytes, OK followed by CR and LF, so the read buffer must hold at least 4.
            System.arraycopy("OK\r\n".getBytes(), 0, buffer, 0, 4);
            return 4;
        }
    }

    /** A CMS that records the requests it gets: the validation result is reported to it. */
    @Before
    public void startCms() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the server URL.
        cms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cms.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream body = exchange.getRequestBody();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until read returns -1 at the end of the body, or 0.
                for (int n; (n = body.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                cmsRequests.append(bytes.toString("UTF-8"));
                // Replies 500 with no body (-1); the tests look only at what was received,
                // whatever the reply.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        cms.start();
        // Written straight into the static fields, so no settings load is needed to point the
        // player at this CMS.
        ReflectionHelpers.setStaticField(AppSettings.class, "serverUrl", "http://127.0.0.1:" + cms.getAddress().getPort() + "/xmds.php");
        ReflectionHelpers.setStaticField(AppState.class, "xmdsVersion", 5);
        Xibo.setEnabled(true);
        // Emptied so that logged, which needs exactly one matching row, only sees rows from this
        // test.
        SyncDatabase.getInstance(context).getWritableDatabase().delete("log", null, null);
    }

    @After
    public void stopCms() {
        cms.stop(0);
        Xibo.setEnabled(false);
        ReflectionHelpers.setStaticField(AppSettings.class, "serverUrl", "");
        TimeZone.setDefault(timeZone);
    }

    /**
     * EventBus calls this only in tests that register this instance; it keeps the latest event for
     * waitFor.
     */
    public void onEvent(GravityEvent event) {
        this.event = event;
    }

    public void onEvent(LicenceCheckEvent event) {
        this.event = event;
    }

    /**
     * Polls up to 200 times at 50 ms each, about 10 s, then asserts once more so that a timeout
     * fails on the condition's last value.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * The code is always "test"; a null validation means the command is given no validation
     * string.
     */
    private void run(String commandString, String validation) {
        Command command = new Command();
        command.code = "test";
        command.commandString = commandString;
        command.validationString = validation;
        XmdsTaskManager.submitCommand(new RunnableCommand(context, command));
    }

    private void waitForReport(final String report) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The CMS receives the report XML-escaped, so each &quot; is turned back into a
                // quote before the JSON fragment is matched.
                return cmsRequests.toString().replace("&quot;", "\"").contains(report);
            }
        });
    }

    @Test
    public void intentIsSentWithItsTypedExtras() throws Exception {
        // Extras are a JSON array of name, type and value; each type used here (string, int, bool,
        // intArray) must come out as the matching Java extra type.
        run("intent|broadcast|test.ACTION|[{\"name\":\"s\",\"type\":\"string\",\"value\":\"x\"},{\"name\":\"n\",\"type\":\"int\",\"value\":3},"
                + "{\"name\":\"b\",\"type\":\"bool\",\"value\":true},{\"name\":\"a\",\"type\":\"intArray\",\"value\":[1,2]}]", null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(context).getBroadcastIntents().isEmpty();
            }
        });
        Intent intent = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals("test.ACTION", intent.getAction());
        assertEquals("x", intent.getStringExtra("s"));
        assertEquals(3, intent.getIntExtra("n", 0));
        assertTrue(intent.getBooleanExtra("b", false));
        assertArrayEquals(new int[]{1, 2}, intent.getIntArrayExtra("a"));
    }

    @Test
    public void shellOutputIsValidatedAndReported() throws Exception {
        // Device owner: the shell runs through sh where su is not available
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(DeviceAdmin.getComponentName(context));
        // The validation string hello must match the echo output for lastCommandSuccess to be
        // reported as true.
        run("echo hello", "hello");
        waitForReport("{\"lastCommandSuccess\":\"true\"");
    }

    @Test
    public void timezoneIsSet() throws Exception {
        // The command changes the JVM's default zone; stopCms restores the zone that was saved
        // when the test was created.
        run("timezone|Pacific/Auckland", null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TimeZone.getDefault().getID().equals("Pacific/Auckland");
            }
        });
    }

    @Test
    public void resizePostsTheGravity() throws Exception {
        EventBus.getDefault().register(this);
        // resize|50|top-left must arrive as a GravityEvent with position 50 and gravity top-left.
        run("resize|50|top-left", null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return event instanceof GravityEvent;
            }
        });
        assertEquals(50, ((GravityEvent) event).getPosition());
        assertEquals("top-left", ((GravityEvent) event).getGravity());
    }

    @Test
    public void licenceCheckIsRequested() throws Exception {
        EventBus.getDefault().register(this);
        run("licenceCheck", null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return event instanceof LicenceCheckEvent;
            }
        });
    }

    /**
     * Builds a device at the path the rs232 commands name. Its control interface has no endpoints,
     * and its data interface has a bulk IN endpoint 0x81 (the high bit marks IN) and a bulk OUT
     * endpoint 0x02, each of 64 bytes.
     */
    private UsbDevice serialDevice(boolean permission) {
        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[]{control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x43, 2, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // When permission is false, the manager reports no permission for the device, so the
        // command has to ask for it first.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        SerialDevice.received.reset();
        SerialDevice.closed = false;
        return device;
    }

    @Test
    public void rs232WritesHexToTheSerialDeviceAndReportsItsAnswer() throws Exception {
        serialDevice(true);

        // The payload 0d 0a ff is hex and must reach the device as three bytes; the shadow's OK
        // answer matches the validation string, so success is reported.
        run("rs232|/dev/bus/usb/001/002,9600,1,0,0,8,1|0d 0a ff", "OK");
        waitForReport("{\"lastCommandSuccess\":\"true\"");
        assertArrayEquals(new byte[]{0x0d, 0x0a, (byte) 0xff}, SerialDevice.received.toByteArray());
    }

    @Test
    public void rs232ClosesTheDeviceWhenItsSettingsAreWrong() throws Exception {
        serialDevice(true);
        // "one" stands where a number is expected, so the settings cannot be used, and the
        // connection must still be closed.
        run("rs232|/dev/bus/usb/001/002,9600,one,0,0,8|hi", null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SerialDevice.closed;
            }
        });
    }

    @Test
    public void rs232AsksForUsbPermissionFirst() throws Exception {
        UsbDevice device = serialDevice(false);
        run("rs232|/dev/bus/usb/001/002,9600,1,0,0,8|hi", null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The command registers a receiver for this action before it asks; finding that
                // receiver shows the request was made.
                return !shadowOf(context).getReceiversForIntent(new Intent("uk.org.galrivio.alarms.GRANTED_USB_PERMISSION")).isEmpty();
            }
        });
        // The user grants it: the system broadcasts the answer to the command's receiver
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent("uk.org.galrivio.alarms.GRANTED_USB_PERMISSION").setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Runs the main looper so that the registered receiver gets the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After permission is granted, the command goes ahead and writes its payload hi.
                return SerialDevice.received.toString().equals("hi");
            }
        });
    }

    @Test
    public void tpvLedPacketReachesTheDisplayAndItsAckIsAccepted() throws Exception {
        // The TPV maker makes the player treat this device as a TPV display for the tpv_led
        // command.
        ShadowBuild.setManufacturer("TPV");
        AppSettings.setAuditLogLevel(true);
        final File log = File.createTempFile("sicp", ".log");
        // Port 0 lets the display server choose a free port, and SicpConnection.port is pointed at
        // it.
        SicpServer display = new SicpServer(0, log);
        display.start();
        try {
            SicpConnection.port = display.getPort();
            run("tpv_led|red", null);
            // Success is logged once the display's ACK came back within the 2 s the command waits
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return logged("audit", "run: output was: []");
                }
            });
            // The server's log must start with this exact packet as the first thing it received.
            assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("received 06 01 00 F2 02 F7 from "));
        } finally {
            display.stop();
            // The port and the audit level are put back for later tests.
            SicpConnection.port = 5000;
            AppSettings.setAuditLogLevel(false);
            log.delete();
        }
    }

    @Test
    public void rebootOnTpvIsBroadcastToTheDisplay() throws Exception {
        ShadowBuild.setManufacturer("TPV");
        // On a TPV device, reboot must come out as a broadcast with the display's reboot action.
        run("reboot", null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(context).getBroadcastIntents().isEmpty();
            }
        });
        assertEquals("php.intent.action.REBOOT", shadowOf(context).getBroadcastIntents().get(0).getAction());
    }

    /**
     * True only when exactly one row matches, so duplicate rows also count as not logged.
     */
    private boolean logged(String category, String message) {
        Cursor cursor = SyncDatabase.getInstance(context).getReadableDatabase().query("log", new String[]{"message"},
                "cat = ? AND message = ?", new String[]{category, message}, null, null, null);
        boolean found = cursor.getCount() == 1;
        cursor.close();
        return found;
    }

    @Test
    public void malformedCommandIsLoggedAsAnError() throws Exception {
        // "half" stands where a number is expected, so the parse error's message must be logged
        // under error with the run: prefix.
        run("resize|half", null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logged("error", "run: For input string: \"half\"");
            }
        });
    }
}
