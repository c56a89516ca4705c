/*
 * Sends playback statistics from the local stat table to the XMDS service in batches, either row
 * by row or summed into hourly or daily windows. A batch is claimed by stamping unclaimed rows
 * with this instance's random processing id, read back by that id, rendered as a <log> XML
 * document and submitted. On success the claimed rows are deleted, and on any error the stamp is
 * reset to 0 so a later run can claim them. run does nothing while the client reports a back-off,
 * and in retry mode calls dispatchStats three times.
 */
package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.StatEntry;
import uk.org.galrivio.log.StatRecord;
import uk.org.galrivio.log.StatBacklog;
import uk.org.galrivio.log.SyncDatabase;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.soap.XmdsClientFactory;

public class StatsDispatcher implements Runnable {

    private static String tag = "XFA:StatsDispatch";
    private Context context;
    /**
     * Selects the three-attempt loop in run and raises the batch limit for individual and hourly
     * levels.
     */
    private boolean retry;
    private XmdsTaskManager xmdsHandler;
    /**
     * nextInt(600) gives 0 to 599, so ids fall in 20 to 619 and are never 0, the value that marks
     * a row as unclaimed.
     */
    private final int processingId = new Random().nextInt(600) + 20;
    /**
     * Both parsing and the aggregation keys use this pattern; a stored fromdt or todt in any other
     * form makes parse throw.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public StatsDispatcher(Context appContext) {
        context = appContext;
        retry = false;
    }

    public StatsDispatcher(Context appContext, boolean retry) {
        context = appContext;
        this.retry = retry;
    }

    @Override
    public void run() {
        // We will not attempt to send any stats while XMDS has told us to back off
        if (XmdsClient.isBlocked()) {
            // Log a message
            XmdsTaskManager.submitLogEvent(new LogEntry(context,
                    LogEntry.LEVEL_WARNING,
                    tag,
                    "run: XMDS has told us to back-off until " + XmdsClient.getBlockedUntil().toString(dateFormatter)
            ));

            // No dispatch is attempted and rows stay unclaimed for a later run.
            return;
        }

        // Dispatch 3 times, 10 seconds apart
        if (retry) {
            int retryAttempts = 3;
            // Each attempt is followed by a 10-second sleep, the third included, so a full run
            // spends about 30 seconds sleeping; an interrupt stops at once and skips the remaining
            // attempts.
            while (retryAttempts > 0) {
                try {
                    dispatchStats();
                    Thread.sleep(10000);
                    retryAttempts--;
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        else {
            // Call the standard dispatchStats method.
            dispatchStats();
        }
    }

    /**
     * Does nothing unless the player is licensed; any exception inside, from the database, parsing
     * or submission, ends in the catch that releases this instance's rows.
     */
    public void dispatchStats() {

        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        if (AppState.isLicensed(context)) {
            try {

                // Flag the stat records with this processing instance.
                ContentValues contentValues = new ContentValues();
                contentValues.put("processing", processingId);

                // Inner select picks rows never claimed, treating a null processing column as 0;
                // it is closed with the ORDER BY and LIMIT appended below.
                String statWhere = "_id IN (SELECT _id FROM stat WHERE ifnull(processing, 0) = 0 ";
                // Default batch size, used at individual level when not retrying.
                String limitString = "50";

                List<String> whereArgs = new ArrayList<>();

                String aggregationLevel = AppSettings.getAggregationLevel();
                if (aggregationLevel.equalsIgnoreCase("individual")) {
                    // Limit to 300 stats if we are retrying
                    if (retry) {
                        limitString = "300";

                    }
                }
                else if (aggregationLevel.equalsIgnoreCase("daily")) {

                    // Daily will aggregate the day up to yesterday.
                    limitString = "86400";

                    statWhere += " AND todt < ? ";
                    // Cutoff is midnight at the start of today, so only rows that ended before
                    // today are claimed; at 14:25 this is today's 00:00:00.
                    whereArgs.add(DateTime.now().withTimeAtStartOfDay().toString(fmt));

                }
                else {

                    // Hourly (or any other level): use 3600 as the limit and aggregate up to the start of the current hour
                    // On a retry, increase the limit to 86400 (to aggregate all possibilities)
                    if (retry) {
                        limitString = "86400";
                    } else {
                        limitString = "3600";
                    }

                    statWhere += " AND todt < ? ";
                    // Cutoff is the start of the current hour, e.g. 14:25:37 gives 14:00:00 today;
                    // the text comparison orders correctly only while todt is stored in this same
                    // fixed-width pattern.
                    whereArgs.add(DateTime.now().withMinuteOfHour(0).withSecondOfMinute(0).toString(fmt));
                }

                statWhere += " ORDER BY _id LIMIT ?)";
                // Added after any cutoff so the argument order matches the placeholders: cutoff
                // first, then limit.
                whereArgs.add(limitString);

                SyncDatabase db = SyncDatabase.getInstance(context);

                SQLiteDatabase database = db.getReadableDatabase();

                // Flag the stats that can be processed.
                int flagged = database.update("stat", contentValues, statWhere, whereArgs.toArray(new String[0]));

                // Nothing was claimed, so no request is sent and nothing is deleted.
                if (flagged <= 0) {
                    return;
                }

                String sql = "";
                sql += "SELECT type, fromdt, todt, layoutid, scheduleid, mediaid, engagements, tag";
                sql += " FROM stat";

                // Reads back only rows stamped with this instance's id, not those claimed by other
                // instances.
                sql += " WHERE processing = ?";

                String[] wheres = new String[1];

                wheres[0] = processingId + "";

                // Start order governs the individual output; aggregated output is later reordered
                // by the HashMap.
                sql += " ORDER BY fromdt ASC";

                StringBuilder xmlString = new StringBuilder();
                xmlString.append("<log>");

                Cursor cursor = database.rawQuery(sql, wheres);

                // Both builders loop until isAfterLast, so an empty cursor simply yields an empty
                // <log></log>.
                cursor.moveToFirst();

                if (aggregationLevel.equalsIgnoreCase("individual")) {
                    appendStats(xmlString, cursor);
                }
                else {
                    aggregateStats(xmlString, cursor, aggregationLevel.equalsIgnoreCase("daily"));
                }

                xmlString.append("</log>");

                // Report them all at once into the xmds call.
                XmdsClient xmdsClient = XmdsClientFactory.createClient(context);
                // If this throws, the catch releases the rows instead of deleting them, so they
                // are sent again later.
                xmdsClient.submitStats(xmlString.toString());

                // All stats sent - clear them up
                database.delete("stat", "processing = ?", wheres);

                // Reached only after submission and deletion both succeed.
                StatBacklog.setLastSubmitted(LocalDateTime.now());
            }
            catch (Exception ex) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, tag, "send: Error dispatching " + ex.getMessage()));

