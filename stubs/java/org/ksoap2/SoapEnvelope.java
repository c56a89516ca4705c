// Stand-in written for this project for ksoap2-android, a library no registry here serves.
// It keeps the real class and member names and holds only what the player calls.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** A SOAP 1.1 envelope: writes bodyOut inside Envelope/Body and reads the reply Body into bodyIn. */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", "http://www.w3.org/2001/XMLSchema-instance");
        writer.setPrefix("d", "http://www.w3.org/2001/XMLSchema");
        writer.setPrefix("v", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    /** Reads Envelope, skips any Header, and hands the first Body child to parseBody (a Fault becomes a SoapFault). */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
            skip(parser);
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            parseBody(parser);
        }
    }

    protected void writeBody(XmlSerializer writer) throws IOException {
    }

    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        skip(parser);
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
    }
}
