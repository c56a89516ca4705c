package uk.org.galrivio.preferences;

/**
 * A storage location offered in settings
 */
public class StorageOption {
    public String label;
    public String path;
}
