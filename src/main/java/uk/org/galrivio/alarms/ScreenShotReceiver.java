/*
 * Runs a repeating alarm, and each firing posts a ScreenShotEvent to the default EventBus.
 * cancelScreenShot stops the alarm by matching the same PendingIntent.
 */
package uk.org.galrivio.alarms;

import de.greenrobot.event.EventBus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import uk.org.galrivio.messages.ScreenShotEvent;
import uk.org.galrivio.xmds.AppSettings;

public class ScreenShotReceiver extends BroadcastReceiver {

    public ScreenShotReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        //Capture screen shot
        //no path
        EventBus.getDefault().post(new ScreenShotEvent());
    }

    public static void scheduleScreenShot(Context context){

        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ScreenShotReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The first alarm is due at once and then repeats every interval. The setting is in
        // minutes, so 10 becomes 10 × 60 × 1000 = 600,000 ms. Calling this again replaces the
        // existing repeat.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                (AppSettings.getScreenShotRequestInterval() * 60 * 1000), pi);
    }

    public static void cancelScreenShot(Context context){

        // This must match the intent built in scheduleScreenShot exactly, or cancel would leave
        // the repeating alarm running.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ScreenShotReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pi);
    }
}
