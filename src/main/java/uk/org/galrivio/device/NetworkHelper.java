/*
 * Tracks network state for the app: it answers whether any network or a Wi-Fi network is active,
 * and remembers in one static field when the device went offline so the outage length can be read
 * as a Period. It can also toggle Wi-Fi off and on, logging the outcome with the current retry
 * count. updateOfflineSince is the only writer of that field, so getOfflinePeriod reports an
 * outage only after it has been called while offline.
 */
package uk.org.galrivio.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.joda.time.DateTime;
import org.joda.time.Period;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class NetworkHelper {
    /**
     * Start of the current outage, or null while connected or before the first check; every caller
     * shares it since it is static.
     */
    private static DateTime offlineSince = null;

    /**
     * Returns null when nothing is saved. Otherwise builds a new Period from the saved value and a
     * fresh DateTime.now() on every call.
     */
    public static Period getOfflinePeriod() {
        if(offlineSince == null) {
            return null;
        } else {
            return new Period(offlineSince, DateTime.now());
        }
    }

    /**
     * Being connected clears it; only an offline call with nothing saved stores one, so a second
     * offline call in a row keeps the time the outage began.
     */
    public static void updateOfflineSince(Context context) {
        if(isConnected(context)) {
            offlineSince = null;
        } else if (offlineSince == null) {
            offlineSince = DateTime.now();
        }
    }

    public static boolean isConnected(Context context) {
        boolean connected;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Connecting counts as connected, so a network that is still coming up does not start
            // an outage.
            connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        } catch (NullPointerException n) {
            // A NullPointerException, for example from a missing ConnectivityManager, is treated
            // as connected, which makes updateOfflineSince clear any saved outage.
            connected = true;
        }
        return connected;
    }

    public static boolean isWifiConnected(Context context) {
        boolean wifiConnected;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Only the type of the active network is checked, not whether it has finished
            // connecting.
            wifiConnected = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (NullPointerException n) {
            wifiConnected = false;
        }

        return wifiConnected;
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo();
    }

    public static void cycleWifi(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi is turned off only if it was on, then always turned on, so a disabled radio
            // simply gets enabled.
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }

            wifiManager.setWifiEnabled(true);
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "XmdsService", "Wifi toggled. " + AppState.getRetryCount() + " failed connections."));
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "XmdsService", "Unable to cycle wifi. " + AppState.getRetryCount() + " failed connections."));
        }
    }
}
