// Stand-in replacement for the ksoap2 library, written for this project: only the members its callers use.
package org.ksoap2.serialization;

import java.util.ArrayList;

/** An element with child elements (a request method or a structured result), children in order. */
public class SoapObject {

    final String namespace;
    final String name;
    final ArrayList<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    /** The value of the first child with this name, or null when there is none. */
    public Object getProperty(String name) {
        for (PropertyInfo p : properties) {
            if (p.name.equals(name)) {
                return p.value;
            }
        }
        // ksoap2 throws a RuntimeException for a missing name; this stub returns null.
        return null;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    /** anyType{name=value; ...}; an xsi:nil element reads as anyType{}. */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("anyType{");
        for (PropertyInfo p : properties) {
            b.append(p.name).append('=').append(p.value).append("; ");
        }
        return b.append('}').toString();
    }
}
