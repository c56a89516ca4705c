/*
 * Runs the licence check on a self-renewing timer: each alarm starts LicenceService and then arms
 * the next alarm, with a delay that depends on the stored licence mode.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.LicenceService;

public class LicenceServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        //Start the licence service
        context.startService(new Intent(context, LicenceService.class));

        //Re-schedule this alarm
        int licenceTime = AppState.getLicenceMode(context) == 1 ? 60 * 60 : 60 * 60 * 24;
        // Mode 1 rechecks hourly (3600 s); any other mode waits a day (86400 s).
        scheduleLicenceCheck(context, licenceTime);
    }

    public static void scheduleLicenceCheck(Context context, int waitTime){

        PendingIntent pi = PendingIntent.getBroadcast(context, 0,new Intent(context, LicenceServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // waitTime is in seconds and is turned into milliseconds here, so 86400 becomes 86,400,000
        // ms after the current elapsed time; the shared PendingIntent replaces any earlier alarm.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime() + (waitTime * 1000),pi);
        //MS               NOW             IN MS
    }

}