                // Unflag the records.
                try {
                    // Reset the processing flag of this processing instance.
                    ContentValues contentValues = new ContentValues();
                    // Setting processing back to 0 makes the rows match the unclaimed filter on
                    // the next run.
                    contentValues.put("processing", 0);

                    String where = "processing = ?";
                    String[] whereArgs = new String[1];
                    whereArgs[0] = processingId + "";

                    SyncDatabase db = SyncDatabase.getInstance(context);
                    SQLiteDatabase database = db.getReadableDatabase();

                    database.update("stat", contentValues, where, whereArgs);

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Emits one <stat> element per row with count 1 and the row's duration in seconds, appending
     * an <engagements> block when the JSON engagement list parses, and closes the cursor at the
     * end.
     */
    private void appendStats(StringBuilder xmlString, Cursor result) {
        while(!result.isAfterLast()) {
            StringBuilder engagementsPortion = new StringBuilder();
            boolean hasEngagements = false;

            try {
                String engagementsString = result.getString(result.getColumnIndex("engagements"));

                if (!Strings.isNullOrEmpty(engagementsString)) {
                    engagementsPortion.append("<engagements>");

                    // Create a gson parser for this engagementsString
                    Gson gson = new Gson();
                    // Create a TypeToken for a list of engagements
                    Type listEngagementsType = new TypeToken<ArrayList<StatEntry>>() {
                    }.getType();

                    ArrayList<StatEntry> engagements = gson.fromJson(engagementsString, listEngagementsType);

                    for (StatEntry item : engagements) {
                        // A StatEntry with tag x, count 2 and duration 30 becomes <engagement
                        // tag="x" count="2" duration="30"></engagement>.
                        engagementsPortion.append("<engagement tag=\"" + item.tag + "\" count=\"" + item.count + "\" duration=\"" + item.duration + "\"></engagement>");
                    }

                    engagementsPortion.append("</engagements>");
                    // Set only after the whole list is built, so a parse failure partway leaves
                    // the partial block out of the stat.
                    hasEngagements = true;
                }
            }
            catch (Exception e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, tag, "Error processing engagements: " + e.getMessage()));
            }

            // Add to the xml string
            String fromDt = result.getString(result.getColumnIndex("fromdt"));
            String toDt = result.getString(result.getColumnIndex("todt"));

            // A mismatched timestamp throws here, outside the engagement catch, so the whole batch
            // fails and is released.
            LocalDateTime fromDtDT = LocalDateTime.parse(fromDt, this.dateFormatter);
            LocalDateTime toDtDT = LocalDateTime.parse(toDt, dateFormatter);

            // Duration is whole seconds between the two times, e.g. 10:00:00 to 10:01:30 gives 90.
            xmlString.append(
                    "<stat type=\"" + result.getString(result.getColumnIndex("type"))
                            + "\" fromdt=\"" + fromDt
                            + "\" todt=\"" + toDt
                            + "\" layoutid=\"" + result.getInt(result.getColumnIndex("layoutid"))
                            + "\" scheduleid=\"" + result.getInt(result.getColumnIndex("scheduleid"))
                            + "\" mediaid=\"" + result.getString(result.getColumnIndex("mediaid"))
                            + "\" tag=\"" + result.getString(result.getColumnIndex("tag"))
                            + "\" duration=\"" + Seconds.secondsBetween(fromDtDT, toDtDT).getSeconds()
                            + "\" count=\"" + 1 + "\">" + (hasEngagements ? engagementsPortion.toString() : "") + "</stat>");

            // Moves the cursor to the next row
            result.moveToNext();
        }

