package uk.org.galrivio.player;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.common.base.Strings;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.error.EmptyScheduleException;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.messages.PrepareNextLayoutEvent;
import uk.org.galrivio.messages.InterruptEndEvent;
import uk.org.galrivio.messages.InterruptNowEvent;
import uk.org.galrivio.messages.LayoutStartEvent;
import uk.org.galrivio.messages.LayoutSwitchEvent;
import uk.org.galrivio.messages.StartNextLayoutEvent;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Runs one stream of layouts, either the normal schedule or interrupts, as chosen by notifyTarget.
 * It keeps the playing layout and one prepared next layout. scheduleIndex points at the schedule
 * item the last next layout was built from.
 */
public class LayoutManager
{
    private final String TAG = "XFA:LayoutManager";

    /**
     * Guards the schedule swap in updateSchedule and the index walk in setNextLayout.
     */
    private final Object lock = new Object();
    private boolean running = false;
    private boolean settingNext = false;

    private ArrayList<ScheduleItem> schedule = new ArrayList<>();
    private Layout currentLayout;
    private Layout nextLayout;
    private int scheduleIndex = -1;

    private FrameLayout layoutView;
    private String notifyTarget;

    private DisplayManager playerScreen;
    private Player player;

    public LayoutManager(Player player, DisplayManager playerScreen, FrameLayout layoutView, String notifyTarget)
    {
        this.player = player;
        this.playerScreen = playerScreen;
        this.layoutView = layoutView;
        this.notifyTarget = notifyTarget;
    }

    private Context getContext()
    {
        return player.getApplicationContext();
    }

    /**
     * notifyTarget must not be null. Every equals call on it would throw otherwise.
     */
    private boolean isInterrupt()
    {
        return notifyTarget.equals("interrupt");
    }

    public void start()
    {
        this.running = true;
    }

    public void stop()
    {
        this.running = false;

        // Stop and dispose of any current layout
        if (this.currentLayout != null)
        {
            // Only a layout that is playing and not paused is stopped. Release always happens.
            if (this.currentLayout.hasActiveRegion() && !this.currentLayout.isPaused())
                this.currentLayout.stop(true);

            this.currentLayout.release();
            this.currentLayout = null;
        }

        if (this.nextLayout != null)
        {
            this.nextLayout.release();
            this.nextLayout = null;
        }

        // Clear the schedule
        this.schedule.clear();
    }

    /**
     * Replaces the schedule with a shallow copy of the given list, and empties the list that
     * getSchedule handed out before. It returns whether the current layout is still scheduled.
     * With no current layout it throws in normal mode and returns true in interrupt mode.
     */
    public boolean updateSchedule(ArrayList<ScheduleItem> scheduleItems) throws Exception
    {
        synchronized (this.lock)
        {
            this.schedule.clear();
            this.schedule = (ArrayList<ScheduleItem>) scheduleItems.clone();
        }

        // Is there a current Layout?
        if (this.currentLayout == null)
        {
            if (this.notifyTarget.equals("normal"))
            {
                EventBus.getDefault().post(new StartNextLayoutEvent());
                throw new Exception("No current Layout yet");
            }
            else if (this.notifyTarget.equals("interrupt"))
            {
                EventBus.getDefault().post(new PrepareNextLayoutEvent(isInterrupt()));
                return true;
            }
        }
        else
        {
            // A Layout ID of 0 restarts the schedule from the top
            if (this.currentLayout.getLayoutId() == 0)
            {
                this.scheduleIndex = -1;
                return true;
            }
        }

        // Reached only when notifyTarget is neither "normal" nor "interrupt".
        if (this.currentLayout == null)
            return true;

        // Check the currently running layout is still part of our schedule.
        boolean inSchedule = this.schedule.contains(this.currentLayout.getLayoutInfo());

        if (!inSchedule || this.schedule.size() < this.scheduleIndex)
            this.scheduleIndex = -1;

        // A next layout prepared from the old schedule may not belong to the new one, so it is
        // dropped and prepared again.
        if (this.nextLayout != null)
        {
            this.nextLayout.release();
            this.nextLayout = null;

            if (schedule.size() > 0)
                EventBus.getDefault().post(new PrepareNextLayoutEvent(isInterrupt()));
        }

        return inSchedule;
    }

