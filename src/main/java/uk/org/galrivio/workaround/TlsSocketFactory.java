/*
 * Wraps the platform's default TLS socket factory so that every SSL socket it hands out has
 * TLSv1.1 and TLSv1.2 switched on, alongside the TLS versions already enabled. Each createSocket
 * overload forwards its arguments unchanged to the delegate built in the constructor, then passes
 * the result through enableTlsProtocols before returning it. Cipher suite queries go straight to
 * the delegate.
 */
package uk.org.galrivio.workaround;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/// Socket factory that enables TLSv1.1 and TLSv1.2 on every socket it creates

public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Built once in the constructor and shared by every call; all socket creation goes through it.
     */
    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {

        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the JSSE
        // defaults for each.
        context.init(null, null, null);

        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket gets its protocol list here, before any handshake can run.
        return enableTlsProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTlsProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {

        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Only SSLSocket instances are changed; any other socket is returned as is.
     */
    private Socket enableTlsProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {

            // Keep all enabled versions of TLS
            ArrayList<String> enabledProtocols = new ArrayList<>();

            SSLSocket sslSocket = ((SSLSocket) socket);
            for (String supportedProtocol : sslSocket.getEnabledProtocols()) {
                // Drops enabled entries without TLS in their name, matched case-insensitively; for
                // example, enabled {SSLv3, TLSv1} becomes {TLSv1}, then {TLSv1, TLSv1.1, TLSv1.2}
                // after the additions below.
                if (supportedProtocol.toUpperCase().contains("TLS")) {
                    enabledProtocols.add(supportedProtocol);
                }
            }

            // In addition, always explicitly enable 1.1 and 1.2
            if (!enabledProtocols.contains("TLSv1.1"))
                enabledProtocols.add("TLSv1.1");

            if (!enabledProtocols.contains("TLSv1.2"))
                enabledProtocols.add("TLSv1.2");

            sslSocket.setEnabledProtocols(enabledProtocols.toArray(new String[enabledProtocols.size()]));
        }
        return socket;
    }
}
