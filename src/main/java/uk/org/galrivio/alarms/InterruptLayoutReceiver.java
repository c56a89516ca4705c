/*
 * Drives interrupt-layout handling with a one-shot alarm. scheduleInterruptLayout arms it, and
 * when it fires onReceive posts an InterruptManageEvent to the default EventBus. Nothing here arms
 * it again, so each further interrupt needs another call to scheduleInterruptLayout.
 * cancelInterruptLayout removes a pending alarm.
 */
package uk.org.galrivio.alarms;

import de.greenrobot.event.EventBus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import uk.org.galrivio.messages.InterruptManageEvent;

public class InterruptLayoutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        EventBus.getDefault().post(new InterruptManageEvent());
    }

    public static void scheduleInterruptLayout(Context context, int interruptInterval) {
        // Both methods build the same PendingIntent, with request code 0 and this receiver as its
        // target, so scheduling again replaces an earlier alarm and cancel matches it.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, InterruptLayoutReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // interruptInterval is in milliseconds of elapsed real time, so 30000 is due about 30
            // s from now; since this is not a wakeup alarm type, a sleeping device receives it
            // only when it wakes.
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, (SystemClock.elapsedRealtime() + interruptInterval), intent);
        }
        else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, (SystemClock.elapsedRealtime() + interruptInterval), intent);
        }
    }

    public static void cancelInterruptLayout(Context context) {
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, InterruptLayoutReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancel any alarm that might have been scheduled
        alarmManager.cancel(intent);
    }

}
