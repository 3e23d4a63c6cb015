/*
 * Stand-in for the ksoap2 library, written for this project from the calls the app makes
 * (rcoWSLogin, rcoWSSync). Only the members those callers use are provided.
 */
package org.ksoap2;

import java.io.IOException;

/** A SOAP Fault found in the reply; thrown by SoapSerializationEnvelope.getResponse(). */
public class SoapFault extends IOException {

    private static final long serialVersionUID = 1L;

    private final String faultcode;
    private final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
