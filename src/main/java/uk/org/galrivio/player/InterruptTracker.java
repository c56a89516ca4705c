/*
 * Tracks how many seconds of interrupt layouts have played in the current clock hour and paces
 * further interrupts against an hourly target built from the schedule items' play limits.
 * updateLayouts registers items and sets the target, addInterruption adds each reported play
 * duration, and evaluate re-scores and reorders the LayoutManager's schedule, posts either
 * InterruptNowEvent or InterruptPendingPauseEvent, saves state and schedules another run a minute
 * later. The hourly counters reset lazily, on the first evaluate or addInterruption after the hour
 * turns. State persists in the "INTERRUPT_STATE" preferences; saveState formats lastInterruption,
 * which only loadState or recordInterruption set.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import de.greenrobot.event.EventBus;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.alarms.InterruptLayoutReceiver;
import uk.org.galrivio.messages.InterruptEndEvent;
import uk.org.galrivio.messages.InterruptManageEvent;
import uk.org.galrivio.messages.InterruptPendingPauseEvent;
import uk.org.galrivio.messages.InterruptNowEvent;
import uk.org.galrivio.messages.LayoutReportPlayDurationEvent;

public class InterruptTracker {
	private Context context;
	private LayoutManager layoutSource;

	/**
	 * Keys come from ScheduleItem.scheduleId when registered and from getLayoutHash() when play time
	 * is added, so the two must match. Values are seconds played this hour.
	 */
	private HashMap<Integer,Integer> layoutHashes;

	/**
	 * Seconds of interrupt play reported this hour across all layouts, including layouts not
	 * registered in layoutHashes.
	 */
	private int secondsInterruptedThisHour = 0; //this is reset on first playtime event of a new hour
	/**
	 * Hourly target in seconds; replaced by the summed play limits at the first list update of a
	 * new hour, otherwise only raised.
	 */
	private int interruptedTotal = 0;//at least the total playLimits of the layouts
	private int layoutCount = 0;

	private LocalDateTime lastListUpdate;
	private LocalDateTime lastPlaytimeUpdate;
	private LocalDateTime lastInterruption;

	private DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

	public InterruptTracker(Context context, LayoutManager layoutSource) {
		this.context = context;
		this.layoutSource = layoutSource;
		layoutHashes = new HashMap<>();
	}

	public void updateLayouts(ArrayList<ScheduleItem> layouts) {

		if(layouts.size() == 0) {
			layoutCount = 0;
			layoutHashes.clear();
		} else {

			// Existing keys keep their counts and ids absent from the new list stay in the map, so
			// a re-sent schedule does not lose this hour's play time.
			layoutCount = layouts.size();

			int totalLimits = 0;
			for (ScheduleItem item: layouts) {
				totalLimits += item.playLimit;
				if (!layoutHashes.containsKey(item.scheduleId))
					layoutHashes.put(item.scheduleId, 0);
			}

			// Example: limits summing to 300 earlier this hour, then a list summing to 200, keeps
			// 300; the same list arriving after the hour turns sets 200. On the first call
			// lastListUpdate is null, so the sum is taken as the max against the initial 0.
			if(isListUpdatePreviousHour()) {
				interruptedTotal = totalLimits;
			}
			else {
				interruptedTotal = Math.max(interruptedTotal, totalLimits);
			}

			EventBus.getDefault().post(new InterruptManageEvent());
		}

		lastListUpdate = LocalDateTime.now();
	}

	public void evaluate() {
		synchronized(this)
		{
			// An empty layout list ends interrupting without re-sorting, saving state or
			// scheduling another evaluation.
			if(layoutCount <= 0) {
				EventBus.getDefault().post(new InterruptEndEvent());
				return;
			}

			resetIfNewHour();

			LocalDateTime startOfHour = LocalDateTime.now().withSecondOfMinute(0).withMinuteOfHour(0);
			LocalDateTime now = LocalDateTime.now();
			Seconds sinceHourStart = Seconds.secondsBetween(startOfHour, now);

			for (ScheduleItem scheduleItem : layoutSource.getSchedule()) {
				try {
					// An unregistered scheduleId gives null, and unboxing it throws the
					// NullPointerException that sets the count to 0.
					scheduleItem.playCount = layoutHashes.get(scheduleItem.scheduleId);
					if (scheduleItem.playCount >= scheduleItem.playLimit) {
						layoutSource.notifyTargetMet(scheduleItem);
					}
				} catch (NullPointerException e) {
					scheduleItem.playCount = 0;
				}
			}

			// Sorting ascending and then reversing puts the highest getScore first; index -1 makes
			// setNextLayout, which adds 1 before use, pick it.
			Collections.sort(layoutSource.getSchedule(), new Comparator<ScheduleItem>() {
				@Override
				public int compare(ScheduleItem lhs, ScheduleItem rhs) {
					// Each item is scored with the seconds left in the hour, so 15 minutes past
					// the hour passes 2700.
					return Double.compare(lhs.getScore(3600 - sinceHourStart.getSeconds()), rhs.getScore(3600 - sinceHourStart.getSeconds()));
				}
			});

			Collections.reverse(layoutSource.getSchedule());
			layoutSource.setScheduleIndex(-1);


			//now the part about checking, if it's about time.
			double t = sinceHourStart.getSeconds() / 3600.0 ;
			// The target is spread linearly over the hour: with interruptedTotal 600 and 30
			// minutes elapsed, t is 0.5 and 300 seconds should have played, so 250 seconds played
			// posts InterruptNowEvent and 300 posts the pause event.
			int shouldHaveInterrupted = (int) Math.floor(interruptedTotal * t);
			double toNext = Seconds.secondsBetween(lastInterruption, now).getSeconds();

			if (secondsInterruptedThisHour < shouldHaveInterrupted)
			{
				EventBus.getDefault().post(new InterruptNowEvent());
			}
			else
			{
				EventBus.getDefault().post(new InterruptPendingPauseEvent());
			}

			saveState();
			// Asks InterruptLayoutReceiver to schedule with a 60000 ms delay, keeping evaluation
			// periodic while layouts exist.
			InterruptLayoutReceiver.scheduleInterruptLayout(context, 60 * 1000);
		}
	}

	public synchronized void recordInterruption() {
		lastInterruption = LocalDateTime.now();
	}

	public synchronized void addInterruption(LayoutReportPlayDurationEvent e) {

		resetIfNewHour();

		// The hourly total grows for every report, while the per-layout count below only changes
		// for registered hashes.
		secondsInterruptedThisHour += e.getDuration();
		lastPlaytimeUpdate = LocalDateTime.now();

		if(layoutHashes.containsKey(e.getLayoutHash())) {
			int newTime;
			try {
				newTime = layoutHashes.get(e.getLayoutHash()) + e.getDuration();
			} catch (NullPointerException ex) {
				// Reached when the key exists but maps to null, so the duration starts a fresh
				// count.
				newTime = e.getDuration();
			}

			layoutHashes.put(e.getLayoutHash(), newTime);
		}
	}

	/**
	 * Clears the hourly total and the per-layout counts together, only when the last play-time
	 * update fell in a previous hour; interruptedTotal and the registered layouts are kept.
	 */
	private void resetIfNewHour() {
		if(isPlaytimeUpdatePreviousHour()) {
			secondsInterruptedThisHour = 0;
			for (Integer hash : layoutHashes.keySet())
				layoutHashes.put(hash, 0);
		}
	}

	private boolean isPlaytimeUpdatePreviousHour() {

		LocalDateTime startOfHour = LocalDateTime.now().withSecondOfMinute(0).withMinuteOfHour(0);

		// With no play time ever recorded this returns false, so nothing is reset. Example: last
		// update 09:59:50 and now 10:00:05 gives a start of hour of 10:00:00, so it returns true.
		if(lastPlaytimeUpdate != null)
			return lastPlaytimeUpdate.isBefore(startOfHour);

		return false;
	}

	private boolean isListUpdatePreviousHour() {

		LocalDateTime startOfHour = LocalDateTime.now().withSecondOfMinute(0).withMinuteOfHour(0);

		if(lastListUpdate != null)
			return lastListUpdate.isBefore(startOfHour);

		return false;
	}

	public void loadState() {
		SharedPreferences prefs = context.getSharedPreferences("INTERRUPT_STATE", Context.MODE_PRIVATE);

		String lastInterruptionString = prefs.getString("lastInterruption", null);
		// A missing timestamp starts lastInterruption at now.
		if(Strings.isNullOrEmpty(lastInterruptionString))
			lastInterruption = LocalDateTime.now();
		else
			lastInterruption = dateFormat.parseLocalDateTime(lastInterruptionString);

		String lastPlaytimeUpdateString = prefs.getString("lastPlaytimeUpdate", null);
		if(Strings.isNullOrEmpty(lastPlaytimeUpdateString))
			lastPlaytimeUpdate = null;
		else
			lastPlaytimeUpdate = dateFormat.parseLocalDateTime(lastPlaytimeUpdateString);

		// Restored unconditionally; a stale total from an earlier hour is cleared by the next
		// resetIfNewHour.
		secondsInterruptedThisHour = prefs.getInt("secondsInterruptedThisHour", 0);
		// Per-layout counts are restored only when the last play-time update falls in the current
		// hour. The parsed map replaces the current one, dropping any ids updateLayouts added
		// before this call.
		if(!isPlaytimeUpdatePreviousHour()) {
			String hashesJson = prefs.getString("hashes", "");
			if(!Strings.isNullOrEmpty(hashesJson))
				layoutHashes = new Gson().fromJson(hashesJson, new TypeToken<HashMap<Integer,Integer>>(){}.getType());
		}
	}

	public void stop() {
		InterruptLayoutReceiver.cancelInterruptLayout(context);
		saveState();
	}

	private void saveState() {
		SharedPreferences.Editor prefs = context.getSharedPreferences("INTERRUPT_STATE", Context.MODE_PRIVATE).edit();
		prefs.putString("lastInterruption", lastInterruption.toString(dateFormat));

		// When null, no value is written, so any timestamp saved earlier stays in the preferences.
		if(lastPlaytimeUpdate != null)
			prefs.putString("lastPlaytimeUpdate", lastPlaytimeUpdate.toString(dateFormat));

		prefs.putInt("secondsInterruptedThisHour", secondsInterruptedThisHour);


		Gson gson = new Gson();
		prefs.putString("hashes", gson.toJson(layoutHashes));

		// apply writes the preferences asynchronously.
		prefs.apply();
	}

	public String getSummary() {
		StringBuilder sb = new StringBuilder();

		// Example output: "Interrupts active: 2 - 120 of 600".
		if(layoutCount <= 0) {
			sb.append("No interrupt");
		} else {
			sb.append("Interrupts active: ").append(layoutCount);
		}

		sb.append(" - ");
		sb.append(secondsInterruptedThisHour).append(" of ").append(interruptedTotal);

		return sb.toString();
	}
}
