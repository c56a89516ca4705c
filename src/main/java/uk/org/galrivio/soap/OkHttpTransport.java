/*
 * Makes ksoap2's HTTP transport send its SOAP calls through OkHttp by supplying an
 * OkHttpServiceConnection for each call.
 */
package uk.org.galrivio.soap;

import java.net.MalformedURLException;

import okhttp3.OkHttpClient;

import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;

public class OkHttpTransport extends HttpTransportSE {

    protected final OkHttpClient client = null;

    public OkHttpTransport(String p_url) {
        super(p_url);
    }

    @Override
    public ServiceConnection getServiceConnection() throws MalformedURLException {
        // Without a client, the connection gets only the inherited proxy, url and timeout.
        return client == null
                ? new OkHttpServiceConnection(proxy, url, timeout)
                : new OkHttpServiceConnection(client, proxy, url, timeout);
    }
}
