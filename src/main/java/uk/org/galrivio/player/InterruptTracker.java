package uk.org.galrivio.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.a.a.ab;

import uk.org.galrivio.alarms.InterruptLayoutReceiver;
import uk.org.galrivio.messages.DisabledFlag;
import uk.org.galrivio.messages.EmptyConfig;
import uk.org.galrivio.messages.EmptyData;
import uk.org.galrivio.messages.InterruptNowEvent;
import uk.org.galrivio.messages.LayoutReportPlayDurationEvent;

/**
 * Tracks seconds played by interrupt layouts within the current clock hour, both overall and per
 * layout, and keeps this in the INTERRUPT_STATE preferences so it survives a restart.
 */
public class InterruptTracker {
	private Context context;
	private LayoutManager layoutSource;

	/**
	 * Keys come from ScheduleItem.weight when registered and from getLayoutHash() when play time
	 * is added, so the two must match. Values are seconds played this hour.
	 */
	private HashMap<Integer,Integer> layoutHashes;

	private int secondsInterruptedThisHour = 0; //this is reset on first playtime event of a new hour
	private int interruptedTotal = 0;//at least the total playLimits of the layouts
	private int layoutCount = 0;

	private org.a.a.n lastListUpdate;
	private org.a.a.n lastPlaytimeUpdate;
	private org.a.a.n lastInterruption;

	private org.a.a.e.b_2 dateFormat = org.a.a.e.a_2.a("yyyy-MM-dd HH:mm:ss");

	public InterruptTracker(Context context, LayoutManager layoutSource) {
		this.context = context;
		this.layoutSource = layoutSource;
		layoutHashes = new HashMap<>();
	}

	public void updateLayouts(ArrayList<ScheduleItem> layouts) {

		// An empty list disables tracking and drops all per-layout counts; lastListUpdate is still
		// refreshed below.
		if(layouts.size() == 0) {
			layoutCount = 0;
			layoutHashes.clear();
		} else {

			layoutCount = layouts.size();

			int totalLimits = 0;
			for (ScheduleItem item: layouts) {
				totalLimits += item.playLimit;
				// Existing entries keep their counts and new layouts start at 0; layouts no longer
				// in the list are not removed.
				if (!layoutHashes.containsKey(item.weight))
					layoutHashes.put(item.weight, 0);
			}

			// In a new hour the target is reset to this list's total. Within the same hour it only
			// ever grows: limits of 120 and then 90 keep 120.
			if(isListUpdatePreviousHour()) {
				interruptedTotal = totalLimits;
			}
			else {
				interruptedTotal = Math.max(interruptedTotal, totalLimits);
			}

			a.a.a.c_2.a().c(new EmptyConfig());
		}

		lastListUpdate = org.a.a.n.d();
	}

	public void evaluate() {
		synchronized(this)
		{
			if(layoutCount <= 0) {
				a.a.a.c_2.a().c(new DisabledFlag());
				return;
			}

			resetIfNewHour();

			org.a.a.n startOfHour = org.a.a.n.d().m(0).l(0);
			org.a.a.n now = org.a.a.n.d();
			ab sinceHourStart = ab.a(startOfHour, now);

			for (ScheduleItem scheduleItem : layoutSource.getSchedule()) {
				try {
					// A layout with no entry yields a null Integer; unboxing throws and the catch
					// sets playCount to 0 instead.
					scheduleItem.playCount = layoutHashes.get(scheduleItem.weight);
					if (scheduleItem.playCount >= scheduleItem.playLimit) {
						layoutSource.notifyTargetMet(scheduleItem);
					}
				} catch (NullPointerException e) {
					scheduleItem.playCount = 0;
				}
			}

			// Sorting ascending and then reversing puts the highest getScore first; index 0 then
			// points at it.
			Collections.sort(layoutSource.getSchedule(), new Comparator<ScheduleItem>() {
				@Override
				public int compare(ScheduleItem lhs, ScheduleItem rhs) {
					return Double.compare(lhs.getScore(3600 - sinceHourStart.c()), rhs.getScore(3600 - sinceHourStart.c()));
				}
			});

			Collections.reverse(layoutSource.getSchedule());
			layoutSource.setScheduleIndex(0);


			//now the part about checking, if it's about time.
			double t = sinceHourStart.c() / 3600.0 ;
			// Pro-rata target: interruptedTotal 600 with t 0.25 gives floor(150.0) = 150. Falling
			// short of it raises an interrupt.
			int shouldHaveInterrupted = (int) Math.floor(interruptedTotal * t);
			double toNext = ab.a(lastInterruption, now).c();

			if (secondsInterruptedThisHour < shouldHaveInterrupted)
			{
				a.a.a.c_2.a().c(new InterruptNowEvent());
			}
			else
			{
				a.a.a.c_2.a().c(new EmptyData());
			}

			saveState();
			// State is saved before the next alarm is scheduled 60 * 1000 ms ahead.
			InterruptLayoutReceiver.scheduleInterruptLayout(context, 60 * 1000);
		}
	}

