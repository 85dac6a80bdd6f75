// Stand-in for the proxy core library (libbox), not served by any registry: one request of an
// HTTPClient, performed for real with java.net.HttpURLConnection.
package io.nekohasekai.libbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class HTTPRequest {
    private static final int TIMEOUT_MS = 10_000;
    private static final int MAX_BODY_BYTES = 32 * 1024 * 1024;

    private final HTTPClient client;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String url;
    private String method = "GET";
    private String userAgent;

    HTTPRequest(HTTPClient client) {
        this.client = client;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method == null || method.isEmpty() ? "GET" : method.toUpperCase(Locale.ROOT);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sends the request (10 s connect and read timeouts, redirects not followed) and reads the
     * body. A status of 400 or more throws an IOException such as "HTTP 403 Forbidden"; network
     * failures throw their IOException.
     */
    public HTTPResponse execute() throws Exception {
        if (client.isClosed()) {
            throw new IOException("HTTP client closed");
        }
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("URL not set");
        }
        URLConnection opened = new URL(url).openConnection();
        if (!(opened instanceof HttpURLConnection)) {
            throw new IllegalArgumentException("not an http(s) URL: " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) opened;
        try {
            SSLSocketFactory tls = client.tlsFactory();
            if (tls != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(tls);
            }
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }

            int status = conn.getResponseCode();
            if (status < 0) {
                throw new IOException("invalid HTTP response from " + url);
            }
            if (status >= 400) {
                String reason = conn.getResponseMessage();
                InputStream error = conn.getErrorStream();
                if (error != null) {
                    error.close();
                }
                throw new IOException("HTTP " + status + (reason == null ? "" : " " + reason));
            }
            byte[] body = readBody(conn);
            return new HTTPResponse(status, new String(body, charsetOf(conn.getContentType())));
        } finally {
            conn.disconnect();
        }
    }

    private byte[] readBody(HttpURLConnection conn) throws IOException {
        if ("HEAD".equals(method)) {
            return new byte[0];
        }
        InputStream in = conn.getInputStream();
        String encoding = conn.getContentEncoding();
        if ("gzip".equalsIgnoreCase(encoding)) {
            in = new GZIPInputStream(in);
        } else if ("deflate".equalsIgnoreCase(encoding)) {
            in = new InflaterInputStream(in);
        }
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = body.read(buffer)) != -1) {
                if (out.size() + n > MAX_BODY_BYTES) {
                    throw new IOException("response body larger than " + MAX_BODY_BYTES + " bytes");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException ignored) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
