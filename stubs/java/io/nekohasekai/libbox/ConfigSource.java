// Stand-in for the proxy core library (libbox), not served by any registry: where a CoreService
// reads the config it runs, on start and on every reload.
package io.nekohasekai.libbox;

public interface ConfigSource {
    String readConfig() throws Exception;
}
