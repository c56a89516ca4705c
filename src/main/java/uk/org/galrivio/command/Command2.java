package uk.org.galrivio.command;

import org.joda.time.LocalDateTime;

public class Command2 {

    /** The command string */
    public String commandString;

    /** A reference to the model */
    public LocalDateTime store;

    /** A flag that indicates that this command has been executed */
    public boolean executed = false;


}
