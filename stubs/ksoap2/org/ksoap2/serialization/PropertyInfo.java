/*
 * Stand-in for the ksoap2 library, written for this project from the calls the app makes
 * (rcoWSLogin, rcoWSSync). Only the members those callers use are provided.
 */
package org.ksoap2.serialization;

/** One named parameter (request) or child element (reply) of a SoapObject. */
public class PropertyInfo {

    String name;
    Object value;
    Object type; // declared type; ignored on the wire, the value's class decides

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
