/*
 * Derives a device identifier and a hardware address by trying sources in a fixed order and
 * falling back whenever a result fails its validity check. The identifier starts from the
 * secure-settings ID, then the telephony device ID, and a valid value is hashed into a name-based
 * UUID; if neither source is valid a random UUID is returned, so that case differs between calls.
 * The address is tried from the device policy manager, then the Wi-Fi manager, then the eth0 and
 * wlan0 sysfs files, and failed Wi-Fi or file reads are logged through XmdsTaskManager.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.LogEntry;

public class DeviceIdentifier {

    /**
     * Source tag attached to every warning this class logs.
     */
    private static String tag = "XFA:UuidGenerator";

    public static String getDeviceId2(Context context) {
        try {
            String deviceIdentifier = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // If the identifier is invalid, try to get it from the Telephony Manager
            if (isInvalidDeviceId(deviceIdentifier)) {
                try {
                    // A missing phone permission raises SecurityException, which is ignored so the
                    // still invalid value reaches the random fallback below.
                    deviceIdentifier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                } catch (SecurityException e) {
                    // Ignore
                }
            }

            // Was the string valid from either source?
            if (!isInvalidDeviceId(deviceIdentifier)) {

                // Build a nameUUID
                UUID name = UUID.nameUUIDFromBytes(deviceIdentifier.getBytes("utf8"));
                // nameUUIDFromBytes is deterministic, so the same source ID always gives the same
                // 36-character UUID; the check below runs on this hashed form too.
                deviceIdentifier = name.toString();
            }

            // Random if neither android id or imei is set
            if (isInvalidDeviceId(deviceIdentifier)) {
                deviceIdentifier = UUID.randomUUID().toString();
            }

            return deviceIdentifier;

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True for null, empty or an exact, case-sensitive match of a listed value.
     */
    private static boolean isInvalidDeviceId(String identifier) {
        // Empty or one of the known non-unique identifiers
        return Strings.isNullOrEmpty(identifier)
                || identifier.equals("9774d56d682e549c")
                || identifier.equals("19764045b48c416a")
                || identifier.equals("4c819f3c-3053-392a-bd53-76fe657e3c88");
    }

    public static String getMacAddress2(Context context) {
        String macAddress = "";

        // If device owner/policy owner
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DeviceAdmin.isDeviceAdmin(context))
            macAddress = DeviceAdmin.getDpm(context).getWifiMacAddress(DeviceAdmin.getComponentName(context));

        // Each fallback runs only while the current value is still invalid, so the first valid
        // source wins; the final wlan0 value is returned unchecked, and is empty when that read
        // fails.
        if (isInvalidMacAddress(macAddress))
            macAddress = getWifiMacAddress2(context);

        if (isInvalidMacAddress(macAddress))
            macAddress = getEthernetMacAddress(context);

        if (isInvalidMacAddress(macAddress))
            macAddress = getWlanMacAddress(context);

        return macAddress;
    }

    public static boolean isInvalidMacAddress(String macAddress) {
        return Strings.isNullOrEmpty(macAddress) || macAddress.equals("00:00:00:00:00:00") || macAddress.equals("02:00:00:00:00:00") || macAddress.equals("00:15:18:01:81:31");
    }

    private static String getWifiMacAddress2(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // A null manager or connection info raises an exception that the catch turns into a
            // logged warning and an empty result.
            return wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception ex) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, tag, "Unable to get Wifi Mac Address: " + ex.getMessage()));
            return "";
        }
    }

    private static String getEthernetMacAddress(Context context) {
        try {
            File ethernetMacFile = new File("/sys/class/net/eth0/address");
            // Keeps the first 17 characters, the length of a colon-separated six-byte address,
            // dropping the trailing newline; a shorter file throws, which is logged and gives an
            // empty string.
            return Files.toString(ethernetMacFile, Charsets.UTF_8).substring(0, 17);
        } catch (Exception ex) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, tag, "Unable to get Ethernet Mac Address: " + ex.getMessage()));
            return "";
        }
    }

    private static String getWlanMacAddress(Context context) {
        try {
            File ethernetMacFile = new File("/sys/class/net/wlan0/address");
            return Files.toString(ethernetMacFile, Charsets.UTF_8).substring(0, 17);
        } catch (Exception ex) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, tag, "Unable to get Ethernet Mac Address: " + ex.getMessage()));
            return "";
        }
    }
}
