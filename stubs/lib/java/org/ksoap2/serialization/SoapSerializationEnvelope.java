// Stand-in replacement for the ksoap2 library, written for this project: only the members its callers use.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** Writes the request into a SOAP 1.1 envelope and reads the answer's body into bodyIn. */
public class SoapSerializationEnvelope {

    /** Both versions write and read the SOAP 1.1 envelope namespace. */
    public static final int VER10 = 100;
    public static final int VER11 = 110;

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** When set, parameters are written in the method's namespace, as ASP.NET services expect. */
    public boolean dotNet;
    /** The first element of the parsed Body: a SoapObject. */
    public Object bodyIn;
    private SoapObject bodyOut;

    /**
     * The version is ignored; ksoap2 writes the 1999 XSI namespace for VER10.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /** The method result: the first child of bodyIn (SoapPrimitive for text, SoapObject for elements), or null. */
    public Object getResponse() {
        SoapObject body = (SoapObject) bodyIn;
        // Only the first child; ksoap2 returns all of them as a Vector when there are several.
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public void write(XmlSerializer s) throws IOException {
        s.startDocument("UTF-8", null);
        s.setPrefix("soap", ENV);
        s.setPrefix("xsi", XSI);
        s.startTag(ENV, "Envelope");
        s.startTag(ENV, "Body");
        if (bodyOut != null) {
            if (dotNet) {
                s.setPrefix("", bodyOut.namespace);
            }
            writeElement(s, bodyOut.namespace, bodyOut.name, bodyOut);
        }
        s.endTag(ENV, "Body");
        s.endTag(ENV, "Envelope");
        s.endDocument();
    }

    private void writeElement(XmlSerializer s, String ns, String name, Object value) throws IOException {
        s.startTag(ns, name);
        if (value == null) {
            s.attribute(XSI, "nil", "true");
        } else if (value instanceof SoapObject) {
            SoapObject o = (SoapObject) value;
            for (PropertyInfo p : o.properties) {
                writeElement(s, dotNet ? o.namespace : "", p.name, p.value);
            }
        } else {
            s.text(value.toString());
        }
        s.endTag(ns, name);
    }

    /** Reads an envelope; a soap:Fault in the Body throws IOException with its faultstring. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        int type;
        do {
            type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("no SOAP Body");
            }
        } while (type != XmlPullParser.START_TAG || !localName(parser).equals("Body"));
        while ((type = parser.next()) != XmlPullParser.START_TAG) {
            if (type == XmlPullParser.END_TAG || type == XmlPullParser.END_DOCUMENT) {
                bodyIn = null;
                return;
            }
        }
        boolean fault = localName(parser).equals("Fault");
        SoapObject body = (SoapObject) read(parser, true);
        if (fault) {
            throw new IOException("SOAP fault: " + body.getProperty("faultstring"));
        }
        bodyIn = body;
    }

    private static String localName(XmlPullParser parser) {
        String n = parser.getName();
        return n.substring(n.indexOf(':') + 1);
    }

    /** Reads the element at the parser into a SoapObject (child elements or xsi:nil) or a SoapPrimitive (text). */
    private static Object read(XmlPullParser parser, boolean asObject) throws IOException, XmlPullParserException {
        SoapObject o = new SoapObject(parser.getNamespace(), localName(parser));
        asObject |= "true".equals(parser.getAttributeValue(XSI, "nil"));
        StringBuilder text = new StringBuilder();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                PropertyInfo p = new PropertyInfo();
                p.setName(localName(parser));
                p.setValue(read(parser, false));
                o.addProperty(p);
                asObject = true;
            } else if (type == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        return asObject ? o : new SoapPrimitive(text.toString());
    }
}
