/*
 * Reacts to connectivity broadcasts. It records the offline time and logs the connection state
 * along with two connectivity extras. On a connected state it posts a CollectNowEvent when the
 * last sync is older than the collect interval.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.joda.time.LocalDateTime;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.CollectNowEvent;
import uk.org.galrivio.device.NetworkHelper;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * brief Broadcast receiver for network changes in the wifi or cellular network.
 * */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called on every broadcast, whether the device is now connected or not.
        NetworkHelper.updateOfflineSince(context);

        boolean noConnectivity = false;
        boolean failoverConnection = false;

        // The extras may be absent; both flags then stay false and are logged that way.
        Bundle bundle = intent.getExtras();
        if(bundle != null)
        {
            noConnectivity = bundle.getBoolean(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            failoverConnection = bundle.getBoolean(
                    ConnectivityManager.EXTRA_IS_FAILOVER, false);
        }

        // A sync is requested only if now minus the collect interval is after the last sync time.
        // For example, with a 300,000 ms interval and a last sync six minutes ago, the cutoff is
        // five minutes ago, which is later than the sync, so a CollectNowEvent is posted.
        if (NetworkHelper.isConnected(context)) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context.getApplicationContext(), LogEntry.LEVEL_INFO, "XFA:NetworkReceiver", "Network change: connected. EXTRA_NO_CONNECTIVITY is " + noConnectivity + ", FAILOVER_CONNECTION is " + failoverConnection));

            // Check our last sync time, and if they are old enough, then kick off a sync.
            if (LocalDateTime.now().minusMillis(AppSettings.getCollectInterval()).isAfter(AppState.getSyncTime())) {
                // SYNC!
                EventBus.getDefault().post(new CollectNowEvent());
            }
        } else {
            XmdsTaskManager.submitLogEvent(new LogEntry(context.getApplicationContext(), LogEntry.LEVEL_INFO, "XFA:NetworkReceiver", "Network change: disconnected. EXTRA_NO_CONNECTIVITY is " + noConnectivity + ", FAILOVER_CONNECTION is " + failoverConnection));
        }
    }

}
