package uk.org.galrivio.alarms;

import de.greenrobot.event.EventBus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.HeartBeatEvent;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Broadcast receiver responsible for scheduling heart beat process and
 * monitoring under what interval to loop the HEART BEAT cycle
 */
public class HeartBeatReceiver extends BroadcastReceiver {

    /**
     * Five minutes: 1000 × 60 × 5 = 300,000 ms. Used as the alarm delay and as the value sent in
     * the HeartBeatEvent.
     */
    private static int intervalMillis = (1000 * 60) * 5;

    /**
     * While the app is recently active, the heartbeat re-arms itself. Otherwise no further
     * heartbeat is scheduled here, and a restart happens only with auto-restart enabled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        //load settings
        AppSettings.loadSettings(
                PreferenceManager.getDefaultSharedPreferences(context),
                context);

        //check if the app was recently active
        if (!Xibo.isRecentlyActive()) {

            //see if the app should be
            //reloaded if inactive
            if (AppSettings.isAutoRestart()) {

                // Last-active time may be null; the restart then goes ahead without this log line.
                if (Xibo.getLastActive() != null) {

                    //log the last time that the app was busy running.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                    XmdsTaskManager.submitLogEvent(new LogEntry(context
                            .getApplicationContext(), LogEntry.LEVEL_INFO,
                            "Heart Beat", "Application not running since " +
                            dateFormat.format(Xibo.getLastActive())));
                }

                //Restart the application
                Intent i = new Intent(context, Player.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // CLEAR_TASK together with NEW_TASK discards the existing task, so Player starts
                // fresh instead of resuming the old stack.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            }
        }
        else
        {
            //schedule the next
            //loop of the heartbeat
            EventBus.getDefault().post(new HeartBeatEvent(intervalMillis));
            HeartBeatReceiver.scheduleHeartBeat(context);
        }
    }

    public static void scheduleHeartBeat(Context context) {

        // Request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent each time, so a new
        // schedule replaces any pending heartbeat alarm rather than adding one.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, HeartBeatReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From M, setAndAllowWhileIdle can fire during Doze. ELAPSED_REALTIME ignores wall-clock
        // changes and does not wake the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMillis, intent);
        }
        else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMillis, intent);
        }
    }

    public static int getIntervalMillis() {
        return intervalMillis;
    }
}
