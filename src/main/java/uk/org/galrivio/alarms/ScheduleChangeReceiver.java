package uk.org.galrivio.alarms;

import de.greenrobot.event.EventBus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.messages.ScheduleUpdateEvent;

/**
 * brief Broadcast receiver for the change in the schedule
 * */
public class ScheduleChangeReceiver extends BroadcastReceiver {

    public ScheduleChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new ScheduleUpdateEvent());
    }

    /**
     * Schedule a change in the layout schedule
     * at a specific time
     *
     * @param at the time of the change
     * @param context the application context
     * */
    public static void scheduleChange(Context context, LocalDateTime at){

        // One shared PendingIntent, so a later scheduleChange replaces the earlier alarm; only the
        // latest change time stays pending.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, ScheduleChangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC follows wall-clock time and does not wake the device. Exact delivery exists from
        // KitKat and the idle-allowed form from M; before KitKat the time may drift.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, at.toDateTime().getMillis(), intent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC, at.toDateTime().getMillis(), intent);
        }
        else {
            alarmManager.set(AlarmManager.RTC, at.toDateTime().getMillis(), intent);
        }
    }
}
