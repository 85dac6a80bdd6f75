// Stand-in for the Aliyun SLS Android log producer SDK (aliyun-log-android-sdk), not served by
// any registry: the settings of a LogProducerClient. The stand-in sends nothing, so the endpoint,
// credentials, packet, buffer and thread settings are only kept; topic, tags and the persistent
// settings decide how records are stored.
package com.aliyun.sls.android.producer;

import android.content.Context;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogProducerConfig {
    final Context context;
    final String endpoint;
    final String project;
    final String logstore;
    final String accessKeyId;
    final String accessKeySecret;
    final Map<String, String> tags = new LinkedHashMap<>();
    String topic = "";
    int packetLogBytes;
    int packetLogCount;
    int packetTimeout;
    int maxBufferLimit;
    int sendThreadCount;
    int persistent;
    String persistentFilePath;
    int persistentForceFlush;
    int persistentMaxFileCount;
    int persistentMaxFileSize;
    int persistentMaxLogCount;

    public LogProducerConfig(Context context, String endpoint, String project, String logstore,
                             String accessKeyId, String accessKeySecret) {
        this.context = context;
        this.endpoint = endpoint;
        this.project = project;
        this.logstore = logstore;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    public void setTopic(String topic) { this.topic = topic == null ? "" : topic; }
    public void addTag(String key, String value) { tags.put(key, value); }
    public void setPacketLogBytes(int bytes) { packetLogBytes = bytes; }
    public void setPacketLogCount(int count) { packetLogCount = count; }
    public void setPacketTimeout(int millis) { packetTimeout = millis; }
    public void setMaxBufferLimit(int bytes) { maxBufferLimit = bytes; }
    public void setSendThreadCount(int count) { sendThreadCount = count; }
    /** 1 appends each record to the persistent file; 0 keeps records in memory. */
    public void setPersistent(int persistent) { this.persistent = persistent; }
    public void setPersistentFilePath(String path) { persistentFilePath = path; }
    /** 1 syncs the file to disk after every record. */
    public void setPersistentForceFlush(int forceFlush) { persistentForceFlush = forceFlush; }
    /** How many files (the path plus path.1, path.2, ...) rotation keeps. */
    public void setPersistentMaxFileCount(int count) { persistentMaxFileCount = count; }
    /** The size at which the persistent file is rotated. */
    public void setPersistentMaxFileSize(int bytes) { persistentMaxFileSize = bytes; }
    /** The most records kept in memory when persistence is off. */
    public void setPersistentMaxLogCount(int count) { persistentMaxLogCount = count; }
}
