/*
 * Keeps periodic collection going. Each alarm posts a CollectNowEvent to the default EventBus and
 * at once arms the next alarm one collect interval later, so a single call to scheduleXmdsService
 * starts a chain that nothing here ends.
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

import uk.org.galrivio.messages.CollectNowEvent;
import uk.org.galrivio.xmds.AppSettings;

public class XmdsServiceReceiver extends BroadcastReceiver {

    public XmdsServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        //SYNC!
        //Send XMDS broadcast
        //to the sync bus
        EventBus.getDefault().post(new CollectNowEvent());

        //Schedule the next call
        scheduleXmdsService(context);
    }

    /**
     * Keeps alarming it self....
     * */
    public static void scheduleXmdsService(Context context){

        // The fixed request code and target make every call yield the same PendingIntent, so a new
        // schedule replaces the pending alarm rather than adding a second one.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, XmdsServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Uses the most exact call each API level offers, and from M the alarm also fires during
        // Doze idle. The delay is the collect interval in milliseconds of elapsed time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, (SystemClock.elapsedRealtime() + AppSettings.getCollectInterval()), intent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.ELAPSED_REALTIME, (SystemClock.elapsedRealtime() + AppSettings.getCollectInterval()), intent);
        }
        else {
            am.set(AlarmManager.ELAPSED_REALTIME, (SystemClock.elapsedRealtime() + AppSettings.getCollectInterval()), intent);
        }
    }

}
