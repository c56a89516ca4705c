package uk.org.galrivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.R;
import uk.org.galrivio.wizard.CmsConnectActivity;

/**
 * The start command (README): runs the player in Robolectric as Android would, for -Dstart.seconds (default 30).
 * Robolectric creates the Application; this launches Player from the launcher intent and, in small steps of real
 * time, does the system's part: reports the free space of the player's storage, runs the main looper, delivers the
 * alarms that fall due, runs the IntentServices the app starts (onHandleIntent on a worker thread, one per service, as
 * IntentService does), starts the activities the app starts (pausing and stopping the one below, restarting it when
 * the top one finishes). Robolectric binds the services the app binds (robolectric.bindRealServices: onCreate and
 * onBind with the app's own intent, whose extras they read). On the connect screen it types -Dstart.cms and
 * -Dstart.key and presses Connect. At the end it prints the visible views of the top activity and writes
 * target/start/screen.png of its window (a 1280x720 landscape screen). Its name keeps it out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartPlayer extends PlayerTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<Class<?>, ExecutorService> serviceThreads = new HashMap<>();
    private final Queue<ServiceController<? extends IntentService>> handled = new ConcurrentLinkedQueue<>();

    @Test
    public void start() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // Robolectric's StatFs reports no space: the player's storage gets that of the disk it is on
        File storage = new File(FileManager.getStoragePath(app));
        int block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / block),
                (int) (storage.getFreeSpace() / block), (int) (storage.getUsableSpace() / block));
        // A device reports a state for each storage volume (the settings screen lists them); Robolectric reports none
        for (File volume : app.getExternalFilesDirs(null)) {
            if (volume != null)
                ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        }
        // Settings of this player, before it starts: -Dstart.prefs="syncPublisherPort=9590;licenceServerUrl=http://..."
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String setting : System.getProperty("start.prefs", "").split(";")) {
            if (setting.contains("="))
                prefs.putString(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        prefs.commit();
        // -Dstart.manufacturer=TPV: the device's maker (a TPV display takes SICP and TPV commands)
        if (System.getProperty("start.manufacturer") != null)
            ShadowBuild.setManufacturer(System.getProperty("start.manufacturer"));
        if (System.getProperty("start.syncMaster") != null)
            app.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit().putString("SYNC_MASTER", System.getProperty("start.syncMaster")).commit();
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        run(1000 * Long.getLong("start.seconds", 30));
        // -Dstart.keys=I (status), S (settings), C (connect): keys pressed on the player, as a user would, before the end
        for (String key : System.getProperty("start.keys", "").split(",")) {
            if (key.isEmpty())
                continue;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim().toUpperCase());
            System.out.println("Key: " + key);
            activities.peek().get().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
            run(3000);
        }
        for (ExecutorService thread : serviceThreads.values()) {
            thread.shutdownNow();
        }
        View window = activities.peek().get().getWindow().getDecorView();
        System.out.println("Screen: " + activities.peek().get().getClass().getName());
        print(window.findViewById(android.R.id.content), "  ");
        screenshot(window, new File("target/start/screen.png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
            screenshot(dialog.getWindow().getDecorView(), new File("target/start/dialog.png"));
        }
    }

    /** Plays the system's part for the given time. */
    private void run(long millis) throws Exception {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (last < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            deliverAlarms();
            runServices();
            runActivities();
        }
    }

    /** Alarms fall due on their own clock: elapsed realtime (Robolectric's, advanced above) or the wall clock. */
    private void deliverAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME
                    || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
            if (alarm.triggerAtTime <= (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis())) {
                System.out.println("Alarm: " + shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
                alarms.fireAlarm(alarm);
            }
        }
    }

    private void runServices() throws Exception {
        for (ServiceController<? extends IntentService> done; (done = handled.poll()) != null; ) {
            done.destroy();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
            if (service == null) {
                System.out.println("No service for " + intent);
                continue;
            }
            Class<?> type = Class.forName(service.serviceInfo.name);
            if (!IntentService.class.isAssignableFrom(type)) {
                // The app starts none of its other services: this is a bind, which Robolectric carries out
                System.out.println("Bound: " + type.getSimpleName());
                continue;
            }
            System.out.println("Service: " + type.getSimpleName());
            ServiceController<? extends IntentService> controller =
                    Robolectric.buildService(type.asSubclass(IntentService.class), intent).create();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            Intent work = intent;
            serviceThreads.computeIfAbsent(type, t -> Executors.newSingleThreadExecutor()).execute(() -> {
                try {
                    onHandleIntent.invoke(controller.get(), work);
                } catch (ReflectiveOperationException e) {
                    e.getCause().printStackTrace();
                }
                handled.add(controller);
            });
        }
    }

    private void runActivities() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            startActivity(intent);
        }
        while (activities.size() > 1 && activities.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = activities.pop().pause();
            activities.peek().restart().resume();
            finished.stop().destroy();
        }
    }

    private void startActivity(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("Not an activity of this app: " + intent);
            return;
        }
        System.out.println("Activity: " + info.activityInfo.name);
        ActivityController<? extends Activity> below = activities.peek();
        if (below != null) {
            below.pause();
        }
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> top = Robolectric.buildActivity(type, intent).setup();
        activities.push(top);
        if (below != null) {
            below.stop();
        }
        if (top.get() instanceof CmsConnectActivity && Boolean.getBoolean("start.code")) {
            // -Dstart.code=true: the user connects by code instead (the code screen polls the pairing server)
            top.get().findViewById(R.id.cms_connect_use_code).performClick();
        } else if (top.get() instanceof CmsConnectActivity) {
            // What a new user does on the connect screen
            Activity screen = top.get();
            ((TextView) screen.findViewById(R.id.wizard_cms_url)).setText(System.getProperty("start.cms", ""));
            ((TextView) screen.findViewById(R.id.wizard_server_key)).setText(System.getProperty("start.key", ""));
            screen.findViewById(R.id.wizard_cms_connect_button).performClick();
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" \"").append(text.getText()).append('"');
            if (text.getError() != null) {
                line.append(" error \"").append(text.getError()).append('"');
            }
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(View window, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x"
                + bitmap.getHeight() + ")");
    }
}
