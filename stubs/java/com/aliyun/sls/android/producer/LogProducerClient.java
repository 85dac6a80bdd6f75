// Stand-in for the Aliyun SLS Android log producer SDK (aliyun-log-android-sdk), not served by
// any registry. The remote log service is not rebuilt, so nothing is sent: each record becomes
// one JSON line (time, topic, tags, contents) that is appended to the persistent file when
// persistence is on (with size-based rotation), else kept in memory up to the max log count.
package com.aliyun.sls.android.producer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

public class LogProducerClient {
    private static final int DEFAULT_MAX_LOG_COUNT = 64 * 1024;

    private final LogProducerCallback callback;
    private final String topic;
    private final Map<String, String> tags;
    private final File file; // null when persistence is off
    private final boolean forceFlush;
    private final int maxFileCount;
    private final long maxFileSize;
    private final int maxLogCount;
    private final Deque<String> memory = new ArrayDeque<>();
    private boolean destroyed;

    /** Takes a snapshot of config; throws for a missing endpoint, project, logstore or file path. */
    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) throws LogProducerException {
        if (config == null) {
            throw new LogProducerException("config is null");
        }
        requireSet(config.endpoint, "endpoint");
        requireSet(config.project, "project");
        requireSet(config.logstore, "logstore");
        if (config.persistent == 1) {
            requireSet(config.persistentFilePath, "persistent file path");
            file = new File(config.persistentFilePath);
        } else {
            file = null;
        }
        this.callback = callback;
        topic = config.topic;
        tags = new LinkedHashMap<>(config.tags);
        forceFlush = config.persistentForceFlush == 1;
        maxFileCount = Math.max(1, config.persistentMaxFileCount);
        maxFileSize = config.persistentMaxFileSize;
        maxLogCount = config.persistentMaxLogCount > 0 ? config.persistentMaxLogCount : DEFAULT_MAX_LOG_COUNT;
    }

    /** Keeps the record and reports it to the callback on this thread. */
    public synchronized LogProducerResult addLog(Log log) {
        if (destroyed || log == null) {
            return LogProducerResult.LOG_PRODUCER_INVALID;
        }
        String reqId = UUID.randomUUID().toString();
        String line = toJsonLine(log);
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        if (file != null) {
            try {
                append(bytes);
            } catch (IOException e) {
                report(LogProducerResult.LOG_PRODUCER_WRITE_ERROR, reqId, String.valueOf(e.getMessage()), bytes.length);
                return LogProducerResult.LOG_PRODUCER_WRITE_ERROR;
            }
        } else {
            memory.addLast(line);
            while (memory.size() > maxLogCount) {
                memory.removeFirst();
            }
        }
        report(LogProducerResult.LOG_PRODUCER_OK, reqId, null, bytes.length);
        return LogProducerResult.LOG_PRODUCER_OK;
    }

    /** Drops the records held in memory; later addLog calls answer LOG_PRODUCER_INVALID. */
    public synchronized void destroyLogProducer() {
        destroyed = true;
        memory.clear();
    }

    private String toJsonLine(Log log) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("__time__", System.currentTimeMillis() / 1000);
        record.put("__topic__", topic);
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            record.put("__tag__:" + tag.getKey(), tag.getValue());
        }
        record.putAll(log.getContent());
        return new JSONObject(record).toString() + "\n";
    }

    private void append(byte[] bytes) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        if (maxFileSize > 0 && file.length() > 0 && file.length() + bytes.length > maxFileSize) {
            rotate();
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
            if (forceFlush) {
                out.getFD().sync();
            }
        }
    }

    // Keeps at most maxFileCount files: path is renamed path.1, path.1 becomes path.2, and so on;
    // the oldest is deleted.
    private void rotate() throws IOException {
        Files.deleteIfExists(numbered(maxFileCount - 1).toPath());
        for (int i = maxFileCount - 2; i >= 0; i--) {
            File from = numbered(i);
            if (from.exists()) {
                Files.move(from.toPath(), numbered(i + 1).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private File numbered(int index) {
        return index == 0 ? file : new File(file.getPath() + "." + index);
    }

    private void report(LogProducerResult result, String reqId, String error, int bytes) {
        if (callback != null) {
            callback.onCall(result.ordinal(), reqId, error, bytes, bytes);
        }
    }

    private static void requireSet(String value, String name) throws LogProducerException {
        if (value == null || value.trim().isEmpty()) {
            throw new LogProducerException("invalid config: " + name + " is empty");
        }
    }
}
