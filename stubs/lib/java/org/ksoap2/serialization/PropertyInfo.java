// Stand-in replacement for the ksoap2 library, written for this project: only the members its callers use.
package org.ksoap2.serialization;

/** A named parameter or child value of a SoapObject. */
public class PropertyInfo {

    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Values are written as their text, so the type is not needed. */
    public void setType(Object type) {
    }
}
