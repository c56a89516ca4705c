package uk.org.galrivio.command;

import org.joda.time.LocalDateTime;

public class ScheduledCommand {

    /** The command code */
    public String code;

    /** When the command is due */
    public LocalDateTime date;

    /** A flag that indicates that this command has been executed */
    public boolean executed = false;


}
