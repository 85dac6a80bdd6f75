// Stand-in for the proxy core library (libbox), not served by any registry: the answer to an
// HTTPRequest, holding its status code and body text.
package io.nekohasekai.libbox;

public final class HTTPResponse {
    private final int statusCode;
    private final String content;

    HTTPResponse(int statusCode, String content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The body as text, or null when the body is empty. */
    public StringBox getContent() {
        return content == null || content.isEmpty() ? null : new StringBox(content);
    }
}
