// Stand-in written for this project for ksoap2-android, a library no registry here serves.
// It keeps the real class and member names and holds only what the player calls.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the SoapObject in bodyOut as one element with an unqualified child per property
 * (text, or base64 for byte[] once MarshalBase64 is registered), and reads the reply so that
 * bodyIn is a SoapObject of the first Body child, or a SoapFault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    MarshalBase64 base64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** Throws the fault, else returns the value of the reply's first child: a String for a text element. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject reply = (SoapObject) bodyIn;
        if (reply == null || reply.properties.isEmpty()) {
            return null;
        }
        return reply.properties.get(0).value;
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject operation = (SoapObject) bodyOut;
        writer.startTag(operation.namespace, operation.name);
        for (PropertyInfo info : operation.properties) {
            writer.startTag("", info.name);
            if (info.value instanceof byte[]) {
                if (base64 == null) {
                    throw new RuntimeException("Cannot serialize: " + info.name);
                }
                writer.attribute(XSI, "type", "d:base64Binary");
                base64.writeInstance(writer, info.value);
            } else if (info.value != null) {
                writer.attribute(XSI, "type", info.value instanceof Integer ? "d:int" : "d:string");
                writer.text(info.value.toString());
            }
            writer.endTag("", info.name);
        }
        writer.endTag(operation.namespace, operation.name);
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject element = new SoapObject(parser.getNamespace(), parser.getName());
        readElement(parser, element);
        if (ENV.equals(element.namespace) && "Fault".equals(element.name)) {
            SoapFault fault = new SoapFault();
            fault.faultstring = find(element, "faultstring");
            bodyIn = fault;
        } else {
            bodyIn = element;
        }
    }

    /** Reads up to the element's end tag: child elements become properties of into, their text or nested object the value. */
    private static String readElement(XmlPullParser parser, SoapObject into) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_TAG) {
                return text.toString();
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                SoapObject child = new SoapObject(parser.getNamespace(), parser.getName());
                String childText = readElement(parser, child);
                into.addProperty(child.name, child.properties.isEmpty() ? childText : child);
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
    }

    private static String find(SoapObject element, String name) {
        for (PropertyInfo info : element.properties) {
            if (name.equals(info.name)) {
                return String.valueOf(info.value);
            }
        }
        return null;
    }
}
