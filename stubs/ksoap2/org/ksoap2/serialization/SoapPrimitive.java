/*
 * Stand-in for the ksoap2 library, written for this project from the calls the app makes
 * (rcoWSLogin, rcoWSSync). Only the members those callers use are provided.
 */
package org.ksoap2.serialization;

/** A reply element holding only text; toString() is that text. */
public class SoapPrimitive {

    private final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
