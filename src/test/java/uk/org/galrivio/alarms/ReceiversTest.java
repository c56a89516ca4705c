/*
 * Calls the alarm package's broadcast receivers directly with hand-made intents and checks what
 * each one does: the events it posts on the default EventBus, the activities it starts, the alarms
 * it schedules, the log rows it stores and the offline time it measures. Joda time is fixed where
 * a test needs a moment in the past or future, and is returned to the system clock after each
 * test.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.acra.LogRows;
import uk.org.galrivio.device.NetworkHelper;
import uk.org.galrivio.messages.BitmapLoader;
import uk.org.galrivio.messages.HeartBeatEvent;
import uk.org.galrivio.messages.CollectNowEvent;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

public class ReceiversTest extends PlayerTestCase {
    /**
     * Subscriber in EventBus's onEvent style. It records CollectNowEvent and HeartBeatEvent as the
     * events themselves, but a BitmapLoader only as its path, so a test can compare that path with
     * a plain string.
     */
    public static class Posted {
        public final List<Object> events = new ArrayList<>();

        public void onEvent(CollectNowEvent event) {
            events.add(event);
        }

        public void onEvent(HeartBeatEvent event) {
            events.add(event);
        }

        public void onEvent(BitmapLoader event) {
            events.add(event.getPath());
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Posted posted = new Posted();

    @Before
    public void setUp() {
        // Audit level, so info lines are stored too; collect every 300 s
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("logLevel", "audit").putString("collectInterval", "300").commit();
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        // Registered in each test: the base class drops the default bus after every test, so a
        // subscriber from an earlier test is not on this bus.
        EventBus.getDefault().register(posted);
    }

    @After
    public void reset() {
        DateTimeUtils.setCurrentMillisSystem();
        // The upgrade test sets the server-changed flag; it is cleared here so that later tests
        // start with it off.
        AppSettings.setServerChanged(false);
    }

    @Test
    public void backOnlineCollectsWhenTheLastCollectionIsOlderThanTheInterval() {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_IS_FAILOVER, true);
        // The last sync is stamped 10 minutes ago, which is more than the 300 s interval, so this
        // network change must post one collection.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() - 10 * 60 * 1000);
        AppState.updateSyncTime();
        DateTimeUtils.setCurrentMillisSystem();
        new NetworkReceiver().onReceive(context, change);
        assertEquals(1, posted.events.size());

        // Now the sync is stamped at the present moment, so the interval has not passed: no second
        // event is posted and the count stays 1.
        AppState.updateSyncTime();
        new NetworkReceiver().onReceive(context, change);
        assertEquals(1, posted.events.size());
    }

    @Test
    public void anOutageCountsFromItsFirstChangeUntilBackOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        long start = System.currentTimeMillis();
        try {
            // With no active network, both changes are offline ones. The period counts from the
            // first change at start, not from the second at start + 60 s, so at start + 120 s it
            // is 2 minutes.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            DateTimeUtils.setCurrentMillisFixed(start);
            new NetworkReceiver().onReceive(context, change);
            DateTimeUtils.setCurrentMillisFixed(start + 60 * 1000);
            new NetworkReceiver().onReceive(context, change);
            DateTimeUtils.setCurrentMillisFixed(start + 120 * 1000);
            assertEquals(2, NetworkHelper.getOfflinePeriod().getMinutes());
        } finally {
            // The network is restored in finally, so a failed assertion does not leave the shadow
            // offline for the rest of this test.
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
        // The network is back, so this change ends the outage and the period is cleared to null.
        new NetworkReceiver().onReceive(context, change);
        assertNull(NetworkHelper.getOfflinePeriod());
    }

    @Test
    public void upgradeRestartsThePlayer() {
        new OnUpgradeReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(AppSettings.isServerChanged());
        // The restart is an activity start that the shadow application records; the next recorded
        // start must be Player.
        assertEquals(Player.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serialUsbDeviceIsLoggedAsSupported() throws Exception {
        // A CDC-style device: one communications control interface and one CDC data interface.
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 100);
        configuration.setInterfaces(new Parcelable[] {
                new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1),
                new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0) });
        // The vendor id 0x2341 is 9025 in decimal, which is the number the stored row must show.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x43, 2, 0, 0, "maker", "serial",
                "1.0", new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        new UsbDeviceAttachedReceiver().onReceive(context, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // The log writer stores rows on its own thread, so the test waits for the row by its
        // method tag.
        String row = LogRows.waitFor(context, "UsbDeviceAttachedReceiver - onReceive");
        assertTrue(row, row != null && row.startsWith("audit: Supported USB Device attached: vendorId = 9025"));
    }

    @Test
    public void externalScreenShotIsSentAsTheScreenShot() {
        new ExternalScreenShotReceiver().onReceive(context, new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/Pictures/shot.png")));
        // The receiver posts a BitmapLoader, which Posted records as the path of the file URI,
        // without its scheme.
        assertEquals("/sdcard/Pictures/shot.png", posted.events.get(0));
    }

    @Test
    public void heartBeatWhileActiveAndPlayerRestartedWhenNot() {
        // While the player is active, the receiver posts a heartbeat and exactly one alarm is
        // scheduled.
        Xibo.setActive(true);
        new HeartBeatReceiver().onReceive(context, new Intent(context, HeartBeatReceiver.class));
        assertTrue(posted.events.get(0) instanceof HeartBeatEvent);
        assertEquals(1, shadowOf((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // Not active for the last 5 minutes, with auto restart on (the default): Player is started again
        Xibo.setActive(false);
        new HeartBeatReceiver().onReceive(context, new Intent(context, HeartBeatReceiver.class));
        assertEquals(Player.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
