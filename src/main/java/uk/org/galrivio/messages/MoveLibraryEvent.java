/*
 * Holds a source path and a destination path as plain strings, set once and read back unchanged;
 * nothing here checks either path.
 */
package uk.org.galrivio.messages;

public class MoveLibraryEvent {
    private String sourcePath;
    private String destinationPath;

    public MoveLibraryEvent(String sourcePath, String destinationPath) {
        this.sourcePath = sourcePath;
        this.destinationPath = destinationPath;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getDestinationPath() {
        return destinationPath;
    }
}
