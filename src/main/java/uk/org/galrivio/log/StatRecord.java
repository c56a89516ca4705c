/*
 * Describes one layout, media or event play by schedule, layout, media id, tag and a from/to time
 * span, and turns it either into one row of the stat table or into one stat XML element. Both
 * paths format from and to without checking, so both times must be set first. Duration and count
 * grow only through addDuration, and only appendTo reads them, and only when told the record is
 * aggregated; the stored row keeps the times and engagements, not the sums.
 */
package uk.org.galrivio.log;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * A layout, media or event play between two times. Run, it inserts one row into the "stat" table.
 * An aggregated record also sums the durations and counts the plays merged into it.
 */
public class StatRecord implements Runnable {
    private static final String TAG = "XFA:StatRecord";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private Context context;
    private XmdsTaskManager listener;

    private String id;
    private String type;
    private int scheduleId;
    private int layoutId;
    private String mediaId;
    private String tag;
    private LocalDateTime from;
    private LocalDateTime to;
    private int duration;
    private int count;
    private ArrayList<StatEntry> engagements = new ArrayList<>();
    private ArrayList<StatEntry> entries = new ArrayList<>();
    private ArrayList<StatRecord> records = new ArrayList<>();

    public StatRecord(Context context, int scheduleId, int layoutId) {
        this(context, "layout", scheduleId, layoutId, null, null);
    }

    public StatRecord(Context context, int scheduleId, int layoutId, String mediaId) {
        this(context, "media", scheduleId, layoutId, mediaId, null);
    }

    public StatRecord(Context context, String tag) {
        this(context, "event", 0, 0, null, tag);
    }

    /**
     * Each new record gets a fresh random UUID as its id; only the copy constructor reuses one.
     */
    private StatRecord(Context context, String type, int scheduleId, int layoutId, String mediaId, String tag) {
        this.context = context;
        this.id = UUID.randomUUID().toString();
        this.type = type;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.mediaId = mediaId;
        this.tag = tag;
    }

    /**
     * The copy shares the id and the list elements but holds them in new lists, so adding to the
     * copy leaves the source's lists unchanged.
     */
    public StatRecord(StatRecord record) {
        this.context = record.context;
        this.id = record.id;
        this.type = record.type;
        this.scheduleId = record.scheduleId;
        this.layoutId = record.layoutId;
        this.mediaId = record.mediaId;
        this.tag = record.tag;
        this.from = record.from;
        this.to = record.to;
        this.duration = record.duration;
        this.count = record.count;
        this.engagements = new ArrayList<>(record.engagements);
        this.entries = new ArrayList<>(record.entries);
        this.records = new ArrayList<>(record.records);
    }

    public String getId() {
        return id;
    }

    public String getMediaId() {
        return mediaId;
    }

    /**
     * Same effect as setFrom: both write the from field.
     */
    public void setStartTime(LocalDateTime time) {
        this.from = time;
    }

    /**
     * Same effect as setTo: both write the to field.
     */
    public void setEndTime(LocalDateTime time) {
        this.to = time;
    }

    public void setFrom(LocalDateTime from) {
        this.from = from;
    }

    public void setTo(LocalDateTime to) {
        this.to = to;
    }

    /**
     * Adds one merged play of the given length.
     */
    public void addDuration(int seconds) {
        // Starting from zero, addDuration(30) then addDuration(45) leaves duration 75 and count 2.
        this.duration += seconds;
        this.count++;
    }

    public void addRecord(StatRecord record) {
        records.add(record);
    }

    public void addEntry(StatEntry entry) {
        entries.add(entry);
    }

    public void addEngagement(StatEntry engagement) {
        engagements.add(engagement);
    }

    public List<StatEntry> getEngagements() {
        return engagements;
    }

    public void setListener(XmdsTaskManager listener) {
        this.listener = listener;
    }

    /**
     * Writes this record as one stat element. Aggregated, it reports the summed duration and the
     * number of merged plays; otherwise the time between from and to, and a count of 1.
     */
    public void appendTo(StringBuilder xml, boolean aggregated) {
        // Not aggregated, duration is whole seconds from from to to, e.g. 10:00:00 to 10:00:45
        // gives 45 and count 1. A null mediaId or tag is written as the text null, as string
        // concatenation renders it.
        xml.append("<stat type=\"" + type
                + "\" fromdt=\"" + from.toString(DATE_FORMAT)
                + "\" todt=\"" + to.toString(DATE_FORMAT)
                + "\" layoutid=\"" + layoutId
                + "\" scheduleid=\"" + scheduleId
                + "\" mediaid=\"" + mediaId
                + "\" tag=\"" + tag
                + "\" duration=\"" + (aggregated ? duration : Seconds.secondsBetween(from, to).getSeconds())
                + "\" count=\"" + (aggregated ? count : 1) + "\">");

        // The engagements block appears only when at least one engagement was added, so a plain
        // record is a single stat element with no children.
        if (!engagements.isEmpty()) {
            xml.append("<engagements>");
            for (StatEntry engagement : engagements) {
                xml.append("<engagement tag=\"" + engagement.tag + "\" count=\"" + engagement.count + "\" duration=\"" + engagement.duration + "\"></engagement>");
            }
            xml.append("</engagements>");
        }

        xml.append("</stat>");
    }

    @Override
    public void run() {
        try {
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("fromdt", from.toString(DATE_FORMAT));
            values.put("todt", to.toString(DATE_FORMAT));
            values.put("layoutid", layoutId);
            values.put("scheduleid", scheduleId);
            values.put("mediaid", mediaId);
            values.put("tag", tag);
            // Engagements become a Gson JSON array, or SQL NULL when there are none; processing 0
            // marks the row as not yet sent, which is what the StatBacklog counts select.
            values.put("engagements", engagements.isEmpty() ? null : new Gson().toJson(engagements));
            values.put("processing", 0);

            SyncDatabase.getInstance(context).getWritableDatabase().insert("stat", null, values);
        } catch (Exception e) {
            // Logged at error level, so the entry is stored whatever the audit setting.
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, TAG, "run: Cannot save stat record: " + e.getMessage()));
        }
    }
}