    public void appendSchedule(ArrayList<ScheduleItem> scheduleItems)
    {
        // Append items to the schedule
        this.schedule.addAll(scheduleItems);
    }

    public void addScheduleItem(ScheduleItem scheduleItem)
    {
        // Ignored unless the schedule is empty, so at most one item is seeded this way.
        if (this.schedule.size() > 0)
            return;

        // Add a single schedule item when the schedule is empty.
        this.schedule.add(scheduleItem);
    }

    /**
     * Notify a schedule item as met or played.
     * @param scheduleItem
     */
    public void notifyTargetMet(ScheduleItem scheduleItem)
    {
        // Find this in the list and drop it if it is queued as the next layout
        for (ScheduleItem item : this.schedule)
        {
            if (!item.equals(scheduleItem))
                continue;

            try
            {
                // Only a next layout built from this item is dropped. A different queued layout is
                // kept.
                if (this.nextLayout != null && this.nextLayout.getLayoutInfo().equals(scheduleItem))
                {
                    this.nextLayout.release();
                    this.nextLayout = null;
                    EventBus.getDefault().post(new PrepareNextLayoutEvent(isInterrupt()));
                }
            }
            catch (Exception e)
            {
                XmdsTaskManager.submitLogEvent(new LogEntry(this.getContext(), TAG, "notifyTargetMet: Unable to clear next layout for " + scheduleItem.scheduleId + ". e = " + e.getMessage()));
            }

            // Only the first matching item is handled.
            break;
        }
    }

    public ArrayList<ScheduleItem> getSchedule()
    {
        return this.schedule;
    }

    public boolean hasSchedule()
    {
        return this.schedule.size() > 0;
    }

    public int getCurrentLayoutId()
    {
        // 0 stands for no layout, here and in getNextLayoutId.
        return this.currentLayout == null ? 0 : this.currentLayout.getLayoutId();
    }

    public int getNextLayoutId()
    {
        return this.nextLayout == null ? 0 : this.nextLayout.getLayoutId();
    }

    public void setBounds(Bounds bounds)
    {
        // Store on the Layout objects
        if (this.currentLayout != null)
            this.currentLayout.setBounds(new Bounds(bounds));

        if (this.nextLayout != null)
            this.nextLayout.setBounds(new Bounds(bounds));
    }

