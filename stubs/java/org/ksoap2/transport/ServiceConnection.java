// Stand-in written for this project for ksoap2-android, a library no registry here serves.
// It keeps the real class and member names and holds only what the player calls.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.ksoap2.HeaderProperty;

/** The HTTP connection HttpTransportSE.call sends its request through. */
public interface ServiceConnection {
    void disconnect() throws IOException;

    List<HeaderProperty> getResponseProperties() throws IOException;

    int getResponseCode() throws IOException;

    void setRequestProperty(String propertyName, String value) throws IOException;

    void setRequestMethod(String requestMethodType) throws IOException;

    void setFixedLengthStreamingMode(int contentLength);

    OutputStream openOutputStream() throws IOException;

    InputStream openInputStream() throws IOException;

    InputStream getErrorStream();
}
