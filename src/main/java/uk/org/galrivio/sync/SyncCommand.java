package uk.org.galrivio.sync;

/**
 * Commands to be sent to the SyncController
 */
public class SyncCommand {
    /**
     * Only the value "TERM" has any effect in SyncController.
     */
    public String command;
}
