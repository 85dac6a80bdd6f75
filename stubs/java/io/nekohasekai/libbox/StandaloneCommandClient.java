// Stand-in for the proxy core library (libbox), not served by any registry: the command client
// the app uses to tell the running core to reload its config.
package io.nekohasekai.libbox;

public final class StandaloneCommandClient {
    StandaloneCommandClient() {
    }

    /** Reloads the running service; throws IllegalStateException when none runs. */
    public void serviceReload() throws Exception {
        CoreService service = Libbox.runningService();
        if (service == null) {
            throw new IllegalStateException("no service running");
        }
        service.reload();
    }
}
