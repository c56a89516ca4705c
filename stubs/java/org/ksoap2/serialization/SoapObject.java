// Stand-in written for this project for ksoap2-android, a library no registry here serves.
// It keeps the real class and member names and holds only what the player calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** An element with named child properties: a request operation, or a reply element read back. */
public class SoapObject {
    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    public String getPropertyAsString(String name) {
        for (PropertyInfo info : properties) {
            if (name.equals(info.name)) {
                return String.valueOf(info.value);
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }
}
