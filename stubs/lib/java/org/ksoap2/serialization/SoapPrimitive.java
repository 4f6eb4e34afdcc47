// Stand-in replacement for the ksoap2 library, written for this project: only the members its callers use.
package org.ksoap2.serialization;

/** The text content of an element that has no child elements. */
public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
