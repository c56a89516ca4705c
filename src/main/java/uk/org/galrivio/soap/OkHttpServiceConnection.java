/*
 * Adapts ksoap2's ServiceConnection to OkHttp by collecting the whole request first and sending it
 * lazily. setRequestProperty, setRequestMethod and openOutputStream fill requestBuilder, method
 * and an in-memory body buffer. The first call to getResponseCode, getResponseProperties or
 * openInputStream runs execute, which sends the single request and keeps the Response for every
 * later call. So headers, method and body must all be set before any response is read. Changes
 * made after that are never sent. disconnect closes the kept response.
 */
package uk.org.galrivio.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.ksoap2.HeaderProperty;
import org.ksoap2.transport.ServiceConnection;

import uk.org.galrivio.xmds.AppState;

/**
 * ksoap2 connection over OkHttp. The request body is what was written to openOutputStream; the
 * request is sent on the first call that needs the response.
 */
public class OkHttpServiceConnection implements ServiceConnection {

    private final OkHttpClient client;
    private final HttpUrl url;
    private final Request.Builder requestBuilder;
    private String method = "GET";
    private ByteArrayOutputStream requestBody;
    private Response response;

    public OkHttpServiceConnection(Proxy p_proxy, String p_url, int p_timeout) throws MalformedURLException {
        // Takes its starting builder from AppState.createHttpClientBuilder; the proxy and timeouts
        // are applied on top of it.
        this(AppState.createHttpClientBuilder(), p_proxy, p_url, p_timeout);
    }

    public OkHttpServiceConnection(OkHttpClient p_client, Proxy p_proxy, String p_url, int p_timeout) throws MalformedURLException {
        // newBuilder derives a builder from the given client, so the settings below build a new
        // client and leave p_client unchanged.
        this(p_client.newBuilder(), p_proxy, p_url, p_timeout);
    }

    private OkHttpServiceConnection(OkHttpClient.Builder p_builder, Proxy p_proxy, String p_url, int p_timeout) throws MalformedURLException {
        // HttpUrl.parse returns null for text it cannot parse as an http or https URL; that is
        // turned into the MalformedURLException the java.net API would give.
        url = HttpUrl.parse(p_url);
        if (url == null) {
            throw new MalformedURLException(p_url);
        }
        if (p_proxy != null) {
            p_builder.proxy(p_proxy);
        }
        // The one p_timeout, in milliseconds, bounds both connecting and each read; for example,
        // 30000 allows 30 s for each.
        client = p_builder
                .connectTimeout(p_timeout, TimeUnit.MILLISECONDS)
                .readTimeout(p_timeout, TimeUnit.MILLISECONDS)
                .build();
        requestBuilder = new Request.Builder().url(url);
    }

    private Response execute() throws IOException {
        if (response == null) {
            // A null buffer means openOutputStream was never called, so the method goes out
            // without a body, as GET needs. The body has no media type, so any Content-Type must
            // come from setRequestProperty.
            RequestBody body = requestBody == null ? null : RequestBody.create(null, requestBody.toByteArray());
            // The response is cached, so every accessor reads the same reply to one request.
            response = client.newCall(requestBuilder.method(method, body).build()).execute();
        }
        return response;
    }

    @Override
    public void disconnect() {
        if (response != null) {
            response.close();
        }
    }

    @Override
    public List<HeaderProperty> getResponseProperties() throws IOException {
        Headers headers = execute().headers();
        List<HeaderProperty> properties = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            properties.add(new HeaderProperty(headers.name(i), headers.value(i)));
        }
        return properties;
    }

    @Override
    public int getResponseCode() throws IOException {
        return execute().code();
    }

    @Override
    public void setRequestProperty(String p_name, String p_value) {
        // header() replaces any earlier value of the same name rather than adding a second one.
        requestBuilder.header(p_name, p_value);
    }

    @Override
    public void setRequestMethod(String p_method) {
        method = p_method;
    }

    @Override
    public void setFixedLengthStreamingMode(int p_contentLength) {
        // OkHttp sets the length from the body
    }

    @Override
    public OutputStream openOutputStream() {
        // Each call starts a new buffer; only bytes written to the last returned stream are sent.
        requestBody = new ByteArrayOutputStream();
        return requestBody;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return execute().body().byteStream();
    }

    @Override
    public InputStream getErrorStream() {
        // Returns null until a response accessor has sent the request.
        return response == null ? null : response.body().byteStream();
    }
}
