// Stand-in for the Aliyun SLS Android log producer SDK (aliyun-log-android-sdk), not served by
// any registry: one log record, a list of key/value contents.
package com.aliyun.sls.android.producer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    private final Map<String, String> content = new LinkedHashMap<>();

    public Log() {
    }

    /** Sets one content field; a null key is ignored and a null value is stored as "". */
    public synchronized void putContent(String key, String value) {
        if (key != null) {
            content.put(key, value == null ? "" : value);
        }
    }

    /** The contents in the order they were first put. */
    public synchronized Map<String, String> getContent() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(content));
    }
}
