package uk.org.galrivio.command;

public class Command {

    /** The command code */
    public String code;

    /** The command string */
    public String commandString;

    /** The expected output line, if any */
    public String validationString;
}