	public synchronized void recordInterruption() {
		lastInterruption = org.a.a.n.d();
	}

	public synchronized void addInterruption(LayoutReportPlayDurationEvent e) {

		resetIfNewHour();

		// The hourly total counts every reported duration, while the per-layout count below only
		// grows for layouts that are already registered.
		secondsInterruptedThisHour += e.getDuration();
		lastPlaytimeUpdate = org.a.a.n.d();

		if(layoutHashes.containsKey(e.getLayoutHash())) {
			int newTime;
			try {
				newTime = layoutHashes.get(e.getLayoutHash()) + e.getDuration();
			} catch (NullPointerException ex) {
				newTime = e.getDuration() + 0;
			}

			layoutHashes.put(e.getLayoutHash(), newTime);
		}
	}

	/**
	 * Clears the hourly total and the per-layout counts together, only when the last play-time
	 * update fell in a previous hour; interruptedTotal is kept.
	 */
	private void resetIfNewHour() {
		if(isPlaytimeUpdatePreviousHour()) {
			secondsInterruptedThisHour = 0;
			layoutHashes.clear();
		}
	}

	private boolean isPlaytimeUpdatePreviousHour() {

		org.a.a.n startOfHour = org.a.a.n.d().m(0).l(0);

		// With no play time recorded yet, nothing counts as a previous hour.
		if(lastPlaytimeUpdate != null)
			return lastPlaytimeUpdate.c(startOfHour);

		return false;
	}

	private boolean isListUpdatePreviousHour() {

		org.a.a.n startOfHour = org.a.a.n.d().m(0).l(0);

		if(lastListUpdate != null)
			return lastListUpdate.c(startOfHour);

		return false;
	}

	public void loadState() {
		SharedPreferences prefs = context.getSharedPreferences("INTERRUPT_STATE", Context.MODE_PRIVATE);

		String lastInterruptionString = prefs.getString("lastInterruption", null);
		if(Strings.isNullOrEmpty(lastInterruptionString))
			lastInterruption = org.a.a.n.d();
		else
			lastInterruption = dateFormat.b(lastInterruptionString);

		String lastPlaytimeUpdateString = prefs.getString("lastPlaytimeUpdate", null);
		if(Strings.isNullOrEmpty(lastPlaytimeUpdateString))
			lastPlaytimeUpdate = null;
		else
			lastPlaytimeUpdate = dateFormat.b(lastPlaytimeUpdateString);

		secondsInterruptedThisHour = prefs.getInt("secondsInterruptedThisHour", 0);
		// Per-layout counts are restored only when they belong to the current hour.
		// secondsInterruptedThisHour is restored regardless, and the next resetIfNewHour clears
		// it.
		if(!isPlaytimeUpdatePreviousHour()) {
			String hashesJson = prefs.getString("hashes", "");
			if(!Strings.isNullOrEmpty(hashesJson))
				layoutHashes = new com.google.a.e_2().a(hashesJson, new com.google.a.c.a_2<HashMap<Integer,Integer>>(){}.b());
		}
	}

	public void stop() {
		InterruptLayoutReceiver.cancelInterruptLayout(context);
		saveState();
	}

	private void saveState() {
		SharedPreferences.Editor prefs = context.getSharedPreferences("INTERRUPT_STATE", Context.MODE_PRIVATE).edit();
		// Dates are stored with the same pattern that loadState parses.
		prefs.putString("lastInterruption", lastInterruption.a(dateFormat));

		// With no play time yet, any earlier stored value is left in place, not removed.
		if(lastPlaytimeUpdate != null)
			prefs.putString("lastPlaytimeUpdate", lastPlaytimeUpdate.a(dateFormat));

		prefs.putInt("secondsInterruptedThisHour", secondsInterruptedThisHour);


		com.google.a.e_2 gson = new com.google.a.e_2();
		prefs.putString("hashes", gson.a(layoutHashes));

		prefs.apply();
	}

	public String getSummary() {
		StringBuilder sb = new StringBuilder();

		if(layoutCount <= 0) {
			sb.append("No interrupt");
		} else {
			sb.append("Interrupts active: ").append(layoutCount);
		}

		sb.append(" - ");
		// Produces e.g. "Interrupts active: 2 - 150 of 600".
		sb.append(secondsInterruptedThisHour).append(" of ").append(interruptedTotal);

		return sb.toString();
	}
}
