/*
 * Stand-in for the ksoap2 library, written for this project from the calls the app makes
 * (rcoWSLogin, rcoWSSync). Only the members those callers use are provided.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/** Base of SoapSerializationEnvelope; the transport talks to it through the two abstract methods. */
public abstract class SoapEnvelope {

    public static final int VER11 = 110;

    /** Set by the callers; has no effect on what is written. */
    public String encodingStyle;

    /** The request body to POST (used by HttpTransportSE). */
    public abstract byte[] writeRequest();

    /** Reads the HTTP reply body (used by HttpTransportSE). */
    public abstract void readResponse(InputStream in) throws IOException, XmlPullParserException;
}
