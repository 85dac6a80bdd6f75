// Stand-in for the proxy core library (libbox), not served by any registry: its HTTP client.
// Requests are real (java.net.HttpURLConnection); they go out the way the JVM's traffic goes,
// since the stand-in core moves no traffic.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class HTTPClient {
    private volatile SSLSocketFactory tlsFactory;
    private volatile boolean closed;

    HTTPClient() {
    }

    /** Limits HTTPS requests from this client to TLS 1.2 and 1.3. */
    public void modernTLS() {
        try {
            tlsFactory = new ModernTlsFactory(SSLContext.getDefault().getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("no default TLS context", e);
        }
    }

    public HTTPRequest newRequest() {
        if (closed) {
            throw new IllegalStateException("HTTP client closed");
        }
        return new HTTPRequest(this);
    }

    /** After close, newRequest throws and pending requests fail on execute. */
    public void close() {
        closed = true;
    }

    boolean isClosed() {
        return closed;
    }

    SSLSocketFactory tlsFactory() {
        return tlsFactory;
    }

    /** Wraps a socket factory so every TLS socket it makes allows only TLSv1.2 and TLSv1.3. */
    private static final class ModernTlsFactory extends SSLSocketFactory {
        private static final String[] PROTOCOLS = {"TLSv1.3", "TLSv1.2"};
        private final SSLSocketFactory delegate;

        ModernTlsFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        private Socket restrict(Socket socket) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
            }
            return socket;
        }

        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
        @Override public Socket createSocket() throws IOException { return restrict(delegate.createSocket()); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return restrict(delegate.createSocket(s, host, port, autoClose));
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            return restrict(delegate.createSocket(host, port));
        }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return restrict(delegate.createSocket(host, port, local, localPort));
        }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return restrict(delegate.createSocket(host, port));
        }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress local, int localPort) throws IOException {
            return restrict(delegate.createSocket(address, port, local, localPort));
        }
    }
}
