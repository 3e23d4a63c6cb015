/*
 * Stand-in for the ksoap2 library, written for this project from the calls the app makes
 * (rcoWSLogin, rcoWSSync). Only the members those callers use are provided.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** Writes a SOAP 1.1 request from a SoapObject and reads the reply's Body. */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * Requests and replies both use this SOAP 1.1 envelope namespace whatever version the
     * constructor gets, whereas ksoap2 switches to the SOAP 1.2 envelope namespace for VER12.
     */
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** When true the operation element is unprefixed and carries xmlns="its namespace". */
    public boolean dotNet;

    boolean base64; // set by MarshalBase64.register
    private Object bodyOut;
    private Object bodyIn; // first Body child: SoapObject/SoapPrimitive, a SoapFault, or null

    /** Only SOAP 1.1 is written, whatever the version. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The single child of the reply wrapper (null when it has none, a Vector when several).
     * Throws the SoapFault when the reply was a Fault.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        Vector<PropertyInfo> children = ((SoapObject) bodyIn).properties;
        if (children.isEmpty()) {
            return null;
        }
        if (children.size() == 1) {
            return children.get(0).value;
        }
        Vector<Object> values = new Vector<Object>();
        for (PropertyInfo p : children) {
            values.add(p.value);
        }
        return values;
    }

    @Override
    public byte[] writeRequest() {
        SoapObject op = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder();
        sb.append("<v:Envelope xmlns:i=\"").append(XSI)
                .append("\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"")
                .append(" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"")
                .append(" xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
        String tag = dotNet ? op.name : "n0:" + op.name;
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(op.namespace)).append("\" id=\"o0\" c:root=\"1\">");
        for (PropertyInfo p : op.properties) {
            Object v = p.value;
            sb.append('<').append(p.name);
            if (v == null) {
                sb.append(" i:null=\"true\" />");
                continue;
            }
            String type;
            String text;
            if (v instanceof String) {
                type = "d:string";
                text = (String) v;
            } else if (v instanceof Boolean) {
                type = "d:boolean";
                text = v.toString();
            } else if (v instanceof byte[] && base64) {
                type = "c:base64";
                text = Base64.getEncoder().encodeToString((byte[]) v);
            } else {
                // Integer and Long values, which ksoap2's default marshalling writes as d:int and
                // d:long, reach this exception in this stub.
                throw new RuntimeException("Cannot serialize: " + v.getClass().getName());
            }
            sb.append(" i:type=\"").append(type).append("\">").append(escape(text))
                    .append("</").append(p.name).append('>');
        }
        sb.append("</").append(tag).append("></v:Body></v:Envelope>\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    @Override
    public void readResponse(InputStream in) throws IOException, XmlPullParserException {
        bodyIn = null;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser p = factory.newPullParser();
        p.setInput(in, null);
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (p.nextTag() == XmlPullParser.START_TAG) {
            if (ENV.equals(p.getNamespace()) && "Body".equals(p.getName())) {
                if (p.nextTag() == XmlPullParser.START_TAG) {
                    boolean fault = ENV.equals(p.getNamespace()) && "Fault".equals(p.getName());
                    Object first = readElement(p);
                    bodyIn = fault ? toFault(first) : first;
                }
                return; // the rest of the reply is not needed
            }
            skip(p);
        }
        throw new XmlPullParserException("SOAP Body missing", p, null);
    }

    /** Reads the element at the current START_TAG up to its END_TAG. */
    private static Object readElement(XmlPullParser p) throws IOException, XmlPullParserException {
        String nil = p.getAttributeValue(XSI, "nil");
        String type = p.getAttributeValue(XSI, "type");
        SoapObject obj = null;
        StringBuilder text = new StringBuilder();
        String namespace = p.getNamespace();
        String name = p.getName();
        int event;
        while ((event = p.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (obj == null) {
                    obj = new SoapObject(namespace, name);
                }
                PropertyInfo child = new PropertyInfo();
                child.name = p.getName();
                child.value = readElement(p);
                obj.properties.addElement(child);
            } else if (event == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", p, null);
            }
        }
        if ("true".equals(nil) || "1".equals(nil)) {
            return null;
        }
        if (obj != null) {
            return obj;
        }
        if (text.length() == 0 && type == null) {
            return new SoapObject(namespace, "anyType"); // toString() is "anyType{}"
        }
        return new SoapPrimitive(text.toString());
    }

    private static SoapFault toFault(Object fault) {
        Object code = null;
        Object string = null;
        if (fault instanceof SoapObject) {
            code = ((SoapObject) fault).getProperty("faultcode");
            string = ((SoapObject) fault).getProperty("faultstring");
        }
        return new SoapFault(code == null ? null : code.toString(),
                string == null ? null : string.toString());
    }

    private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = p.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", p, null);
            }
        }
    }
}
