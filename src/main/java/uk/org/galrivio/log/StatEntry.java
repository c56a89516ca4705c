package uk.org.galrivio.log;

/**
 * An engagement of a stat record (tag, count and duration in seconds), kept in the "engagements"
 * column as a JSON list, or a note attached to a record (message, type, the record's id).
 */
public class StatEntry {
    public String tag;
    public int count;
    public int duration;
    public String message;
    public int type;
    public String recordId;
}