    /**
     * Swap in the prepared next layout, retrying later if that is not possible yet.
     */
    public void startNextLayout()
    {
        // A layout paused for an interrupt is resumed when the interrupt ends, not replaced.
        if (!this.running || this.isCurrentLayoutPaused())
            return;

        if (this.settingNext)
        {
            // Try again in a little while.
            new Handler().postDelayed(this.startNextRunnable, 2000);
            return;
        }

        if (this.nextLayout == null)
        {
            // Try again in a little while.
            new Handler().postDelayed(this.startNextRunnable, 2000);

            // Try to set the next layout
            setNextLayout();
            return;
        }

        try
        {
            if (this.currentLayout != null && !this.currentLayout.isStopping())
                this.currentLayout.stop(false);

            if (this.currentLayout != null && this.currentLayout.hasActiveRegion())
            {
                // Wait for the region to exit
                new Handler().postDelayed(this.startNextRunnable, 500);
                return;
            }
            else if (this.layoutView.getChildCount() > 1 && this.playerScreen.activeLayouts.size() <= 0)
            {
                XmdsTaskManager.submitLogEvent(new LogEntry(this.getContext(), LogEntry.LEVEL_INFO, "DisplayManager - startNextLayout", "Scene should be empty. There are " + this.layoutView.getChildCount() + " views."));
            }

            // Destroy the current layout, now it has expired and stopped
            try
            {
                if (this.currentLayout != null)
                    this.currentLayout.release();
            }
            catch (Exception e)
            {
                XmdsTaskManager.submitLogEvent(new LogEntry(this.getContext(), LogEntry.LEVEL_ERROR, "DisplayManager - startNextLayout", "Failed to destroy current layout: " + e.getMessage()));
            }
            finally
            {
                // Cleared even when release throws, so a layout that failed to release is never
                // released again.
                this.currentLayout = null;
            }

            // Check everything is still ready.
            if (!this.nextLayout.isReady())
            {
                // Release it and skip
                this.nextLayout.release();
                this.nextLayout = null;
                // Readiness can change between setNextLayout and the swap. Throwing here sends
                // control to the outer catch, which starts the default layout instead.
                throw new Exception("Layout has been changed after pre-check, probably due to blacklisted media. Skipping.");
            }

            // Set the layout to active
            this.currentLayout = this.nextLayout;
            this.nextLayout = null;
            EventBus.getDefault().post(new PrepareNextLayoutEvent(isInterrupt()));

            try
            {
                // Start the layout
                this.currentLayout.start();

                // Stash the current layout id in the AppState object
                AppState.setStatus(isInterrupt(), this.currentLayout.getLayoutId() + "");
            }
            catch (Exception e)
            {
                // If it is the pending layout, clear it
                if (this.currentLayout.getLayoutInfo().equals(this.playerScreen.pendingLayout))
                    this.playerScreen.pendingLayout = null;

                // Rethrown so the outer catch falls back to the default layout.
                throw new Exception("Layout wont start: " + e.getMessage());
            }

            try
            {
                for (Layout overlay : this.playerScreen.activeLayouts)
                    overlay.resetRegions();
            }
            catch (Exception e)
            {
                XmdsTaskManager.submitLogEvent(new LogEntry(this.getContext(), TAG, "StartNextLayout - cannot bring overlays on top: " + e.getMessage()));
            }
        }
        catch (Exception e)
        {
            // Every failure in the swap ends here. It replaces the current layout with the default
            // one and signals again so a later switch is arranged.
            XmdsTaskManager.submitLogEvent(new LogEntry(this.getContext(), TAG, "Unable to StartNextLayout: " + e.getMessage()));

            try
            {
                // Try and use the splash screen instead
                this.currentLayout = this.playerScreen.createDefaultLayout();
                this.currentLayout.start();
            }
            catch (Exception e1)
            {
                XmdsTaskManager.submitLogEvent(new LogEntry(this.getContext(), TAG, "Unable to start default or splash: " + e.getMessage()));
            }

            // Notify dispatch so that the screen configures the timer task again
            EventBus.getDefault().post(new PrepareNextLayoutEvent(isInterrupt()));
        }
    }