        // Iterator should be out of range at this point, so we should close.
        result.close();
    }

    /**
     * Groups rows that share type, schedule, layout, media, tag and window into one StatRecord,
     * summing durations and per-tag engagement counts and durations, then appends each record's
     * XML.
     */
    private void aggregateStats(StringBuilder xmlString, Cursor result, boolean perDay) {
        HashMap<String, StatRecord> stats = new HashMap<>();

        StatRecord currentStatRecord;

        while (!result.isAfterLast()) {
            String start = result.getString(result.getColumnIndex("fromdt"));
            String end = result.getString(result.getColumnIndex("todt"));
            String type = result.getString(result.getColumnIndex("type"));
            int scheduleId = result.getInt(result.getColumnIndex("scheduleid"));
            int layoutId = result.getInt(result.getColumnIndex("layoutid"));
            String mediaId = result.getString(result.getColumnIndex("mediaid"));
            String tag = result.getString(result.getColumnIndex("tag"));
            String engagementsString = result.getString(result.getColumnIndex("engagements"));

            LocalDateTime startDate = LocalDateTime.parse(start, dateFormatter);
            LocalDateTime endDate = LocalDateTime.parse(end, dateFormatter);
            Seconds period = Seconds.secondsBetween(startDate, endDate);

            int duration = period.getSeconds();

            // Start and end dates to aggregate (the start / end of the day or hour or thing)
            LocalDateTime startAggregate;
            LocalDateTime endAggregate;

            if (perDay) {
                // Daily window runs from midnight of the start day to the next midnight.
                startAggregate = startDate.withTime(0,0,0,0);
                endAggregate = startDate.plusDays(1).withTime(0,0,0,0);
            }
            else {
                // Hourly aggregation
                startAggregate = startDate.withMinuteOfHour(0).withSecondOfMinute(0);
                // Hourly window: a start of 14:25:10 gives 14:00:00 to 15:00:00.
                endAggregate = startDate.plusHours(1).withMinuteOfHour(0).withSecondOfMinute(0);
            }

            // If the record ends after the aggregation window, use its own dates instead.
            if (endDate.isAfter(endAggregate)) {
                // A row crossing its window keeps its own times, so it only merges with rows of
                // identical span, e.g. 14:50:00 to 15:10:00.
                startAggregate = startDate;
                endAggregate = endDate;
            }

            // Grouping key; rows producing the same string are merged into one record.
            String compareString = type;
            compareString += scheduleId;
            compareString += tag;
            compareString += mediaId;
            compareString += startAggregate.toString(dateFormatter);
            compareString += endAggregate.toString(dateFormatter);
            compareString += layoutId;

            // If we have a stat record with this info already, then use it instead of a new one.
            currentStatRecord = null;
            if (stats.containsKey(compareString)) {
                currentStatRecord = stats.get(compareString);
            }

            if (currentStatRecord == null) {
                // Layout and media rows get their own StatRecord constructors; any other type is
                // built from the tag alone.
                if (type.equals("layout")) {
                    currentStatRecord = new StatRecord(context, scheduleId, layoutId);
                }
                else if (type.equals("media")) {
                    currentStatRecord = new StatRecord(context, scheduleId, layoutId, mediaId);
                }
                else {
                    // An event of some description
                    currentStatRecord = new StatRecord(context, tag);
                }

                currentStatRecord.setFrom(startAggregate);
                currentStatRecord.setTo(endAggregate);

                stats.put(compareString, currentStatRecord);
            }

            // Runs for new and existing records alike, accumulating every duration of the group.
            currentStatRecord.addDuration(duration);

            // Aggregate the engagements into the currentStatRecord
            if (!Strings.isNullOrEmpty(engagementsString)) {
                try {

                    // Create a gson parser for this engagementsString
                    Gson gson = new Gson();
                    // Create a TypeToken for a list of engagements
                    Type listEngagementsType = new TypeToken<ArrayList<StatEntry>>() {
                    }.getType();

                    ArrayList<StatEntry> engagements = gson.fromJson(engagementsString, listEngagementsType);

                    // For each engagement, look for a currentEngagement
                    for (StatEntry engagement : engagements) {
                        // By tag. If matched increment rather than insert
                        boolean needToAdd = true;

                        for (StatEntry currentEngagement : currentStatRecord.getEngagements()) {
                            // Same tag adds this row's duration and count into the stored entry
                            // instead of adding a second one.
                            if (currentEngagement.tag.equals(engagement.tag)) {
                                needToAdd = false;

                                currentEngagement.duration += engagement.duration;
                                currentEngagement.count += engagement.count;
                            }
                        }

                        if (needToAdd) {
                            // The parsed object itself is stored, so later rows with its tag add
                            // into it.
                            currentStatRecord.addEngagement(engagement);
                        }
                    }
                }
                catch (Exception e) {
                    // Qualified because the local tag read from the cursor shadows the static
                    // field.
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_WARNING, StatsDispatcher.tag, "Error processing engagements: " + e.getMessage()));
                }
            }

            // Move the cursor to the next row
            result.moveToNext();
        }

        // Iterator should be out of range at this point, so we should close.
        result.close();

        // HashMap iteration order is unspecified, so records are not emitted in fromdt order.
        for (Map.Entry<String, StatRecord> stat : stats.entrySet()) {
            stat.getValue().appendTo(xmlString, true);
        }

        // Empty the HashMap
        stats.clear();
    }


    public void setXmdsHandler(XmdsTaskManager xmdsHandler) {
        this.xmdsHandler = xmdsHandler;
    }
}
