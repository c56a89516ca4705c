/*
 * Sets up the application and holds static state for the player. Crash reporting is initialised as
 * soon as the base context attaches. onCreate then installs the default event bus, Joda time data
 * and a watchdog that logs non-responding episodes. Static fields record the last active time, an
 * enabled flag, two cached clock readings and an offset. The activities set and clear the active
 * time, and isRecentlyActive checks it against a five-minute window.
 */
package uk.org.galrivio.player;

import android.app.Application;
import android.content.Context;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;

import net.danlew.android.joda.JodaTimeAndroid;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import uk.org.galrivio.acra.CmsSenderFactory;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * An instance of the Xibo application
 * 
 */
@ReportsCrashes(reportSenderFactoryClasses = {CmsSenderFactory.class})
public class Xibo extends Application {
	// The date the application was last regarded as active.
	private static Date lastActive;

    // Is the application enabled
    private static boolean enabled = true;

    // Cached now
    private static org.joda.time.DateTime cachedNow;
    // Refreshed and read independently of cachedNow; null until first refreshed or read.
    private static org.joda.time.DateTime cachedNowSecondary;

    // Stored offset
    private static long offset = 0L;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs here rather than in onCreate, so crash reporting is ready before the rest of
		// start-up.
		ACRA.init(this);
	}

	@Override
	public void onCreate() {
		EventBus.builder().installDefaultEventBus();

		// Joda time configure
		JodaTimeAndroid.init(this);

		// Start ANR alert
		new ANRWatchDog().setANRListener(new ANRWatchDog.ANRListener() {
			@Override
			public void onAppNotResponding(ANRError error) {
				XmdsTaskManager.submitLogEvent(new LogEntry(Xibo.this.getApplicationContext(), "ANR",
						"Application Not Responding detected. E = " + error.getMessage()));
			}
		}).start();

		super.onCreate();
	}

	/**
	 * Sets the last time at which the application was active, or clears it
	 */
	public static synchronized void setActive(boolean active) {
		// Clearing to null makes isRecentlyActive false at once, not five minutes later.
		if (active) {
			Xibo.lastActive = new Date();
		} else {
			Xibo.lastActive = null;
		}
	}

	/**
	 * Was the application active within the last five minutes?
	 * 
	 * @return true if there was recent activity, false if not.
	 */
	public static synchronized boolean isRecentlyActive() {
		if (Xibo.lastActive == null)
			return false;

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// The cutoff is five minutes before now: last active at 10:02 with now 10:06 gives a 10:01
		// cutoff, so the result is true; at 10:08 it is false.
		cal.add(Calendar.MINUTE, -5);

		return Xibo.lastActive.after(cal.getTime());
	}

	public static synchronized Date getLastActive() {
		return Xibo.lastActive;
	}

    /**
     * Is this application enabled?
     */
    public static synchronized boolean isEnabled() {
        return Xibo.enabled;
    }

    public static void setEnabled(boolean enabled) {
        Xibo.enabled = enabled;
    }

    public static void refreshCachedNow() {
        Xibo.cachedNow = org.joda.time.DateTime.now();
    }

    public static org.joda.time.DateTime getCachedNow() {
        if (Xibo.cachedNow == null) {
            // Until first refreshed, both getters store and return the start of yesterday, so an
            // early read sees a past time rather than null.
            Xibo.cachedNow = org.joda.time.DateTime.now().minusDays(1).withTimeAtStartOfDay();
        }

        return new org.joda.time.DateTime(Xibo.cachedNow);
    }

    public static void refreshCachedNowSecondary() {
        Xibo.cachedNowSecondary = org.joda.time.DateTime.now();
    }

    public static org.joda.time.DateTime getCachedNowSecondary() {
        if (Xibo.cachedNowSecondary == null) {
            Xibo.cachedNowSecondary = org.joda.time.DateTime.now().minusDays(1).withTimeAtStartOfDay();
        }

        return new org.joda.time.DateTime(Xibo.cachedNowSecondary);
    }

    public static void setOffset(long offset) {
        Xibo.offset = offset;
    }

    public static long getOffset() {
        return Xibo.offset;
    }

    // Both values are fixed and read no settings.
    public static long getPollIntervalMs() {
	    return 1500;
    }

	public static long getRetryLimit() {
	    return 5;
    }
}
