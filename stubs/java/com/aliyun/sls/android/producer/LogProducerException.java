// Stand-in for the Aliyun SLS Android log producer SDK (aliyun-log-android-sdk), not served by
// any registry: thrown by LogProducerClient's constructor for an invalid config.
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
    private static final long serialVersionUID = 1L;

    public LogProducerException(String message) {
        super(message);
    }
}
