// Stand-in written for this project for ksoap2-android, a library no registry here serves.
// It keeps the real class and member names and holds only what the player calls.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Posts a SOAP 1.1 envelope (text/xml, UTF-8) to url through getServiceConnection() and parses
 * the reply into envelope.bodyIn. A status other than 200/202 is parsed when its body is XML,
 * else it is thrown as HttpResponseException.
 */
public class HttpTransportSE {
    protected Proxy proxy;
    protected String url;
    /** Connect and read timeout in milliseconds. */
    protected int timeout = 20000;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);

        ByteArrayOutputStream request = new ByteArrayOutputStream();
        XmlSerializer writer = factory.newSerializer();
        writer.setOutput(request, "UTF-8");
        envelope.write(writer);
        writer.flush();
        byte[] requestData = request.toByteArray();

        ServiceConnection connection = getServiceConnection();
        try {
            connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(requestData.length);
            OutputStream os = connection.openOutputStream();
            os.write(requestData);
            os.close();

            int status = connection.getResponseCode();
            List<HeaderProperty> headers = connection.getResponseProperties();
            InputStream is;
            if (status == 200 || status == 202) {
                is = connection.openInputStream();
            } else {
                boolean xml = false;
                for (HeaderProperty header : headers) {
                    if ("Content-Type".equalsIgnoreCase(header.getKey()) && header.getValue() != null
                            && header.getValue().contains("xml")) {
                        xml = true;
                    }
                }
                if (!xml) {
                    throw new HttpResponseException(status, headers);
                }
                is = connection.getErrorStream();
            }

            try {
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(is, null);
                envelope.parse(parser);
            } finally {
                is.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Overridden by the player's transport; this stand-in has no connection of its own. */
    public ServiceConnection getServiceConnection() throws IOException {
        throw new UnsupportedOperationException("No default ServiceConnection in this stand-in");
    }
}
