// Stand-in for the proxy core library (libbox), not served by any registry: the core the app's
// VPN service runs. It reads its config from a ConfigSource, checks it with Libbox.checkConfig's
// rule, becomes Libbox.runningService() and logs what it runs. It moves no traffic.
package io.nekohasekai.libbox;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreService {
    private static final int MAX_LOGS = 1000;

    // Lock order: a service's own lock, then Libbox's (setRunning / clearRunning). Listeners are
    // called with no lock held.

    private final ConfigSource source;
    private final long createdAt = System.currentTimeMillis();
    private final Deque<String> logs = new ArrayDeque<>();
    private final List<LogListener> listeners = new CopyOnWriteArrayList<>();
    private String config;
    private boolean running;

    CoreService(ConfigSource source) {
        this.source = source;
    }

    /** Reads and checks the config, becomes the running service and logs what it runs. */
    public void start() throws Exception {
        List<String> lines = new ArrayList<>();
        CoreService previous;
        try {
            synchronized (this) {
                if (running) {
                    throw new IllegalStateException("core already started");
                }
                JSONObject parsed = load("start", lines);
                running = true;
                write("INFO", "core started", lines);
                describe(parsed, lines);
                previous = Libbox.setRunning(this);
            }
        } finally {
            publish(lines);
        }
        // Only one core runs at a time: starting this one stops the one it replaced.
        if (previous != null && previous != this) {
            previous.close();
        }
    }

    /** Re-reads and checks the config; on failure the old config keeps running. */
    public void reload() throws Exception {
        List<String> lines = new ArrayList<>();
        try {
            synchronized (this) {
                if (!running) {
                    throw new IllegalStateException("core not started");
                }
                JSONObject parsed = load("reload", lines);
                write("INFO", "core reloaded", lines);
                describe(parsed, lines);
            }
        } finally {
            publish(lines);
        }
    }

    /** Stops the service; closing a stopped service does nothing. */
    public void close() {
        List<String> lines = new ArrayList<>();
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            write("INFO", "core stopped", lines);
            Libbox.clearRunning(this);
        }
        publish(lines);
    }

    /** The config it runs (the last one that passed the check), or null before the first start. */
    public synchronized String getConfig() {
        return config;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /** A copy of the log lines so far (the latest 1000). */
    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    public void addLogListener(LogListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeLogListener(LogListener listener) {
        listeners.remove(listener);
    }

    // Caller holds the lock. Reads and checks the config; logs and rethrows a failure.
    private JSONObject load(String action, List<String> lines) throws Exception {
        try {
            String content = source.readConfig();
            JSONObject parsed = Libbox.parseConfig(content);
            config = content;
            return parsed;
        } catch (Exception e) {
            write("ERROR", action + " failed: " + e.getMessage(), lines);
            throw e;
        }
    }

    // Caller holds the lock. Logs the inbounds, outbounds and route final of a checked config.
    private void describe(JSONObject parsed, List<String> lines) {
        JSONArray inbounds = parsed.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.optJSONObject(i);
            write("INFO", "inbound/" + in.optString("type") + "[" + in.optString("tag", "") + "] started", lines);
        }
        JSONArray outbounds = parsed.optJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject out = outbounds.optJSONObject(i);
            write("INFO", "outbound/" + out.optString("type") + "[" + out.optString("tag") + "] started", lines);
        }
        JSONObject route = parsed.optJSONObject("route");
        if (route != null && route.has("final")) {
            write("INFO", "route final: " + route.optString("final"), lines);
        } else {
            write("INFO", "route final: " + outbounds.optJSONObject(0).optString("tag") + " (first outbound)", lines);
        }
    }

    // Caller holds the lock. Keeps the line and queues it for the listeners.
    private void write(String level, String message, List<String> lines) {
        long seconds = (System.currentTimeMillis() - createdAt) / 1000;
        String line = String.format("%s[%04d] %s", level, seconds, message);
        logs.addLast(line);
        while (logs.size() > MAX_LOGS) {
            logs.removeFirst();
        }
        lines.add(line);
    }

    // Called without the lock, so a listener may call back into the service.
    private void publish(List<String> lines) {
        for (String line : lines) {
            for (LogListener listener : listeners) {
                listener.onLog(line);
            }
        }
    }
}
