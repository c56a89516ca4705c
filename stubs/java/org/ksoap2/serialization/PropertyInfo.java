// Stand-in written for this project for ksoap2-android, a library no registry here serves.
// It keeps the real class and member names and holds only what the player calls.
package org.ksoap2.serialization;

/** A named property of a SoapObject. */
public class PropertyInfo {
    String name;
    Object type;
    Object value;

    public PropertyInfo() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
