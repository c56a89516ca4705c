package uk.org.galrivio.player;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.StatEntry;
import uk.org.galrivio.log.StatRecord;
import uk.org.galrivio.messages.StatusTracker;
import uk.org.galrivio.messages.TitledState;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Builds stat records from playback events: layout and widget start/end pairs matched by key, plus
 * media records that are pending until the media becomes active.
 */
public class StatManager {
	
	/**
	 * The lock is static, so every instance serialises on it even though the record collections
	 * belong to each instance.
	 */
	private static final Object LOCK = new Object();

    private Context context;
	
	StatManager(Context context) {
        this.context = context;
	}

    /**
     * Reset any open records and delete any pending records.
     */
    public void clear() {

        // Reset our properties.
        openRecords.clear();
        // Dropped records are never inserted. clear and reset do the same thing.
        pendingRecords.clear();
    }

    /**
     * Reset any open records and delete any pending records.
     */
    public void reset() {
        // Reset our properties.
        openRecords.clear();
        pendingRecords.clear();
    }



	/*
	 * Open Records and Pending Records
	 * --------------------------------
	 * 
	 * An open record has a start time set, but not an end time. It is tracked by the state's key
	 * from its start event until the matching end event, when it is finalised, gets every pending
	 * record appended and is scheduled for insert if logging is enabled.
	 * 
	 * An end event with no matching open record only produces a log message.
	 * 
	 * Media Records
	 * -------------
	 * 
	 * These are pending records. They are created when a paused media event arrives for an unknown
	 * media id, and are finalised, inserted and committed into every open record when the media
	 * becomes active.
	 */
	
	private HashMap<String, StatRecord> openRecords = new HashMap<>();
	private ArrayList<StatRecord> pendingRecords = new ArrayList<>();

	/**
	 * Process the StatusTracker which may relate to a pending or open record.
	 */
	void handlePlaybackState(StatusTracker state) {
        try {
            // Lock and do processing
            synchronized (LOCK) {

                // local variables
                String key = state.getKey();

                // End events are matched to start events only by getKey, so start and end must
                // produce the same key.
                if (state.getName().equals(StatusTracker.LAYOUT_END_EVENT) || state.getName().equals(StatusTracker.WIDGET_END_EVENT)) {

                    // Are we currently tracking this?
                    if (openRecords.containsKey(key)) {
                        StatRecord record = openRecords.get(key);
                        assert record != null;

                        // Finalise this record with details from the state tracker
                        record.setEndTime(state.getStore());

                        // Remove it from the open records
                        openRecords.remove(key);

                        // Append any pending records
                        for (StatRecord pendingRecord : pendingRecords) {
                            record.addRecord(pendingRecord);
                        }

                        // Do we have a latitude and longitude to add?
                        if (GeoManager.isAvailable()) {
                            StatEntry locationPoint = new StatEntry();
                            // The message has the form "LOCATION:51.5,-0.12".
                            locationPoint.message = "LOCATION:" + GeoManager.getLastLocation().getLatitude() + "," + GeoManager.getLastLocation().getLongitude();
                            locationPoint.recordId = record.getId();
                            locationPoint.type = 1;

                            record.addEntry(locationPoint);
                        }

                        // Is logging enabled?
                        if (state.isLogEnabled()) {
                            // Schedule the insert
                            XmdsTaskManager.submitDbTask(new StatRecord(record));
                        }
                    } else {
                        // This has ended and we don't know about it. Just produce a warning.
                        XmdsTaskManager.submitLogEvent(new LogEntry(this.context, LogEntry.LEVEL_INFO, "XFA:StatManager", "Closing stat record without an associated opening record."));
                    }
                } else if (state.getName().equals(StatusTracker.LAYOUT_START_EVENT)) {
                    StatRecord record = new StatRecord(this.context, state.getLayoutId(), state.getWidgetId());
                    record.setStartTime(state.getStore());

                    // Track it
                    openRecords.put(key, record);
                } else if (state.getName().equals(StatusTracker.WIDGET_START_EVENT)) {
                    StatRecord record = new StatRecord(this.context, state.getLayoutId(), state.getWidgetId(), state.getRegionId());
                    record.setStartTime(state.getStore());

                    // Track it
                    openRecords.put(key, record);
                } else {
                    XmdsTaskManager.submitLogEvent(new LogEntry(this.context, LogEntry.LEVEL_INFO, "XFA:StatManager", "Unknown record type: " + state.getName()));
                }
            }
        } catch (Exception e) {
            // Unknown error processing the state change
            XmdsTaskManager.submitLogEvent(new LogEntry(this.context, LogEntry.LEVEL_ERROR, "XFA:StatManager", "Error processing playback state change: e = " + e.getMessage()));
        }
	}
	
	/**
	 * Handle a media event: an active event for a pending media record finalises it and commits it
	 * into the open records, a paused event for an unknown media id creates a pending record.
	 */
	void handleMediaEvent(TitledState state) {
		synchronized(LOCK) {
			boolean added = false;
			
			// Look for a pending record for this media item.
			for (ListIterator<StatRecord> it = pendingRecords.listIterator(); it.hasNext();) {
				StatRecord record = it.next();
				
				if (record.getMediaId().equals(state.getTitle())) {

					// A matching event that is not active only marks the record as found, so a
					// repeated pause does not create a duplicate pending record.
					if (state.isActive()) {
						// Finalise the record now.
						record.setEndTime(org.joda.time.LocalDateTime.now());
						
						// Schedule the insert
						XmdsTaskManager.submitDbTask(new StatRecord(record));

						// remove myself from pending records.
						pendingRecords.remove(record);
						
						// commit me into open records.
						for (Map.Entry<String, StatRecord> entry : openRecords.entrySet()) {
							// The finished media record is attached to every open record, layouts
							// and widgets alike.
							entry.getValue().addRecord(record);
						}
					}

					added = true;
					break;
				}
			}
			
			// Only a paused event for an unknown media id starts a record. An active event for an
			// unknown id is ignored.
			if (!added && state.getPaused()) {
				// Create a record
				StatRecord record = new StatRecord(this.context, state.getTitle());
				record.setStartTime(org.joda.time.LocalDateTime.now());
				
				pendingRecords.add(record);
			}
		}
	}
}
