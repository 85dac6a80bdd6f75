// Stand-in for the proxy core library (libbox), not served by any registry: the box a response
// body comes in (the app's ktx extension `StringBox.unwrap` reads getValue()).
package io.nekohasekai.libbox;

public final class StringBox {
    private final String value;

    public StringBox(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
