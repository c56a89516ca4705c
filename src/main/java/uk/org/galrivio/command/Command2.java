package uk.org.galrivio.command;

import org.a.a.n;

public class Command2 {

    /** The command string */
    public String commandString;

    /** A reference to the model */
    public n store;

    /** A flag that indicates that this command has been executed */
    public boolean executed = false;


}
