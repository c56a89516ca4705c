// Stand-in written for this project for ksoap2-android, a library no registry here serves.
// It keeps the real class and member names and holds only what the player calls.
package org.ksoap2;

/** One HTTP header. */
public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
