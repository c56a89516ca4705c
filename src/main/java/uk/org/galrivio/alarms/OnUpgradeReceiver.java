/*
 * On an upgrade broadcast, marks the server setting as changed, logs the upgrade and brings the
 * Player activity to the front.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class OnUpgradeReceiver extends BroadcastReceiver {

    public OnUpgradeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings.setServerChanged(true);

        XmdsTaskManager.submitLogEvent(new LogEntry(context.getApplicationContext(), LogEntry.LEVEL_INFO, "OnUpgradeReceiver - onReceive", "Application Upgraded, restarting."));

        // Restart
        Intent i = new Intent(context, Player.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is required to start an activity from a receiver context; SINGLE_TOP reuses a
        // Player that is already on top instead of stacking another.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
    }
}
