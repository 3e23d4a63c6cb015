/*
 * Stand-in for the ksoap2 library, written for this project from the calls the app makes
 * (rcoWSLogin, rcoWSSync). Only the members those callers use are provided.
 */
package org.ksoap2.serialization;

import java.util.Vector;

/** A request operation with its parameters, or a reply element with child elements. */
public class SoapObject {

    final String namespace;
    final String name;
    final Vector<PropertyInfo> properties = new Vector<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo property) {
        properties.addElement(property);
        return this;
    }

    /** Text of the index-th child; ArrayIndexOutOfBoundsException when there is no such child. */
    public String getPropertyAsString(int index) {
        Object value = properties.elementAt(index).value;
        return value == null ? null : value.toString();
    }

    Object getProperty(String propertyName) {
        for (PropertyInfo p : properties) {
            if (p.name.equals(propertyName)) {
                return p.value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo p : properties) {
            sb.append(p.name).append('=').append(p.value).append("; ");
        }
        return sb.append('}').toString();
    }
}