    public Runnable startNextRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                startNextLayout();
            }
            catch (NullPointerException e)
            {
                // Only NullPointerException is caught here. Any other exception escapes the
                // Handler callback.
                Log.e("Runnable", "Unable to startNextLayout");
            }
        }
    };

    /**
     * Set the next layout from the schedule
     */
    public void setNextLayout()
    {
        // Together with settingNext, this lets only one preparation run at a time. A nested call
        // on the same thread gets past the monitor, because monitors are re-entrant, and the flag
        // then makes it return.
        synchronized (this)
        {
            if (this.settingNext)
                return;

            this.settingNext = true;

            try
            {
                synchronized (this.lock)
                {
                    // A current layout without a schedule restarts the schedule from the top
                    if (this.currentLayout != null && this.currentLayout.getScheduleId() == 0)
                        this.scheduleIndex = -1;

                    // The index moves forward before the empty check, so -1 becomes 0 and the
                    // first item is tried. A current layout with schedule id 0 resets to -1 first,
                    // so the schedule restarts from the top.
                    this.scheduleIndex += 1;

                    if (this.schedule.size() == 0)
                        throw new EmptyScheduleException();

                    int tries = 0;
                    while (true)
                    {
                        // Wraps around. After a removal in the catch below, the following item
                        // slides into the same index, so the index is not advanced there.
                        if (this.scheduleIndex >= this.schedule.size())
                            this.scheduleIndex = 0;

                        ScheduleItem scheduleItem = this.schedule.get(this.scheduleIndex);

                        // Skip items that have reached their play limit
                        if (scheduleItem.isPlayLimitReached())
                        {
                            this.scheduleIndex += 1;
                            // A skipped item counts as a try, so a schedule whose items have all
                            // reached their limit ends below instead of spinning.
                            if (++tries >= this.schedule.size())
                                throw new Exception("Schedule Invalid or Completely Fulfilled");
                            continue;
                        }

                        try
                        {
                            // Construct a layout
                            Layout layout = new Layout(this.player, this.playerScreen.getDisplaySize(), scheduleItem, this.layoutView);

                            // Load the layout
                            layout.load();

                            // Make sure the layout is ready
                            if (layout.isReady())
                            {
                                this.nextLayout = layout;
                                scheduleItem.setReady(true);
                                break;
                            }
                            else
                            {
                                //  We weren't ready
                                scheduleItem.setReady(false);

                                // Destroy the layout
                                layout.release();

                                // Loop continues
                                this.scheduleIndex += 1;
                            }
                        }
                        catch (Exception e)
                        {
                            // Remove it from the schedule
                            this.schedule.remove(this.scheduleIndex);
                        }

                        // Count this try
                        tries += 1;

                        // Compared against the current size, which shrinks when failing items are
                        // removed. For example, with 3 items of which one is removed, the limit
                        // becomes 2.
                        if (tries >= this.schedule.size())
                            throw new Exception("Schedule Invalid or Completely Fulfilled");
                    }
                }
            }
            catch (Exception e)
            {
                if (e instanceof EmptyScheduleException)
                {
                    XmdsTaskManager.submitLogEvent(new LogEntry(this.getContext(), LogEntry.LEVEL_INFO, TAG, "setNextLayout: Empty " + (this.isInterrupt() ? "interrupt " : "normal ") + "schedule. "));
                }
                else
                {
                    XmdsTaskManager.submitLogEvent(new LogEntry(this.getContext(), TAG, "setNextLayout: Cannot set the next Layout from the Schedule. " + e.getMessage()));
                }

                // Empty schedule no items to show (or no items that could be shown).
                // Show splash.
                if (this.isInterrupt())
                {
                    // The interrupt stream has no splash fallback. Only the normal stream prepares
                    // the default layout as its next layout.
                    EventBus.getDefault().post(new InterruptEndEvent());
                }
                else
                {
                    try
                    {
                        this.nextLayout = this.playerScreen.createDefaultLayout();
                    }
                    catch (Exception e1)
                    {
                        XmdsTaskManager.submitLogEvent(new LogEntry(this.getContext(), TAG, "setNextLayout: Unable to prepare next layout and unable to show splash screen. " + e1.getMessage()));
                    }
                }
            }

            // Cleared after both the success and the failure paths. While it stays true,
            // startNextLayout keeps re-posting itself every 2000 ms.
            this.settingNext = false;
        }
    }

    public void stopCurrentLayout(boolean isQuick)
    {
        if (this.currentLayout != null)
        {
            AppState.setStatus(isInterrupt(), this.currentLayout.getLayoutId() + " stopped");
            this.currentLayout.stop(isQuick);
        }
    }

    public void pauseLayout()
    {
        if (this.currentLayout != null)
        {
            AppState.setStatus(isInterrupt(), this.currentLayout.getLayoutId() + " paused");
            this.currentLayout.pause();
        }
    }

    public void requestPause()
    {
        if (this.currentLayout != null)
        {
            AppState.setStatus(isInterrupt(), this.currentLayout.getLayoutId() + " pause pending");
            this.currentLayout.requestPause();
        }
    }

    public void resumeLayout()
    {
        if (this.currentLayout != null)
        {
            AppState.setStatus(isInterrupt(), this.currentLayout.getLayoutId() + " resumed");
            this.currentLayout.resume();
        }
    }

    public boolean isCurrentLayoutActive()
    {
        return this.currentLayout != null && this.currentLayout.hasActiveRegion();
    }

    public boolean isCurrentLayoutPaused()
    {
        return this.currentLayout != null && this.currentLayout.isPaused();
    }

    public boolean isCurrentLayoutPlaying()
    {
        return this.currentLayout != null && this.currentLayout.hasActiveRegion() && !this.currentLayout.isPaused();
    }

    public void sendLayoutDone()
    {
        if (this.notifyTarget.equals("interrupt"))
        {
            // Notify that the interrupt layout is done
            EventBus.getDefault().post(new InterruptNowEvent());
        }
        else
        {
            // Without a tag the next layout is not synchronised, and no start event is sent.
            if (this.nextLayout == null || Strings.isNullOrEmpty(this.nextLayout.getLayoutInfo().tag))
            {
                EventBus.getDefault().post(new StartNextLayoutEvent(true));
            }
            else
            {
                // Send a sync event for the next layout
                long exitTime = SystemClock.uptimeMillis() + Xibo.getPollIntervalMs();

                EventBus.getDefault().post(new LayoutStartEvent(
                        this.nextLayout.getLayoutInfo().tag,
                        this.nextLayout.getScheduleId(),
                        this.nextLayout.getLayoutId(),
                        exitTime));

                // Notify the scheduler that we are done
                EventBus.getDefault().post(new StartNextLayoutEvent(true, exitTime));
            }
        }
    }

    public void stopLayoutById(int layoutId)
    {
        // Check next first (destroy any queued)
        if (this.nextLayout != null && this.nextLayout.getLayoutId() == layoutId)
        {
            this.nextLayout.release();
            this.nextLayout = null;
            EventBus.getDefault().post(new PrepareNextLayoutEvent(this.notifyTarget.equals("interrupt")));
        }

        // Check current
        // A paused layout is released straight away, otherwise it is finished normally
        if (this.currentLayout != null && this.currentLayout.getLayoutId() == layoutId)
        {
            // A paused layout will not finish on its own, so it is released at once. A playing one
            // is ended through sendLayoutDone and stays current until the switch.
            if (this.isCurrentLayoutPaused())
            {
                this.currentLayout.release();
                this.currentLayout = null;
            }
            else
            {
                this.sendLayoutDone();
            }
        }
    }

    public void expireNextLayout()
    {
        if (this.nextLayout != null)
            this.nextLayout.expire();
    }

    public void setScheduleIndex(int newIndex)
    {
        // This value is the one before the increment. The next setNextLayout builds from newIndex
        // + 1.
        this.scheduleIndex = newIndex;
    }

    public void skipToEvent(String eventLayoutTag, int eventScheduleId, int eventLayoutId, long exitTimeStamp)
    {
        // Find the sequence for the event
        int sequenceId = this.findSequenceForEvent(eventLayoutTag, eventScheduleId, eventLayoutId);

        if (sequenceId == -1)
            return;

        // Release the next layout
        if (this.nextLayout != null)
            this.nextLayout.release();
        this.nextLayout = null;

        // Point the index just before the event so that it is picked next

        this.scheduleIndex = sequenceId - 1;

        // Set the exit time of the layout to the end of this layout.
        EventBus.getDefault().post(new PrepareNextLayoutEvent(this.notifyTarget.equals("interrupt")));
        EventBus.getDefault().post(new StartNextLayoutEvent(true, exitTimeStamp));
    }

    public void onSyncEvent(LayoutSwitchEvent event)
    {
        // Does this message match our current layout?
        if (this.currentLayout.getScheduleId() == event.getScheduleId() && this.currentLayout.getLayoutId() == event.getLayoutId())
        {
            // Set the expired flag for the current Layout
            if (!this.currentLayout.isExpired())
                this.currentLayout.expire();

            // Reset our Layout Timer
            this.currentLayout.updateRegionTimer(event.getRegionId(), event.getWidgetIndex(), event.getStartTime());
        }
        else
        {
            XmdsTaskManager.submitLogEvent(new LogEntry(this.player.getApplicationContext(), LogEntry.LEVEL_INFO, "onEventBackgroundThread - SyncSubWidgetStart", "Message for Layout not currently running: " + event.getLayoutId()));
        }
    }

    /**
     * private method to find what sequence an event is. Checks if the event is in the
     * schedule and returns -1 if it is not.
     *
     * @param layoutTag
     * @param scheduleId
     * @param layoutId
     * @return
     */
    private int findSequenceForEvent(String layoutTag, int scheduleId, int layoutId)
    {
        // Returns the position of the first matching item in the current schedule list.
        int index = 0;
        boolean found = false;
        for (ScheduleItem item : this.schedule)
        {
            if (item.tag.equals(layoutTag) && item.scheduleId == scheduleId && item.layoutId == layoutId)
            {
                found = true;
                break;
            }

            index++;
        }

        if (!found)
            XmdsTaskManager.submitLogEvent(new LogEntry(this.player.getApplicationContext(), LogEntry.LEVEL_INFO, TAG, "findSequenceForEvent: Message for event not in Schedule: " + scheduleId));

        return (!found) ? -1 : index;
    }
}
