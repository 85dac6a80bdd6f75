// Stand-in for the proxy core library (libbox), not served by any registry: receives each log
// line a CoreService writes, on the thread that wrote it.
package io.nekohasekai.libbox;

public interface LogListener {
    void onLog(String line);
}
