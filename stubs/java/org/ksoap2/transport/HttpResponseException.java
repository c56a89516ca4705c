// Stand-in written for this project for ksoap2-android, a library no registry here serves.
// It keeps the real class and member names and holds only what the player calls.
package org.ksoap2.transport;

import java.io.IOException;
import java.util.List;

import org.ksoap2.HeaderProperty;

/** A reply with a status other than 200/202 whose body is not XML. */
public class HttpResponseException extends IOException {
    private final int statusCode;
    private final List<HeaderProperty> responseHeaders;

    public HttpResponseException(int statusCode, List<HeaderProperty> responseHeaders) {
        super("HTTP request failed, HTTP status: " + statusCode);
        this.statusCode = statusCode;
        this.responseHeaders = responseHeaders;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List<HeaderProperty> getResponseHeaders() {
        return responseHeaders;
    }
}
